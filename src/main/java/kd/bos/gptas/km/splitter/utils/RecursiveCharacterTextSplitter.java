/*
 * splitText passes the text to split, which picks the first separator that occurs from a given
 * index and cuts the text with cut. Pieces still longer than chunkSize are split again with the
 * following separators, and runs of short pieces are joined by merge. addChunk trims each result
 * and drops blank ones. Splitting only reads the settings that the setters write.
 */
package kd.bos.gptas.km.splitter.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 递归字符分段器：按分隔符的先后顺序切分文本，仍超过 chunkSize 的片段用下一个分隔符再切，
 * 分隔符用尽后按字符切；相邻的小片段合并到 chunkSize 个字符以内，并把末尾 chunkOverlap 个字符带入下一段。
 * 分隔符按字面匹配，空的分隔符项（库里存成 ",.,。," 的多选值）被忽略。
 * 一个实例在多线程间共享，splitText 不保存任何状态。
 */
public class RecursiveCharacterTextSplitter {

	private int chunkSize = 450;
	private int chunkOverlap = 100;
	private List<String> separators = Collections.emptyList();
	private boolean keepSeparator = true;

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public void setChunkOverlap(int chunkOverlap) {
		this.chunkOverlap = chunkOverlap;
	}

	public void setSeparators(List<String> separators) {
		// Copies into a new list and drops null and empty entries, because an empty entry would
		// match any text and force character-by-character cutting at that point.
		List<String> list = new ArrayList<>();
		for (String separator : separators) {
			if (separator != null && !separator.isEmpty()) {
				list.add(separator);
			}
		}
		this.separators = list;
	}

	public void setKeepSeparator(boolean keepSeparator) {
		this.keepSeparator = keepSeparator;
	}

	public List<String> splitText(String text) {
		if (text == null || text.isEmpty()) {
			return new ArrayList<>();
		}
		return split(text, 0);
	}

	private List<String> split(String text, int from) {
		// 取第一个在文本中出现的分隔符；都不出现时按字符切
		int index = from;
		while (index < separators.size() && !text.contains(separators.get(index))) {
			index++;
		}
		String separator = index < separators.size() ? separators.get(index) : "";
		List<String> chunks = new ArrayList<>();
		List<String> small = new ArrayList<>();
		// With keepSeparator each piece already ends with its separator, so pieces are joined with
		// nothing; otherwise the removed separator is put back between them.
		String joiner = keepSeparator ? "" : separator;
		for (String piece : cut(text, separator)) {
			// Short pieces are collected; a long piece first flushes the collected run, which
			// keeps the order, and is then split with later separators.
			if (piece.length() <= chunkSize) {
				small.add(piece);
				continue;
			}
			chunks.addAll(merge(small, joiner));
			small.clear();
			// index + 1 skips the separators already tried; once none remain, the piece is cut one
			// character at a time.
			chunks.addAll(split(piece, index + 1));
		}
		chunks.addAll(merge(small, joiner));
		return chunks;
	}

	private List<String> cut(String text, String separator) {
		List<String> pieces = new ArrayList<>();
		if (separator.isEmpty()) {
			// Example: "abc" cut with no separator gives "a", "b", "c".
			for (int i = 0; i < text.length(); i++) {
				pieces.add(String.valueOf(text.charAt(i)));
			}
			return pieces;
		}
		int start = 0;
		int pos;
		while ((pos = text.indexOf(separator, start)) >= 0) {
			// 保留分隔符时挂在前一片段的末尾，如句号留在句子后
			String piece = text.substring(start, keepSeparator ? pos + separator.length() : pos);
			// Drops empty pieces, as from two separators in a row when keepSeparator is false.
			if (!piece.isEmpty()) {
				pieces.add(piece);
			}
			start = pos + separator.length();
		}
		if (start < text.length()) {
			pieces.add(text.substring(start));
		}
		return pieces;
	}

	private List<String> merge(List<String> pieces, String joiner) {
		// The overlap is clamped below chunkSize so that a carried-over tail leaves room for new
		// text; for example, overlap 500 with size 450 becomes 449.
		int overlap = Math.max(0, Math.min(chunkOverlap, chunkSize - 1));
		List<String> chunks = new ArrayList<>();
		List<String> current = new ArrayList<>();
		int total = 0;
		for (String piece : pieces) {
			int joinLength = current.isEmpty() ? 0 : joiner.length();
			// Example with size 10, overlap 4 and no joiner, for pieces abcd, efgh, ij, kl: the
			// total grows to 10 and kl would make 12, so abcdefghij is emitted. Dropping abcd and
			// efgh leaves ij with total 2, and kl then ends up in ijkl.
			if (total + joinLength + piece.length() > chunkSize && !current.isEmpty()) {
				addChunk(chunks, String.join(joiner, current));
				// 去掉开头的片段，直到剩下的不超过重叠长度且能放下新片段
				while (!current.isEmpty() && (total > overlap
						|| total + joiner.length() + piece.length() > chunkSize)) {
					// Subtracts the removed piece and, when another piece still follows it, the
					// joiner between them.
					total -= current.remove(0).length() + (current.isEmpty() ? 0 : joiner.length());
				}
			}
			total += (current.isEmpty() ? 0 : joiner.length()) + piece.length();
			current.add(piece);
		}
		if (!current.isEmpty()) {
			addChunk(chunks, String.join(joiner, current));
		}
		return chunks;
	}

	private static void addChunk(List<String> chunks, String chunk) {
		// Trimming strips whitespace left at the seams; chunks that are only whitespace are
		// dropped.
		String trimmed = chunk.trim();
		if (!trimmed.isEmpty()) {
			chunks.add(trimmed);
		}
	}
}
