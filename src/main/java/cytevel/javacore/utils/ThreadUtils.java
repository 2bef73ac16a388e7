package cytevel.javacore.utils;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Sleeps for the given milliseconds. An interrupt ends the sleep early; it is not thrown, and
	 * the thread's interrupt status is set again.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
