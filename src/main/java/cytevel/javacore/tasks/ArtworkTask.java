/*
 * Fetches artwork URLs from the server for a set of songs and keeps the returned map for
 * getArtworks. The songs come from the constructor (one recognized song, or a given list), or,
 * when none were given, from a database query for songs that have a server id but no artwork id.
 * execute runs that lookup once, and cancel clears the running flag and signals the lock
 * condition.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.GetArtworkRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ArtworkTask extends AbstractStoppableTask {
	private static final String TAG = "ArtWorkThread";
	private Lock mLock;
	private Condition mCondition;
	private boolean mRunning = true;
	/**
	 * Keyed by lists of song server ids; replaced by the request's map only when some ids were
	 * found, otherwise it stays the empty map made in the constructor.
	 */
	private HashMap<ArrayList<String>, ArrayList<String>> mUrlMap;

	public void requestArtworks(String url) {
		ArrayList<String> songs = new ArrayList<String>();
		// A song list given to a constructor takes precedence over the database query.
		if (mSongs != null) {
			for (Song song : mSongs) {
				songs.add(song.getServerId());
			}
		} else {
			try {
				songs = getDataBaseAdapter()
						.getSongAdapter()
						.selectServerIds(
								String
										.format("%s IS NULL AND %s IS NOT NULL",
												"song_artwork_id",
												"song_server_id"));
				Log.e(TAG, " song without artworks = " + songs.size());
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		}
		
		// With no ids, no request is made and the map from an earlier call, or the empty one,
		// remains.
		if(!songs.isEmpty()){
			GetArtworkRequest request = new GetArtworkRequest(songs,
					getDataBaseAdapter());
			request.execute();
			mUrlMap = request.getArtworks();
		}
	}

	public ArtworkTask(final JavaCore core){
		super(core);
		mLock = new ReentrantLock();
		mCondition = mLock.newCondition();
		mUrlMap = new LinkedHashMap<ArrayList<String>, ArrayList<String>>();		
	}
	
	/**
	 * Null only after the first constructor, or the list one given null, which makes
	 * requestArtworks query the database.
	 */
	private ArrayList<Song> mSongs;

	public ArtworkTask(final JavaCore core, RecognizedSong song) {
		super(core);
		mSongs = new ArrayList<Song>();
		Song add = new Song();
		add.setServerId(song.getServerId());		
		mSongs.add(add);
		mLock = new ReentrantLock();
		mCondition = mLock.newCondition();
		mUrlMap = new LinkedHashMap<ArrayList<String>, ArrayList<String>>();
	}

	public ArtworkTask(final JavaCore core, ArrayList<Song> songs) {
		super(core);
		mLock = new ReentrantLock();
		mCondition = mLock.newCondition();
		mUrlMap = new LinkedHashMap<ArrayList<String>, ArrayList<String>>();
		// The caller's list is kept by reference, so later changes to it show up in the next
		// requestArtworks.
		mSongs = songs;
	}

	@Override
	public void execute() {
		Log.i(TAG, "Start downloading artowrks");
		requestArtworks(JCProperties.getServiceUrl());
	}
	
	public HashMap<ArrayList<String>, ArrayList<String>> getArtworks(){
		return mUrlMap;
	}
	
	@Override	
	public void cancel() {
		Log.i(TAG, "trying to stop thread");
		mLock.lock();
		mRunning = false;
		mCondition.signalAll();
		mLock.unlock();
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}

}
