package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.utils.IOUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The abstract class for all requests to Cytevel Server 
 * uses JSON, JSONDataAdapter and IOUtil
*
 */
public abstract class AbstractHttpRequest {

	/** UTF8 */
	public static final String DATA_ENCODING = "UTF8";

	/** 2 minutes */
	private static final int DEFAULT_READ_TIMEOUT = 2 * 60 * 1000;

	/** TAG */
	private static final String TAG = "AbstractHttpRequest";

	/** error code */
	int _errorCode;

	/** error message */
	String _errorMessage;

	/** data base adapter */
	protected final DataBaseAdapter mDataBaseAdapter;

	/** url */
	private URL mUrl;

	/**
	 * Creates AbstractHttpRequest with dataBaseAdapter
	 * 
	 * @param dataBaseAdapter
	 *            the data base adapter
	 */
	public AbstractHttpRequest(final DataBaseAdapter dataBaseAdapter) {
		mDataBaseAdapter = dataBaseAdapter;
		try {
			mUrl = new URL(getUrl());
			Log.e(TAG, mUrl.toString());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e.toString(), e);
		}
	}

	/**
	 * Do the request work
	 * 
	 * @return true if the request succeeded
	 */
	public boolean execute() {
		InputStream in = null;
		OutputStream os = null;
		HttpURLConnection urlConn = null;
		try {
			boolean result = true;
			urlConn = (HttpURLConnection) mUrl.openConnection();
			urlConn.setReadTimeout(getConnectionTimeout());
			urlConn.setRequestMethod("POST");
			urlConn.setDoOutput(true);
			urlConn.setRequestProperty("Content-Type", "application/json");

			os = urlConn.getOutputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(baos, DATA_ENCODING);
			JSONDataAdapter.writeHeaderParams(writer, getMethodName());
			String userId = JavaCore.getUserId();
			Log.e(TAG, "user id set = " + (userId != null));
			if (userId != null) {
				writer.write(',');
				JSONDataAdapter.writeParam(writer, "userId", userId);
			} else if (isUserIdMandatory()) {
				return false;
			}
			writeData(writer);
			JSONDataAdapter.writeHeaderParamsFooter(writer);
			writer.flush();
			String debug = new String(baos.toByteArray(), DATA_ENCODING);
			OutputStreamWriter osWriter = new OutputStreamWriter(os, DATA_ENCODING);
			os.write(debug.getBytes(DATA_ENCODING));
			osWriter.flush();
			osWriter.close();
			os.close();

			in = urlConn.getInputStream();
			String response = IOUtil.readResponseAsString(new BufferedReader(new InputStreamReader(in)));

			if (response.length() > 0) {
				Log.i(TAG, "response: " + response);
			} else {
				Log.i(TAG, "<empty>");
				result = false;
			}

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.has("error") && !rootObject.isNull("error")) {
				onError(rootObject);
			}
			JSONObject resultObject = rootObject.optJSONObject("result");
			if (resultObject != null) {
				if (resultObject.has("reassign")) {
					onReassign(resultObject);
				}
				readData(resultObject);
			} else {
				if (!rootObject.isNull("result")) {
					result = false;
				}
			}

			return result;
		} catch (IOException e) {
			Log.e(TAG, e);
		} catch (JSONException ee) {
			Log.e(TAG, ee);
		} finally {
			IOUtil.close(os);
			IOUtil.close(in);
			IOUtil.disconnect(urlConn);
		}
		return false;
	}

	/**
	 * On error processing
	 * 
	 * @param rootObject
	 *            the root object
	 * @throws JSONException
	 *             JSON data format problem
	 */
	protected void onError(JSONObject rootObject) throws JSONException {
		JSONObject errorObject = rootObject.getJSONObject("error");
		_errorCode = errorObject.getInt("code");
		_errorMessage = errorObject.optString("message");
		switch (_errorCode) {
			// bad user id
			case 1001:
				JavaCore.setUserId(null);
				JavaCore.setAccount(null);
				JavaCore.clearUserId();
			break;
			// bad account
			case 3002:
				JavaCore.setAccount(null);
			break;
			default:
			break;
		}
	}

	/**
	 * On reassign processing
	 * @param resultObject the result object
	 * @throws JSONException data format problem
	 */
	private void onReassign(JSONObject resultObject) throws JSONException {
		JSONArray reassignArray = resultObject.getJSONArray("reassign");
		ArrayList<String> newserverIds = new ArrayList<String>();
		int c = reassignArray.length();
		Log.i(TAG, "reassign received");
		for (int i = 0; i < c; i++) {
			JSONObject assign = reassignArray.getJSONObject(i);
			try {
				mDataBaseAdapter.getSongAdapter().update(
					new String[] {"song_server_id"},
					new String[] {assign.getString("newId")},
					String.format("%s = '%s'", "song_upload_id", assign.getString("uploadId").replace("'", "''")));
				newserverIds.add(assign.getString("newId"));
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		}
		GetTagsRequest request = new GetTagsRequest(mDataBaseAdapter, newserverIds);
		request.execute();
	}

	/**
	 * Is user ID mandatory for the request? Subclasses are able to override
	 * this method
	 * 
	 * @return method is used in sub classes
	 */
	@SuppressWarnings("static-method")
	protected boolean isUserIdMandatory() {
		return true;
	}

	/**
	 * Get the current data base adapter
	 * 
	 * @return the data base adapter
	 */
	protected DataBaseAdapter getDatabaseAdapter() {
		return mDataBaseAdapter;
	}

	/**
	 * Get connection timeout
	 * 
	 * @return the connection timeout
	 */
	@SuppressWarnings("static-method")
	protected int getConnectionTimeout() {
		return DEFAULT_READ_TIMEOUT;
	}

	/**
	 * Reads data from the request
	 * 
	 * @param resultObject
	 *            the result object
	 * @throws IOException
	 * @throws JSONException
	 */
	protected abstract void readData(JSONObject resultObject) throws IOException, JSONException;

	/**
	 * Gets the URL
	 * 
	 * @return the url
	 */
	@SuppressWarnings("static-method")
	protected String getUrl() {
		return JCProperties.getServiceUrl();
	}

	/**
	 * Gets the method name
	 * 
	 * @return the method name is used in subclasses
	 */
	protected abstract String getMethodName();

	/**
	 * Write data
	 * 
	 * @param dataWriter
	 *            the data writer
	 * @throws IOException
	 * @throws JSONException
	 */
	protected abstract void writeData(Writer dataWriter) throws IOException, JSONException;

	/**
	 * Gets error code
	 * @return the error code
	 */
	public int getErrorCode() {
		return _errorCode;
	}

	/**
	 * Gets error message
	 * @return the error message
	 */
	public String getErrorMessage() {
		return _errorMessage;
	}
}
