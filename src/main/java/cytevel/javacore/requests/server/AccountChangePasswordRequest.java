/*
 * Sends the account_change_password call through AbstractHttpRequest.execute, which writes the
 * JSON header and userId before calling writeData. The result object is ignored, so the caller
 * sees only execute's boolean and any error code kept by onError.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Request for changing password
 * 
 *
 */
public class AccountChangePasswordRequest extends AbstractHttpRequest {

	/** new password */
	private String mPasswordNew;

	/** old password */
	private String mPasswordOld;

	/**
	 * Constructor
	 * 
	 * @param dataBaseAdapter
	 *            the data base adapter
	 * @param passwordOld
	 *            the old password
	 * @param passwordNew
	 *            the new password
	 */
	public AccountChangePasswordRequest(DataBaseAdapter dataBaseAdapter, String passwordOld, String passwordNew) {
		super(dataBaseAdapter);
		mPasswordOld = passwordOld;
		mPasswordNew = passwordNew;
	}

	@Override
	protected String getMethodName() {
		return "account_change_password";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
	}

	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		dataWriter.write(',');
		// Each comma comes before its parameter because the header has already been written. The
		// passwords are turned into bytes with the platform default charset and hashed with the
		// same 439041101 argument that AccountRegisterRequest uses, so the same password gives the
		// same value in both requests.
		JSONDataAdapter.writeParam(dataWriter, "oldPassword", MurmurHash.hash(mPasswordOld.getBytes(), 439041101));
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "newPassword", MurmurHash.hash(mPasswordNew.getBytes(), 439041101));
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "resetPassword", 0);
	}
}
