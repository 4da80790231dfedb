/*
 * Builds a JavaClassBlock from source by walking the JavaClassLexer token list once. A type
 * declaration supplies the class comment and header, and an abstract declaration is stored with
 * its comments. A method declaration is joined with the following tokens up to its closing brace.
 * The comment lookups rely on the lexer cursor sitting on the token just read.
 */
package kd.bos.gptas.km.splitter.utils.javacode;

public class JavaClassBlockParser {

	/**
	 * 解析JAVA代码块
	 * @param javaCode
	 */
	public static JavaClassBlock parse(String javaCode) {
		return parse(javaCode, false, false);
	}

	/**
	 * 解析JAVA代码块
	 * @param javaCode java代码
	 * @param dumpToken 是否dump解析token
	 * @param dumpBlock 是否dump解析代码块
	 */
	public static JavaClassBlock parse(String javaCode, boolean dumpToken, boolean dumpBlock) {
		JavaClassLexer lexer = new JavaClassLexer(javaCode);
		JavaClassBlock javaClassBlock = new JavaClassBlock();
		StringBuilder methodBlock = new StringBuilder(1024);
		if (dumpToken)
			dumpToken(lexer);

		while (!lexer.eof()) {
			JavaClassLexer.Token token = lexer.next();
			switch (token.type) {
			case CLASS_DECLARE:
				// The header is overwritten by each later type declaration at depth 1, while the
				// comment keeps its first value.
				javaClassBlock.setClassComment(lexer.getClassComments());
				javaClassBlock.setClassName(token.text);
				break;
			case ABSTRACT_METHOD_DECLARE:
				javaClassBlock.addMethodDeclare(lexer.getMethodComments() + token.text);
				break;
			case METHOD_DECLARE:
				// The builder is reused across methods, so it is cleared first.
				methodBlock.setLength(0);
				methodBlock.append(lexer.getMethodComments());
				methodBlock.append(token.text);
				// Collects the OPEN_BRACE, the body text (nested braces and in-body comments stay
				// inside it) and the CLOSE_BRACE the lexer emits when depth returns to the type
				// body.
				for (; !lexer.eof();) {
					JavaClassLexer.Token next = lexer.next();
					methodBlock.append(next.text);
					if (next.type == JavaClassLexer.TokenType.CLOSE_BRACE) {
						break;
					}
				}
				javaClassBlock.addMethodDeclare(methodBlock.toString());
				break;
			default:
				break;
			}
		}

		if (dumpBlock) {
			dumpBlock(javaClassBlock);
		}
		
		return javaClassBlock;
	}

	private static void dumpToken(JavaClassLexer lexer) {
		System.out.println("--------------------dumpToken--------------------");
		int i = 0;
		// Consumes the whole token list, so reset is required afterwards for parse to read it from
		// the start.
		while (!lexer.eof()) {
			i++;
			JavaClassLexer.Token token = lexer.next();
			System.out.println("#TOKEN-" + i + " " + token.type + "\n" + token);
		}
		lexer.reset();
	}

	private static void dumpBlock(JavaClassBlock block) {
		System.out.println("--------------------dumpBlock--------------------");
		System.out.println("#Class\n" + block.getClassComment() + block.getClassName());
		int i = 0;
		for (String s : block.getMethodDeclareList()) {
			System.out.println("\n#BLOCK-" + (++i) + "\n" + s);
		}
	}

}
