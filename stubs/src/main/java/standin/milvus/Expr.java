// Stand-in: the vector database's boolean expressions, the subset the project writes over Int64
// fields: `f in [1, 2]`, `f == 3`, `and`, `or` and parentheses; an empty expression matches all.
package standin.milvus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expr {
	/**
	 * Only ==, in lists, and/or and parentheses over Int64 fields parse here. Milvus also accepts
	 * operators such as <, >, != or not, and string or float literals, but in this stub they throw
	 * IllegalArgumentException.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(==|&&|\\|\\||[()\\[\\],]|-?\\d+|[A-Za-z_]\\w*)\\s*");
	private final List<String> toks = new ArrayList<>();
	private final Set<String> fields;
	private int pos;

	private Expr(String text, Set<String> fields) {
		this.fields = fields;
		Matcher m = TOKEN.matcher(text);
		for (int at = 0; at < text.length(); at = m.end()) {
			m.region(at, text.length());
			if (!m.lookingAt()) {
				throw new IllegalArgumentException("cannot parse expression: " + text + ", at " + at);
			}
			toks.add(m.group(1));
		}
	}

	/** Parses the expression against the names of the Int64 fields it may use. */
	static Predicate<Map<String, Object>> parse(String text, Set<String> fields) {
		if (text == null || text.trim().isEmpty()) {
			return r -> true;
		}
		Expr e = new Expr(text, fields);
		Predicate<Map<String, Object>> p = e.or();
		if (e.pos < e.toks.size()) {
			throw new IllegalArgumentException("cannot parse expression: " + text + ", unexpected " + e.toks.get(e.pos));
		}
		return p;
	}

	private Predicate<Map<String, Object>> or() {
		Predicate<Map<String, Object>> p = and();
		while (accept("or") || accept("||")) {
			p = p.or(and());
		}
		return p;
	}

	private Predicate<Map<String, Object>> and() {
		Predicate<Map<String, Object>> p = term();
		while (accept("and") || accept("&&")) {
			p = p.and(term());
		}
		return p;
	}

	private Predicate<Map<String, Object>> term() {
		if (accept("(")) {
			Predicate<Map<String, Object>> p = or();
			expect(")");
			return p;
		}
		String f = next();
		if (!Character.isJavaIdentifierStart(f.charAt(0))) {
			throw new IllegalArgumentException("cannot parse expression: unexpected " + f);
		}
		if (!fields.contains(f)) {
			throw new IllegalArgumentException("field " + f + " not exist");
		}
		if (accept("==")) {
			Long v = num();
			return r -> v.equals(r.get(f));
		}
		expect("in");
		expect("[");
		Set<Long> vs = new HashSet<>();
		if (!accept("]")) {
			do {
				vs.add(num());
			} while (accept(","));
			expect("]");
		}
		return r -> vs.contains(r.get(f));
	}

	private boolean accept(String s) {
		if (pos < toks.size() && toks.get(pos).equalsIgnoreCase(s)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String s) {
		if (!accept(s)) {
			throw new IllegalArgumentException("cannot parse expression: expected " + s + " at token " + pos);
		}
	}

	private String next() {
		if (pos >= toks.size()) {
			throw new IllegalArgumentException("cannot parse expression: unexpected end");
		}
		return toks.get(pos++);
	}

	private Long num() {
		return Long.valueOf(next());
	}
}
