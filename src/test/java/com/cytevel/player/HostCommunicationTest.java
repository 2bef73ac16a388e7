package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cytevel.model.sources.SongSource;
import com.cytevel.player.activity.ControlsMenu;
import com.cytevel.player.activity.ShuffleActivity;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.listactivity.SongListActivity;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.shuffle.SongGeneratorFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** J20 and J13: the app's background talk with the music service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostCommunicationTest {

    @Rule
    public final TestName test = new TestName();
    private AppRule rule;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SongGeneratorFactory.clear(); // the core's statics outlive a Robolectric test
        MediaLibrary.install();
        // new to the service in every test; for J20 "Lazy Bird" is the same recording as
        // "Moment's Notice": same length, same bytes
        long seed = System.nanoTime();
        String album = "Blue Train " + Long.toString(seed, 36);
        song("Blue Train", "Coltrane", album, 200000L, seed);
        song("Moment's Notice", "Coltrane", album, 180000L, seed + 1);
        song("Lazy Bird", "Coltrane", album, 180000L,
                test.getMethodName().startsWith("hostRound") ? seed + 1 : seed + 2);
        rule = new AppRule();
    }

    /** The app's background work ends with its test: it shares the core's statics with the next. */
    @After
    public void tearDown() throws Exception {
        rule.app.getJavaCore().stopJoinable(10, TimeUnit.SECONDS);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        rule.service.onDestroy();
    }

    /** J20: user id, songs and previews, mood map, playlists, artwork in the lists, listens. */
    @Test
    public void hostRoundUploadsSongsGetsMoodMapAndArtworkThenListens() throws Exception {
        ShuffleActivity shuffle = Robolectric.buildActivity(ShuffleActivity.class).setup().get();
        AppRule.idle();
        View smart = shuffle.findViewById(R.id.shuffle_smart_item);
        assertFalse(smart.isEnabled());

        importedAndHostCommunicationStarted();
        JavaCore core = rule.app.getJavaCore();
        assertTrue("signed in with a user id", AppRule.waitFor(20000, () -> JavaCore.getUserId() != null));
        String user = JavaCore.getUserId();
        // songs, then the mood map that enables the smart shuffle
        assertTrue("smart shuffle enabled", AppRule.waitFor(30000, smart::isEnabled));
        assertEquals(3, ofUser(state().getJSONArray("uploads"), user).size());
        // playlists uploaded ("recently added" holds the three songs)
        assertTrue("playlists uploaded", AppRule.waitFor(30000,
                () -> state().optJSONObject("playlists").has("user:" + user)));
        JSONArray lists = state().getJSONObject("playlists").getJSONArray("user:" + user);
        assertEquals(3, lists.getJSONObject(0).getJSONArray("songs").length());
        // artwork downloaded and shown in the song list rows
        assertTrue("artwork downloaded", AppRule.waitFor(30000,
                () -> songs(core).stream().allMatch(s -> s.getArtwork() != null)));
        int art = colourOf(songs(core).get(0));
        Intent view = new Intent("com.predictsystems.player.VIEW_SONGS")
                .putExtra("com.predictsystems.ListActivity.LIST_SOURCE", new SongSource());
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class, view).setup().get();
        assertTrue("artwork in the list", AppRule.waitFor(30000, () -> rowsShowing(list, art) == 3));
        // previews: the service folds the second copy of one recording into the first ...
        assertTrue("previews uploaded", AppRule.waitFor(30000,
                () -> state().optJSONObject("reassignPending").has(user)));

        // ... and tells so in its next answer, here to the listen of a skipped song
        Song played = play();
        skip();
        assertTrue("listen uploaded", AppRule.waitFor(20000, () -> listens(user).size() == 1));
        JSONObject listen = listens(user).get(0);
        assertEquals(played.getServerId(), listen.getString("songId"));
        assertEquals("random shuffle", listen.getString("sourceType"));
        assertEquals("skip", listen.getString("action"));
        assertTrue("listen sent", AppRule.waitFor(30000, () -> listensLeft(core) == 0));
        assertTrue("reassigned", AppRule.waitFor(30000, () -> serverIds(core).size() == 2));
    }

    /** J20: a song the service folds into another device's copy of the recording takes its tags. */
    @Test
    public void aSongFoldedIntoAnotherDevicesCopyTakesItsTags() throws Exception {
        Intent imported = imported();
        JavaCore core = rule.app.getJavaCore();
        Song lazy = songs(core).stream().filter(s -> s.getName().equals("Lazy Bird")).findFirst().get();
        String peer = P2PTest.device();
        String upload = P2PTest.call("upload_songs", peer, "\"songs\":[{\"localId\":\"1\",\"title\":\"Lazy Bird"
                + " (alt)\",\"artist\":\"Coltrane\",\"album\":\"" + lazy.getAlbum().getName() + "\",\"duration\":180}]")
                .getJSONObject("songsUploadIds").getString("1");
        HttpURLConnection preview = (HttpURLConnection) new URL(JCProperties.getUploadUrl()
                + "?type=preview&userId=" + peer + "&uploadId=" + upload).openConnection();
        preview.setDoOutput(true);
        preview.getOutputStream().write(Files.readAllBytes(Paths.get(lazy.getFileName())), 0, 32768);
        assertEquals(200, preview.getResponseCode());

        rule.service.onStartCommand(imported, 0, 1);
        assertTrue("previews uploaded", AppRule.waitFor(60000, () -> JavaCore.getUserId() != null
                && state().optJSONObject("reassignPending").has(JavaCore.getUserId())));
        core.startHostCommunication(); // the service tells of the fold in its next answer
        assertTrue("tags taken", AppRule.waitFor(30000,
                () -> songs(core).stream().anyMatch(s -> s.getName().equals("Lazy Bird (alt)"))));
    }

    /** J13: the service's other artworks for the playing song; the one picked is kept. */
    @Test
    public void alternativeArtworkPickedFromTheServiceChoices() throws Exception {
        importedAndHostCommunicationStarted();
        JavaCore core = rule.app.getJavaCore();
        assertTrue("artwork downloaded", AppRule.waitFor(40000,
                () -> songs(core).stream().allMatch(s -> s.getArtwork() != null)));
        Song song = play();
        ControlsMenu controls = Robolectric.buildActivity(ControlsMenu.class, new Intent()
                .putExtra("com.predictsystems.player.TITLE_TEXT", "now playing")
                .putExtra("com.predictsystems.controlmenu.PLAY", true)).setup().get();
        ImageView cover = controls.findViewById(R.id.albumpicture1);
        int art = colourOf(song);
        assertTrue("cover shown", AppRule.waitFor(30000, () -> shows(cover.getDrawable(), art)));

        shadowOf(controls).clickMenuItem(16);
        assertTrue("choices shown", AppRule.waitFor(20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.gallery) != null));
        Gallery gallery = ShadowDialog.getLatestDialog().findViewById(R.id.gallery);
        // the album's picture is the cover already shown; the artist's and the song's remain,
        // then the default
        assertEquals(3, gallery.getAdapter().getCount());
        gallery.performItemClick(null, 0, 0);
        String owner = "user:" + JavaCore.getUserId();
        assertTrue("preference sent", AppRule.waitFor(30000,
                () -> state().optJSONObject("artworkPreferences").has(owner)));
        String url = state().getJSONObject("artworkPreferences").getJSONObject(owner).getString(song.getServerId());
        assertTrue(url, url.contains("/artwork/artist%20"));
        assertTrue(songs(core).stream().anyMatch(s -> s.getArtwork() != null
                && s.getArtwork().getName().endsWith(song.getServerId() + "_preferred")));

        // the default, last of the choices, drops the artwork; the screen opened anew shows the
        // default, so the three pictures are the choices, and the last of them is kept
        pick(controls, 3, 2);
        assertTrue(AppRule.waitFor(30000, () -> rule.service.getSongPlayer().getCurrentSong().getArtwork() == null));
        ControlsMenu again = Robolectric.buildActivity(ControlsMenu.class, controls.getIntent()).setup().get();
        ImageView shown = again.findViewById(R.id.albumpicture1);
        assertTrue(AppRule.waitFor(30000, () -> shown.getDrawable() != null
                && shadowOf(shown.getDrawable()).getCreatedFromResId() == R.drawable.android_cytevel_thumb));
        pick(again, 3, 2);
        assertTrue("last picture kept", AppRule.waitFor(30000, () -> state().optJSONObject("artworkPreferences")
                .optJSONObject(owner).optString(song.getServerId()).contains("/artwork/song%20")));
    }

    /** Searches the service's choices from the now playing menu and picks one of them. */
    private static void pick(ControlsMenu controls, int choices, int position) {
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(controls).clickMenuItem(16);
        assertTrue("choices shown", AppRule.waitFor(20000, () -> ShadowDialog.getLatestDialog() != shown
                && ShadowDialog.getLatestDialog().findViewById(R.id.gallery) != null));
        Gallery gallery = ShadowDialog.getLatestDialog().findViewById(R.id.gallery);
        assertEquals(choices, gallery.getAdapter().getCount());
        gallery.performItemClick(null, position, position);
    }

    /** A user id the service forgot is dropped (1001); listens wait for the next login. */
    @Test
    public void listensWaitForAUserIdTheServiceKnows() throws Exception {
        imported();
        JavaCore core = rule.app.getJavaCore();
        JavaCore.setUserId("u-forgotten");
        play();
        skip();
        assertTrue("stale id dropped", AppRule.waitFor(30000, () -> JavaCore.getUserId() == null));
        assertEquals(1, listensLeft(core));
        core.startUserIdRequestIfNeeded();
        assertTrue("signed in again", AppRule.waitFor(30000, () -> JavaCore.getUserId() != null));
        String user = JavaCore.getUserId();
        skip();
        assertTrue("both listens sent", AppRule.waitFor(30000, () -> listens(user).size() == 2));
        assertTrue(AppRule.waitFor(30000, () -> listensLeft(core) == 0));
    }

    /** With "Wi-Fi only" set and the device on mobile data, the app does not talk to the service. */
    @Test
    public void wifiOnlyOnMobileDataKeepsHostCommunicationOff() {
        PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putBoolean("wifi_only", true).commit();
        ShadowConnectivityManager network = shadowOf(rule.app.getSystemService(ConnectivityManager.class));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(NetworkInfo.State.DISCONNECTED));
        rule.service.onStartCommand(imported(), 0, 1);
        assertFalse(AppRule.waitFor(4000, () -> JavaCore.getUserId() != null));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(NetworkInfo.State.CONNECTED));
        rule.app.getJavaCore().startHostCommunication();
        assertTrue(AppRule.waitFor(30000, () -> JavaCore.getUserId() != null));
    }

    // ---- helpers ----

    private static NetworkInfo wifi(NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    /** Starts a random shuffle the way the widget's play button does. */
    private Song play() throws Exception {
        for (Song s : songs(rule.app.getJavaCore())) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.getFileName()),
                    new ShadowMediaPlayer.MediaInfo(s.getDuration().intValue(), 0));
        }
        rule.service.onStartCommand(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE), 0, 2);
        AppRule.idle();
        Song played = rule.service.getSongPlayer().getCurrentSong();
        assertNotNull(played);
        return played;
    }

    private void skip() {
        rule.service.onStartCommand(new Intent(CytevelService.ACTION_PLAYER_NEXT), 0, 3);
        AppRule.idle();
    }

    private static List<Song> songs(JavaCore core) {
        try {
            return core.getDataBaseAdapter().getSongAdapter().select(null, 0, -1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a song to the media library, its file 40000 bytes drawn from the seed. */
    private static void song(String title, String artist, String album, long ms, long seed) throws Exception {
        byte[] data = new byte[40000];
        new Random(seed).nextBytes(data);
        MediaLibrary.add(title, artist, album, ms, data, true);
    }

    /** Hands the "database synched" start of the import on, as the system would. */
    private void importedAndHostCommunicationStarted() {
        rule.service.onStartCommand(imported(), 0, 1);
    }

    /** Waits for the import the service started at its creation; returns its closing start. */
    private Intent imported() {
        Intent[] started = new Intent[1];
        assertTrue("import finished", AppRule.waitFor(20000, () -> {
            while ((started[0] = shadowOf(rule.app).getNextStartedService()) != null) {
                if (CytevelService.ACTION_DATABASE_SYNCH_FINISHED.equals(started[0].getAction())) {
                    return true;
                }
            }
            return false;
        }));
        return started[0];
    }

    /** The colour of the song's artwork file (the stand-in draws each in one colour). */
    private static int colourOf(Song song) {
        return BitmapFactory.decodeFile(CytevelApplication.getStorageDir() + song.getArtwork().getName()).getPixel(1, 1);
    }

    private static boolean shows(Drawable drawable, int colour) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1) == colour;
    }

    private static int rowsShowing(SongListActivity activity, int colour) {
        ListView listView = activity.findViewById(android.R.id.list);
        ListAdapter adapter = listView.getAdapter();
        int n = 0;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View icon = adapter.getView(i, null, listView).findViewById(R.id.row_item_icon);
            if (icon != null && shows(icon.getBackground(), colour)) {
                n++;
            }
        }
        return n;
    }

    private static int listensLeft(JavaCore core) {
        try {
            return core.getDataBaseAdapter().getListenAdapter().getListens().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static java.util.Set<String> serverIds(JavaCore core) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (Song s : songs(core)) {
            ids.add(s.getServerId());
        }
        return ids;
    }

    private static List<JSONObject> listens(String user) {
        return ofUser(state().optJSONArray("listens"), user);
    }

    private static List<JSONObject> ofUser(JSONArray array, String user) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (user.equals(array.optJSONObject(i).optString("userId"))) {
                found.add(array.optJSONObject(i));
            }
        }
        return found;
    }

    /** What the stand-in received so far (GET /state beside the service URL). */
    static JSONObject state() {
        try (InputStream in = new URL(JCProperties.getServiceUrl().replace("/service", "/state")).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
