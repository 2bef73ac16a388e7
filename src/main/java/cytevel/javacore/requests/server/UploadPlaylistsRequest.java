/*
 * Uploads the playlists read from the local database under the "upload_playlists" method, each
 * sent as its name plus an array of its songs' server ids. execute loads the list and writeData
 * later serialises that same list, so writeData relies on execute having run first. The server's
 * reply is ignored.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;

public class UploadPlaylistsRequest extends AbstractHttpRequest {
    
    private static final String TAG = "UploadPlaylistsRequest";
    
    private ArrayList<Playlist> mPlaylist;
    
    public UploadPlaylistsRequest(DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
    }
    
    @Override
    public void readData(JSONObject resultObject) throws IOException, JSONException {
        // Do nothing
    }
    
    @Override
    public boolean execute() {
        try {
            // The list is loaded here for writeData to use. An empty result counts as success
            // without any network call, and a database error returns false.
            mPlaylist = mDataBaseAdapter.getPlaylistAdapter().select(null, 0, -1);
            return mPlaylist.isEmpty() ? true : super.execute();
        } catch (SQLException e) {
            Log.e(TAG, e);
        }
        return false;
    }

    @Override
    public void writeData(Writer writer) throws IOException, JSONException {
        // The leading comma continues an object that already has at least one member.
        writer.write(',');
        JSONDataAdapter.writeValue(writer, "playlists");
        writer.write(":[");
        
        int c = mPlaylist.size();
        
        for(int i = 0 ; i < c ; i++) {
            Playlist playlist = mPlaylist.get(i);
            JSONObject jsonPlaylist = new JSONObject();
            jsonPlaylist.put("name", playlist.getName()); 
            JSONArray jsonSongs = new JSONArray();
            
            // Songs are identified only by server ids, so the server can match them against songs
            // it assigned ids to earlier.
            for(Song song : playlist.getSongs()) {
                jsonSongs.put(song.getServerId());
            }
            
            jsonPlaylist.put("songs", jsonSongs);
            
            writer.write(jsonPlaylist.toString());
            if(i < c-1) {
                writer.write(',');
            }
        }
        
        writer.write(']');
    }

    @Override
    protected String getMethodName() {
        return "upload_playlists";
    }

}
