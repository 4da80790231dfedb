/*
 * Checks the recursive character splitter, configured through four setters: chunk size, overlap,
 * whether separators stay in the pieces, and the separator list tried in order. The cases cover
 * null and empty text, merging small pieces up to the size, literal separator matching, character
 * cutting with overlap, and an overlap larger than the size.
 */
package kd.bos.gptas.km.splitter.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RecursiveCharacterTextSplitterTest {

	private static RecursiveCharacterTextSplitter splitter(int size, int overlap, boolean keep, String... separators) {
		RecursiveCharacterTextSplitter s = new RecursiveCharacterTextSplitter();
		s.setChunkSize(size);
		s.setChunkOverlap(overlap);
		s.setKeepSeparator(keep);
		s.setSeparators(Arrays.asList(separators));
		return s;
	}

	@Test
	void emptyTextGivesNoChunks() {
		assertTrue(splitter(10, 0, true, "\n").splitText(null).isEmpty());
		assertTrue(splitter(10, 0, true, "\n").splitText("").isEmpty());
	}

	@Test
	void separatorsAreTriedInOrderPiecesMergeUpToTheChunkSizeAndTheSeparatorIsDroppedUnlessKept() {
		// "\n\n" splits the paragraphs; the long one is cut again on "。"
		assertEquals(Arrays.asList("短段落。", "第一句话很长。", "第二句话也长。"),
				splitter(8, 0, true, "\n\n", "。").splitText("短段落。\n\n第一句话很长。第二句话也长。"));
		// Size 6 with the separator kept: a。b。c。 is exactly six characters and fills the first
		// chunk, so d。 starts the second.
		assertEquals(Arrays.asList("a。b。c。", "d。"), splitter(6, 0, true, "。").splitText("a。b。c。d。"));
		// With the separator dropped, ab and cd joined by "." make five characters, so ef starts a
		// new chunk. When the separator is kept, "ab." plus "cd." would make six, so the split
		// falls after ab. and cd.ef fits in five.
		assertEquals(Arrays.asList("ab.cd", "ef"), splitter(5, 0, false, ".").splitText("ab.cd.ef"));
		assertEquals(Arrays.asList("ab.", "cd.ef"), splitter(5, 0, true, ".").splitText("ab.cd.ef"));
	}

	@Test
	void separatorsMatchLiterallyAndEmptyEntriesAreIgnored() {
		// stored as ",.,。," the list starts with an empty entry; "." is not a regular expression
		assertEquals(Arrays.asList("ab.", "cd.", "一二。"), splitter(4, 0, true, ",.,。,".split(",")).splitText("ab.cd.一二。"));
	}

	@Test
	void longWordsAreCutByCharactersWithOverlap() {
		// Size 4 with overlap 2: since the text has no space, it is cut by characters, and each
		// window starts two characters after the previous one.
		assertEquals(Arrays.asList("abcd", "cdef", "efgh"), splitter(4, 2, true, " ").splitText("abcdefgh"));
	}

	@Test
	void overlapIsClampedBelowTheChunkSize() {
		// An overlap of 100 acts here as an overlap of 2 for size 3, so the windows advance by one
		// character.
		assertEquals(Arrays.asList("abc", "bcd", "cde"), splitter(3, 100, true).splitText("abcde"));
	}
}
