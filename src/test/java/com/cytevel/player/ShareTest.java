/*
 * Robolectric tests that play one of two imported songs, act on the now-playing screen, and then
 * read the backend's stored state to check what was posted to each social network. startWithSongs
 * installs the media library and waits until the core database holds both songs. nowPlaying then
 * starts playback through the service and opens ControlsMenu, shareScreen opens ShareActivity from
 * that screen, and click taps a row of its list. post looks up the newest stored post for a
 * network by the current user id, so a user id must exist before the polls on it can succeed.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.cytevel.player.activity.ControlsMenu;
import com.cytevel.player.activity.ShareActivity;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.requests.server.AccountRegisterRequest;
import cytevel.javacore.tasks.AccountRegisterTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;

/** J16: sharing the current song from the now-playing screen, and the Last.fm scrobble on next. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareButtonPostsTheCurrentSongToTwitterAndFoursquare() throws Exception {
        // The last known network location is set before the app starts, so the Foursquare venue
        // search runs near 48.2, 16.4 and the shared song carries geolat 48.2, which is checked at
        // the end.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.4);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        AppRule rule = startWithSongs();
        JavaCore core = rule.app.getJavaCore();
        // The account name gets System.nanoTime appended so each run registers a name that is not
        // already taken.
        core.getTaskManager().execute(new AccountRegisterTask(core, new AccountRegisterRequest(
                core.getDataBaseAdapter(), "eve" + System.nanoTime(), "pw", "", false)));
        assertTrue(AppRule.waitFor(30000, () -> JavaCore.getAccount() != null));
        ControlsMenu screen = nowPlaying(rule);
        Song song = rule.service.getSongPlayer().getCurrentSong();

        ShareActivity share = shareScreen(screen);
        String message = share.getIntent().getStringExtra("message");
        // The message extra keeps the {title} and {artist} placeholders unfilled; the song itself
        // goes into the post's songs array, which is checked below.
        assertEquals("Listening to {title} by {artist} using Cytevel Player on Android", message);
        click(share, 0); // Twitter
        // The share screen finishing is the sign that the post completed.
        assertTrue(AppRule.waitFor(30000, share::isFinishing)); // closed once the post went through
        assertEquals(message, post("twitter").getString("message"));
        assertEquals(song.getName(), post("twitter").getJSONArray("songs").getJSONObject(0).getString("title"));

        // A fresh share screen is needed because the first one finished after posting.
        ShareActivity venues = shareScreen(screen);
        // After the Foursquare row is tapped, the list is replaced by venues near the set
        // location, which load asynchronously, hence the wait on the first item's text.
        click(venues, 2); // Foursquare: the venues near here are listed, and one is tapped
        assertTrue(AppRule.waitFor(30000, () -> "Main Square".equals(venues.getListAdapter().getItem(0).toString())));
        click(venues, 0);
        // post returns null until the server has stored the check-in, so this polls it.
        assertTrue(AppRule.waitFor(30000, () -> post("foursquare") != null));
        JSONObject shared = post("foursquare").getJSONArray("songs").getJSONObject(0);
        assertEquals(1, shared.getInt("vid"));
        assertEquals(48.2, shared.getDouble("geolat"), 1e-9);
        assertEquals(song.getArtistName(), shared.getString("artist"));
    }

    @Test
    public void nextScrobblesTheSongPlayedOverHalfToLastfm() throws Exception {
        AppRule rule = startWithSongs();
        // The lastfm_enable preference is switched on before playback starts, and commit writes it
        // at once.
        PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putBoolean("lastfm_enable", true).commit();
        // post matches on JavaCore.getUserId(), so the test waits for the id before playing.
        rule.app.getJavaCore().startUserIdRequestIfNeeded();
        assertTrue(AppRule.waitFor(30000, () -> JavaCore.getUserId() != null));
        ControlsMenu screen = nowPlaying(rule);
        Song song = rule.service.getSongPlayer().getCurrentSong();
        // The songs were given 1500 ms each, so 1100 ms is past the 750 ms half; the expected
        // length of 1 below is 1500 ms cut to whole seconds.
        Thread.sleep(1100); // over half of the one-second song
        // skipf is the next button, and its press is what sends the scrobble for the song just
        // played.
        screen.findViewById(R.id.skipf).performClick();
        assertTrue(AppRule.waitFor(30000, () -> post("lastfm") != null));
        JSONObject scrobble = post("lastfm").getJSONArray("songs").getJSONObject(0);
        assertEquals("scrobble", scrobble.getString("action"));
        assertEquals(song.getName(), scrobble.getString("title"));
        assertEquals(1, scrobble.getInt("length"));
    }

    /** Two songs in the device's media library, imported when the service starts. */
    private static AppRule startWithSongs() throws Exception {
        // Storage is reported as mounted so the import can reach the media library files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaLibrary.install();
        for (int i = 1; i <= 2; i++) {
            // Each file gets a different one-byte body, 1 or 2, and a 1500 ms duration, matching
            // the MediaInfo registered next.
            File song = MediaLibrary.add("Song " + i, "Artist " + i, "Album " + i, 1500, new byte[] {(byte) i}, true);
            // ShadowMediaPlayer needs info for each data source it is asked to play;
            // MediaInfo(1500, 0) gives a 1500 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()),
                    new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
        AppRule rule = new AppRule();
        // The import runs after the service starts, so the count is polled; an exception from the
        // database while it is not ready counts as not done.
        assertTrue(AppRule.waitFor(30000, () -> {
            try {
                return rule.app.getJavaCore().getDataBaseAdapter().getSongAdapter().getCount(null) == 2;
            } catch (Exception e) {
                return false;
            }
        }));
        return rule;
    }

    /** The play button of the widget starts a shuffle; the now-playing screen then shows it. */
    private static ControlsMenu nowPlaying(AppRule rule) {
        // Sends the play-pause action straight into onStartCommand, with flags 0 and start id 1,
        // instead of starting the service through the framework.
        rule.service.onStartCommand(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE), 0, 1);
        AppRule.idle();
        assertNotNull(rule.service.getSongPlayer().getCurrentSong());
        Intent intent = new Intent("com.predictsystems.player.VIEW_CONTROLS_MENU")
                .putExtra("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", "NOW_PLAYING")
                .putExtra("com.predictsystems.controlmenu.PLAY", true);
        // setup runs the activity through create, start and resume, so the screen's views exist
        // for the clicks that follow.
        ControlsMenu screen = Robolectric.buildActivity(ControlsMenu.class, intent).setup().get();
        AppRule.idle();
        return screen;
    }

    private static ShareActivity shareScreen(ControlsMenu screen) {
        // The intent this button starts is taken from the shadow and must carry the share action.
        screen.findViewById(R.id.timerbutton).performClick();
        // getNextStartedActivity removes the intent it returns, so the second share in the first
        // test sees only the new one.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.cytevel.SHARE", intent.getAction());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        AppRule.idle();
        return share;
    }

    private static void click(ShareActivity share, int position) {
        ListView list = share.findViewById(android.R.id.list);
        // The row view is built from the adapter and passed with both position and id set to the
        // row index, as a real tap would report them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The last post of this device to the network, as the service stored it. */
    private static JSONObject post(String network) {
        try {
            // The state endpoint is the service URL with /service swapped for /state.
            URL url = new URL(JCProperties.getServiceUrl().replace("/service", "/state"));
            JSONArray posts = new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8"))
                    .getJSONArray("socialPosts");
            // Walks from the end so the newest matching post is returned.
            for (int i = posts.length() - 1; i >= 0; i--) {
                JSONObject post = posts.getJSONObject(i);
                if (network.equals(post.getString("network")) && JavaCore.getUserId().equals(post.getString("userId"))) {
                    return post;
                }
            }
        } catch (Exception e) {
            // not there yet
        }
        // A failure to fetch or parse, or no matching post, gives null, which the callers poll on.
        return null;
    }
}
