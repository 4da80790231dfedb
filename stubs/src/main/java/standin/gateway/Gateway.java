// Stand-in: the platform's OpenAPI gateway, a loopback HTTP server (JDK HttpServer) at the
// stand-in web address (setting domain.url). It issues access tokens at kapi/oauth2/getToken to
// the client id and secret of the settings gateway.client.id / gateway.client.secret, and serves
// the POST routes registered with route(path, handler) to requests carrying a token; a handler
// takes the JSON body (or the raw exchange, for streaming) and its result is sent as JSON.
package standin.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.url.UrlService;
import standin.Resources;
import standin.Settings;

public final class Gateway {
	/** A route that writes its own response (a stream). */
	public interface Raw {
		void handle(HttpExchange exchange) throws IOException;
	}

	private static final Map<String, Object> ROUTES = new ConcurrentHashMap<>();
	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
	private static HttpServer server;
	private static String context;

	private Gateway() {
	}

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			URL url = new URL(UrlService.getDomainContextUrl());
			context = url.getPath().replaceAll("/+$", "");
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin-gateway");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", Gateway::serve);
			server.start();
		} catch (IOException e) {
			throw new IllegalStateException("gateway: " + e.getMessage(), e);
		}
	}

	/** Registers a POST route (path from the context root, e.g. "/kapi/v2/gai/prompt/syncCall"). */
	public static void route(String path, Function<JSONObject, Object> handler) {
		ROUTES.put(normal(path), handler);
	}

	public static void raw(String path, Raw handler) {
		ROUTES.put(normal(path), handler);
	}

	private static String normal(String path) {
		return "/" + path.replaceAll("^/+", "");
	}

	private static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return Resources.read(in);
		}
	}

	@SuppressWarnings("unchecked")
	private static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			path = path.startsWith(context) ? path.substring(context.length()) : path;
			if ("/kapi/oauth2/getToken".equals(path)) {
				JSONObject req = JSON.parseObject(body(ex));
				boolean ok = Settings.get("gateway.client.id", "").equals(req.getString("client_id"))
						&& Settings.get("gateway.client.secret", "").equals(req.getString("client_secret"));
				JSONObject res = new JSONObject();
				res.put("errorCode", ok ? "0" : "401");
				res.put("message", ok ? "" : "client id or secret is wrong");
				if (ok) {
					String token = kd.bos.id.ID.genStringId();
					TOKENS.add(token);
					res.put("data", new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 3600000));
				}
				send(ex, 200, res);
				return;
			}
			Object route = ROUTES.get(path);
			if (route == null) {
				send(ex, 404, new JSONObject().fluentPut("errorCode", "404").fluentPut("message", "no route " + path));
			} else if (!TOKENS.contains(String.valueOf(ex.getRequestHeaders().getFirst("access_token")))) {
				send(ex, 401, new JSONObject().fluentPut("errorCode", "401").fluentPut("message", "invalid access token"));
			} else if (route instanceof Raw) {
				((Raw) route).handle(ex);
				if (ex.getResponseCode() == -1) {
					ex.sendResponseHeaders(200, -1);
				}
				ex.close();
			} else {
				send(ex, 200, ((Function<JSONObject, Object>) route).apply(JSON.parseObject(body(ex))));
			}
		} catch (RuntimeException e) {
			send(ex, 500, new JSONObject().fluentPut("errorCode", "500").fluentPut("message", String.valueOf(e.getMessage())));
		}
	}

	/** Answers with the body as UTF-8 JSON. */
	public static void send(HttpExchange ex, int code, Object body) throws IOException {
		byte[] bytes = SerializationUtils.toJsonString(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
