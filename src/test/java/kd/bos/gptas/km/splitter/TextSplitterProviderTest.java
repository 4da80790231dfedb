package kd.bos.gptas.km.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import standin.Seed;

class TextSplitterProviderTest {

	@Test
	void theSplitterFollowsTheLibrarysSettings() {
		Seed.save("corpus_libs", "{number:'split_lib', chunksize:9, chunkoverlap:1, separators:',。,', keepseparator:true}");
		assertEquals(Arrays.asList("第一句话。第二句。", "第三句话。"),
				new TextSplitter(TextSplitterProvider.getRecursiveCharacterTextSplitter("split_lib")).split("第一句话。第二句。第三句话。", 0));
		assertNull(TextSplitterProvider.getRecursiveCharacterTextSplitter("no_such_lib"));
	}
}
