/*
 * Handles the callbacks of P2P resource transfers, both when serving and when receiving. A
 * resource id is a list of tokens split by ";", and each token has fields split by "*". "s" tokens
 * name a song by server id and content hash, "d" tokens ask for a database diff from a change-log
 * number, and "rd" asks the receiver to start a round back. When serving, getFeedLocation picks
 * the file to send. When receiving, resourceReceiveLocation picks where to store the file, and
 * resourceReceiveStatus records songs or hands database files to P2PActionManager's sync queue.
 */
package com.cytevel.p2p;

import com.cytevel.sync.Sync;

import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ApplicationSettings;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Song;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.regex.Pattern;

public class P2PResourceCallbacks {

	private static final String TAG = "P2P";
	public static final String SONG_RESOURCE_ID = "s";
	public static final String DATABASE_RESOURCE_ID = "d";
	public static final String DATABASE_RESPONSE_RESOURCE_ID = "rd";
	public static final String TOKEN_SEPARATOR = ";";
	private static final String FILE_TO_DIFF = "/cytevel/cytevel_copy_";

	public static String resourceFeedLocation(String resourceId, String peerId) {
		return getFeedLocation(resourceId, peerId);
	}

	private static String getFeedLocation(String resourceId, String peerId) {
		Log.e(TAG, "entering getFeedLocation");
		// feeder stays "" unless a token yields a file, and a later token that yields one
		// overwrites an earlier one. For example, "d*sp17;rd" serves the diff from change log 17
		// and also starts a round toward peerId.
		String feeder = "", tokens[] = resourceId.split(TOKEN_SEPARATOR);
		for (String token : tokens) {
			if (token.equals(DATABASE_RESPONSE_RESOURCE_ID)) {
				if (ApplicationSettings.automaticSync()) {
					HashSet<String> peers = new HashSet<>();
					peers.add(peerId);
					// response is false so the round sent back carries no rd, and the peer does
					// not answer with yet another round.
					P2PActionManager.synchronizeDb(peers, false);
				} else {
					feeder = "";
				}
			} else {
				if (token.startsWith(DATABASE_RESOURCE_ID)) {
					if (ApplicationSettings.automaticSync()) {
						// For "d*sp17", substring(4) is "17". A number that does not parse leaves
						// cl at 0.
						int cl = 0;
						try {
							// change log number follows the "d*sp" prefix
							cl = Integer.parseInt(token.substring(4));
						} catch (NumberFormatException e) {
						}
						feeder = feedDatabase(resourceId, peerId, cl);
					} else {
						feeder = "";
					}
				} else if (token.startsWith(SONG_RESOURCE_ID)) {
					StringBuffer where = new StringBuffer();
					// For "s*si42*habc", the fields give song_server_id='42' AND
					// song_content_hash='abc'. Quotes inside a value are doubled for the SQL
					// literal. A song is served only if it has a stored file name.
					String[] params = token.split(Pattern.quote("*"));
					for (String s : params) {
						if (s.startsWith("si")) {
							where.append(String.format("%s='%s'",
									"song_server_id", s.substring(2).replace("'", "''")));
						}
						if (s.startsWith("h")) {
							if (where.length() > 0) {
								where.append(" AND ");
							}
							where.append(String.format("%s='%s'",
									"song_content_hash", s.substring(1).replace("'", "''")));
						}
					}
					if (where.length() > 0) {
						try {
							Song s = P2PService
									.getJavaCore()
									.getDataBaseAdapter()
									.getSongAdapter()
									.selectSingleSong(where.toString());
							if (s != null && s.getFileName() != null) {
								feeder = s.getFileName();
							}
						} catch (SQLException e) {
							Log.e(TAG, e);
						}
					}
				}
			}
		}
		Log.e(TAG, "leaving getFeedLocation");
		return feeder;
	}

	/**
	 * Copies the local database, asks Sync.diff to write the changes from change log cl into a
	 * per-peer file, then drops the copy. A result of zero or less means there is nothing to send,
	 * so the file is removed and "" is returned.
	 */
	private static String feedDatabase(String resourceId, String peerId, int cl) {
		File copy = FileManager.getFile(FILE_TO_DIFF
				+ peerId);
		File dst = FileManager.getFile(P2PActionManager.RESOURCE_FEED + peerId);
		// peerId comes from the remote side. A value that moves either file out of /cytevel/,
		// for example one containing "../", is refused.
		if (!isInFolder(copy, "/cytevel/") || !isInFolder(dst, "/cytevel/")) {
			return "";
		}
		P2PService.getJavaCore().copyDb(copy);
		// A diff file left from an earlier request is removed before the new one is written.
		dst.delete();
		int res = Sync.diff(copy.getAbsolutePath(), dst.getAbsolutePath(), cl);
		copy.delete();
		Log.e(TAG, "dif result" + res + " change log = " + cl);
		if (res <= 0) {
			dst.delete();
			return "";
		}
		return dst.getAbsolutePath();
	}

