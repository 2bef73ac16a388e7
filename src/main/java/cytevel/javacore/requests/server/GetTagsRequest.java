/*
 * Recovers song tags from the server under get_tags. writeData sends the given server ids as a
 * songs array. readData looks each id up in the reply's songs object and, for each id present,
 * rewrites the matching local song's title, artist and album in the database. Database
 * synchronization is scheduled after every reply, whether or not any tags were found.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetTagsRequest extends AbstractHttpRequest {
	
	private static final String TAG = "GetTagsRequest";
	/**
	 * Server ids written by writeData and iterated again by readData, so both methods work from
	 * the same list.
	 */
	public final ArrayList<String> mSongsForRecovery;

	public GetTagsRequest(DataBaseAdapter dataBaseAdapter, ArrayList<String> songs) {
		super(dataBaseAdapter);
		mSongsForRecovery = songs;
	}

	@Override
	protected String getMethodName() {
		return "get_tags";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		JSONObject songs = resultObject.optJSONObject("songs");
		if (songs != null)
		{
			try {
				for (String serverid : mSongsForRecovery)
				{
					JSONObject tags = songs.optJSONObject(serverid);
					// an id the reply leaves out keeps its local tags
					if (tags == null)
						continue;
					
					String artist_name = tags.optString("artist");
					String album_name = tags.optString("album");
					String song_title = tags.optString("title");
					
					if (artist_name != null && album_name != null && song_title != null)
					{
						// quotes are doubled so the id stays inside the SQL literal
						Song recoveredSong = getDatabaseAdapter().getSongAdapter().selectSingleSong(String.format("%s = '%s'", "song_server_id", serverid.replace("'", "''")));
						
						Artist artist = new Artist(artist_name);
						// The id returned by insertOrIgnore becomes the artist's id before the
						// artist is attached to the album and the song.
						artist.setId(getDatabaseAdapter().getArtistAdapter().insertOrIgnore(artist));
						
						Album album = new Album(album_name);
						ArrayList<Artist> artists = new ArrayList<Artist>();
						artists.add(artist);
						album.setArtist(artists);
						
						// quotes are doubled so the name stays inside the SQL literal
						ArrayList<Album> albums = getDatabaseAdapter().getAlbumAdapter().select(String.format("%s = '%s'", "album_name", album_name.replace("'", "''")), 0, -1);
						// Local albums with the same name are checked with AlbumComparator against
						// the new album, which carries only this one artist. A match reuses that
						// row's id, and if several match, the last one wins.
						Album.AlbumComparator comparator = new Album.AlbumComparator();
						for (Album localAlbum: albums) {
							if (comparator.compare(album, localAlbum) == 0)
								album.setId(localAlbum.getId());
						}
						
						// A new album row is inserted only when no local album compared equal.
						if(album.getId()==null)
							album.setId(getDatabaseAdapter().getAlbumAdapter().insert(album));
						recoveredSong.setAlbum(album);
						recoveredSong.setArtist(artist);
						
						recoveredSong.setName(song_title);
						getDatabaseAdapter().getSongAdapter().update(recoveredSong);
					}
				}
			} catch (SQLException e) {
				// One SQL failure is logged and ends the loop, so later ids in the list are not
				// updated.
				Log.e(TAG, e);
			}
		}
		JavaCore.scheduleDbSynchronization();
	}

	@Override
	protected void writeData(Writer writer) throws IOException, JSONException {
		writer.write(',');
		JSONDataAdapter.writeValue(writer, "songs");
		writer.write(':');
		
		writer.write('[');
		
		final int c = mSongsForRecovery.size();
		for (int i = 0; i < c; ++i) {
			JSONDataAdapter.writeValue(writer, mSongsForRecovery.get(i));
			if ( i != c - 1 )
				writer.write(",");
		}
		
		writer.write(']');
	}
}
