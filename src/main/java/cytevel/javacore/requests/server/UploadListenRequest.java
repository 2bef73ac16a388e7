/*
 * Sends the listens passed in at construction to the server as an "upload_listens" call and
 * ignores what comes back. The base request drives the exchange; this class supplies the method
 * name and writes a "listens" array, one JSON object per listen, into the request object.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.Listen;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class UploadListenRequest extends AbstractHttpRequest {
    
    private final List<Listen> mSongListened;
    
    public UploadListenRequest(List<Listen> songsListened, DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
        // A copy is kept so that later changes to the caller's list do not alter what gets sent.
        mSongListened = new ArrayList<>(songsListened);
    }
    
    @Override
    protected void readData(JSONObject resultObject) throws IOException, JSONException {
        // do nothing
    }
    
    @Override
    protected void writeData(Writer writer) throws IOException, JSONException {
        // The leading comma assumes at least one member already precedes it in the enclosing JSON
        // object.
        writer.write(',');
        JSONDataAdapter.writeValue(writer, "listens");
        writer.write(":[");
        
        int size = mSongListened.size();
        for (int i = 0; i < size; i++) {
            Listen listen = mSongListened.get(i);
            JSONObject listenJSON = new JSONObject();
            listenJSON.put("songId", listen.getListenSong().getServerId());
            listenJSON.put("endTime", listen.getEndTime());
            listenJSON.put("date", listen.getDate());
            listenJSON.put("timeZone", listen.getTimeZone());
            listenJSON.put("sourceType", listen.getSourceType());
            listenJSON.put("action", listen.getAction());
            listenJSON.put("mode", listen.getMode());
            writer.write(listenJSON.toString());
            
            // Commas go only between items: for three listens they follow indices 0 and 1 but not
            // 2, so the array stays valid JSON, and an empty list yields "[]".
            if(i != (size -1)) {
                writer.write(',');
            }
        }
        
        writer.write("]");
    }

    @Override
    protected String getMethodName() {
        return "upload_listens";
    }

}
