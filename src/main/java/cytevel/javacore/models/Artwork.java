/*
 * Models an image file by its path, which also serves as its name, with an id assigned after
 * construction.
 */
package cytevel.javacore.models;

public class Artwork extends IModel {
	private Integer	mId;
	private String	mFilePath;
	
	public Artwork(String filePath) {
		mFilePath = filePath;
	}
	
	@Override
	public Integer getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mFilePath;
	}
	
	public void setId(int id) {
		mId = id;
	}

	@Override
	public Integer getContentHash() {
		// Derived from the path, so it is usable before any id exists.
		return mFilePath.hashCode();
	}
}
