/*
 * Narrows the peer lookup to one song. It reuses the parent's reply parsing and getters, but calls
 * get_song_peers and sends the song's server id as songId.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import cytevel.javacore.models.Song;

import java.io.IOException;
import java.io.Writer;

public class GetSongOnlinePeers extends GetOnlinePeersRequest {
    public GetSongOnlinePeers(Song song, DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
        mSong = song;
    }

    @Override
    protected String getMethodName() {
        return "get_song_peers";
    }

    @Override
    protected void writeData(Writer dataWriter) throws IOException, JSONException {
        // The comma separates songId from the fields already written before it.
        dataWriter.write(',');
        JSONDataAdapter.writeParam(dataWriter, "songId", mSong.getServerId());
    }

    private Song mSong;
}
