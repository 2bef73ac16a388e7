/*
 * Downloads every artwork URL the server offers for one song into memory and hands the bytes to a
 * listener, then lets the caller save one of them as the song's preferred artwork. execute asks
 * the server for the song's URLs, reads each one fully and keeps the bytes and the URL at matching
 * positions in two lists; search runs it through the core's task manager. saveArtwork runs as a
 * separate task: it takes an index into those lists, writes the chosen bytes to a file, records
 * the artwork in the database, points the song at it and sends the chosen URL to the server as the
 * preference.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.ArtworkPreference;
import cytevel.javacore.requests.server.GetArtworkRequest;
import cytevel.javacore.utils.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetPreferredArtworksTask extends AbstractStoppableTask{
	
	public interface ArtworkListener{
		void onArtworksDecoded(Song song, ArrayList<byte[]> artworks);
	}
	
	private static final String TAG = "GetPreferredArtworksTask";
	private Song _song;
	private ArtworkListener _listener;
	/**
	 * Shares its index with _urls: an entry goes into both only after its URL was read fully, so a
	 * failed URL leaves no gap.
	 */
	private ArrayList<byte[]> downloadedArtworks = new ArrayList<byte[]>();
	private ArrayList<String> _urls = new ArrayList<String>();

	public GetPreferredArtworksTask(Song song, JavaCore core, ArtworkListener listener) {
		super(core);
		_song = song;
		_listener = listener;
	}

	@Override
	public void execute() {
		GetArtworkRequest request = new GetArtworkRequest(_song, getDataBaseAdapter());
		if(request.execute()){
			HashMap<ArrayList<String>, ArrayList<String>> map = request.getArtworks();
			ArrayList<String> songs = new ArrayList<String>();
			songs.add(_song.getServerId());
			// The map is keyed by lists of server ids, and ArrayList equality compares elements,
			// so a one-element list with this song's id finds its URLs.
			ArrayList<String> urls = map.get(songs);
			if(urls!=null){
				for(String url : urls){
					Log.e(TAG, " url = " + url);
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					InputStream inputStream = null;
					int len;
					byte[] buffer = new byte[1024];
					try {
						inputStream = new URL(url).openStream();
						while((len = inputStream.read(buffer)) != -1){
						    output.write(buffer, 0, len);
						}
						downloadedArtworks.add(output.toByteArray());
						_urls.add(url);
					} catch (IOException e2) {
						Log.e(TAG, e2);
					}finally{
						IOUtil.close(inputStream);
					}
				}
			}
		}
		// Called even when the request fails or no URL loads, with an empty list; _listener is
		// dereferenced, so it must not be null.
		_listener.onArtworksDecoded(_song, downloadedArtworks);
	}
	
	@Override
	public void cancel() {
		
	}
	
	public void search(){
		getJavaCore().getTaskManager().execute(this);
	}
	
	/**
	 * id must index the list handed to onArtworksDecoded, after execute has finished; otherwise
	 * get throws IndexOutOfBoundsException, which neither catch handles.
	 */
	public void saveArtwork(final int id){
		AbstractStoppableTask task = new AbstractStoppableTask(getJavaCore()) {
			@Override
			public void execute() {
				OutputStream out = null;
				try {
					// Save directory, then server id, then _preferred, so every save for the same
					// song writes the same file name.
					String filename = JCProperties.ARTWORK_SAVE_DIR+_song.getServerId()+"_preferred";
					out = FileManager.openFileOutputStreamOnFileSystem(filename);
					out.write(downloadedArtworks.get(id));
					Artwork artwork = new Artwork(filename);
					artwork.setId(getDataBaseAdapter().getArtworkAdapter().insertOrIgnore(artwork));
					_song.setArtwork(artwork);
					ArrayList<String> serverIds = new ArrayList<String>();
					serverIds.add(_song.getServerId());
					getDataBaseAdapter().getSongAdapter().updateArtworks(serverIds, artwork);
					HashMap<String, String> preferences = new HashMap<String, String>();
					// Pairs the server id with the URL at the same index as the saved bytes.
					preferences.put(_song.getServerId(), _urls.get(id));
					ArtworkPreference request = new ArtworkPreference(preferences, getDataBaseAdapter());
					request.execute();
				} catch (IOException e) {
					Log.e(TAG, e);
				} catch (SQLException e) {
					Log.e(TAG, e);
				}finally{
					IOUtil.close(out);
				}
			}
			
			@Override
			public void cancel() {
				
			}
			
			@Override
			protected boolean isConnectionNeeded() {
				return true;
			}
		};
		getJavaCore().getTaskManager().execute(task);
	}
	
	public Song getSong(){
		return _song;
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}

}
