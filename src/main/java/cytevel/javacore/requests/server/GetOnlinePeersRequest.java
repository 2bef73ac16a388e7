/*
 * Asks the server for the account's online peers under get_account_online_peers and keeps the
 * reply for the caller. readData stores the p2p session id and converts each entry of peers into a
 * P2PPeerInfo. Both getters return null until a reply has been read. The request sends no fields
 * of its own.
 */
package cytevel.javacore.requests.server;

import com.cytevel.p2p.P2PPeerInfo;

import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

public class GetOnlinePeersRequest extends AbstractHttpRequest {
    public GetOnlinePeersRequest(DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
    }

    @Override
    protected String getMethodName() {
        return "get_account_online_peers";
    }

    @Override
    protected void readData(JSONObject resultObject) throws IOException, JSONException {
        _sessionId = resultObject.getString("p2pSessionId");
        JSONArray peers = resultObject.getJSONArray("peers");
        int c = peers.length();
        _peers = new P2PPeerInfo[c];
        for( int i = 0; i < c; ++i ) {
            JSONObject peer = peers.getJSONObject(i);
            
            _peers[i] = new P2PPeerInfo();
            _peers[i]._userId = peer.getString("userId");
            // Ports are narrowed to short, so values above 32767 come out negative. Addresses are
            // kept as the int the server sends.
            _peers[i]._publicPort = (short) peer.getInt("publicPort");
            _peers[i]._privatePort = (short) peer.getInt("privatePort");
            _peers[i]._publicAddress =  peer.getInt("publicAddress");
            
            JSONArray privateAddresses = peer.getJSONArray("privateAddresses");
            
            int l = privateAddresses.length();
            _peers[i]._privateAddresses = new int[l];
            
            for( int j = 0; j < l; ++j ) {
                _peers[i]._privateAddresses[j] = privateAddresses.getInt(j);
            }
           
        }
    }

    /**
     * Left empty, so only the method name is sent; subclasses such as GetSongOnlinePeers add their
     * own fields.
     */
    @Override
    protected void writeData(Writer dataWriter) throws IOException, JSONException {

    }

    public P2PPeerInfo[] getPeers() {
        return _peers;
    }

    public String getSessionId() {
        return _sessionId;
    }
    P2PPeerInfo[] _peers;
    
    String _sessionId;
}
