/*
 * Splits Java source into a flat token list without a full grammar, tracking only string,
 * char-literal and comment state plus brace depth. Depth 1 is the body of a top-level type and
 * depth 2 a block inside it. Text up to the first brace becomes the type declaration, text before
 * each depth-2 brace a method declaration, and that block's content its body; comments outside
 * bodies become their own tokens. After construction, next, eof and reset move a cursor over the
 * list, and the comment getters look backwards from that cursor.
 */
package kd.bos.gptas.km.splitter.utils.javacode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class JavaClassLexer {

	/**
	 * CLOSE_BRACE is emitted when a depth-2 block ends; the type's own closing brace becomes one
	 * only when it is the last text left.
	 */
	enum TokenType {
		SEPARATOR, // 作为Token分割
		LINE_COMMENT, BLOCK_COMMENT, // 注释类
		IDENTIFIER, // 一般标识
		PACKAGE, IMPORT, CLASS_DECLARE, // 包和类的信息
		ABSTRACT_METHOD_DECLARE, // 抽象函数声明
		METHOD_DECLARE, METHOD_BODY, // 函数相关信息
		OPEN_BRACE, // 类和函数的开始 {
		CLOSE_BRACE; // 类的结束 }
	}

	/**
	 * JAVA词法Token
	 */
	static class Token {
		final TokenType type;
		final String text;

		Token(String text, TokenType type) {
			this.text = text;
			this.type = type;
		}

		public String toString() {
			return type + ": " + text;
		}
	}

	/**
	 * Empty-text marker shared by every use; getPreviousUntilType stops at it, so it cuts comment
	 * lookup after a discarded declaration.
	 */
	private final Token SEPARATOR_TOKEN = new Token("", TokenType.SEPARATOR); // 分割的空Token

	/**
	 * Token count fixed when parsing ends; eof compares the cursor against it.
	 */
	private int size;
	private List<Token> tokens = new ArrayList<Token>(1024); // token序列
	private int pos = -1; // Token指针
	
	/**
	 * Once set, package and import lines are no longer recognised.
	 */
	private boolean classDeclared = false; // 是否已经解析了类声明

	public JavaClassLexer(String code) {
		parseTokens(code.toCharArray());
	}

	/**
	 * 词法分析解析器
	 * @param chs 字符数组
	 */
	private void parseTokens(char[] chs) {
		boolean doubleQuote = false; // 当前是否处于双引号中，字符串表达
		boolean lineComment = false; // 当前是否处于单行注释
		boolean blockComment = false; // 当前是否处于块注释

		// Set from the type header at the first brace and read by the ';' case.
		boolean isAbstract = false; // 当前是否可能处于抽象方法定义
		char pre = 0; // 前一个字符内容
		int i = -1;
		final int N = chs.length;
		StringBuilder seg = new StringBuilder(32);
		int openBrace = 0; // 左{括号个数，类open为1，函数open为2
		while (++i < N) {
			char ch = chs[i];
			if (i > 0) {
				pre = chs[i - 1];
			}
			switch (ch) {
			case '\r':
			case '\n':
				// A line comment ends at the newline; inside a body it stays in the running text
				// so it belongs to the body.
				if (lineComment) { // 单行注释结束
					lineComment = false;
					if (openBrace <= 1) { // 仅在类属性和函数外才添加为Token
						newToken(seg, TokenType.LINE_COMMENT); // 将之前累计的算做一个注释Token
					}
				}
				// After a package or import token the newline is skipped, so the next text does
				// not start with it.
				if (!classDeclared) { // 包信息和导入信息
					String line = seg.toString().trim();
					if (line.startsWith("package ")) {
						newToken(seg, TokenType.PACKAGE);
						continue;
					} else if (line.startsWith("import ")) {
						newToken(seg, TokenType.IMPORT);
						continue;
					}
				}
				break;
			case '"':
				// 双引号字符串 前面紧接奇数个\时是转义的引号，不退出；偶数个（如"C:\\"）时字符串结束
				int back = i;
				while (back > 0 && chs[back - 1] == '\\') {
					back--;
				}
				// Quotes inside comments never toggle string state.
				if (!lineComment && !blockComment && (i - back) % 2 == 0) {
					doubleQuote = !doubleQuote; // 变换引号
				}
				break;
			case '\'': // 跳开单引号
				if (!lineComment && !blockComment && !doubleQuote) {
					// A character literal is copied whole with its quotes; an escaped char such as
					// '\'' or '\\' is skipped over, so its quote does not end the literal.
					int end = i + 1;
					while (end < N && chs[end] != '\'') {
						end += chs[end] == '\\' ? 2 : 1;
					}
					if (end < N) { //字符1个串
						seg.append(chs, i, end - i + 1);
						i = end;
					} else {
						// An unterminated literal throws with the source up to the quote followed
						// by a caret.
						throw new IllegalArgumentException(
								"Java code block incorrect: " + new String(chs, 0, i) + "^");
					}
					continue;
				}
				break;
			case '/':
				if (!lineComment && !blockComment && !doubleQuote && (i + 1 < N)) {
					// Text before a comment is flushed first so the comment starts its own token.
					if (chs[i + 1] == '/') { // 单行注释
						i++;
						lineComment = true;
						newToken(seg, TokenType.IDENTIFIER); // 注释前面如果有数据，作为一个Token
						seg.append("//");
						continue;
					} else if (chs[i + 1] == '*') { // 块注释开始
						i++;
						blockComment = true;
						newToken(seg, TokenType.IDENTIFIER); // 注释前面如果有数据，作为一个Token
						seg.append("/*");
						continue;
					}
					// A lone '/' is ordinary text.
					break;
				}
				// 当前在块注释中,当前为第一个 / 字符
				if (blockComment && (pre == '*')) {
					blockComment = false; // 结束块注释
					if (openBrace <= 1) { // 仅在类属性和函数外才添加为Token
						seg.append('/');
						newToken(seg, TokenType.BLOCK_COMMENT); // 将之前累计的算做一个块注释Token
						continue;
					}
				}
				break;
			case ';':
				if (isAbstract && !lineComment && !blockComment && !doubleQuote && openBrace == 1) {
					// 处于类内部，可能正在解析抽象函数声明；由于没有{、}所以不会是外部内部类，
					// 那么可以认定以;结尾的相邻者为抽象函数
					seg.append(';');
					newToken(seg, TokenType.ABSTRACT_METHOD_DECLARE); // 将之前累计的算做一个抽象函数Token
					continue;
				}
				break;
			case '{':
				if (!lineComment && !blockComment && !doubleQuote) {
					openBrace++;
					if (openBrace == 1) {
						// Text since the last token is the type header, annotations and modifiers
						// included.
						String block = seg.toString();
						// The keyword is matched as a whole word, so a declaration such as
						// "\ninterface Api " without a modifier is recognised too.
						isAbstract = Pattern.compile("\\b(interface|abstract)\\b").matcher(block).find();
						newToken(seg, TokenType.CLASS_DECLARE);
						classDeclared = true;
						seg.append('{');
						newToken(seg, TokenType.OPEN_BRACE); // { 单独一个
						continue;
					} else if(openBrace == 2) {
						newToken(seg, TokenType.METHOD_DECLARE);
						seg.append('{');
						newToken(seg, TokenType.OPEN_BRACE); // { 单独一个
						continue;
					}
				}
				break;
			case '}': // 函数 ... {...}结束
				if (!lineComment && !blockComment && !doubleQuote) {
					openBrace--;
					// Closing back to depth 1 ends a block: its content becomes METHOD_BODY and
					// the brace a CLOSE_BRACE. The brace that closes the type itself falls through
					// to plain text.
					if (openBrace == 1) {
						newToken(seg, TokenType.METHOD_BODY);
						seg.append('}');
						newToken(seg, TokenType.CLOSE_BRACE); // } 单独一个
						continue;
					}
				}
				break;
			default:
				break;
			}
			seg.append(ch);
		}

		// Unbalanced braces throw with the full source.
		if (openBrace != 0) { // {} 必须成对出现
			throw new IllegalArgumentException("Java code block maybe incorrect: " + new String(chs));
		}

		// Leftover text after the last block is the type's closing brace, tokenised as CLOSE_BRACE
		// when that is all it holds.
		String text = seg.toString().trim();
		if ("}".equals(text)) {
			seg.setLength(0);
			seg.append('}');
			newToken(seg, TokenType.CLOSE_BRACE);
		} else {
			newToken(seg, TokenType.IDENTIFIER);
		}

		this.size = tokens.size();

		if (size > 0) { // 注释与开始代码位置调整一下，避免注释挂在注释前面或者后面
			Pattern pattern = Pattern.compile("\\s+");
			Token before = tokens.get(0);
			Token cur;
			for (int j = 1; j < size; j++) {
				cur = tokens.get(j);
				if (cur.type == TokenType.LINE_COMMENT || cur.type == TokenType.BLOCK_COMMENT) {
					String beforeText = before.text;
					int p = beforeText.lastIndexOf('\n');
					// Example: a token ending in a semicolon, newline and tab, followed by "//
					// note", becomes just the semicolon and the tab plus "// note". The
					// indentation moves onto the comment and the newline is dropped.
					if (p != -1 && p != beforeText.length() - 1) {
						String prefix = beforeText.substring(p + 1);
						if (pattern.matcher(prefix).matches()) {
							tokens.set(j - 1, new Token(beforeText.substring(0, p), before.type));
							cur = new Token(beforeText.substring(p + 1) + cur.text, cur.type);
							tokens.set(j, cur);
						}
					}
				}
				// cur may be the rewritten token, so the next comparison sees the adjusted text.
				before = cur;
			}
		}
	}

	private void newToken(StringBuilder seg, TokenType type) {
		String s = seg.toString();
		seg.setLength(0);
		// Empty text adds nothing, so back-to-back flushes never create empty tokens.
		if (!s.isEmpty()) {
			if ((type == TokenType.METHOD_DECLARE || type == TokenType.ABSTRACT_METHOD_DECLARE)) {
				// 是函数声明，但可能前面接着另一个内部变量声明或者非句末尾的内容；要求关闭定义
				// new猜测函数名/**/()
				int p = s.lastIndexOf(';');
				// Example: for "int a;" followed by a method header, only the header after the
				// last ';' is kept. A lone abstract statement such as "int X = 1;" leaves nothing
				// after its final ';' and becomes a SEPARATOR, while one ending in ");" is kept
				// whole.
				if (p != -1 && !s.trim().endsWith(");")) { // 后面的可能是新一个定义或者new新对象但非结尾
					s = s.substring(p + 1);
					// 检测前面有=赋值是一个属性后面的代码块；括号里的=（如注解@SuppressWarnings(value = "x")）不算
					int depth = 0;
					// Example: "int a;" followed by "Runnable r = new Runnable() " has '=' outside
					// parentheses, so a SEPARATOR replaces it and the parser ignores that block.
					for (char c : s.toCharArray()) {
						depth += c == '(' ? 1 : c == ')' ? -1 : 0;
						if (c == '=' && depth == 0) {
							tokens.add(SEPARATOR_TOKEN);
							return;
						}
					}
				}
			}

			if (!s.isEmpty()) {
				tokens.add(new Token(s, type));
			} else {
				tokens.add(SEPARATOR_TOKEN); // 分割的空Token
			}
		}
	}

	public Token next() {
		// Callers check eof first; reading past the end throws IndexOutOfBoundsException.
		return tokens.get(++pos);
	}

	public boolean eof() {
		return pos + 1 >= size;
	}

	public void reset() {
		pos = -1;
	}

	/**
	 * 获取函数定义前面的注释
	 */
	public String getMethodComments() {
		// Collects comments between the current token and the nearest preceding brace, abstract
		// declaration or separator.
		return getComments(getPreviousUntilType(TokenType.CLOSE_BRACE, TokenType.OPEN_BRACE, TokenType.ABSTRACT_METHOD_DECLARE));
	}

	/**
	 * 获取类定义前面的注释
	 */
	public String getClassComments() {
		// Looks back to the package token or a separator, or to the list start when there is
		// neither, so comments above imports are included.
		return getComments(getPreviousUntilType(TokenType.PACKAGE));
	}

	private String getComments(List<Token> list) {
		if (list.isEmpty()) {
			return "";
		}
		StringBuilder comment = new StringBuilder(128);
		for (Token token : list) {
			// Non-comment tokens in the range, such as imports, are skipped; comments are joined
			// by '\n'.
			if (token.type == TokenType.LINE_COMMENT || token.type == TokenType.BLOCK_COMMENT) {
				comment.append(token.text).append('\n');
			}
		}
		if (comment.length() == 0)
			return "";

		// 移除最后一个\n
		comment.setLength(comment.length() - 1);
		return comment.toString();
	}

	/**
	 * 从前一个位置到 endType Token前为止
	 * @param endType
	 */
	private List<Token> getPreviousUntilType(TokenType... endType) {
		int i = this.pos;
		while (--i >= 0) {
			Token token = tokens.get(i);
			if (in(token.type, endType)||token.type == TokenType.SEPARATOR) {
				// The returned range excludes both the boundary token and the current one; it is a
				// view over tokens.
				return tokens.subList(i + 1, this.pos);
			}
		}
		// With no boundary found, everything before the cursor is returned.
		return tokens.subList(0, this.pos);
	}

	private boolean in(TokenType type, TokenType... endType) {
		for (TokenType tokenType : endType) {
			if (type == tokenType)
				return true;
		}
		return false;
	}
}
