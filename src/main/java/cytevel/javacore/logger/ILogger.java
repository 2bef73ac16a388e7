package cytevel.javacore.logger;

/**
 * A sink for the messages of the javacore. The implementation is named by the "logger" property
 * and created by reflection, so it needs a public no-argument constructor.
 */
public interface ILogger {

	public void LogError(String tag, String msg);

	public void LogError(String tag, Throwable e);

	public void LogWarning(String tag, String msg);

	public void LogInfo(String tag, String msg);

	public void LogInfo(String tag, Throwable e);
}
