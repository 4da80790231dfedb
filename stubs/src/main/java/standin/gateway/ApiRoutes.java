// Stand-in: the platform's registrations of the project's custom APIs (made in the platform's
// admin), from /standin/apis.properties: "<path>=<class>". A controller (@ApiController) serves
// each @ApiPostMapping method at <path>/<mapping> and at kapi/v2/<controller>/<mapping>, the JSON
// body bound to the parameters by name, the result as JSON; a custom API servlet serves the
// path with the request and response adapted to the servlet API.
package standin.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.spi.ICustomApiServlet;

public final class ApiRoutes {
	private ApiRoutes() {
	}

	public static void register() {
		Properties apis = new Properties();
		try (InputStream in = ApiRoutes.class.getResourceAsStream("/standin/apis.properties")) {
			if (in != null) {
				apis.load(in);
			}
			for (String path : apis.stringPropertyNames()) {
				Class<?> cls = Class.forName(apis.getProperty(path));
				ApiController controller = cls.getAnnotation(ApiController.class);
				if (controller == null) {
					ICustomApiServlet servlet = (ICustomApiServlet) cls.newInstance();
					Gateway.raw(path, ex -> servlet.doAction(request(ex), response(ex)));
					continue;
				}
				for (Method m : cls.getMethods()) {
					ApiPostMapping mapping = m.getAnnotation(ApiPostMapping.class);
					if (mapping != null) {
						Gateway.route(path + "/" + mapping.value(), body -> call(cls, m, body));
						Gateway.route("kapi/v2/" + controller.value() + "/" + mapping.value(), body -> call(cls, m, body));
					}
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("apis.properties: " + e.getMessage(), e);
		}
	}

	private static Object call(Class<?> cls, Method m, JSONObject body) {
		Parameter[] params = m.getParameters();
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			Object v = body == null ? null : body.get(params[i].getName());
			args[i] = v == null ? null : TypeUtils.cast(v, params[i].getParameterizedType(), null);
		}
		try {
			return m.invoke(cls.newInstance(), args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static HttpServletRequest request(HttpExchange ex) {
		InputStream body = ex.getRequestBody();
		ServletInputStream in = new ServletInputStream() {
			public int read() throws IOException {
				return body.read();
			}

			public boolean isFinished() {
				return false;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener l) {
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(ApiRoutes.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getInputStream":
						return in;
					case "getHeader":
						return ex.getRequestHeaders().getFirst((String) a[0]);
					// Any other request method, such as getMethod, getRequestURI or getParameter,
					// returns null here, whereas a servlet container answers it from the HTTP
					// request.
					default:
						return null;
					}
				});
	}

	private static HttpServletResponse response(HttpExchange ex) {
		ServletOutputStream out = new ServletOutputStream() {
			private OutputStream body;

			private OutputStream body() throws IOException {
				if (body == null) {
					// The status is 200 whenever the servlet writes, because setStatus and
					// sendError fall to the default case below and are ignored, unlike in a
					// servlet container.
					ex.sendResponseHeaders(200, 0);
					body = ex.getResponseBody();
				}
				return body;
			}

			public void write(int b) throws IOException {
				body().write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				body().write(b, off, len);
			}

			public void flush() throws IOException {
				body().flush();
			}

			public void close() throws IOException {
				body().close();
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(ApiRoutes.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getOutputStream":
						return out;
					case "addHeader":
					case "setHeader":
						ex.getResponseHeaders().add((String) a[0], (String) a[1]);
						return null;
					case "setContentType":
						ex.getResponseHeaders().set("Content-Type", (String) a[0]);
						return null;
					default:
						return null;
					}
				});
	}
}
