/*
 * Issues the account_get_features call with nothing added beyond the header and userId that
 * AbstractHttpRequest.execute writes. The result object is discarded, so a caller learns only
 * execute's boolean and any error code and message recorded by onError.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Get account features request
 * 

 *
 */
public class AccountGetFeaturesRequest extends AbstractHttpRequest {

	/**
	 * Constructor
	 * 
	 * @param dataBaseAdapter
	 *            the data base adapter
	 */
	public AccountGetFeaturesRequest(final DataBaseAdapter dataBaseAdapter) {
		super(dataBaseAdapter);
	}

	@Override
	protected String getMethodName() {
		return "account_get_features";
	}

	@Override
	protected void readData(final JSONObject resultObject) throws IOException, JSONException {
	}

	@Override
	protected void writeData(final Writer dataWriter) throws IOException, JSONException {
	}
}
