/*
 * Uploads metadata for local songs that have no server id yet, then stores the ids and upload jobs
 * the server hands back. execute selects those songs, writeData sends them, and readData writes
 * server ids and upload ids onto the song rows before recording fingerprint and preview upload
 * jobs. The upload-id pass fills mUploadIds, which the fingerprint and preview readers use to turn
 * returned upload ids back into local song ids, so that pass must run before them. hasMoreToUpload
 * counts rows using the same condition as the selection.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.SongAdapter;
import cytevel.javacore.db.UploadSongAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.UploadSong;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UploadSongRequest extends AbstractHttpRequest {
    
    private static final String JSON_PART = "part";
    private static final String JSON_FULL = "full";
    private static final String JSON_LENGTH = "length";
    private static final String JSON_OFFSET = "offset";
    private static final String JSON_PREVIEW = "preview";
    private static final String JSON_FINGERPRINT = "fingerprint";
    
    private static final String JSON_SONG_IDS = "songsIds";
    
    private static final String JSON_SONG_UPLOAD_IDS = "songsUploadIds";
    
    private ArrayList<String> mPreviewIdList;
    private ArrayList<String> mFingerprintIdList;
    
    private static final String TAG = "UploadSongRequest";
    
    /**
     * Holds the batch that execute selects. writeData sends it, and readServerIds maps each song's
     * local id to the id the server returned; readData clears it at the end.
     */
    private ArrayList<Song> mDirtySongs = new ArrayList<Song>();
    
    /**
     * Maps an upload id returned by the server to the local song id. It is filled only during the
     * MODE_UPLOADID pass and is read when fingerprint jobs and full preview jobs are built.
     */
    private HashMap<String, Integer> mUploadIds = new HashMap<String, Integer>();
    
    public UploadSongRequest(DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
    }
    
    @Override
    public boolean execute() {
        try {
            // Selects songs whose song_server_id column is null, passing 512 as the second
            // argument. If the query throws, the list keeps its previous contents, which are empty
            // on the first call.
            mDirtySongs = mDataBaseAdapter.getSongAdapter().select(String.format("%s IS NULL", "song_server_id"), 512);
        } catch (SQLException e) {
            Log.e(TAG, e);
        }

        // With nothing to upload, the call reports success without contacting the server.
        return mDirtySongs.size() > 0 ? super.execute() : true;
    }
    
    public List<String> getPreviewIdList() {
        return mPreviewIdList;
    }
    
    public List<String> getFingerprintIdList() {
        return mFingerprintIdList;
    }
    
    public boolean hasMoreToUpload() {
        boolean hasMore;
        try {
            // Uses the same null-server-id condition as execute, so true means rows remain for the
            // next execute to pick up; a database error reads as nothing left.
            hasMore = mDataBaseAdapter.getSongAdapter().getCount(String.format("%s IS NULL", "song_server_id")) > 0;
        } catch (SQLException e) {
            Log.e(TAG, e);
            hasMore = false;
        }
        
        return hasMore;
    }
    
    /**
     * Builds preview upload jobs. Ids in "part" share the response's offset and length, ids in the
     * optional "full" array get -1 for both, and all jobs are inserted together.
     */
    private void readPreviews(JSONObject previewObject) throws JSONException {
        try {
            if(previewObject == null) {
                return;
            }
            
            UploadSongAdapter adapter = mDataBaseAdapter.getUploadSongAdapter();
            ArrayList<UploadSong> previewUploads = new ArrayList<UploadSong>();
            
            JSONArray previewSongsPart = previewObject.getJSONArray(JSON_PART);
            int offset = previewObject.getInt(JSON_OFFSET);
            int length = previewObject.getInt(JSON_LENGTH);
            
            int c = previewSongsPart.length();
            
            for(int i = 0 ; i < c ; i++) {
                Song song = new Song();
                // Part entries keep the returned string as the song's upload id rather than
                // resolving it to a local id.
                song.setUploadId(previewSongsPart.getString(i));
                
                UploadSong uploadSong = new UploadSong(song, offset, length);
                previewUploads.add(uploadSong);
            }
            
            JSONArray previewSongsFull = previewObject.optJSONArray(JSON_FULL);
            
            if(previewSongsFull != null) {
                c = previewSongsFull.length();
                
                for(int i = 0 ; i < c ; i++) {
                    // Full entries are resolved to local song ids through mUploadIds.
                    Song song = new Song(mUploadIds.get(previewSongsFull.getString(i)));
                    UploadSong uploadSong = new UploadSong(song, -1, -1);
                    previewUploads.add(uploadSong);
                }
            }
            
            c = previewUploads.size();
            
            // Inserts go in groups of 64: 150 jobs become sublists [0,64), [64,128) and [128,150).
            for(int s = 0 ; s < c ; s += 64) {
                int max = Math.min(s + 64, c);
                adapter.insertPreview(previewUploads.subList(s, max));
            }
            
        } catch (SQLException e) {
            Log.e(TAG, e);
        }
    }
    
    /**
     * Follows the same shape as readPreviews, except that both part and full ids are resolved
     * through mUploadIds to local song ids before the jobs are inserted in groups of 64.
     */
    private void readFingerprints(JSONObject fingerPrintObject) throws JSONException {
        try {
            if(fingerPrintObject == null) {
                return;
            }
            
            UploadSongAdapter adapter = mDataBaseAdapter.getUploadSongAdapter();
            
            ArrayList<UploadSong> fingerprintUploads = new ArrayList<UploadSong>();
            
            JSONArray fingerprintSongsPart = fingerPrintObject.getJSONArray(JSON_PART);
            int offset = fingerPrintObject.getInt(JSON_OFFSET);
            int length = fingerPrintObject.getInt(JSON_LENGTH);
         
            int c = fingerprintSongsPart.length();
            
            for(int i = 0 ; i < c ; i++) {
                Song song = new Song(mUploadIds.get(fingerprintSongsPart.getString(i)));
                UploadSong uploadSong = new UploadSong(song, offset, length);
                fingerprintUploads.add(uploadSong);
            }
            
            JSONArray fingerprintSongsFull = fingerPrintObject.optJSONArray(JSON_FULL);
            
            if(fingerprintSongsFull != null) {
                c = fingerprintSongsFull.length();
                for(int i = 0 ; i < c ; i++) {
                    Song song = new Song(mUploadIds.get(fingerprintSongsFull.getString(i)));
                    UploadSong uploadSong = new UploadSong(song, -1, -1);
                    fingerprintUploads.add(uploadSong);
                }
            }
            
            Log.e(TAG, fingerprintUploads.toString());
            
            c = fingerprintUploads.size();
            
            for(int s = 0 ; s < c ; s += 64) {
                int max = Math.min(s + 64, c);
                adapter.insertFingerprint(fingerprintUploads.subList(s, max));
            }
            
        } catch (SQLException e) {
            Log.e(TAG, e);
        }
    }
    
    /**
     * For each dirty song, looks up the id the server returned under the song's local id as a
     * string, then writes these ids to the songs table in the given mode.
     */
    private void readServerIds(JSONObject serverIds, int mode) {
        try {
            if(serverIds == null) {
                return;
            }
            
            HashMap<Integer, String> songs = new HashMap<Integer, String>();
            
            int c = 0;
            
            for(Song dirtySong : mDirtySongs) {
                c++;
                // optString returns an empty string when the local id is absent from the response,
                // and that value is still stored.
                String serverId = serverIds.optString(dirtySong.getId().toString());
                songs.put(dirtySong.getId(), serverId);
                if(mode == SongAdapter.MODE_UPLOADID) {
                    // Keeps the reverse mapping so that the later readers can find the local song
                    // from an upload id.
                    mUploadIds.put(serverId, dirtySong.getId());
                }
                
                // write in batches of 256 and pause between them
                if(c % 256 == 0) {
                    mDataBaseAdapter.getSongAdapter().updateServerIds(songs, mode);
                    songs.clear();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.i(TAG, e);
                    }
                }
            }
            
            // Flushes the remainder: for 600 songs, updates run after the 256th and 512th songs,
            // and this call writes the last 88.
            if(!songs.isEmpty()) {
                mDataBaseAdapter.getSongAdapter().updateServerIds(songs, mode);
            }
            
        } catch (SQLException e) {
            Log.e(TAG, e);
        }
    }
    
    @Override
    public void readData(JSONObject resultObject) throws IOException, JSONException {
        // Both id objects are required, and getJSONObject throws if either is absent. Fingerprint
        // and preview are optional, and a null value makes their readers return at once.
        JSONObject serverIdsObject = resultObject.getJSONObject(JSON_SONG_IDS);
        JSONObject uploadIdsObject = resultObject.getJSONObject(JSON_SONG_UPLOAD_IDS);
        JSONObject fingerPrintIdsObject = resultObject.optJSONObject(JSON_FINGERPRINT);
        JSONObject previewObject = resultObject.optJSONObject(JSON_PREVIEW);

        readServerIds(serverIdsObject, SongAdapter.MODE_SERVERID);
        // This call must come before the fingerprint and preview readers because it fills
        // mUploadIds.
        readServerIds(uploadIdsObject, SongAdapter.MODE_UPLOADID);
        
        readFingerprints(fingerPrintIdsObject);
        readPreviews(previewObject);
        
        mDirtySongs.clear();
    }
    
    @Override
    public void writeData(Writer writer) throws IOException, JSONException {
        writer.write(',');
        JSONDataAdapter.writeValue(writer, "songs");
        writer.write(":[");
        
        int c = mDirtySongs.size();
        
        for(int i = 0 ; i < c ; i++) {
            Song song = mDirtySongs.get(i);
            JSONObject jsonSong = new JSONObject();
            // The local id is sent as a string because it is the key under which readServerIds
            // later looks up the returned ids.
            jsonSong.put("localId", Long.toString(song.getId()));
            jsonSong.put("title", song.getName());
            String artist = song.getArtist().getName();
            // A "<unknown>" placeholder name is sent as an empty string; the album gets the same
            // treatment below.
            artist = "<unknown>".equals(artist) ? "" : artist;
            jsonSong.put("artist", artist);
            // Uses integer division, so a duration of 215500 is sent as 215.
            jsonSong.put("duration", song.getDuration() / 1000);
            String album = song.getAlbum().getName();
            album = "<unknown>".equals(album) ? "" : album;
            jsonSong.put("album", album);
            jsonSong.put("genre", "");
            
            writer.write(jsonSong.toString());
            
            if(i != c - 1) {
                writer.write(',');
            }
        }
        
        writer.write(']');
    }

    @Override
    protected String getMethodName() {
        return "upload_songs";
    }

}
