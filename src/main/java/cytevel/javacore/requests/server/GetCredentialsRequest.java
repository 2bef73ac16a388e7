/*
 * Requests social-network credentials by posting a social call with method getCredentials to the
 * share URL instead of the service URL. The outcome is read through getCode and getParams.
 * readData sets CODE_OK whenever a result object arrives, while onError sets CODE_FOLLOW_LINK with
 * a url entry or CODE_FAIL with an error entry. Because execute calls onError before readData, a
 * reply carrying both an error and a result ends as CODE_OK.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

public class GetCredentialsRequest extends AbstractHttpRequest {
	
	public static final String LASTFM = "lastfm";
	public static final String FACEBOOK = "facebook";
	public static final String TWITTER = "twitter";
	
	public static final String URL_KEY = "url";
	public static final String ERROR_KEY = "error";
	
	public static final int CODE_OK = 1;
	public static final int CODE_FAIL = 2;
	public static final int CODE_FOLLOW_LINK = 4;
		
	public String _network;
    private int _code;
    private HashMap<Object, Object> _params = new HashMap<Object, Object>();
    
    public GetCredentialsRequest(final String network, final DataBaseAdapter dataBaseAdapter) {
		super (dataBaseAdapter);
			 _network = network;
	}
	
	@Override
	protected void writeData(final Writer writer) throws IOException, JSONException {  
		//socialNetwork: string, method: string, socialMsg: string, songs: [], mobile: bool 
		writer.write(',');
		// All five fields, including an empty socialMsg, an empty songs array and mobile set to
		// true, are written only when a network was given.
		if (_network != null) {
			JSONDataAdapter.writeParam(writer, "socialNetwork", _network);
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "method", "getCredentials");
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "socialMsg", "");
			writer.write(',');
			JSONDataAdapter.writeValue(writer, "songs");
			writer.write(":[]");
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "mobile", true);
		}
	}

	@Override
	protected void readData(final JSONObject result) throws IOException, JSONException {
		_code = CODE_OK;
	}
	
	@Override
	protected void onError(JSONObject rootObject) throws JSONException {
		super.onError(rootObject);
		JSONObject error = rootObject.getJSONObject("error");
		
		// The base onError has already stored the code and message. Codes other than 300, 400, 401
		// and 500 leave _code as it was, which is 0 on a fresh request.
		Integer value = error.optInt("code");
		if (value != null) {
			switch (value) {
				case 300:
					_code =  CODE_FOLLOW_LINK;
					JSONObject data = error.getJSONObject("data");
					// Every backslash character is removed from the returned url before it is
					// stored under URL_KEY.
					_params.put(URL_KEY, data.getString("url").replace("\\", ""));
				break;
				
				case 400:
				case 401:
				case 500:
					_code =  CODE_FAIL;
					_params.put(ERROR_KEY, error.getString("message"));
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
