/*
 * Adapter that hands content to an injected RecursiveCharacterTextSplitter; the chunkSize argument
 * is ignored, so size and overlap come from that splitter's own settings.
 */
package kd.bos.gptas.km.splitter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.km.splitter.utils.RecursiveCharacterTextSplitter;

public class TextSplitter implements ISplitter{

	private RecursiveCharacterTextSplitter recursiveCharacterTextSplitter;
	
	public TextSplitter() {}
		
	public TextSplitter(RecursiveCharacterTextSplitter recursiveCharacterTextSplitter) {
		this.recursiveCharacterTextSplitter = recursiveCharacterTextSplitter;
	}
	
	@Override
	public List<Object> split(String content, int chunkSize) {
		 return new ArrayList<>(recursiveCharacterTextSplitter.splitText(content));
	}
}
