package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Request for registering on Cytevel Server
 * 

 *
 */
public class AccountRegisterRequest extends AbstractHttpRequest {

	/** account name*/
	private String mAccount;
	
	/** password*/
	private String mPassword;
	
	/** e-mail */
	private String mEmail;
	
	/** login flag*/
	private Boolean mLogin;
	
	/**
	 * Constructor
	 * 
	 * @param dataBaseAdapter
	 *            the data base adapter
	 * @param account
	 *            the account name
	 * @param password
	 *            the password
	 * @param email
	 *            the e-mail
	 * @param login
	 *            the login flag
	 */
	public AccountRegisterRequest(DataBaseAdapter dataBaseAdapter, String account, String password, String email, boolean login) {
		super(dataBaseAdapter);
		mAccount = account;
		mPassword = password;
		mEmail = email;
		mLogin = login;
	}

	@Override
	protected String getMethodName() {
		return "account_register";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		JavaCore.setAccount(mAccount);
	}

	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "account", mAccount);
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "password", MurmurHash.hash(mPassword.getBytes(), 439041101));
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "deviceId", "android device");
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "e-mail", mEmail);
		dataWriter.write(',');
		JSONDataAdapter.writeParam(dataWriter, "login", mLogin);
	}
}
