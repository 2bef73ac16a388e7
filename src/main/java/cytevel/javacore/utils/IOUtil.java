package cytevel.javacore.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Stream helpers that are safe to call from finally blocks.
 */
public final class IOUtil {

	private IOUtil() {
	}

	/**
	 * Closes the stream; null is ignored, and so is a failure to close.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Disconnects the connection; null is ignored.
	 */
	public static void disconnect(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Reads everything left in the reader.
	 * 
	 * @return the text read, "" when there is none
	 */
	public static String readResponseAsString(BufferedReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int count;
		while ((count = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, count);
		}
		return sb.toString();
	}
}
