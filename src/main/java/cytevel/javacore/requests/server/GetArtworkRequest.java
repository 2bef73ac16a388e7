/*
 * Asks the server for artwork URLs for a list of song server ids and gathers the reply into a map
 * from groups of song ids to their URL lists. writeData sends the ids as a songs array, the base
 * class's execute posts it, and readData fills mUrlMap, which getUrlMap and getArtworks both
 * return. The map holds entries only after execute has received a result object; before that it is
 * empty.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.Song;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Getting artwork from server
 */

public class GetArtworkRequest extends AbstractHttpRequest {

	/** list of songs without artwork */
	private final ArrayList<String> mSongsWithoutArtworks;

	/** artwork urls per list of song ids */
	private final HashMap<ArrayList<String>, ArrayList<String>> mUrlMap;

	/**
	 * Constructor
	 * 
	 * @param songsWithoutArtworks
	 *            the songs without artworks
	 * @param dataBaseAdapter
	 *            the data base adapter
	 */
	public GetArtworkRequest(ArrayList<String> songsWithoutArtworks, DataBaseAdapter dataBaseAdapter) {
		super(dataBaseAdapter);
		mSongsWithoutArtworks = songsWithoutArtworks;
		mUrlMap = new HashMap<ArrayList<String>, ArrayList<String>>();
	}

	/**
	 * Wraps one song's server id in a one-element list, so the same writeData path serves one song
	 * or many.
	 */
	public GetArtworkRequest(Song song, DataBaseAdapter adapter) {
		super(adapter);
		mSongsWithoutArtworks = new ArrayList<String>();
		mSongsWithoutArtworks.add(song.getServerId());
		mUrlMap = new HashMap<ArrayList<String>, ArrayList<String>>();
	}

	@Override
	protected void readData(final JSONObject resultObject) throws IOException, JSONException {
		JSONArray artworks = resultObject.getJSONArray("artworks");
		int len = artworks.length();
		for (int i = 0; i < len; i++) {
			JSONObject songObject = artworks.getJSONObject(i);
			JSONArray songIdsList = songObject.getJSONArray("songIds");
			JSONArray urlsList = songObject.getJSONArray("urls");
			int urlsLength = urlsList.length();
			int idLength = songIdsList.length();
			ArrayList<String> urls = new ArrayList<String>(urlsLength);
			ArrayList<String> ids = new ArrayList<String>(idLength);
			for (int j = 0; j < urlsLength; j++) {
				urls.add(urlsList.getJSONObject(j).getString("url"));
			}
			for (int j = 0; j < idLength; j++) {
				ids.add(songIdsList.getString(j));
			}
			// ArrayList keys compare by content, so if two artwork objects carry identical id
			// lists, only the URL list read later is kept.
			mUrlMap.put(ids, urls);
		}
	}

	public HashMap<ArrayList<String>, ArrayList<String>> getUrlMap() {
		return mUrlMap;
	}

	@Override
	protected void writeData(final Writer writer) throws IOException, JSONException {
		final int count = mSongsWithoutArtworks.size();
		writer.write(',');
		JSONDataAdapter.writeValue(writer, "songs");
		writer.write(":[");
		for (int i = 0; i < count; i++) {
			JSONDataAdapter.writeValue(writer, mSongsWithoutArtworks.get(i));
			if (i < count - 1) {
				writer.write(",");
			}
			// Each id is set to null once written, so the list handed to the constructor keeps its
			// size but holds only nulls afterwards.
			mSongsWithoutArtworks.set(i, null);
		}
		writer.write("]");
	}

	public HashMap<ArrayList<String>, ArrayList<String>> getArtworks() {
		return mUrlMap;
	}

	@Override
	protected String getMethodName() {
		return "get_artwork";
	}

	/**
	 * Gives reading five minutes (300000 ms) instead of the base class's two minutes.
	 */
	@Override
	protected int getConnectionTimeout() {
		return 5 * 60 * 1000;
	}
}
