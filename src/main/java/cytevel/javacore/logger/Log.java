package cytevel.javacore.logger;

/**
 * Static entry point for logging in the javacore. Every call is handed to the logger set by
 * JCProperties. Until one is set, and when none is configured, messages are dropped.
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
			logger.LogError(tag, msg);
		}
	}

	public static void e(String tag, Throwable e) {
		ILogger logger = sLogger;
		if (logger != null) {
			logger.LogError(tag, e);
		}
	}

	public static void w(String tag, String msg) {
		ILogger logger = sLogger;
		if (logger != null) {
			logger.LogWarning(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		ILogger logger = sLogger;
		if (logger != null) {
			logger.LogInfo(tag, msg);
		}
	}

	public static void i(String tag, Throwable e) {
		ILogger logger = sLogger;
		if (logger != null) {
			logger.LogInfo(tag, e);
		}
	}
}
