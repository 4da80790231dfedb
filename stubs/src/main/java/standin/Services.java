// Stand-in: the platform's service registry and dispatch. A service is found by its name in
// /services.properties (the project's) or /standin/services.properties (the platform's),
// created once, and its method called by name and number of arguments.
package standin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {
	private static final Properties NAMES = new Properties();
	private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

	static {
		for (String file : new String[] { "/standin/services.properties", "/services.properties" }) {
			try (InputStream in = Services.class.getResourceAsStream(file)) {
				if (in != null) {
					NAMES.load(in);
				}
			} catch (Exception e) {
				throw new IllegalStateException(file, e);
			}
		}
	}

	private Services() {
	}

	public static Object get(String name) {
		String cls = NAMES.getProperty(name);
		if (cls == null) {
			throw new IllegalArgumentException("no service " + name);
		}
		return INSTANCES.computeIfAbsent(cls, c -> {
			try {
				return Class.forName(c).newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("service " + name + ": " + c, e);
			}
		});
	}

	public static Object invoke(String name, String method, Object... args) {
		Object service = get(name);
		int n = args == null ? 0 : args.length;
		Method m = method(service.getClass(), method, n);
		if (m == null) {
			throw new IllegalArgumentException(new NoSuchMethodException(name + "." + method + " with " + n + " arguments"));
		}
		try {
			return m.invoke(service, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The class's public method with this name and number of parameters, or null. */
	static Method method(Class<?> cls, String name, int parameters) {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == parameters) {
				return m;
			}
		}
		return null;
	}
}
