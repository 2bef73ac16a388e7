package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.UploadSongAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ConnectionManager;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.UploadSong;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.utils.FileUtils;
import cytevel.javacore.utils.IOUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;

/**
 * Uploads the fingerprints and previews the service asked for in its upload_songs answer, as
 * UploadSongAdapter queued them. An item is the slice of the song's file starting at offset and
 * length bytes long, or the whole file when both are -1. An uploaded item leaves the queue; one
 * that failed stays for the next run.
 */
public final class PreviewTask extends AbstractStoppableTask {

	private static final String TAG = "PreviewTask";

	static final String TYPE_PREVIEW = "preview";
	static final String TYPE_FINGERPRINT = "fingerprint";
	static final String TYPE_RECOGNIZE = "recognize";

	private volatile boolean mRunning = true;

	public PreviewTask(JavaCore javaCore) {
		super(javaCore);
	}

	@Override
	public void execute() {
		if (JavaCore.getUserId() == null) {
			return;
		}
		UploadSongAdapter adapter = getDataBaseAdapter().getUploadSongAdapter();
		try {
			for (UploadSong item : adapter.getFingerprints()) {
				if (!mRunning || !ConnectionManager.isConnected()) {
					return;
				}
				if (uploadItem(item, TYPE_FINGERPRINT)) {
					adapter.deleteFingerprint(item);
				}
			}
			for (UploadSong item : adapter.getPreviews()) {
				if (!mRunning || !ConnectionManager.isConnected()) {
					return;
				}
				if (uploadItem(item, TYPE_PREVIEW)) {
					adapter.deletePreview(item);
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * @return true if the item is done with: uploaded, or impossible to upload because its song
	 *         or file is gone
	 */
	private static boolean uploadItem(UploadSong item, String type) {
		Song song = item.getSong();
		if (song == null || song.getFileName() == null || song.getUploadId() == null) {
			Log.w(TAG, "dropping " + type + " of a song that is gone: " + item);
			return true;
		}
		byte[] data;
		try {
			data = FileUtils.read(song.getFileName(), item.getOffset(), item.getLength());
		} catch (FileNotFoundException e) {
			Log.w(TAG, "dropping " + type + ", file is gone: " + song.getFileName());
			return true;
		} catch (IOException e) {
			Log.e(TAG, e);
			return false;
		}
		return upload(type, song.getUploadId(), item.getOffset(), item.getLength(), data) != null;
	}

	/**
	 * Posts the bytes to the upload url as application/octet-stream, with the item named in the
	 * query: userId, type, uploadId, offset and length (-1 and -1 for a whole file or clip). The
	 * service answers {"result":{...}} or {"error":{"code":..,"message":".."}}. The callers have
	 * checked that there is a user id.
	 * 
	 * @return uploadId, or null if the upload failed
	 */
	static String upload(String type, String uploadId, int offset, int length, byte[] data) {
		HttpURLConnection connection = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			StringBuilder url = new StringBuilder(JCProperties.getUploadUrl());
			url.append("?userId=").append(URLEncoder.encode(JavaCore.getUserId(), "UTF-8"));
			url.append("&type=").append(URLEncoder.encode(type, "UTF-8"));
			url.append("&uploadId=").append(URLEncoder.encode(uploadId, "UTF-8"));
			url.append("&offset=").append(offset);
			url.append("&length=").append(length);
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setConnectTimeout(JCProperties.PREVIEW_TIMEOUT * 1000);
			connection.setReadTimeout(JCProperties.PREVIEW_TIMEOUT * 1000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setFixedLengthStreamingMode(data.length);
			out = connection.getOutputStream();
			out.write(data);
			out.close();

			in = connection.getInputStream();
			String response = IOUtil.readResponseAsString(new BufferedReader(new InputStreamReader(in, "UTF-8")));
			JSONObject root = new JSONObject(response);
			if (!root.isNull("error")) {
				Log.e(TAG, type + " upload refused: " + root.get("error"));
				return null;
			}
			Log.i(TAG, type + " uploaded, " + data.length + " bytes");
			return uploadId;
		} catch (IOException e) {
			Log.e(TAG, e);
		} catch (JSONException e) {
			Log.e(TAG, e);
		} finally {
			IOUtil.close(out);
			IOUtil.close(in);
			IOUtil.disconnect(connection);
		}
		return null;
	}

	@Override
	public void cancel() {
		mRunning = false;
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}
}
