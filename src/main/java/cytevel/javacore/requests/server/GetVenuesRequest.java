/*
 * Fetches nearby venues through the social endpoint at the share URL, sending foursquare,
 * getVenues and the coordinates given at construction. readData and onError reduce the server's
 * reply to one of three outcome codes: OK with venues grouped by type, FOLLOW_LINK with a URL in
 * the params map, or FAIL with an error message there. getCode tells which of getVenues or
 * getParams holds the result.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Venue;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class GetVenuesRequest extends AbstractHttpRequest {
	public static final String URL_KEY = "url";
	public static final String ERROR_KEY = "error";
	/**
	 * Holds URL_KEY after a link reply or ERROR_KEY after a failure; nothing here removes entries
	 * once they are put.
	 */
	private HashMap<Object, Object> _params = new HashMap<Object, Object>();

	/**
	 * The codes are distinct bits, 1, 2 and 4, and _code stays 0 until a reply sets it.
	 */
	public static final int CODE_OK = 1;
	public static final int CODE_FAIL = 2;
	public static final int CODE_FOLLOW_LINK = 4;
	private int _code;

	private HashMap<String, ArrayList<Venue>> mVenues;
	double _geolat;
	double _geolong;

	public GetVenuesRequest(double _geolat, double _geolong,
			DataBaseAdapter dataBaseAdapter) {
		super(dataBaseAdapter);
		this._geolat = _geolat;
		this._geolong = _geolong;
	}

	@Override
	protected void writeData(final Writer writer) throws IOException,
			JSONException {
		writer.write(',');
		JSONDataAdapter.writeParam(writer, "socialNetwork", "foursquare");
		writer.write(',');
		JSONDataAdapter.writeParam(writer, "method", "getVenues");
		writer.write(',');
		JSONDataAdapter.writeParam(writer, "geolat", _geolat);
		writer.write(',');
		JSONDataAdapter.writeParam(writer, "geolong", _geolong);
	}

	@Override
	protected void readData(final JSONObject resultObject) throws IOException,
			JSONException {
		int code = resultObject.getInt("code");

		// Code 100 yields FOLLOW_LINK with data.url, 200 yields OK and parses data, and any other
		// value yields FAIL with the fixed message error.
		switch (code) {
		case 100:
			_code = CODE_FOLLOW_LINK;
			JSONObject data = resultObject.getJSONObject("data");
			_params.put(URL_KEY, data.getString("url"));
			break;
		case 200:
			_code = CODE_OK;
			parseVenues(resultObject.getJSONObject("data"));
			break;
		default:
			_code = CODE_FAIL;
			_params.put(ERROR_KEY, "error");
			break;
		}
	}

	/**
	 * Each group's type becomes a key of mVenues, and a later group with the same type replaces
	 * the earlier list. A fresh map is made on each call, so venues from an earlier reply are
	 * dropped.
	 */
	private void parseVenues(final JSONObject result) throws JSONException {
		mVenues = new HashMap<String, ArrayList<Venue>>();
		JSONArray groups = result.getJSONArray("groups");
		int l = groups.length();
		for (int i = 0; i < l; ++i) {
			JSONObject group = groups.getJSONObject(i);
			JSONArray venues = group.getJSONArray("venues");
			int c = venues.length();
			ArrayList<Venue> venueList = new ArrayList<Venue>(c);
			for (int j = 0; j < c; ++j) {
				JSONObject venue = venues.getJSONObject(j);
				Venue v = new Venue();
				v.setId(venue.getInt("id"));
				v.setName(venue.getString("name"));
				v.setDistance(venue.getInt("distance"));
				venueList.add(v);
			}
			mVenues.put(group.getString("type"), venueList);
		}
	}

	@Override
	protected String getUrl() {
		return JCProperties.getShareUrl();
	}

	@Override
	protected void onError(final JSONObject rootObject) throws JSONException {
		super.onError(rootObject);

		JSONObject errorObject = rootObject.getJSONObject("error");
		Integer code = errorObject.optInt("code");

		// Error code 300 yields FOLLOW_LINK with every backslash stripped from data.url, so a\/b
		// becomes a/b. Codes 400, 401 and 500 yield FAIL with the server's message, and any other
		// code leaves _code as it was.
		if (code != null) {
			switch (code) {
			case 300:
				_code = CODE_FOLLOW_LINK;
				JSONObject data = errorObject.getJSONObject("data");
				_params.put(URL_KEY, data.getString("url").replace("\\", ""));
				break;
			case 400:
			case 401:
			case 500:
				Log.e("",
						" here " + errorObject.getString("message"));
				_code = CODE_FAIL;
				_params.put(ERROR_KEY, errorObject.getString("message"));
				break;
			}
		}
	}

	public HashMap<String, ArrayList<Venue>> getVenues() {
		return mVenues;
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
