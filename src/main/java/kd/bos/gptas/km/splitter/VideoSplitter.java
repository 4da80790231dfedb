/*
 * Splits a timestamped transcript into VideoTextSplitter.Paragraph objects; tokenSize is not used.
 */
package kd.bos.gptas.km.splitter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.km.splitter.utils.VideoTextSplitter;

public class VideoSplitter implements ISplitter{

	@Override
	public List<Object> split(String content, int tokenSize) {
		return new ArrayList<>(VideoTextSplitter.splits(content));
	}
}
