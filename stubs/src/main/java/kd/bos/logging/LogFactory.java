// Stand-in: the platform's log factory; the loggers write through slf4j (simplelogger.properties sets the level).
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		final Logger l = LoggerFactory.getLogger(cls);
		return new Log() {
			public void info(String msg) {
				l.info(msg);
			}

			public void info(String format, Object... args) {
				l.info(format, args);
			}

			public void warn(String msg) {
				l.warn(msg);
			}

			public void warn(String format, Object... args) {
				l.warn(format, args);
			}

			public void error(String msg) {
				l.error(msg);
			}

			public void error(Throwable t) {
				l.error(String.valueOf(t.getMessage()), t);
			}

			public void error(String msg, Throwable t) {
				l.error(msg, t);
			}

			public void error(String format, Object... args) {
				l.error(format, args);
			}
		};
	}
}
