package cytevel.javacore.logger;

/**
 * Static entry point for logging in the javacore. Every call is handed to the logger set by
 * JCProperties. Until one is set, and when none is configured, messages are dropped. Calls never
 * throw, whatever the logger does.
 */
public final class Log {

	private static volatile ILogger sLogger;

	private Log() {
	}

	public static void setLogger(ILogger logger) {
		sLogger = logger;
	}

	public static void e(String tag, String msg) {
		ILogger logger = sLogger;
		if (logger != null) {
			try {
				logger.LogError(tag, msg);
			} catch (RuntimeException ignored) {
			}
		}
	}

	public static void e(String tag, Throwable e) {
		ILogger logger = sLogger;
		if (logger != null) {
			try {
				logger.LogError(tag, e);
			} catch (RuntimeException ignored) {
			}
		}
	}

	public static void w(String tag, String msg) {
		ILogger logger = sLogger;
		if (logger != null) {
			try {
				logger.LogWarning(tag, msg);
			} catch (RuntimeException ignored) {
			}
		}
	}

	public static void i(String tag, String msg) {
		ILogger logger = sLogger;
		if (logger != null) {
			try {
				logger.LogInfo(tag, msg);
			} catch (RuntimeException ignored) {
			}
		}
	}

	public static void i(String tag, Throwable e) {
		ILogger logger = sLogger;
		if (logger != null) {
			try {
				logger.LogInfo(tag, e);
			} catch (RuntimeException ignored) {
			}
		}
	}
}
