/*
 * Runs peer-to-peer database synchronization rounds and the queue that finishes them.
 * synchronizeDb starts a SynchronizeDbTask, which copies the local database to TMP_DB_FILE_PATH,
 * requests a database resource from each selected online peer, and counts those requests on the
 * static mSyncThread. Each answer reaches enqueSync through P2PResourceCallbacks, and the
 * SyncThread passes it with the copy to Sync.sync. Once the count reaches zero, the SyncThread
 * asks JavaCore to replace the database and reports the end of the round. startSync must run first
 * so that mSyncThread exists.
 */
package com.cytevel.p2p;

import com.cytevel.sync.Sync;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ApplicationSettings;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.requests.server.GetOnlinePeersRequest;
import cytevel.javacore.tasks.AbstractStoppableTask;
import cytevel.javacore.utils.ThreadUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

public class P2PActionManager {

	private static final String TAG = "Sync";

	public static final int ERROR_NO_ACCOUNT = 1;
	public static final int ERROR_P2P_IS_NOT_RUNNING = 2;
	public static final int ERROR_NO_SONG_DATA = 3;
	
	public static final int STATUS_OK = 0;
	
	public static final int STREAMING_RESULT_OK = 0;
	public static final int STREAMING_RESULT_NO_PEERS = 1;
	public static final int STREAMING_RESULT_ERROR_IN_CONNECTION = 2;
	
	/**
	 * SynchronizeDbTask copies the local database here before a round, and resourceReceiveStatus
	 * names this file as the dst for every received peer file.
	 */
	public static final String TMP_DB_FILE_PATH = "/cytevel/tmp.db";
	/**
	 * P2PResourceCallbacks.feedDatabase appends the peer id to this prefix to name the diff file
	 * it serves to that peer.
	 */
	public static final String RESOURCE_FEED = "/cytevel/cytevel_feed_";
	
	/**
	 * mRequestedSyncs counts peer answers still expected, and mQueue holds answers already
	 * received. Both are guarded by the object's monitor because requests and answers arrive from
	 * other threads than the one running execute.
	 */
	public static class SyncThread extends AbstractStoppableTask {

		private class SyncItem {
			protected String _src;
			protected String _dst;
		}
		

		/**
		 * Volatile so that a cancel from another thread stops the loop at its next check.
		 */
		private volatile boolean isRunning = true;
		/**
		 * Starts true, is set after each successful sync, and is cleared when a round ends. The
		 * end of a later round therefore replaces the database only if a sync ran in that round.
		 */
		private boolean needToReplace = true;
		private Queue<SyncItem> mQueue = new LinkedList<>();
		
		private int mRequestedSyncs = 0;
		
		public synchronized void incrSyncRequest(int cnt) {
			mRequestedSyncs += cnt;
			Log.e(TAG, " incr syncs " + mRequestedSyncs);
		}
		
		public synchronized int dcrSyncRequests() {
			mRequestedSyncs--;
			Log.e(TAG, " dcr syncs " + mRequestedSyncs);
			return mRequestedSyncs;
		}
		
		public synchronized int getSyncRequests() {
			Log.e(TAG, " get syncs " + mRequestedSyncs);
			return mRequestedSyncs;
		}
		
		public SyncThread(JavaCore javaCore) {
			super(javaCore);
		}

		/**
		 * Shares the monitor with the poll in execute, since LinkedList is not thread-safe.
		 */
		public void enqueSync(String src, String dst) {
			synchronized(this) {
			SyncItem si = new SyncItem();
			si._src = src;
			si._dst = dst;
			mQueue.add(si);
			}
		}

		@Override
		public void execute() {
			while (isRunning) {
				SyncItem si;
				synchronized(this) {
					si = mQueue.poll();
				}
				if (si != null) {
					// A pair of nulls is queued for a failed transfer. Nothing is synced, but the
					// pair still counts down below, so a failed peer does not keep the round open.
					if (si._dst != null && si._src != null) {
						Log.e(TAG, "sync done res = " + Sync.sync(si._src, si._dst));
						File f = new File(si._src);
						// The received file is removed once it has been passed to Sync.sync.
						f.delete();
						needToReplace = true;
					}
					dcrSyncRequests();
					// all requested syncs are done
					if (getSyncRequests() == 0) {
						// With two peers requested, the count goes 2, 1, 0, and only the second
						// item triggers the replace and the notification.
						if (needToReplace) {
							getJavaCore().replaceDatabase();
						}
						getJavaCore().notifySyncFinished(needToReplace);
						// Cleared so that the next round replaces the database only if it syncs
						// something itself.
						needToReplace = false;
					}
				}
				else {
					// An empty queue is checked again after five seconds, so a cancel can take up
					// to that long to end the task.
					ThreadUtils.sleep(5000);
				}
			}
		}
		
		public boolean isSyncRunning() {
			Log.e(TAG, " is sync running = " + getSyncRequests());
			return getSyncRequests() != 0;
		}

		@Override
		public void cancel() {
			isRunning = false;
		}

		@Override
		protected boolean isConnectionNeeded() {
			return false;
		}
	}

	/**
	 * mSyncThread is null until startSync runs, so this call throws a NullPointerException if an
	 * answer arrives earlier.
	 */
	protected synchronized static void enqueSync(String src, String dst) {
		Log.e(TAG, String.format("enqueSync src=%s dst=%s", src, dst));
		mSyncThread.enqueSync(src, dst);
	}

	public static SyncThread mSyncThread;

	public static void startSync(JavaCore javaCore) {
		mSyncThread = new SyncThread(javaCore);
		javaCore.getTaskManager().execute(mSyncThread);
	}

