/*
 * Posts artwork_preference with a preferences array built from a map of song id to artwork URL.
 * The reply's result is not read, so execute's boolean and the inherited error fields are the only
 * outcome.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Send user artwork preferences to server
 * 

 *
 */
public class ArtworkPreference extends AbstractHttpRequest {


	private HashMap<String, String> mPreferences;
	/**
	 * Constructor
	 * 
	 * @param preferences
	 *            the artwork url per song id
	 * @param dataBaseAdapter
	 *            the data base adapter
	 */
	public ArtworkPreference(HashMap<String, String> preferences, DataBaseAdapter dataBaseAdapter) {
		super(dataBaseAdapter);
		mPreferences = preferences;
	}

	@Override
	protected String getMethodName() {
		return "artwork_preference";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
	}

	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		dataWriter.write(',');
		JSONDataAdapter.writeValue(dataWriter, "preferences");
		dataWriter.write(":[");
		// Each map entry becomes one {"songId":…,"url":…} object. A comma is written only when
		// another entry follows, so two entries give [{…},{…}] and an empty map gives []. Entries
		// come out in HashMap iteration order, not insertion order.
		Set<Map.Entry<String, String>> entrySet = mPreferences.entrySet();
		Iterator<Map.Entry<String, String>> iter = entrySet.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			dataWriter.write("{");
			JSONDataAdapter.writeParam(dataWriter, "songId", entry.getKey());
			dataWriter.write(",");
			JSONDataAdapter.writeParam(dataWriter, "url", entry.getValue());
			dataWriter.write("}");
			if (iter.hasNext()) {
				dataWriter.write(",");
			}
		}
		dataWriter.write("]");
	}
}
