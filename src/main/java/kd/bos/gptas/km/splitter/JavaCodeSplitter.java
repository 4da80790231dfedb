/*
 * Turns Java source into chunks by way of JavaClassBlockParser and JavaClassBlock. The first
 * element is a short type description and each following element is one method chunk, unless the
 * source opts out with a //NOCHUNK marker.
 */
package kd.bos.gptas.km.splitter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.km.splitter.utils.javacode.JavaClassBlock;
import kd.bos.gptas.km.splitter.utils.javacode.JavaClassBlockParser;

public class JavaCodeSplitter implements ISplitter{

	@Override
	public List<Object> split(String content, int chunkSize) {
		List<Object> splittedLists = new ArrayList<>();
		// Blank input yields a list holding one empty chunk rather than an empty list; chunkSize
		// is not used by this splitter.
		if (StringUtils.isBlank(content)) {
			splittedLists.add("");
			return splittedLists;
		}
		
		// Parsing runs even for //NOCHUNK input, so unbalanced braces or an unterminated char
		// literal still throw IllegalArgumentException here.
		JavaClassBlock classBlock = JavaClassBlockParser.parse(content);
		// With the marker anywhere in the text, the whole source (marker removed) becomes the
		// single second chunk instead of per-method chunks.
		if(content.contains("//NOCHUNK")){
			splittedLists.add(classBlock.getClassDesc().replace("//NOCHUNK", ""));
			splittedLists.add(content.replace("//NOCHUNK", ""));
		} else {
			splittedLists.add(classBlock.getClassDesc());
			splittedLists.addAll(classBlock.toJavaCodeBlocks());
		}
		return splittedLists;
	}
}