	/**
	 * Starts a round only when automatic sync is on, an account exists, the P2P service is running
	 * and no earlier round is still waiting for answers; otherwise the call does nothing. peers
	 * limits the round to those user ids, with null meaning every online peer. response makes each
	 * request ask the peer to start a round back.
	 */
	public synchronized static void synchronizeDb(HashSet<String> peers, boolean response) {
		Log.e(TAG, " synchronizeDb " + response);
		if (ApplicationSettings.automaticSync() && JavaCore.getAccount() != null) {
			if (!mSyncThread.isSyncRunning() && P2PService.isRunning()) {
				Log.e(TAG, " synchronizeDb starting ");
				JavaCore javaCore = P2PService.getJavaCore();
				javaCore.getTaskManager().execute(
						new SynchronizeDbTask(javaCore, peers, response));
			}
		}
	}
	
	
	/**
	 * Requests the rd resource from every online peer. Each receiver then starts its own
	 * synchronizeDb round toward this side with response false, so the exchange stops there.
	 */
	public static void propagateDatabaseChange() {
		if (JavaCore.getAccount() != null) {
			if (P2PService.isRunning()) {
				JavaCore javaCore = P2PService.getJavaCore();
				javaCore.getTaskManager().execute(
						new PropagateDbChange(javaCore));
			}
		}
	}

	private static class PropagateDbChange extends AbstractStoppableTask {

		public PropagateDbChange(JavaCore javaCore) {
			super(javaCore);
		}

		@Override
		public void execute() {
			GetOnlinePeersRequest request = new GetOnlinePeersRequest(
					getJavaCore().getDataBaseAdapter());
			if (request.execute()) {
				if (request.getPeers() != null && request.getPeers().length > 0) {
					P2PResourceInfo[] p2prinfo = new P2PResourceInfo[request
							.getPeers().length];
					for (int i = 0; i < request.getPeers().length; i++) {
						p2prinfo[i] = new P2PResourceInfo();
						p2prinfo[i]._resourceId = P2PResourceCallbacks.DATABASE_RESPONSE_RESOURCE_ID;
					}
					Log.e(TAG, " getonline peers for propagate db ");
					P2PService.postResourceRequest(request.getSessionId(), p2prinfo, request
							.getPeers());
				}		
			}
		}

		@Override
		public void cancel() {
		}

		@Override
		protected boolean isConnectionNeeded() {
			return true;
		}
	}

	

	private static class SynchronizeDbTask extends AbstractStoppableTask {

		private HashSet<String> mPeers;
		private boolean mResponse;

		public SynchronizeDbTask(JavaCore javaCore, HashSet<String> peers,
				boolean response) {
			super(javaCore);
			mPeers = peers;
			mResponse = response;
		}

		@Override
		public void execute() {
			GetOnlinePeersRequest request = new GetOnlinePeersRequest(
					getJavaCore().getDataBaseAdapter());
			if (request.execute()) {
				if (request.getPeers() == null || request.getPeers().length <= 0) {
					return;
				}
				P2PPeerInfo[] peers = request.getPeers();
				try {
					// The copy is made before any request goes out, so every answer in the round
					// is synced into the same snapshot.
					P2PService.getJavaCore().copyDb(FileManager.getFile(P2PActionManager.TMP_DB_FILE_PATH));
					ArrayList<P2PResourceInfo> p2prinfo = new ArrayList<>();
					ArrayList<P2PPeerInfo> p2ppeers = new ArrayList<>();
					for (int i = 0; i < peers.length; i++) {
						P2PPeerInfo peer = peers[i];
						// Peers outside mPeers are skipped, and a null mPeers accepts every online
						// peer.
						if (mPeers == null || mPeers.contains(peer._userId)) {
							IJavaCorePreparedStatement stat = getJavaCore()
									.getConnection()
									.prepareStatement(
											String.format(
													"SELECT sp_last_sync_remote FROM %s WHERE sp_name = '%s'",
													"sync_points",
													String.valueOf(peer._userId).replace("'", "''")));
							IJavaCoreCursor cursor = stat.executeQuery(null);
							// sp stays 0 when no sync point row exists for this peer.
							int sp = 0;
							if (cursor.moveToNext()) {
								sp = cursor.getInt(cursor.getColumnIndex("sp_last_sync_remote"));
							}
							P2PResourceInfo rinfo = new P2PResourceInfo();
							StringBuffer buffer = new StringBuffer();
							buffer.append(P2PResourceCallbacks.DATABASE_RESOURCE_ID);
							buffer.append("*sp");
							buffer.append(sp);
							// A stored sync point of 17 gives the resource id "d*sp17", or
							// "d*sp17;rd" when mResponse asks the peer to sync back.
							if (mResponse) {
								buffer.append(";rd");
							}
							rinfo._resourceId = buffer.toString();
							p2ppeers.add(peer);
							p2prinfo.add(rinfo);
							Log.e(TAG, "res id = " + rinfo._resourceId);
							cursor.close();
							stat.close();
						}
					}
					Log.e(TAG, " getonline peers for sync db ");
					// None of the given peers is online: no round starts.
					if (p2ppeers.isEmpty()) {
						return;
					}
					getJavaCore().getSyncListener().onSyncStarted();
					// Counts only the peers actually requested, before the request is posted, so
					// no answer is counted off before it is counted on.
					mSyncThread.incrSyncRequest(p2ppeers.size());
					P2PService
							.postResourceRequest(request.getSessionId(), p2prinfo
					.toArray(new P2PResourceInfo[0]),
					p2ppeers.toArray(new P2PPeerInfo[0]));

				} catch (SQLException e) {
					Log.e(TAG,e);
				}
			}
		}

		@Override
		public void cancel() {

		}

		@Override
		protected boolean isConnectionNeeded() {
			return true;
		}
	}


}
