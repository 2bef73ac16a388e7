/*
 * Asks the server to recognise a song under song_recognize, sending the id, frequency and endian
 * given at construction together with media_type raw. readData fills a RecognizedSong from the
 * reply's song object. getRecognizedSong returns it, or null when the reply had no song or no
 * reply has been read yet.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.tasks.RecognizeSongTask;

import java.io.IOException;
import java.io.Writer;

public class RecognizeSongRequest extends AbstractHttpRequest {
	
	public RecognizeSongRequest(DataBaseAdapter adapter, String id, int frequency, String endian, RecognizeSongTask.RecognizeSongListener listener) {
		super(adapter);
		mFrequency = frequency;
		mEndian = endian;
		mId = id;
	}

	@Override
	protected String getMethodName() {
		return "song_recognize";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		JSONObject song = resultObject.optJSONObject("song");
		if (song != null)
		{
			mRecognizedSong = new RecognizedSong();
			// Each field is copied only if present, so absent ones keep the value RecognizedSong
			// starts with.
			if (song.has("title"))
				mRecognizedSong.setName(song.getString("title"));
			
			if (song.has("songId"))
				mRecognizedSong.setServerId(song.getString("songId"));
			
			if (song.has("artist"))
				mRecognizedSong.setArtist(song.getString("artist"));
			
			if (song.has("album"))
				mRecognizedSong.setAlbum(song.getString("album"));
		}
	}

	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		dataWriter.write(',');
		// The constructor's id is sent under the key songId.
		JSONDataAdapter.writeParam(dataWriter, "songId", mId);
		
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "frequency", mFrequency);
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "endian", mEndian);
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "media_type", "raw");
	}

	private final int mFrequency;
	private final String mEndian;
	
	public RecognizedSong getRecognizedSong() {
		return mRecognizedSong;
	}

	private RecognizedSong mRecognizedSong;
	private final String mId;
}
