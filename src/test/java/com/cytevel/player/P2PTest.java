/*
 * Runs the app under Robolectric against the real music service, playing the account's other
 * device through plain HTTP calls, and checks database sync rounds and playback or download of
 * songs that live on that device. Each test first calls startApp, which builds the AppRule held in
 * rule; startWithPeer or peerUploads then sets peer, which remoteSong needs because it stores peer
 * as the song's sync point name. Songs of the other device are written straight into the app's
 * SQLite tables rather than brought by a sync. Results are read from listener events, files on
 * external storage and database rows, each polled with AppRule.waitFor and its timeout.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.cytevel.db.implementations.JavaCoreConnection;
import com.cytevel.p2p.P2PActionManager;
import com.cytevel.p2p.P2PService;
import com.cytevel.player.activity.LibraryActivity;
import com.cytevel.player.activity.SignIn;
import com.cytevel.player.receiver.ScannerReceiver;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.tasks.CacheSong;

import org.apache.commons.codec.digest.MurmurHash2;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J22 library sync with the account's other devices and J23 remote songs, over the P2P loopback. */
@RunWith(RobolectricTestRunner.class)
public class P2PTest {

    /**
     * signIn types this text as is, while startWithPeer registers the account with only its
     * MurmurHash2 hash, so both places must use the same constant.
     */
    private static final String PASSWORD = "secret";
    /**
     * The nanoTime suffix gives each test instance its own account name for account_register.
     */
    private final String account = "p2p" + System.nanoTime();
    /** the account's other device, made over HTTP as that device would */
    private String peer;
    /**
     * Stays null until startApp runs, so every test calls startApp or startWithPeer first.
     */
    private AppRule rule;

    @Test
    public void signingInSyncsTheLibraryAndRefreshesTheOpenScreens() throws Exception {
        startWithPeer();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        TextView playlists = library.findViewById(R.id.library_playlists_count);
        // Waits for the screen to show the empty count of 0 first, so that the later wait can only
        // pass after the screen has refreshed.
        assertTrue(AppRule.waitFor(20000, () -> "0".equals(playlists.getText().toString())));
        rule.app.getJavaCore().getDataBaseAdapter().getPlaylistAdapter().insert(new Playlist("road"));
        // The database file's inode before sign-in; a file rewritten in place keeps it, while a
        // replaced file gets a new one.
        Object inode = inode();

        signIn();
        // the open screen shows the replaced database: the new playlist and "recently added"
        assertTrue(AppRule.waitFor(60000, () -> playlists.getText().toString().equals(
                String.valueOf(playlistCount())) && !"0".equals(playlists.getText().toString())));
        assertNotEquals("the database file was replaced", inode, inode());
        assertFalse(P2PActionManager.mSyncThread.isSyncRunning());
        // Setting the interrupt flag makes copyDb's wait for the connection's semaphore end early,
        // which exercises the path where not all permits were acquired.
        Thread.currentThread().interrupt(); // a copy whose wait for the lock is cut short
        rule.app.getJavaCore().copyDb(new File(Environment.getExternalStorageDirectory(), "copy.db"));
        // If permits it never took were handed back, the count would rise above the 100 it can
        // hold.
        assertTrue("the copy gives back only what it locked", ((JavaCoreConnection)
                rule.app.getDataBaseConnection()).getSemaphore().availablePermits() <= 100);
    }

