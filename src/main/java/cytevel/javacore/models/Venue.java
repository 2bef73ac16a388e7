package cytevel.javacore.models;

/**
 * A place near the device, to check in at when a song is shared on foursquare.
 */
public class Venue {
	private int		mId;
	private String	mName;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * The distance is shown nowhere, so it is not kept.
	 */
	public void setDistance(int distance) {
	}
}
