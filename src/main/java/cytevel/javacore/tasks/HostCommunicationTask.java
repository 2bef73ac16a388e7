/*
 * Runs one pass of server exchanges on a background task. It waits for a user id, fills in missing
 * content hashes, and retries the song upload until the server accepts it. It then starts P2P
 * sync, fetches the mood map, uploads playlists, downloads artworks and finally runs the preview
 * task. Every pause waits on one Lock/Condition pair, so cancel() or sendArtworkToHead() can cut a
 * wait short, and cancel() clears mRunning, which each stage checks before going on. The artwork
 * queue is a map plus an order list, both guarded by mInternalLock, because sendArtworkToHead
 * reorders the list from another thread while cacheArtworks consumes it.
 */
package cytevel.javacore.tasks;

import com.cytevel.p2p.P2PActionManager;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ConnectionManager;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.GetMoodMapRequest;
import cytevel.javacore.requests.server.UploadPlaylistsRequest;
import cytevel.javacore.requests.server.UploadSongRequest;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.utils.FileUtils;
import cytevel.javacore.utils.IOUtil;
import cytevel.javacore.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Task responsible with communication with hots server It uploads songs and
 * playlist within the server
 * 
 */
public final class HostCommunicationTask extends AbstractStoppableTask {

    private static final String TAG = "HostCommunicationThread";

    /**
     * Static but reassigned by every constructor, so all instances use the listener list of the
     * most recently built one.
     */
    private static List<JavaCore.HostCommunicationListener> mListener;

    /**
     * Seconds to wait between failed song upload attempts.
     */
    private static final int SLEEP_INTERVAL = 15;

    /**
     * Milliseconds per wait while no connection is available, here five minutes.
     */
    private static final int CONNECTION_TIMEOUT = 5 * 60 * 1000;

    /**
     * Seconds of pause between consecutive server requests in execute.
     */
    private static final int SLEEP_BETWEEN_REQUESTS = 1;

    /**
     * Each key is a group of song server ids that share one artwork, and its value is the list of
     * URLs tried in turn until one yields a valid image.
     */
    private HashMap<ArrayList<String>, ArrayList<String>> mUrlMap = new HashMap<ArrayList<String>, ArrayList<String>>();
    /**
     * Download order for the keys of mUrlMap: cacheArtworks always takes index 0, and
     * sendArtworkToHead moves a key there.
     */
    private ArrayList<ArrayList<String>> mUrlMapOrder = new ArrayList<ArrayList<String>>();
    private Object mInternalLock = new Object();
    private String mSaveDir;

    /**
     * Every timed wait in this class uses this lock and mCondition, so a single signalAll wakes
     * whichever wait is in progress.
     */
    private Lock mLock;
    private Condition mCondition;

    private ArtworkTask mArtWorkTask;
    private PreviewTask mPreviewTask;

    /**
     * Volatile because cancel() writes it from another thread while execute reads it.
     */
    private volatile boolean mRunning;

    /**
     * Receives the songs whose artwork was just stored, together with the image file path.
     */
    public interface ArtworkDownloadListener {
        void onArtworksDownloaded(ArrayList<Song> songs,String path);
    }

    public HostCommunicationTask(JavaCore javaCore) {
        super(javaCore);
        mListener = javaCore.getComponentListeners();
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
        mArtWorkTask = new ArtworkTask(javaCore);
        mPreviewTask = new PreviewTask(javaCore);
    }

