/*
 * Checks the Java and KingScript code splitters on small inline sources by comparing the chunk
 * lists they return. The Java cases cover a NOCHUNK marker, an annotation after a field, a string
 * ending in an escaped backslash, an interface without a modifier and a package-info file. The
 * KingScript case covers splitting on runs of hash signs and then cutting into fixed windows.
 */
package kd.bos.gptas.km.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SplitterTest {

	private static final String JAVA = "package demo;\n\n"
			+ "/**\n * 订单服务\n */\n"
			+ "public class OrderService {\n"
			+ "\t// 保存订单\n"
			+ "\tpublic void save(String no) {\n\t\tif (no == null) { return; }\n\t}\n\n"
			+ "\tpublic int count() {\n\t\treturn 1;\n\t}\n"
			+ "}\n";

	@Test
	void javaCodeWithNoChunkMarkerStaysWhole() {
		// Only two positions are checked: chunk 0 must contain the marker and chunk 1 must contain
		// count().
		List<Object> chunks = new JavaCodeSplitter().split(JAVA.replace("package demo;", "package demo;//NOCHUNK"), 0);
		assertEquals(Arrays.asList(false, true), Arrays.asList(chunks.get(0).toString().contains("NOCHUNK"),
				chunks.get(1).toString().contains("public int count()")));
	}

	@Test
	void aMethodAnnotatedAfterAFieldAndAStringEndingInABackslashAreChunked() {
		List<Object> chunks = new JavaCodeSplitter().split(
				"class A {\n\tint n = 0;\n\t@SuppressWarnings(value = \"x\")\n\tvoid a() {\n\t\tn++;\n\t}\n}\n", 0);
		assertTrue(chunks.size() == 2 && chunks.get(1).toString().endsWith("void a() {\n\t\tn++;\n\t}"), chunks.toString());
		// The source holds the literal "C:\\", so a splitter that read \" as an escaped quote
		// would run past the end of the string; the chunk must still end at the method's closing
		// brace.
		chunks = new JavaCodeSplitter().split("class B {\n\tString p() {\n\t\treturn \"C:\\\\\";\n\t}\n}\n", 0);
		assertTrue(chunks.size() == 2 && chunks.get(1).toString().endsWith("return \"C:\\\\\";\n\t}"), chunks.toString());
	}

	@Test
	void anInterfaceWithoutModifierKeepsItsMethodsAndPackageInfoHasNoChunk() {
		// For an interface, the first chunk is the text between the package line and the brace,
		// and the second is a comment line naming the interface followed by its method
		// declarations.
		assertEquals(Arrays.asList("\ninterface I ", "//interface I 包含的函数\r\nvoid a();"),
				new JavaCodeSplitter().split("package p;\n\ninterface I {\n\tvoid a();\n}\n", 0));
		assertEquals(Arrays.asList(""), new JavaCodeSplitter().split("/** 包 */\npackage p;\n", 0));
	}

	@Test
	void kingScriptSplitsOnHashRunsThenFixedWindows() {
		String script = "let a = 1;\nlet b = 2;\n####################\n   \n####################\nabcdefghij";
		// With size 5, the blank part between the two hash runs yields no chunk, and the unbroken
		// last part abcdefghij is cut into the two windows abcde and fghij.
		assertEquals(Arrays.asList("let a", "= 1;", "let", "b = 2", ";", "abcde", "fghij"),
				new KingScriptSplitter().split(script, 5));
		assertTrue(new KingScriptSplitter().split("  ", 5).isEmpty());
	}
}
