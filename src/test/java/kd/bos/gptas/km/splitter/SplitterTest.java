package kd.bos.gptas.km.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.km.splitter.utils.VideoTextSplitter.Paragraph;

class SplitterTest {

	private static final String JAVA = "package demo;\n\n"
			+ "/**\n * 订单服务\n */\n"
			+ "public class OrderService {\n"
			+ "\t// 保存订单\n"
			+ "\tpublic void save(String no) {\n\t\tif (no == null) { return; }\n\t}\n\n"
			+ "\tpublic int count() {\n\t\treturn 1;\n\t}\n"
			+ "}\n";

	@Test
	void javaCodeGivesClassDescriptionThenOneBlockPerMethod() {
		List<Object> chunks = new JavaCodeSplitter().split(JAVA, 0);
		assertEquals(3, chunks.size());
		assertTrue(chunks.get(0).toString().contains("订单服务"));
		assertTrue(chunks.get(0).toString().contains("OrderService"));
		String save = chunks.get(1).toString();
		assertTrue(save.startsWith("//") && save.contains("包含的函数"), save);
		assertTrue(save.contains("// 保存订单") && save.contains("public void save(String no)"), save);
		String count = chunks.get(2).toString();
		assertTrue(count.contains("订单服务") && count.contains("public int count()"), count);
	}

	@Test
	void javaCodeWithNoChunkMarkerStaysWhole() {
		List<Object> chunks = new JavaCodeSplitter().split(JAVA.replace("package demo;", "package demo;//NOCHUNK"), 0);
		assertEquals(Arrays.asList(false, true), Arrays.asList(chunks.get(0).toString().contains("NOCHUNK"),
				chunks.get(1).toString().contains("public int count()")));
	}

	@Test
	void kingScriptSplitsOnHashRunsThenFixedWindows() {
		String script = "let a = 1;\nlet b = 2;\n####################\n   \n####################\nabcdefghij";
		assertEquals(Arrays.asList("let a", "= 1;", "let", "b = 2", ";", "abcde", "fghij"),
				new KingScriptSplitter().split(script, 5));
		assertTrue(new KingScriptSplitter().split("  ", 5).isEmpty());
	}

	@Test
	void videoTranscriptStartsAParagraphAtEachTimestamp() {
		String text = "开场白\n第一节 00:05\n打开设计器\n新建单据\n第二节 01:02:03\n保存并发布";
		List<Object> paragraphs = new VideoSplitter().split(text, 0);
		assertEquals(2, paragraphs.size());
		Paragraph first = (Paragraph) paragraphs.get(0);
		Paragraph second = (Paragraph) paragraphs.get(1);
		assertEquals(5, first.getTime());
		assertEquals("打开设计器\n新建单据", first.getContent());
		assertEquals(3723, second.getTime());
		assertEquals("保存并发布", second.getContent());
		assertFalse(first.getContent().contains("开场白"));
	}
}