    @Override
    public void execute() {
        Log.i(TAG, "Started");
        mRunning = true;
        // The JavaCore instance is the monitor, so wait() is legal here and returns after a notify
        // on that same object. If the id is still null afterwards, the task ends before any server
        // call.
        synchronized (getJavaCore()) {
            if (JavaCore.getUserId() == null) {
                try {
                    getJavaCore().startUserIdRequestIfNeeded();
                    getJavaCore().wait();
                    if (JavaCore.getUserId() == null) {
                        return;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and execution continues to the hash step.
                    Log.e(TAG, e);
                }
            }
        }

        calculateHashes();
        sleep(SLEEP_BETWEEN_REQUESTS);
        // This call only returns after a successful upload or a cancel, which is why mRunning is
        // checked right after it.
        uploadSongRequest();

        if (mRunning) {
            JavaCore.startP2PService();
            sleep(5);
            P2PActionManager.synchronizeDb(null,true);
            getJavaCore().synchronizedPlaylists();
            sleep(SLEEP_BETWEEN_REQUESTS);
            moodmapRequest();
            sleep(SLEEP_BETWEEN_REQUESTS);
            playlistRequest();
            sleep(SLEEP_BETWEEN_REQUESTS);

            mSaveDir = JCProperties.ARTWORK_SAVE_DIR;
            File saveDirFile = FileManager.getFile(mSaveDir);
            // The result of mkdirs is ignored; the exists() checks below decide whether artworks
            // are fetched.
            saveDirFile.mkdirs();

            // get artworks
            if (saveDirFile.exists()) {

                /**
                 * artworks directory exists and can be created
                 */
                mArtWorkTask.execute();
                // Replaces the field with the map built by the artwork task.
                mUrlMap = mArtWorkTask.getArtworks();

                // The initial order is the HashMap key set's iteration order, which is
                // unspecified.
                mUrlMapOrder = new ArrayList<ArrayList<String>>(
                        mUrlMap.keySet());
                if (!mUrlMapOrder.isEmpty()) {
                    for (JavaCore.HostCommunicationListener listener : mListener) {
                        listener.onArtworksReceived();
                    }
                }
                cacheArtworks();
                // Cleared after downloading, because cacheArtworks can return early on cancel; a
                // later sendArtworkToHead then finds nothing to move.
                synchronized (mInternalLock) {
                    mUrlMap.clear();
                    mUrlMapOrder.clear();
                }
            }

            if (!saveDirFile.exists()) {
                Log.e(TAG, saveDirFile.toString()
                        + "can't be created abrting..");
            }
            //do not start preview task if cancel method was called
            if (mRunning) {
                mPreviewTask.execute();
            }
            Log.i(TAG, "Finished");
        }
    }

    /**
     * Waits up to the given number of seconds. Unlike Thread.sleep, it returns at once when
     * cancel() or sendArtworkToHead() signals mCondition.
     */
    private void sleep(long time) {
        mLock.lock();
        try {
            mCondition.await(time, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Repeatedly selects songs that have neither a content hash nor a sync point id, hashes each
     * file and writes the batch back. The loop ends when the select returns nothing or the task is
     * cancelled. Every song in a batch is given some hash value before the update, so the next
     * select does not return it again.
     */
    private void calculateHashes() {
        Log.e(TAG," start calc hashes ");
        try {
            String fileName;
            while(mRunning){
                ArrayList<Song> songs = getDataBaseAdapter()
                    .getSongAdapter().select(
                            "song_content_hash IS NULL AND song_sp_id IS NULL", 0,
                            -1,null);
                if (songs.isEmpty()) {
                    break;
                }
                for (Song song : songs) {
                    try {
                    	// Pauses briefly before each file is hashed.
                    	ThreadUtils.sleep(5);
                        fileName = song.getFileName();
                        song.setHash(FileUtils.hash(fileName));
                    } catch (IOException e) {
                        Log.e(TAG, e);
                        // a file that cannot be read takes the bad hash, so it is not selected again
                        song.setHash(0);
                    }
                }
                getDataBaseAdapter().getSongAdapter().update(songs);
            }
            //songs with a zero hash are deleted
            //in order not to be sent to server
            getDataBaseAdapter()
                    .getSongAdapter().deleteDups();
            getDataBaseAdapter()
            .getSongAdapter().delete(null, String.format("%s = 0", "song_content_hash"));
        } catch (SQLException e1) {
            Log.e(TAG, e1);
        }
        Log.e(TAG," stop calc hashes ");
    }

    /**
     * Listeners hear of the mood map only when the request succeeds with no error message and the
     * instinctive generator built afterwards reports itself valid.
     */
    private void moodmapRequest() {
        if (mRunning) {
            GetMoodMapRequest mmr = new GetMoodMapRequest(getJavaCore(),
                    getDataBaseAdapter());
            if (mmr.execute() && mmr.getErrorMessage() == null) {
                NextSongGenerator instinctive = SongGeneratorFactory
                        .newInstinctiveGenerator();
                if (!instinctive.isValid()) {
                    return;
                }
                for (JavaCore.HostCommunicationListener listener : mListener) {
                    listener.onMoodMapAvailable();
                }
            }
        }
    }

    private void playlistRequest() {
        if (mRunning) {
            UploadPlaylistsRequest upr = new UploadPlaylistsRequest(
                    getDataBaseAdapter());
            upr.execute();
        }
    }

    /**
     * Retries every SLEEP_INTERVAL seconds until execute returns true. Listeners are notified even
     * when the loop ended because of a cancel.
     */
    private void uploadSongRequest() {
        UploadSongRequest usr = new UploadSongRequest(getDataBaseAdapter());
        while (mRunning && !usr.execute()) {
            sleep(SLEEP_INTERVAL);
        }
        for (JavaCore.HostCommunicationListener listener : mListener) {
            listener.onServerIdsAvailable();
        }
    }

    /**
     * Downloads the artworks in mUrlMap into mSaveDir
     * and stores them in the database
     */
    private void cacheArtworks() {
        // 1 KB copy buffer, reused for every download.
        byte[] buff = new byte[1024];
        ArrayList<String> key;
        ArrayList<String> urls;
        String fileName;
        int readCount;
        boolean delete;
        while (!mUrlMapOrder.isEmpty()) {
        	 
        	// The head is read and removed under mInternalLock, so sendArtworkToHead cannot
        	// reorder the list between the get and the removes.
        	synchronized (mInternalLock) {
        		key = mUrlMapOrder.get(0);
                urls = mUrlMap.get(key);
                mUrlMap.remove(key);
                mUrlMapOrder.remove(key);	
			}
            mLock.lock();
            try {
                // While offline, waits in steps of CONNECTION_TIMEOUT and returns if cancelled. An
                // interrupt is logged and the downloads are then attempted anyway.
                while (!ConnectionManager.isConnected()) {
                    if (mRunning) {
                        mCondition.await(CONNECTION_TIMEOUT,TimeUnit.MILLISECONDS);
                    }else{
                    	return;
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG,"Interupted ...");
            }finally{
            	mLock.unlock();
            }
            // Before each URL the loop waits ARTWORK_TIMEOUT seconds as a throttle; a signal from
            // sendArtworkToHead or cancel ends that wait early.
            for (String strUrl : urls) {
                mLock.lock();
                try {
                    if(mRunning){
                        mCondition.await(JCProperties.ARTWORK_TIMEOUT,
                                TimeUnit.SECONDS);
                    }else{
                        return;
                    }
                } catch (InterruptedException e) {
                } finally{
                	mLock.unlock();
                }
                InputStream in = null;
                FileOutputStream out = null;
                // Stays true until at least one byte is read, so the finally block removes files
                // from failed or empty downloads.
                delete = true;
                // The file is named after the first id in the group, appended to mSaveDir with no
                // separator added.
                fileName = mSaveDir + key.get(0);
                try {
                    URL url = new URL(strUrl);
                    in = url.openStream();
                    out = FileManager.openFileOutputStreamOnFileSystem(fileName);
                    while ((readCount = in.read(buff)) != -1) {
                        delete = false;
                        out.write(buff, 0, readCount);
                    }
                    // If the downloaded file is not a valid image, it is removed and the next URL
                    // in the group is tried.
                    if (!FileManager.checkImageFileOnFileSystem(fileName)) {
                    		FileManager.getFile(fileName).delete();
                    		continue;
                    }
                    try {
                        Artwork artwork = new Artwork(fileName);
                        artwork.setId(getDataBaseAdapter().getArtworkAdapter()
                                .insertOrIgnore(artwork));
                        // A null or negative id means the artwork was not stored, so the songs and
                        // listeners are left untouched, but the break below still ends this group.
                        if (artwork.getId() !=null && artwork.getId() >= 0) {
                            getDataBaseAdapter().getSongAdapter()
                                    .updateArtworks(key,
                                            artwork);
                            // notify the artwork listeners about the songs using this artwork
                            ArrayList<Song> broadcast = new ArrayList<Song>();
                            for (String sId : key) {
                                // quotes are doubled so the id stays a single SQL literal
                                String escapedId = sId == null ? null : sId.replace("'", "''");
                                broadcast.addAll(getDataBaseAdapter()
                                        .getSongAdapter()
                                        .select(String.format("%s = '%s'", "song_server_id",
                                        		escapedId),0,-1));
                            }

                            for (ArtworkDownloadListener listener : getJavaCore().getArtworkListeners()) {
                                listener.onArtworksDownloaded(broadcast, fileName);
                            }
                        }

                        // Once an image is stored, the group's remaining URLs are skipped. A
                        // database error also ends the group.
                        break;
                    } catch (SQLException e) {
                        Log.e(TAG, e);
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e);
                } finally {
                    IOUtil.close(in);
                    IOUtil.close(out);
                    if(delete){
                    	FileManager.getFile(fileName).delete();
                    }
                }
            }
        }
    }

    /**
     * Moves the artwork request containing the given song server id
     * to the head of the queue and wakes up the waiting download
     * @param sId song server id
     */
    public void sendArtworkToHead(String sId) {
        // Does nothing if no queued group contains sId, for example after the group was already
        // taken or the queue was cleared. The search holds mInternalLock too, so the download
        // thread cannot take the group in between.
        ArrayList<String> key = null;
        synchronized (mInternalLock) {
            for (ArrayList<String> strings : mUrlMapOrder) {
                if (strings.contains(sId)) {
                    key = strings;
                    break;
                }
            }
            if (key != null) {
                Log.e(TAG, " sending " + sId + " to head ");
                // Moving the key to index 0 makes it the next group that cacheArtworks takes.
                mUrlMapOrder.remove(key);
                mUrlMapOrder.add(0, key);
                // Wakes the download loop's current wait so it moves on sooner. mInternalLock is
                // taken before mLock here, and cacheArtworks never holds both at once, so the two
                // threads cannot block each other.
                mLock.lock();
                mCondition.signalAll();
                mLock.unlock();
            }
        }
    }

    /**
     * Call this when you want to stop the thread
     */
    @Override
    public void cancel() {
        // mRunning is cleared and signalled under mLock, so every wait returns at once and each
        // stage sees the flag.
        Log.i(TAG,"trying to stop thread");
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
