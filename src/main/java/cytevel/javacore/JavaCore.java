/*
 * Ties the core together for a host application. The constructor installs the application's
 * properties and managers into static holders, reads the stored user id, and builds the database
 * adapter and task manager. It also deletes the mood map and search files on first install, then
 * registers itself with P2PService. Song imports are queued and run one at a time; each finished
 * import reloads the search engine, starts the next import and schedules a delayed playlist
 * download resume. The database adapter, user id and both timers are static, so static methods
 * such as setUserId need a constructed instance first.
 */
package cytevel.javacore;

import com.cytevel.p2p.P2PActionManager;
import com.cytevel.p2p.P2PService;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ApplicationInfo;
import cytevel.javacore.managers.ApplicationSettings;
import cytevel.javacore.managers.ConnectionManager;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Listen;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.UploadListenRequest;
import cytevel.javacore.search.SearchFactory;
import cytevel.javacore.search.SearchManager;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.tasks.CacheSong;
import cytevel.javacore.tasks.GetUserIdRequest;
import cytevel.javacore.tasks.HostCommunicationTask;
import cytevel.javacore.tasks.ImportSongsTask;
import cytevel.javacore.tasks.TaskManager;
import cytevel.javacore.utils.FileUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class JavaCore {

    private static final String TAG = "JavaCore";
    private static final String USER_ID_KEY = "predictsystems.javacore.user_id";
    private static final String ACCOUNT_ID_KEY = "cytevel.javacore.account";

    /**
     * Set by the constructor; setUserId and clearUserId dereference it and throw
     * NullPointerException if no JavaCore was built yet.
     */
    private static DataBaseAdapter mDataBaseAdapter;
    /**
     * A cancelled Timer rejects new tasks with IllegalStateException, so the schedule methods
     * replace the timer rather than reuse it.
     */
    private static Timer mSynchronizeDb = new Timer();
    private static Timer mSynchronizedPlaylistTimer = new Timer();
    /**
     * Loaded from FileManager at construction and changed only by setUserId.
     */
    private static String cUserId;

    private JavaCoreApplication mApplication;
    private TaskManager mTaskManager;
    private GetUserIdRequest mUserTask;
    private ArrayList<HostCommunicationTask.ArtworkDownloadListener> mListeners;
    private List<HostCommunicationListener> mAvailableComponentListeners;
    private CacheSong mSongDownloadTask;
    private HostCommunicationTask mHostCommunicationTask;
    private SynchronizedListener mSyncListener;
    private SongDownloadListener mSongDownloadListener;
    /**
     * FIFO queue of imports waiting for the running one to finish; isImportRunning marks that one
     * is in progress.
     */
    private ArrayList<ImportSongsTask> mPendingImports = new ArrayList<ImportSongsTask>();
    private boolean isImportRunning = false;
    /**
     * Makes a nested call to uploadPendingListens return at once while the upload loop is running.
     */
    private boolean isUploadListenRunning = false;
    private SearchManager mSearchManager;

    public interface HostCommunicationListener {

        public void onMoodMapAvailable();

        public void onServerIdsAvailable();

        public void onUserIdAvailable();

        public void onArtworksReceived();
    }

    public interface SynchronizedListener {

        public void onSyncStarted();

        public void onDevicesRequested(int devicesCount);

        public void onSyncFinished(boolean isReceived);
    }

    public interface SongDownloadListener {

        public void onSongDownloadStart(Song song, int position);

        public void onSongDownloadFinished(Song song, boolean success, String message);
    }

    static {
        // Runs when the class is first initialised; a missing native library throws
        // UnsatisfiedLinkError there.
        System.loadLibrary("p2p");
        System.loadLibrary("sync");
    }

    public JavaCore(JavaCoreApplication application) {
        mApplication = application;
        // Properties and application info are installed before the file manager check, so they
        // remain set even when the constructor throws.
        JCProperties.initialize(application.getProperties());
        ApplicationInfo.setApplicationInfo(application.getJCApplicationInfo());
        if (application.getFileManager() == null) {
            throw new JavaCoreRuntimeException("File manager not initialized");
        }
        FileManager.setFileManager(application.getFileManager());
        ConnectionManager.setConnectionManager(application.getConnectionManager());
        ApplicationSettings.setApplicationSettings(application.getSettings());
        // FileManager must be installed before this read and the first-install check below, both
        // of which go through it.
        cUserId = FileManager.readString(USER_ID_KEY, null);
        mDataBaseAdapter = new DataBaseAdapter(this);
        mTaskManager = new TaskManager(this);
        mListeners = new ArrayList<HostCommunicationTask.ArtworkDownloadListener>();
        mAvailableComponentListeners = new ArrayList<HostCommunicationListener>();
        // The flag is absent on a first run, so the default "true" applies; the files are deleted
        // once and the flag is stored as "false".
        if (Boolean.valueOf(FileManager.readString("cytevel.javacore.firstInstall", Boolean.TRUE.toString()))) {
            FileManager.getFile(JCProperties.MOODMAP_FILE).delete();
            FileManager.getFile(JCProperties.SEARCH_FILE).delete();
            FileManager.storeString("cytevel.javacore.firstInstall", Boolean.FALSE.toString());
        }
        P2PService.setJavaCore(this);
    }

    /**
     * Debounces propagation: each call cancels the pending task and restarts a 30 s delay. Calls
     * at 0 s and 10 s therefore give one propagation at 40 s.
     */
    public static synchronized void scheduleDbSynchronization() {
        mSynchronizeDb.cancel();
        mSynchronizeDb = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                P2PActionManager.propagateDatabaseChange();
            }
        };
        mSynchronizeDb.schedule(task, 30000L);
    }

    public void setSyncListener(SynchronizedListener listener) {
        mSyncListener = listener;
    }

    public void setSongDownloadListener(SongDownloadListener listener) {
        mSongDownloadListener = listener;
    }

    public void removeSongDownloadListener() {
        mSongDownloadListener = null;
    }

    public void removeSyncListener() {
        mSyncListener = null;
    }

    public SynchronizedListener getSyncListener() {
        return mSyncListener;
    }

    public SongDownloadListener getSongDownloadListener() {
        return mSongDownloadListener;
    }

    public JavaCoreApplication getApplication() {
        return mApplication;
    }

    public synchronized void synchronizeSongs(List<Song> songs,
            ImportSongsTask.SynchronizeDatabaseListener listener) {
        // The wrapper lets finishing this import start the next queued one before the caller's
        // listener is told.
        mPendingImports.add(new ImportSongsTask(songs, null, this,
                new SynchronizeDatabaseListenerWrapper(listener, this)));
        startPendingImport();
    }

    private synchronized void startPendingImport() {
        if (!isImportRunning && !mPendingImports.isEmpty()) {
            // Takes the oldest import; the flag stays true until the wrapper's completion callback
            // clears it.
            ImportSongsTask task = mPendingImports.remove(0);
            getTaskManager().execute(task);
            isImportRunning = true;
        }
    }

    public synchronized void synchronizedPlaylists() {
        // The download task is never reset here, so only the first call creates and runs one;
        // later calls do nothing.
        if (mSongDownloadTask == null) {
            mSongDownloadTask = new CacheSong(this);
            getTaskManager().execute(mSongDownloadTask);
        }
    }

    /**
     * Debounced like scheduleDbSynchronization: resumeDownloads runs 30 s after the last call.
     * This method locks on the instance, not the class.
     */
    public synchronized void schedulePlaylistsSync() {
        mSynchronizedPlaylistTimer.cancel();
        mSynchronizedPlaylistTimer = new Timer();
        TimerTask tt = new TimerTask() {

            @Override
            public void run() {
                resumeDownloads();
            }
        };
        mSynchronizedPlaylistTimer.schedule(tt, 30000L);
    }

    public synchronized void registerArtworkListener(HostCommunicationTask.ArtworkDownloadListener listener) {
        mListeners.add(listener);
    }

    public synchronized void unregisterArtworkListener(HostCommunicationTask.ArtworkDownloadListener listener) {
        mListeners.remove(listener);
    }

    public synchronized ArrayList<HostCommunicationTask.ArtworkDownloadListener> getArtworkListeners() {
        // Returns the live list, so the caller sees later registrations and removals.
        return mListeners;
    }

    public synchronized void start() {
        // retrieving the shuffle
        CytevelGenerator generator = (CytevelGenerator) SongGeneratorFactory
                .newInstinctiveGenerator();
        // The cast assumes the factory returns a CytevelGenerator; anything else throws
        // ClassCastException. The shuffle is loaded before P2P sync starts.
        generator.initShuffleFromFile(this);
        P2PActionManager.startSync(this);
    }

    public synchronized void startHostCommunication() {
        if (mHostCommunicationTask != null) {
            // The old task is cancelled so that only the newest one is tracked; prioritizeArtwork
            // talks to that one.
            mHostCommunicationTask.cancel();
        }
        mHostCommunicationTask = new HostCommunicationTask(this);
        getTaskManager().execute(mHostCommunicationTask);
    }

    public DataBaseAdapter getDataBaseAdapter() {
        return mDataBaseAdapter;
    }

    public TaskManager getTaskManager() {
        return mTaskManager;
    }

    public synchronized void registerAvailableComponentListener(HostCommunicationListener listener) {
        mAvailableComponentListeners.add(listener);
    }

    public synchronized void unregisterAvailableComponentListener(HostCommunicationListener listener) {
        mAvailableComponentListeners.remove(listener);
    }

    /**
     * Not synchronized and returns the live list, unlike the register and unregister methods.
     */
    public List<HostCommunicationListener> getComponentListeners() {
        return mAvailableComponentListeners;
    }

    private class SynchronizeDatabaseListenerWrapper implements ImportSongsTask.SynchronizeDatabaseListener {

        private ImportSongsTask.SynchronizeDatabaseListener mListener;

        private JavaCore mJavaCore;

        public SynchronizeDatabaseListenerWrapper(ImportSongsTask.SynchronizeDatabaseListener listener,
                JavaCore javaCore) {
            mListener = listener;
            mJavaCore = javaCore;
        }

        @Override
        public void onDatabaseSynchronizationFinished() {
            Log.e(TAG, "onDatabaseSynchronizationFinished()");
            // Steps run in order: reload search, clear the running flag, start the next import,
            // schedule playlist sync, then notify the caller.
            loadSearchEngine(null);
            isImportRunning = false;
            startPendingImport();
            schedulePlaylistsSync();
            if (mListener != null) {
                mListener.onDatabaseSynchronizationFinished();
            }
        }
    }

    /**
     * Same id: nothing happens. First id with none stored: stored without clearing. Different id,
     * or null after a stored one: clearUserId runs first, then the new value, possibly null, is
     * stored.
     */
    public synchronized static void setUserId(String userId) {
        String oldUserId = getUserId();
        boolean isNewUserId = true;
        if (userId != null && userId.equals(oldUserId)) {
            isNewUserId = false;
        }
        boolean needToClear = false;
        if (oldUserId != null) {
            if (isNewUserId) {
                needToClear = true;
            }
        }
        if (needToClear) {
            clearUserId();
        }

        if (isNewUserId) {
            Log.i(TAG, " setting new user id = " + userId);
            cUserId = userId;
            FileManager.storeString(USER_ID_KEY, cUserId);
            // Restarts P2P so it picks up the new id; if that id is null, startP2PService does
            // nothing and the running service is left as is.
            if (P2PService.isRunning()) {
                Log.e(TAG, " p2p is running restarting ");
                startP2PService();
            }
            try {
                // Failure to update the store id is logged only; the new id stays stored.
                mDataBaseAdapter.updateStoreId(cUserId);
            } catch (SQLException e) {
                Log.e(TAG, e);
            }
        }
    }

    public static void clearUserId() {
        try {
            mDataBaseAdapter.clearUserId();
        } catch (SQLException e) {
            Log.e(TAG, e);
        }
    }

    /**
     * After the timers are cancelled, a later schedule call still works because it builds a new
     * Timer.
     */
    public void stop() {
        mTaskManager.stop();
        SongGeneratorFactory.clear();
        P2PService.stop();
        mSynchronizeDb.cancel();
        mSynchronizedPlaylistTimer.cancel();
        mSearchManager = null;
    }

    public void stopJoinable(long timeout, TimeUnit unit) throws InterruptedException {
        mTaskManager.stopJoinable(timeout, unit);
    }

    /**
     * Also resets the static managers and drops listeners and queued imports, after a full stop.
     */
    public void clear() {
        stop();
        FileManager.clear();
        ApplicationInfo.clear();
        ConnectionManager.clear();
        ApplicationSettings.clear();
        mListeners.clear();
        mPendingImports.clear();
        removeSongDownloadListener();
        removeSyncListener();
    }

    /**
     * Waits for tasks up to the timeout but leaves P2P, the timers, the listeners and the import
     * queue untouched.
     */
    public void clearJoinable(long timeout, TimeUnit unit) throws InterruptedException {
        mTaskManager.stopJoinable(timeout, unit);
        FileManager.clear();
        ApplicationInfo.clear();
        ConnectionManager.clear();
        ApplicationSettings.clear();
    }

    public static synchronized String getUserId() {
        return cUserId;
    }

    public void prioritizeArtwork(Song song) {
        Log.e(TAG, "prioritizeArtwork");
        // Does nothing until startHostCommunication has created a task.
        if (mHostCommunicationTask != null) {
            mHostCommunicationTask.sendArtworkToHead(song.getServerId());
        }
    }

    public void rebuildSearch() {
        loadSearchEngine(null);
    }

    public static synchronized String getAccount() {
        return FileManager.readString(ACCOUNT_ID_KEY, null);
    }

    public static synchronized void setAccount(String account) {
        FileManager.storeString(ACCOUNT_ID_KEY, account);
        // A null account is only stored; a non-null one also triggers a database sync.
        if (account != null) {
            // trying to synchronize with active account
            P2PActionManager.synchronizeDb(null, true);
        }
    }

    public static void startP2PService() {
        // Without a user id there is no restart, and a running P2P service is left running.
        if (cUserId != null) {
            P2PService.stop();
            P2PService.start(JCProperties.getP2PUrl(), (short) -23108,
                    (short) 4646, (short) 6464,
                    100, 0, 0, cUserId);
        }
    }

    public void uploadPendingListens() {
        if (!isUploadListenRunning) {
            isUploadListenRunning = true;
            try {
                // Repeats fetch, upload, delete; the loop ends when getListens is empty, an upload
                // fails or reports an error, or an SQLException is thrown.
                while (true) {
                    ArrayList<Listen> listens = mDataBaseAdapter.getListenAdapter().getListens();
                    if (listens.isEmpty()) {
                        break;
                    } else {
                        UploadListenRequest request = new UploadListenRequest(listens,
                                mDataBaseAdapter);
                        if (request.execute() && request.getErrorMessage() == null) {
                            // Only successfully uploaded listens are deleted, so failed ones
                            // remain for the next call.
                            mDataBaseAdapter.getListenAdapter().deleteAll(listens);
                        } else {
                            break;
                        }
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, e);
            }
            // Reached after an SQLException as well, since the catch falls through.
            isUploadListenRunning = false;
        }
    }

    public void copyDb(File dst) {
        try {
            // The connection lock is held during the copy so the file is not written mid-copy.
            // It is given back only once taken.
            getConnection().lock();
            try {
                Log.e(TAG, " database locked ");
                File db = new File(mApplication.getApplicationDatabaseFilePath());
                FileUtils.copyfile(db.getAbsolutePath(), dst.getAbsolutePath());
                Log.e(TAG, " database copied to " + dst.getAbsolutePath() + " src size = "
                        + db.length() + " dst size = " + dst.length());
            } finally {
                getConnection().release();
                Log.e(TAG, " database released ");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e);
        }
    }

    public synchronized void replaceDatabase() {
        try {
            getApplication().getDataBaseConnection().lock();
            // Released even when closing or reconnecting throws.
            try {
                Log.e(TAG, " db locked ");
                // The connection is closed before the file is overwritten and reopened by
                // reconnect, all under the lock.
                getApplication().getDataBaseConnection().close();
                Log.e(TAG, " db replaced ");
                File dst = new File(mApplication.getApplicationDatabaseFilePath());
                File src = FileManager.getFile("/cytevel/tmp.db");
                // The temp copy is written beside the target and then renamed over it. The delete
                // only removes the copy if the rename failed.
                FileUtils.copyfile(src.getAbsolutePath(), dst.getAbsolutePath() + ".back");
                File srcback = new File(dst.getAbsolutePath() + ".back");
                srcback.renameTo(dst);
                srcback.delete();
                Log.e(TAG, " file copied ");
                getApplication().reconnect();
            } finally {
                getApplication().getDataBaseConnection().release();
                Log.e(TAG, " db released ");
            }
            // Runs after the lock is released, and is skipped when anything inside the locked
            // block threw a caught exception.
            rebuildSearch();
            getDataBaseAdapter().createRecentlyAdded();
            Log.e(TAG, " search rebuilded ");
        } catch (SQLException e) {
            Log.e(TAG, e);
        } catch (InterruptedException e) {
            Log.e(TAG, e);
        }
    }

    public void notifySyncFinished(boolean isDbReplaced) {
        if (mSyncListener != null) {
            mSyncListener.onSyncFinished(isDbReplaced);
        }
    }

    public synchronized IJavaCoreConnection getConnection() {
        return getApplication().getDataBaseConnection();
    }

    /**
     * Each call builds a new search manager; the listener may be null.
     */
    public void loadSearchEngine(SearchManager.LoadListener listener) {
        // Nothing is cached: every call, including each finished import, builds a fresh manager.
        SearchManager manager = SearchFactory.createSearchEngine(this, 1);
        // Assign the instance immediately so we don't create a duplicate by accident
        setSearchEngine(manager);
        // getSearchEngine already returns this manager while it is still loading.
        manager.load(listener);
    }

    public synchronized void setSearchEngine(SearchManager manager) {
        mSearchManager = manager;
    }

    public synchronized SearchManager getSearchEngine() {
        return mSearchManager;
    }

    public synchronized void startUserIdRequestIfNeeded() {
        Log.e(TAG, "startUserIdRequestIfNeeded()");
        // A new request is made only when none exists or the last one has stopped running.
        if (mUserTask == null || !mUserTask.isRunning()) {
            Log.e(TAG, "starting");
            mUserTask = new GetUserIdRequest(this);
            getTaskManager().execute(mUserTask);
        }
    }

    public synchronized void suspendDownloads() {
        // Before synchronizedPlaylists has run there is no task, so suspend and resume do nothing.
        if (mSongDownloadTask != null) {
            mSongDownloadTask.suspend();
        }
    }

    public synchronized void resumeDownloads() {
        if (mSongDownloadTask != null) {
            mSongDownloadTask.resume();
        }
    }

}
