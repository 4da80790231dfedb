/*
 * Cuts script text at a delimiter of twenty '#' characters, then slices each trimmed section into
 * consecutive non-overlapping windows of chunkSize characters, trimming each window and dropping
 * blank ones.
 */
package kd.bos.gptas.km.splitter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public class KingScriptSplitter implements ISplitter{

	@Override
	public List<Object> split(String content, int chunkSize) {
		List<Object> splittedLists = new ArrayList<>();
		// Blank input gives an empty list.
		if(StringUtils.isBlank(content)) {
			return splittedLists;
		}
		String[] segs = content.split("####################");
		for(String seg:segs) {
			String segStr = seg.trim();
			if(StringUtils.isBlank(segStr)) {
				continue;
			}
			int strLength = segStr.length();
			int start = 0;
			int end = chunkSize;
			// Example: a 1000-char section with chunkSize 450 yields windows 0–450, 450–900 and
			// 900–1000; end is clamped to the length only for the last window.
			while (start < strLength) {
				if (end > strLength) {
					end = strLength;
				}
				String tempSeg = segStr.substring(start, end).trim();
				if (StringUtils.isBlank(tempSeg)) {
					start += chunkSize;
					end += chunkSize;
					continue;
				}
				splittedLists.add(tempSeg);
				start += chunkSize;
				end += chunkSize;
			}
		}
		return splittedLists;
	}

}
