/*
 * Contract for cutting a piece of content into a list of chunks, given a size argument.
 */
package kd.bos.gptas.km.splitter;

import java.util.List;

public interface ISplitter {
	List<Object> split(String content,int tokenSize);
}
