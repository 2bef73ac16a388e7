/*
 * Shares one or more songs on a social network through the social endpoint at the share URL. Each
 * entry is a ShareSong that writes its own JSON object. The request takes the network name and
 * optional message from the first entry only, then wraps all entries in a songs array. Replies are
 * reduced to three codes: OK on any reply that reaches readData, FOLLOW_LINK with a URL in the
 * params map, or FAIL with a message there.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCoreRuntimeException;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.Venue;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class PostToSocialNetworkRequest extends AbstractHttpRequest {

	public static final String URL_KEY = "url";
	public static final String ERROR_KEY = "error";
	private HashMap<Object, Object> _params = new HashMap<Object, Object>();
	
	public static final int CODE_OK = 1;
	public static final int CODE_FAIL = 2;
	public static final int CODE_FOLLOW_LINK = 4;
	private int _code;
	
	/**
	 * Supplies the song fields written for every share; a null server id leaves songId out.
	 */
	public interface Share {
		String getArtistName();

		String getAlbumName();

		String getSongName();

		String getServerId();
	}

	/**
	 * Writes one share entry as a JSON object: action, artist, album and title, then songId when
	 * present, then whatever the network-specific writeSongData adds. Any fields that
	 * writeSongData adds must begin with their own comma. Every subclass here stays abstract and
	 * leaves getMessage to be implemented elsewhere.
	 */
	public static abstract class ShareSong {
		private Share _share;

		public ShareSong(Share share) {
			_share = share;
		}

		protected abstract String getMessage();

		protected abstract String getSocialNetworkName();

		protected abstract String getSocialNetworkAction();

		protected abstract void writeSongData(Writer writer) throws IOException;

		/**
		 * writeSongData runs after title and songId and before the closing brace, so an empty
		 * override yields only the common fields.
		 */
		protected void writeData(Writer writer) throws IOException {
			writer.write('{');
			
			JSONDataAdapter.writeParam(writer, "action", getSocialNetworkAction());
			writer.write(',');
			
			
			JSONDataAdapter.writeParam(writer, "artist", _share.getArtistName());
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "album", _share.getAlbumName());
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "title", _share.getSongName());
			if (_share.getServerId() != null) {
				writer.write(',');
				JSONDataAdapter.writeParam(writer, "songId", _share.getServerId());
			}
			writeSongData(writer);
			writer.write('}');
		}
	}

	/**
	 * Adds the venue id as vid and the coordinates as geolat and geolong to each shared song.
	 */
	public static abstract class FourSquare extends ShareSong {

		private Venue _venue;
		private double _lat;
		private double _long;

		public  FourSquare(Share share, Venue venue, double latitude,
				double longitude) {
			super(share);
			_venue = venue;
			_lat = latitude;
			_long = longitude;
		}

		@Override
		protected void writeSongData(Writer writer) throws IOException {
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "vid", _venue.getId());
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "geolat", _lat);
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "geolong", _long);
		}

		@Override
		protected String getSocialNetworkName() {
			return "foursquare";
		}

		@Override
		protected String getSocialNetworkAction() {
			return "share";
		}
	}

	public static abstract class LastfmSong extends ShareSong {
		
		public static final String ACTION_NOW_PLAYING = "now_playing";
		public static final String ACTION_SCROBBLE = "scrobble";
		
		/**
		 * Null means love is not sent at all; after setLove it is sent as true or false.
		 */
		private Boolean _love = null;
		private String _action;
		private long _timeStamp;
		private int _length;
		
		public void setLove(boolean l) {
			_love = l;
		}
		/**
		 * The action is sent as given, and the class offers ACTION_NOW_PLAYING and ACTION_SCROBBLE
		 * for it; the start timestamp and length follow in writeSongData.
		 */
		public LastfmSong(Share share, String action, long startTimeStamp, int length) {
			super(share);
			
			_action = action;
			_timeStamp = startTimeStamp;
			_length = length;
		}

		@Override
		protected String getSocialNetworkName() {
			return "lastfm";
		}

		@Override
		protected String getSocialNetworkAction() {
			return _action;
		}
		
		@Override
		protected void writeSongData(Writer writer) throws IOException {
			// The action is already written by ShareSong.writeData.
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "startTimestamp",
					_timeStamp);
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "length", _length);
			if (_love != null) {
				writer.write(',');
				JSONDataAdapter.writeParam(writer, "love", _love);
			}
		}
	}

	public static abstract class TwitterSong extends ShareSong {

		public TwitterSong(Share share) {
			super(share);
		}

		@Override
		protected String getSocialNetworkName() {
			return "twitter";
		}
		@Override
		protected String getSocialNetworkAction() {
			return "share";
		}
		@Override
		protected void writeSongData(Writer writer) {

		}
	}

	public static abstract class FacebookSong extends ShareSong {

		public FacebookSong(Share share) {
			super(share);
		}

		@Override
		protected String getSocialNetworkName() {
			return "facebook";
		}
		@Override
		protected String getSocialNetworkAction() {
			return "share";
		}
		@Override
		protected void writeSongData(Writer writer) {

		}
	}

	private final ArrayList<ShareSong> _songs;

	public PostToSocialNetworkRequest(ArrayList<ShareSong> songs,
			DataBaseAdapter dataBaseAdapter) {
		super(dataBaseAdapter);
		_songs = songs;
		// An empty list is rejected because writeData reads the network and message from the first
		// entry.
		if (songs.isEmpty())
			throw new JavaCoreRuntimeException("songs can not be null");
	}

	@Override
	protected void writeData(final Writer writer) throws IOException,
			JSONException {
		writer.write(',');
		JSONDataAdapter.writeParam(writer, "socialNetwork",
				_songs.get(0).getSocialNetworkName());
		writer.write(',');
		JSONDataAdapter.writeParam(writer, "method",
				"share");
		writer.write(',');
		// A present message carries its own trailing comma, so the songs key always follows
		// exactly one separator.
		if (_songs.get(0).getMessage() != null) {
			JSONDataAdapter.writeParam(writer, "socialMsg", _songs
					.get(0).getMessage());
			writer.write(',');
		}
		writer.write("\"songs\":[");
		final int l = _songs.size();
		for (int i = 0; i < l; ++i) {
			final ShareSong song = _songs.get(i);
			song.writeData(writer);
			if (i < l - 1)
				writer.write(',');
		}
		writer.write("]");
	}

	@Override
	protected void readData(final JSONObject resultObject) throws IOException,
			JSONException {
		// Any reply that reaches readData counts as success, and its content is not read.
		_code = CODE_OK;
	}

	@Override
	protected void onError(final JSONObject rootObject) throws JSONException {
		super.onError(rootObject);
		
		JSONObject errorObject = rootObject.getJSONObject("error");
		Integer code = errorObject.optInt("code");
		
		// Code 300 stores the URL with backslashes removed, and 400, 401 and 500 store the server
		// message. Other codes leave _code unchanged, which is 0 if nothing set it before.
		if (code != null)
		{
			switch (code) {
			case 300:
				_code = CODE_FOLLOW_LINK;
				JSONObject data = errorObject.getJSONObject("data");
				_params.put(URL_KEY, data.getString("url").replace("\\", ""));
				break;
			case 400:
			case 401:
			case 500:
				_code = CODE_FAIL;
				_params.put(ERROR_KEY, errorObject.getString("message"));
				break;
			}
		}
	}

	@Override
	protected String getUrl() {
		return JCProperties.getShareUrl();
	}

	@Override
	protected String getMethodName() {
		return "social";
	}

	public int getCode() {
		return _code;
	}

	public HashMap<Object, Object> getParams() {
		return _params;
	}
}
