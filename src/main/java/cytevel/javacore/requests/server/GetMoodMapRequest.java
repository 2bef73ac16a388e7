/*
 * Exchanges mood-map data with the server under the method name get_mood_map. writeData sends the
 * server ids of local songs that have a server id but no song_sp_id. readData parses each mood in
 * the reply into a map of related mood numbers to weights, paired with the local ids of that
 * mood's songs. The non-empty result goes to a CytevelGenerator, which is initialised with it and
 * then serialized. The shared database adapter serves both sides: it selects the ids to send and
 * translates returned server ids back to local ids.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.utils.PSPair;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetMoodMapRequest extends AbstractHttpRequest {

	private static final String TAG = "GetMoodMapRequest";
	
	private static final String MOODS_KEY_ID = "moods";
	private static final String RELATIONS_KEY_ID = "relations";
	private static final String RELATION_KEY_ID = "relation";
	private static final String MOOD = "mood";

	private JavaCore mJavaCore;
	
	public GetMoodMapRequest(JavaCore core, DataBaseAdapter dataBaseAdapter) {
		super(dataBaseAdapter);
		mJavaCore = core;
	}

	/**
	 * Builds one pair per mood. The first element maps each related mood number to its weight,
	 * which is parsed from the string field relation; the second lists local song ids. A repeated
	 * mood number in the same relations array overwrites the earlier weight. A mood none of whose
	 * songs resolves locally is dropped, so the list can be shorter than the moods array.
	 */
	private List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> readGetMoodMap(JSONObject resultObject) throws JSONException {

		JSONArray moodsArray = resultObject.getJSONArray(MOODS_KEY_ID);

		int vectorCount = moodsArray.length();

		ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> moodmap = new ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>>();
		for (int i = 0; i < vectorCount; ++i) {
			final JSONObject mood = moodsArray.getJSONObject(i);
			final JSONArray relations = mood.getJSONArray(RELATIONS_KEY_ID);
			final int mapCount = relations.length();
			final HashMap<Integer, Float> hashMap = new HashMap<Integer, Float>(
					mapCount);
			for (int j = 0; j < mapCount; ++j) {
				final JSONObject relation = relations.getJSONObject(j);
				final int first = relation.getInt(MOOD);
				final float second = Float.parseFloat(relation
						.getString(RELATION_KEY_ID));
				hashMap.put(first, second);
			}

			final JSONArray songs = mood.getJSONArray("songs");
			final int songArrayListCount = songs.length();
			final ArrayList<Integer> songIdList = new ArrayList<Integer>(songArrayListCount);
			for (int j = 0; j < songArrayListCount; ++j) {
				String songServerId = songs.getString(j);
				try {
					// quotes are doubled so the id stays inside the SQL literal
					ArrayList<Song> s = mDataBaseAdapter.getSongAdapter().select(String.format("%s = '%s' AND %s IS NULL", "song_server_id", songServerId.replace("'", "''"), "song_sp_id"), 0, -1);
					
					// Only the first matching row is used. A server id with no local row, or a
					// query that fails and is logged, adds nothing to the list.
					Song song = null;
					if (s.size() > 0)
					{
						song = s.get(0);
					}
					if (song != null)
						songIdList.add(song.getId());
				} catch (SQLException e) {
					Log.e(TAG, e);
				}
			}
			
			if (!songIdList.isEmpty()) {
				final PSPair<HashMap<Integer, Float>, ArrayList<Integer>> pair = new PSPair<HashMap<Integer, Float>, ArrayList<Integer>>(
						hashMap, songIdList);

				moodmap.add(pair);
			}
		}
		return moodmap;
	}

	@Override
	public void readData(final JSONObject resultObject) throws IOException, JSONException {
		
		final List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> moodmap = readGetMoodMap(resultObject);

		// An empty list means no mood resolved to any local song, and then no generator is created
		// or serialized.
		if (!moodmap.isEmpty()) {
			
			final CytevelGenerator generator = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
			generator.initShuffleServerMoodMap(moodmap, mJavaCore);
			generator.serialize();
		}
	}

	@Override
	public void writeData(final Writer dataWriter) throws IOException {

		dataWriter.write(',');
		writeGetMoodMap(dataWriter);
	}

	private void writeGetMoodMap(final Writer writer) throws IOException {
		
		// Starts empty so that a failed query, which is only logged, still produces a valid empty
		// songs array.
		ArrayList<String> songs = new ArrayList<String>();
		
		try {
			songs = mDataBaseAdapter.getSongAdapter().selectServerIds("song_sp_id IS NULL AND song_server_id IS NOT NULL");
		} catch (SQLException e) {
			Log.e(TAG, e);
		}

		JSONDataAdapter.writeValue(writer, "songs");
		writer.write(':');
		writer.write('[');
		
		final int c = songs.size();
		for (int i = 0; i < c; ++i) {
			
			// Each id is quoted by hand and separated by commas, so ids 12 and 40 give
			// "songs":["12","40"].
			writer.write('\"');
			writer.write(songs.get(i));
			writer.write('\"');
			
			if (i < c - 1)
				writer.write(',');
		}
		
		writer.write(']');
		
	}

	@Override
	protected String getMethodName() {
		return "get_mood_map";
	}
}