    @Test
    public void remoteSongOfASyncedPlaylistStreamsWhilePlayingAndIsDownloaded() throws Exception {
        // Seed 7 makes the 200000 bytes the same on every run, so the cached and downloaded copies
        // can be compared with them byte for byte.
        byte[] bytes = new byte[200000];
        new java.util.Random(7).nextBytes(bytes);
        File file = new File(Environment.getExternalStorageDirectory(), "Music/far.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // Every shadowed media player reports 180000 ms, the same duration that remoteSong stores
        // for the song.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        startApp();
        String serverId = peerUploads("Far");
        int id = remoteSong(serverId, file, true);
        List<String> events = listen();
        // the host communication round has started P2P; its playlist download comes 5 s later
        assertTrue(AppRule.waitFor(40000, P2PService::isRunning));

        rule.service.onStartCommand(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE), 0, 1);
        assertTrue(events.toString(), AppRule.waitFor(40000, () -> events.contains("status true")));
        // the player waited in buffer() until the stream's progress had 15% of the song in the cache
        String played = events.stream().filter(e -> e.startsWith("played ")).findFirst().get();
        // "played 0 with " is 14 characters long, so substring(14) is the cache file's size at
        // play time; 15% of 200000 bytes means at least 30000.
        assertTrue(played, played.startsWith("played 0 with ")
                && Long.parseLong(played.substring(14)) >= bytes.length * 15 / 100);
        assertFalse(rule.service.getSongPlayer().isBuffering());
        // After streaming, the single cache file holds the whole song.
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(cache()[0].toPath())));

        // A cleared sync point marks the song as downloaded; the stored file name then points
        // under cytevel/songs instead of the peer's Music path.
        assertTrue(AppRule.waitFor(60000, () -> song(id).getSyncPoint() == null));
        File local = new File(song(id).getFileName());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "cytevel/songs/far.mp3"), local);
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(local.toPath())));
    }

    @Test
    public void aSongDownloadThatFailsIsTriedAgain() throws Exception {
        // The file does not exist yet, so remoteSong records a size of 0 and the first download
        // finds nothing on the peer.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/late.mp3");
        startApp();
        int id = remoteSong(peerUploads("Far"), file, true);
        // the first try finds no file on the peer and fails; the file comes after it
        assertTrue(AppRule.waitFor(40000,
                () -> new File(Environment.getExternalStorageDirectory(), "cytevel/songs").isDirectory()));
        // Gives the failing attempt time to end before the file appears, so only a later retry can
        // succeed.
        Thread.sleep(1000);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertTrue(AppRule.waitFor(40000, () -> song(id).getSyncPoint() == null));
    }

    @Test
    public void aFailedTransferStillEndsTheRoundAndAPropagationBringsTheNext() throws Exception {
        startWithPeer();
        List<String> rounds = new CopyOnWriteArrayList<>();
        // A one-element array, so the listener below reads the value the test sets later without
        // needing a field.
        boolean[] drop = {false};
        rule.app.getJavaCore().setSyncListener(new JavaCore.SynchronizedListener() {
            @Override public void onSyncStarted() {
                rounds.add("started");
                if (drop[0]) {
                    // Stopping P2P inside onSyncStarted makes the second round lose its connection
                    // after it has started.
                    P2PService.stop(); // the connection drops as the round posts its requests
                }
            }
            @Override public void onDevicesRequested(int devices) { }
            @Override public void onSyncFinished(boolean replaced) { rounds.add("finished " + replaced); }
        });
        signIn();
        assertTrue(rounds.toString(), AppRule.waitFor(60000, () -> rounds.contains("finished true")));

        // a tags change: 30 s later every peer is asked to sync back with this device
        drop[0] = true;
        P2PActionManager.propagateDatabaseChange();
        assertTrue(rounds.toString(), AppRule.waitFor(60000, () -> rounds.size() == 4));
        // The dropped round still reports finished, with false because no database was replaced.
        assertEquals("[started, finished true, started, finished false]", rounds.toString());
        assertFalse(P2PActionManager.mSyncThread.isSyncRunning());
        // The round's src_ file for the peer is gone even after the failed transfer.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "cytevel/src_" + peer + ".db").exists());
    }

    @Test
    public void aRemoteSongThatCannotBeStreamedStopsWithItsMessage() throws Exception {
        File gone = new File(Environment.getExternalStorageDirectory(), "Music/gone.mp3");
        startApp();
        String serverId = peerUploads("Gone");
        // "nobody-has-it" gives a server id that no peer lists, and the song is kept out of any
        // synced playlist, so no download is started for it.
        int id = remoteSong("nobody-has-it", gone, false);
        List<String> events = listen();
        assertTrue(AppRule.waitFor(40000, P2PService::isRunning));

        rule.service.onStartCommand(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE), 0, 1);
        assertTrue(events.toString(), AppRule.waitFor(40000, () -> events.contains("stopped")));
        // Result 4 is the first event when no peer can stream the song.
        assertTrue(events.toString(), events.get(0).startsWith("played 4 "));
        AppRule.idle();
        assertEquals("no peers stopping", ShadowToast.getTextOfLatestToast());

        // a peer has it now, but its file is gone: the stream fails and the song stops
        events.clear();
        // Points the song at the id the other device uploaded; that device never wrote the file,
        // so the stream itself fails.
        rule.app.getDatabase().execSQL("UPDATE songs SET song_server_id = ? WHERE song_id = ?",
                new Object[] {serverId, id});
        rule.service.onStartCommand(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE), 0, 1);
        assertTrue(events.toString(), AppRule.waitFor(40000, () -> events.contains("status false")));
        assertEquals("[stopped, status false]", events.toString());
        AppRule.idle();
        assertEquals(" error in streaming ", ShadowToast.getTextOfLatestToast());
        // The player ends in state 1 after the streaming error.
        assertEquals(1, rule.service.getSongPlayer().getState());
    }

    // ---- the app ----

    private void startApp() {
        // the library was imported before, so the service goes straight to host communication
        ScannerReceiver.setMediaChanged(RuntimeEnvironment.getApplication(), false);
        // Clears P2P state that an earlier test in the same JVM may have left running.
        P2PService.stop(); // as the app's last run left it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AppRule is built only after the media flag and the storage state are set, so the service
        // sees them when it starts.
        rule = new AppRule();
    }

    /** The app and a second device of a new account; P2P runs and the first round is behind. */
    private void startWithPeer() throws Exception {
        startApp();
        peer = device();
        // The other device registers the account with the hashed password and login false, so the
        // app's own signIn is the first login of that account.
        call("account_register", peer, "\"account\":\"" + account + "\",\"password\":"
                + MurmurHash2.hash32(PASSWORD.getBytes(), PASSWORD.length(), 439041101)
                + ",\"e-mail\":\"\",\"login\":false");
        // The song download listener turns into a CacheSong once the app's first round is over,
        // which is when the test may go on.
        assertTrue(AppRule.waitFor(60000,
                () -> rule.app.getJavaCore().getSongDownloadListener() instanceof CacheSong));
    }

    private void signIn() {
        SignIn screen = Robolectric.buildActivity(SignIn.class).setup().get();
        // Lets the screen finish its setup on the main looper before its fields are filled in.
        AppRule.idle();
        ((EditText) screen.findViewById(R.id.SignIn_username)).setText(account);
        ((EditText) screen.findViewById(R.id.SignIn_password)).setText(PASSWORD);
        screen.findViewById(R.id.SingIn_singIn).performClick();
        // Waits for JavaCore to hold an account, which happens only after the sign-in request
        // answers.
        assertTrue(AppRule.waitFor(40000, () -> JavaCore.getAccount() != null));
    }

    private int playlistCount() {
        try {
            return rule.app.getJavaCore().getDataBaseAdapter().getPlaylistAdapter().getCount(null);
        } catch (java.sql.SQLException e) {
            // Rethrown unchecked so that waitFor lambdas can call this method.
            throw new AssertionError(e);
        }
    }

    private Object inode() throws Exception {
        // Reads the inode through the NIO unix attribute view, which needs a file system that
        // supports that view.
        return Files.getAttribute(new File(rule.app.getApplicationDatabaseFilePath()).toPath(), "unix:ino");
    }

    /** A song of another device as a sync brings it: a sync point, its server id and hash. */
    private int remoteSong(String serverId, File file, boolean inSyncedPlaylist) throws Exception {
        android.database.sqlite.SQLiteDatabase db = rule.app.getDatabase();
        db.execSQL("INSERT INTO artists (artist_name) VALUES (?)", new Object[] {"Away"});
        db.execSQL("INSERT INTO albums (album_name) VALUES (?)", new Object[] {"Remote"});
        // The sync point's name is peer, so peer must be set before this call.
        db.execSQL("INSERT INTO sync_points (sp_name) VALUES (?)", new Object[] {peer});
        // The cross join with max() yields a single row holding the highest ids, which are the
        // rows just inserted when ids increase; values are title Far, 180000 ms, path, server id,
        // the file's length (0 if missing) and hash 1234567.
        db.execSQL("INSERT INTO songs (song_title, song_album_id, song_artist_id, song_duration,"
                + " song_filename, song_server_id, song_filesize, song_content_hash, song_sp_id)"
                + " SELECT ?, max(album_id), max(artist_id), ?, ?, ?, ?, ?, max(sp_id)"
                + " FROM albums, artists, sync_points",
                new Object[] {"Far", 180000, file.getPath(), serverId, file.length(), 1234567});
        Song song = rule.app.getJavaCore().getDataBaseAdapter().getSongAdapter()
                .selectSingleSong("song_title = 'Far'");
        if (inSyncedPlaylist) {
            Playlist list = new Playlist("synced");
            rule.app.getJavaCore().getDataBaseAdapter().getPlaylistAdapter().insert(list);
            rule.app.getJavaCore().getDataBaseAdapter().getPlaylistAdapter().insertSong(list, song);
            // Marking the playlist synchable is what puts its songs in line for download.
            rule.app.getJavaCore().getDataBaseAdapter().getPlaylistAdapter().markSynchable(list, true);
        }
        return song.getId();
    }

    private Song song(int id) {
        try {
            return rule.app.getJavaCore().getDataBaseAdapter().getSongAdapter()
                    .selectSingleSong("song_id = " + id);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Records what the player tells its listeners. */
    private List<String> listen() {
        // A copy-on-write list, because player threads add events while the test thread reads
        // them.
        List<String> events = new CopyOnWriteArrayList<>();
        rule.service.getSongPlayer().addOnSongChangedListener(new SongActionListener() {
            @Override public void onSongPlayed(int result, Song song) {
                File[] cached = cache();
                // -1 stands for an empty cache or more than one cached file, so only a single
                // file's size is recorded.
                events.add("played " + result + " with " + (cached.length == 1 ? cached[0].length() : -1));
            }
            @Override public void onSongPaused(Song song) { }
            @Override public void onSongResumed(Song song) { }
            @Override public void onSongStopped(Song song) { events.add("stopped"); }
            @Override public void onSongLoaded(Song song) { }
            @Override public void onSongStreamingUpdate(Song song, long off, long len) {
                events.add("stream " + off + "+" + len);
            }
            @Override public void onStreamingStatus(boolean ok, Song song) { events.add("status " + ok); }
        });
        return events;
    }

    /** The files of songs being streamed. */
    private static File[] cache() {
        // listFiles returns null while the cache directory does not exist yet; callers get an
        // empty array instead.
        File[] files = new File(Environment.getExternalStorageDirectory(), "cytevel/cache").listFiles();
        return files == null ? new File[0] : files;
    }

    // ---- the music service, as another device talks to it ----

    static JSONObject call(String method, String userId, String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(JCProperties.getServiceUrl()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // For call("login", null, "") the body is {"method":"login","params":{"client":"test"}},
        // with no userId and no trailing comma.
        String body = "{\"method\":\"" + method + "\",\"params\":{\"client\":\"test\""
                + (userId == null ? "" : ",\"userId\":\"" + userId + "\"")
                + (params.isEmpty() ? "" : "," + params) + "}}";
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // isNull is true both when error is absent and when it is JSON null, so either one counts
        // as success.
        assertTrue(answer.toString(), answer.isNull("error"));
        return answer.getJSONObject("result");
    }

    /** A second device that uploads a song, so the service lists it among that song's peers. */
    private String peerUploads(String title) throws Exception {
        peer = device();
        // The answer's songsIds maps localId "1" to the id the service gave the song.
        return call("upload_songs", peer, "\"songs\":[{\"localId\":\"1\",\"title\":\"" + title
                + "\",\"artist\":\"Away\",\"album\":\"Remote\",\"duration\":180000}]")
                .getJSONObject("songsIds").getString("1");
    }

    /** A new device with a confirmed user id: the challenge, then its MurmurHash2 response. */
    static String device() throws Exception {
        // The first login, with no user id, returns a challenge and a user id; the second answers
        // the challenge with its MurmurHash2 hash to confirm that id.
        JSONObject challenge = call("login", null, "");
        byte[] c = challenge.getString("challenge").getBytes(StandardCharsets.UTF_8);
        return call("login", challenge.getString("userId"),
                "\"response\":" + MurmurHash2.hash32(c, c.length, 0x1a2b3c4d)).getString("userId");
    }
}
