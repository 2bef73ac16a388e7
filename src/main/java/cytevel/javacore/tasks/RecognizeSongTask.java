package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.RecognizeSongRequest;
import cytevel.javacore.utils.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Identifies a recorded clip: uploads the raw samples, asks the service which song they are,
 * keeps the answer in the recognized songs, and fetches its artwork into RECOGNIZED_SAVE_DIR. The
 * listener hears each step with the request id it was given.
 */
public class RecognizeSongTask extends AbstractStoppableTask {

	private static final String TAG = "RecognizeSongTask";

	private static final int ERROR_NO_USER_ID = 1;
	private static final int ERROR_UPLOAD = 2;
	private static final int ERROR_RECOGNIZE = 3;

	public interface RecognizeSongListener {

		/** song is null when the clip was not recognized */
		void onResponseReceived(RecognizedSong song, int requestId);

		void onUploadComplete(int requestId);

		/** artworkPath is relative to the media storage */
		void onArtworkReceived(String artworkPath, int requestId);

		void onError(int error, int requestId);
	}

	private final int mRequestId;
	private final byte[] mData;
	private final int mFrequency;
	private final String mEndian;
	private final RecognizeSongListener mListener;
	private volatile boolean mRunning = true;

	/**
	 * @param data 16-bit mono PCM samples
	 * @param frequency the sample rate
	 * @param endian "B" for big-endian samples
	 */
	public RecognizeSongTask(JavaCore core, int requestId, byte[] data, int frequency,
			String endian, RecognizeSongListener listener) {
		super(core);
		mRequestId = requestId;
		mData = data;
		mFrequency = frequency;
		mEndian = endian;
		mListener = listener;
	}

	/**
	 * Hands the task to the task manager and returns at once.
	 */
	public void recognize() {
		getJavaCore().getTaskManager().execute(this);
	}

	@Override
	public void execute() {
		// The upload names the user, so a missing user id is asked for first.
		synchronized (getJavaCore()) {
			if (JavaCore.getUserId() == null) {
				getJavaCore().startUserIdRequestIfNeeded();
				try {
					getJavaCore().wait();
				} catch (InterruptedException e) {
					Log.e(TAG, e);
				}
			}
		}
		if (JavaCore.getUserId() == null) {
			mListener.onError(ERROR_NO_USER_ID, mRequestId);
			return;
		}
		if (!mRunning) {
			return;
		}

		// The clip is named by the client; song_recognize then asks about that name.
		String sampleId = PreviewTask.upload(PreviewTask.TYPE_RECOGNIZE,
				"clip" + mRequestId + "-" + System.currentTimeMillis(), -1, -1, mData);
		if (sampleId == null) {
			mListener.onError(ERROR_UPLOAD, mRequestId);
			return;
		}
		mListener.onUploadComplete(mRequestId);
		if (!mRunning) {
			return;
		}

		RecognizeSongRequest request = new RecognizeSongRequest(getDataBaseAdapter(), sampleId,
				mFrequency, mEndian, mListener);
		if (!request.execute() || request.getErrorMessage() != null) {
			mListener.onError(ERROR_RECOGNIZE, mRequestId);
			return;
		}
		RecognizedSong song = request.getRecognizedSong();
		if (song != null) {
			try {
				song.setId(getDataBaseAdapter().getRecognizedSongAdapter().insert(song));
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		}
		mListener.onResponseReceived(song, mRequestId);

		if (song != null && song.getServerId() != null && mRunning) {
			String path = downloadArtwork(song);
			if (path != null) {
				song.setCoverArt(path);
				try {
					getDataBaseAdapter().getRecognizedSongAdapter().update(song);
				} catch (SQLException e) {
					Log.e(TAG, e);
				}
				mListener.onArtworkReceived(path, mRequestId);
			}
		}
	}

	/**
	 * Stores the first of the song's artwork urls that gives an image.
	 * 
	 * @return the stored file, relative to the media storage, or null
	 */
	private String downloadArtwork(RecognizedSong song) {
		ArtworkTask artworkTask = new ArtworkTask(getJavaCore(), song);
		artworkTask.execute();
		ArrayList<String> key = new ArrayList<String>();
		key.add(song.getServerId());
		ArrayList<String> urls = artworkTask.getArtworks().get(key);
		if (urls == null) {
			return null;
		}
		FileManager.getFile(JCProperties.RECOGNIZED_SAVE_DIR).mkdirs();
		String fileName = JCProperties.RECOGNIZED_SAVE_DIR + song.getServerId();
		byte[] buffer = new byte[1024];
		for (String url : urls) {
			if (!mRunning) {
				return null;
			}
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new URL(url).openStream();
				out = FileManager.openFileOutputStreamOnFileSystem(fileName);
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				Log.e(TAG, e);
			} finally {
				IOUtil.close(in);
				IOUtil.close(out);
			}
			if (FileManager.checkImageFileOnFileSystem(fileName)) {
				return fileName;
			}
			FileManager.getFile(fileName).delete();
		}
		return null;
	}

	@Override
	public void cancel() {
		mRunning = false;
		// wakes the wait for the user id
		synchronized (getJavaCore()) {
			getJavaCore().notifyAll();
		}
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}
}
