package cytevel.javacore.json;

import cytevel.javacore.properties.JCProperties;

import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the envelope of a request to the service:
 * {"method":"m","params":{"client":"name" ... }}. After the header the writer is inside the
 * params object, which already has a member, so every caller puts its own ',' before each of its
 * params. writeParam writes "name":value only, with no comma.
 */
public final class JSONDataAdapter {

	private JSONDataAdapter() {
	}

	public static void writeHeaderParams(Writer writer, String method) throws IOException {
		writer.write("{\"method\":");
		writeValue(writer, method);
		writer.write(",\"params\":{\"client\":");
		writeValue(writer, JCProperties.CLIENT_NAME);
	}

	public static void writeHeaderParamsFooter(Writer writer) throws IOException {
		writer.write("}}");
	}

	/**
	 * Writes a JSON string literal, quotes included; null is written as null.
	 */
	public static void writeValue(Writer writer, String value) throws IOException {
		writer.write(value == null ? "null" : JSONObject.quote(value));
	}

	public static void writeParam(Writer writer, String name, String value) throws IOException {
		writeValue(writer, name);
		writer.write(':');
		writeValue(writer, value);
	}

	public static void writeParam(Writer writer, String name, int value) throws IOException {
		writeValue(writer, name);
		writer.write(':');
		writer.write(Integer.toString(value));
	}

	public static void writeParam(Writer writer, String name, long value) throws IOException {
		writeValue(writer, name);
		writer.write(':');
		writer.write(Long.toString(value));
	}

	public static void writeParam(Writer writer, String name, double value) throws IOException {
		writeValue(writer, name);
		writer.write(':');
		writer.write(Double.toString(value));
	}

	public static void writeParam(Writer writer, String name, Boolean value) throws IOException {
		writeValue(writer, name);
		writer.write(':');
		writer.write(value.toString());
	}
}
