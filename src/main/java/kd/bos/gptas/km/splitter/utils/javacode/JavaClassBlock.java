/*
 * Holds the parsed pieces of one Java source file (the type's comment, its declaration header and
 * the method texts) and renders them as retrieval chunks. The parser fills it through
 * setClassComment, setClassName and addMethodDeclare. getClassDesc gives a size-capped
 * description, and toJavaCodeBlocks gives one chunk per method, each prefixed with the type header
 * so a chunk stays tied to its type.
 */
package kd.bos.gptas.km.splitter.utils.javacode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public class JavaClassBlock {
	/**
	 * Method and abstract-declaration texts in source order, with their comments; blank entries
	 * are never stored.
	 */
	private List<String> methodDeclareList = new ArrayList<>();

	private String classComment; // 类的注释
	private String className; // 类的名称

	public String getClassComment() {
		return classComment;
	}

	public void setClassComment(String classComment) {
		// Only the first comment passed is kept, because parseClassComment returns an already-set
		// comment unchanged.
		this.classComment = parseClassComment(classComment);
	}

	public List<String> getMethodDeclareList() {
		return Collections.unmodifiableList(methodDeclareList);
	}

	/**
	 * Stays true until parseClassComment runs, then records whether any comment text was found.
	 */
	private boolean existsClassComment = true;

	public void addMethodDeclare(String methodDeclare) {
		if (!methodDeclare.trim().isEmpty()) {
			this.methodDeclareList.add(methodDeclare);
		}
	}

	public List<Object> toJavaCodeBlocks() {
		// With no methods the only chunk is comment plus header, or there is none when no type was
		// declared.
		if (this.methodDeclareList.isEmpty()) {
            if (className == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(this.classComment + this.className);
        }
		List<Object> list = new ArrayList<>(methodDeclareList.size());
		// Each chunk begins with a // line holding the type header (CR and LF removed, so it stays
		// one comment line) and a fixed label. A method that already opens with a comment skips
		// the class comment; otherwise the class comment goes between that line and the code.
		for (String s : this.methodDeclareList) {
			//避免注释和方法声明不在一起，所以return时把类信息塞进去
			if (s.trim().startsWith("//") || s.trim().startsWith("/*")) {
                list.add("//" + this.className.replace("\r","").replace("\n","") + "包含的函数\r\n" + s.trim());
			} else {
                list.add("//" + this.className.replace("\r","").replace("\n","") + "包含的函数\r\n" + this.classComment + s.trim());
			}
			
		}
		return list;
	}

	/**
	 * True when every char is at most 127; used to drop plain-ASCII lines inside block comments.
	 */
	private boolean isAscii(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c > 127) {
				// 如果字符的值大于127，那么它不是 ASCII 码
				return false;
			}
		}
		return true;
	}
	
	private String parseClassComment(String classDeclare) {
		if (this.classComment != null) {
			return this.classComment;
		}
		// Input is comment tokens joined by '\n'; text with no '\n' yields an empty comment and
		// sets existsClassComment to false.
		String[] lines = classDeclare.split("\n");
		StringBuilder comment = new StringBuilder();
		boolean commentStart = false;
		if (lines.length > 1) {
			for (String line : lines) {
				// Line comments are kept whole. Lines inside a block comment are kept only if they
				// contain a non-ASCII char or close the comment, and they are joined without
				// newlines.
				if (line.trim().startsWith("//")){
					comment.append(line.trim()).append('\n'); // 保留行注释，换行结束，后面接的内容不落入注释
				} else if (commentStart) {
					if (line.trim().endsWith("*/")) {
						commentStart = false; // 多行注释结束
					} else if(isAscii(line)){
						continue;
					}
					comment.append(line);
				} else if (line.trim().startsWith("/*")) {
					commentStart = true; // 多行注释开始
					comment.append(line);

				}
			}
			classComment = comment.toString();
			existsClassComment = comment.length() > 0;
			return comment.toString();
		}
		existsClassComment = false;
		return "";
	}

	@Override
	public String toString() {
		return "JavaClassBlock{" + "classDeclare=" + classComment + className + ", methodDeclareList="
				+ methodDeclareList + '}';
	}

	public boolean isExistsClassComment() {
		return existsClassComment;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getClassDesc() {
		// No class declaration was parsed (e.g. package-info.java): the description is empty, as
		// toJavaCodeBlocks then returns no chunk.
		if (className == null) {
			return "";
		}
		// A header over 250 chars is cut to its first 250, and the comment is dropped.
		if (className.length() > 250) {
			return className.substring(0, 250);
		}
		if (StringUtils.isBlank(classComment)) {
			return className;
		}
		// Otherwise the last 250 chars are kept so the header survives; e.g. a 300-char comment
		// with a 20-char header gives 322 chars, of which the first 72 are dropped.
		String desc = classComment + "\r\n" + className;
		if (desc.length() > 250) {
			return desc.substring(desc.length() - 250);
		}
		return desc;
	}

}