	/**
	 * Compares canonical paths, so ".." parts and links are resolved first. Only a file directly
	 * inside folder passes, not one in a subfolder, and an IOException counts as outside.
	 */
	private static boolean isInFolder(File file, String folder) {
		try {
			File base = FileManager.getFile(folder).getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			return base.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}

	public static void resourceFeedFinish(String resourceId, String peerId,
			String filepath) {
		// Served database diffs are temporary and removed after sending. Song ids name library
		// files, which are kept.
		if (!resourceId.startsWith(SONG_RESOURCE_ID)) {
			File dst = new File(filepath);
			dst.delete();
		}
	}

	/**
	 * Database files go to src_<peerId>.db, an rd request gets "", and a song gets a file in the
	 * songs folder named after its stored file. null is returned for any other id, for a song that
	 * is not found, and for a peerId that leads out of the folder.
	 */
	public static String resourceReceiveLocation(String resourceId,
			String peerId, Object data) {
		String result = null;
		if (resourceId.startsWith(DATABASE_RESOURCE_ID)) {
			File f = FileManager.getFile("/cytevel/src_" + peerId
					+ ".db");
			if (isInFolder(f, "/cytevel/")) {
				result = f.getAbsolutePath();
			}
		} else if (resourceId.equals(DATABASE_RESPONSE_RESOURCE_ID)) {
			result = "";
		} else if (resourceId.startsWith(SONG_RESOURCE_ID)) {
			String si = null, hash = null;
			String[] params = resourceId.split(Pattern.quote("*"));
			for (String s : params) {
				if (s.startsWith("si")) {
					si = s.substring(2).replace("'", "''");
				}
				if (s.startsWith("h")) {
					hash = s.substring(1).replace("'", "''");
				}
			}
			try {
				Song song = P2PService
						.getJavaCore()
						.getDataBaseAdapter()
						.getSongAdapter()
						.selectSingleSong(
								String.format("%s='%s' AND %s='%s'",
										"song_server_id", si,
										"song_content_hash", hash));
				if (song != null) {
					// Only the last name of the stored path is kept, so the file goes under
					// /cytevel/songs/ whatever folder the stored path named.
					String fname = new File(song.getFileName()).getName();
					File d = FileManager
							.getFile("/cytevel/songs/");
					d.mkdirs();
					File f = FileManager.getFile("/cytevel/songs/"
							+ fname);
					result = f.getAbsolutePath();
				}
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		}
		return result;
	}

	public static void resourceReceiveStatus(String resourceId, String peerId,
			String filepath, boolean status, Object data) {
		Log.e(TAG, "receive " + filepath + " from " + peerId + ", status "
				+ status + " time = " + System.currentTimeMillis());

		if (resourceId.startsWith(SONG_RESOURCE_ID)) {
			String hash = null, si = null;
			String[] params = resourceId.split(Pattern.quote("*"));
			for (String s : params) {
				if (s.startsWith("si")) {
					si = s.substring(2).replace("'", "''");
				}
				if (s.startsWith("h")) {
					hash = s.substring(1).replace("'", "''");
				}
			}
			try {
				String errorMessage = "error downloading song";
				Song song = P2PService
						.getJavaCore()
						.getDataBaseAdapter()
						.getSongAdapter()
						.selectSingleSong(
								String.format("%s='%s' AND %s='%s'",
										"song_server_id", si,
										"song_content_hash", hash));
				if (song != null) {
					// On success the song's url becomes the received file and its sync point is
					// cleared before the update.
					if (status) {
						song.setUrl(filepath);
						song.setSyncPoint(null);
						P2PService.getJavaCore().getDataBaseAdapter()
								.getSongAdapter().update(song);
					} else {
						errorMessage = "error in connection";
					}
				}
				// The listener is told in every case. When no song matches, it gets null and
				// "error downloading song".
				P2PService.getJavaCore()
						.getSongDownloadListener()
						.onSongDownloadFinished(song, status, errorMessage);
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		} else if (!resourceId.equals(DATABASE_RESPONSE_RESOURCE_ID)
				&& resourceId.startsWith(DATABASE_RESOURCE_ID)) {
			String src = null, dst = null;
			// A failed transfer still enqueues a pair of nulls so the sync thread counts this
			// peer's answer off.
			if (status) {
				src = filepath;
				dst = FileManager.getFile(P2PActionManager.TMP_DB_FILE_PATH)
						.getAbsolutePath();
			}
			P2PActionManager.enqueSync(src, dst);
		}

	}

	public static void streamingResourceReceiveStatus(String resourceId,
			String peerId, String filepath, boolean status, Object data) {
		Log.e(TAG, "streamingResourceReceiveStatus " + resourceId + " "
				+ status);
		// data is cast to StreamingListener, so any other type throws a ClassCastException here.
		StreamingListener listener = (StreamingListener) data;
		listener.onStatusReceived(status);
	}

	public static void streamingResourceReceiveProgress(String resourceId,
			String peerId, String cacheFilePath, long off, long len, Object data) {
		if (data != null) {
			StreamingListener listener = (StreamingListener) data;
			listener.onProgress(cacheFilePath, off, len);
		}
	}

	public static void streamingCleanup(String resourceId, String filepath,
			Object data) {
		Log.e(TAG, "streamingCleanup " + filepath);
		File f = new File(filepath);
		f.delete();
	}

	public interface StreamingListener {

		public void onStatusReceived(boolean status);

		public void onProgress(String cacheFilePath, long off, long len);
	}

}
