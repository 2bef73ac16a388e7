/*
 * Logs in through two "login" calls. The first asks for trusted status and receives a challenge
 * and a user id. Its readData at once runs a second request that answers the challenge with a
 * MurmurHash of the challenge bytes. The user id returned by that second call is stored through
 * JavaCore.setUserId. Neither call requires a user id, because none exists until the login
 * completes.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;

public class UserIdRequest extends AbstractHttpRequest {

    public UserIdRequest(DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
    }
    
    @Override
    public void writeData(Writer writer) throws IOException {
        // The comma continues an object that already has members before this parameter.
        writer.write(',');
        JSONDataAdapter.writeParam(writer, "requestTrustedStatus", 1);
    }
    
    @Override
    protected String getMethodName() {
        return "login";
    }
    
    @Override
    protected void readData(JSONObject resultObject) throws IOException,
            JSONException {
        String challenge = resultObject.getString("challenge");
        String userId = resultObject.getString("userId");
        // The second request runs synchronously while the first response is still being handled.
        RespondToChallengeRequest respondRequest = new RespondToChallengeRequest(userId, challenge, mDataBaseAdapter);
        respondRequest.execute();
    }
    
    @Override
    protected boolean isUserIdMandatory() {
        return false;
    }
    
    /**
     * Answers the challenge. Its reply carries the user id that becomes the session's user id.
     */
    private class RespondToChallengeRequest extends AbstractHttpRequest {
        
        private final String mChallenge;
        private final String mUserId;
        
        public RespondToChallengeRequest(String userId, String challenge, DataBaseAdapter dataBaseAdapter) {
            super(dataBaseAdapter);
            mChallenge = challenge;
            mUserId = userId;
        }

        @Override
        public void readData(JSONObject resultObject) throws IOException, JSONException {
            String userId = resultObject.getString("userId");
            // The id stored is the one from this reply, not the one received with the challenge.
            JavaCore.setUserId(userId);
        }
        
        @Override
        public void writeData(Writer writer) throws IOException {
            writer.write(",");
            // Hashes the challenge bytes, encoded in the platform default charset, with a fixed
            // constant as the second argument. The resulting int is sent as "response".
            int murmurHash = MurmurHash.hash(mChallenge.getBytes(), 0x1a2b3c4d);
            JSONDataAdapter.writeParam(writer, "userId", mUserId);
            writer.write(",");
            JSONDataAdapter.writeParam(writer, "response", murmurHash);
            
            // When the debug property is set, debug=1 is appended to the request.
            if(JCProperties.DEBUG) {
                writer.write(',');
                JSONDataAdapter.writeParam(writer, "debug", 1);
            }
        }
        
        @Override
        protected String getMethodName() {
            return "login";
        }
        
        @Override
        protected boolean isUserIdMandatory() {
            return false;
        }
    }

}
