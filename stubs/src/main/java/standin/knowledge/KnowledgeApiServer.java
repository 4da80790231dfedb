// Stand-in: the vendor's knowledge API (GET /knowledge/productKnowledge), serving article JSON files from a folder.
package standin.knowledge;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Settings;
import standin.gateway.Gateway;

public final class KnowledgeApiServer {
	static final String PATH = "/knowledge/productKnowledge";
	private static HttpServer server;

	private KnowledgeApiServer() {
	}

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", Settings.getInt("knowledge.port", 18090)), 0);
		} catch (IOException e) {
			throw new IllegalStateException("knowledge API server cannot start", e);
		}
		server.createContext(PATH, KnowledgeApiServer::handle);
		server.start();
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object body;
		try {
			if (!PATH.equals(ex.getRequestURI().getPath())) {
				code = 404;
				body = error("no such path");
			} else if (!"GET".equals(ex.getRequestMethod())) {
				code = 405;
				body = error("GET only");
			} else {
				String denied = checkSignature(ex);
				if (denied != null) {
					code = 401;
					body = error(denied);
				} else {
					body = search(query(ex.getRequestURI().getRawQuery()));
				}
			}
		} catch (IllegalArgumentException e) {
			code = 400;
			body = error(e.getMessage());
		} catch (Exception e) {
			code = 500;
			body = error(String.valueOf(e.getMessage()));
		}
		Gateway.send(ex, code, body);
	}

	private static JSONObject error(String message) {
		JSONObject o = new JSONObject();
		o.put("error", message);
		return o;
	}

	/** Null when the client id and signature are right, else why not. */
	private static String checkSignature(HttpExchange ex) throws Exception {
		String clientId = Settings.get("knowledge.clientid", "");
		String key = Settings.get("knowledge.signkey", "");
		String given = ex.getRequestHeaders().getFirst("X-Api-ClientID");
		if (clientId.isEmpty() || !clientId.equals(given)) {
			return "unknown client id";
		}
		String sig = ex.getRequestHeaders().getFirst("X-Api-Signature");
		String names = ex.getRequestHeaders().getFirst("X-Api-SignHeaders");
		if (key.isEmpty() || sig == null || names == null) {
			return "missing signature";
		}
		// Same canonical text as the client: METHOD, encoded path, sorted encoded query, then the signed headers
		String[] q = String.valueOf(ex.getRequestURI().getRawQuery()).split("&");
		Arrays.sort(q);
		StringBuilder c = new StringBuilder(ex.getRequestMethod().toUpperCase()).append('\n')
				.append(URLEncoder.encode(ex.getRequestURI().getPath(), "UTF-8")).append('\n');
		String sep = "";
		for (String s : q) {
			String[] kv = s.split("=");
			if (kv.length > 0) {
				c.append(sep).append(URLEncoder.encode(kv[0], "UTF-8")).append('=')
						.append(kv.length >= 2 ? URLEncoder.encode(kv[1], "UTF-8") : "");
				sep = "&";
			}
		}
		c.append('\n');
		String[] h = names.split(",");
		Arrays.sort(h);
		for (String s : h) {
			c.append(s.toLowerCase()).append(':').append(ex.getRequestHeaders().getFirst(s)).append('\n');
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(c.toString().getBytes())) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		byte[] want = Base64.getEncoder().encode(hex.toString().getBytes());
		return MessageDigest.isEqual(want, sig.getBytes()) ? null : "signature does not verify";
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String s : raw.split("&")) {
				int i = s.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(s.substring(0, i), "UTF-8"), URLDecoder.decode(s.substring(i + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	private static long number(Map<String, String> q, String key, long def) {
		String v = q.get(key);
		if (v == null || v.isEmpty()) {
			return def;
		}
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(key + " is not a number");
		}
	}

	/** Articles that match series_code, domain and the window [auditedAtStart, auditedAtEnd), by id, one page. */
	private static JSONObject search(Map<String, String> q) throws IOException {
		long page = number(q, "page", 1);
		long size = number(q, "pageSize", 20);
		if (page < 1 || size < 1 || page > Integer.MAX_VALUE || size > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("page and pageSize must be 1 or more");
		}
		long start = number(q, "auditedAtStart", Long.MIN_VALUE);
		long end = number(q, "auditedAtEnd", Long.MAX_VALUE);
		String series = q.get("series_code");
		String domain = q.get("domain");
		File dir = new File(Settings.get("knowledge.folder", System.getProperty("java.io.tmpdir") + "/standin-knowledge"));
		dir.mkdirs();
		File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
		if (files == null) {
			throw new IllegalStateException("knowledge.folder is not a folder: " + dir);
		}
		List<JSONObject> hits = new ArrayList<>();
		for (File f : files) {
			JSONObject a = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			long audited = a.containsKey("auditedAt") ? a.getLongValue("auditedAt") : a.getLongValue("knowledgeUpdatedAt");
			if ((series == null || series.isEmpty() || series.equals(a.getString("series_code")))
					&& (domain == null || domain.isEmpty() || inDomain(a, domain))
					&& audited >= start && audited < end) {
				hits.add(a);
			}
		}
		hits.sort(Comparator.comparingLong(a -> a.getLongValue("id")));
		long total = hits.size();
		long pages = (total + size - 1) / size;
		JSONObject r = new JSONObject();
		r.put("content", hits.subList((int) Math.min(total, (page - 1) * size), (int) Math.min(total, page * size)));
		r.put("totalPages", pages);
		r.put("totalElements", total);
		r.put("number", page - 1);
		r.put("last", page >= pages);
		return r;
	}

	/** True when one of the classifies' children is the domain with that code. */
	private static boolean inDomain(JSONObject a, String domain) {
		JSONArray cs = a.getJSONArray("classifies");
		for (int i = 0; cs != null && i < cs.size(); i++) {
			JSONObject child = cs.getJSONObject(i).getJSONObject("child");
			if (child != null && "domain".equalsIgnoreCase(child.getString("type")) && domain.equals(child.getString("code"))) {
				return true;
			}
		}
		return false;
	}
}
