/*
 * Drives the capture screen with a fake microphone and checks three things. A recognized clip
 * pauses the player, opens the song's details with artwork and enters the history. A failing
 * microphone hands the player back. Silence or no network ends in "not recognized". setUp imports
 * a two-song library and waits until both songs carry server ids. microphone installs a sine-wave
 * source through ShadowAudioRecord and remembers which AudioRecord read it, so a test can check
 * that the recorder was released. stateOfMusicService reads what the test server has received, at
 * the URL taken from the app's javacore.properties asset.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevel.player.activity.HomeActivity;
import com.cytevel.player.activity.IdentifyMusicActivity;
import com.cytevel.player.activity.RecognizedSongDetailsActivity;
import com.cytevel.player.listactivity.SongContainerActivity;
import com.cytevel.player.service.CytevelService;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** J17: a clip recorded on the capture screen is recognized, shown and kept in the history. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {

    private AppRule rule;
    /**
     * Increases with each start handed on, so every delivered start gets a fresh id, as the system
     * would give.
     */
    private int startId;
    /** The recorder the microphone was last read by. */
    private static AudioRecord recorder;

    @Before
    public void setUp() throws Exception {
        ServiceTest.library();
        // The library must be installed before the rule builds the app, so that the import the
        // service starts finds the songs.
        rule = new AppRule();
        // The import ends in a start of the service, which then talks to the music service: the
        // user id, and the songs uploaded into its catalogue.
        assertTrue(AppRule.waitFor(20000, () -> count("song_server_id IS NOT NULL", true) == 2));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Robolectric only records started services, so with deliver set this hands each queued start
     * to the service before counting. It returns -1 when the count fails, which keeps a waitFor
     * that compares the count to a number polling.
     */
    private int count(String where, boolean deliver) {
        if (deliver) {
            Intent i;
            while ((i = shadowOf(rule.app).getNextStartedService()) != null) {
                rule.service.onStartCommand(i, 0, ++startId);
            }
        }
        try {
            return rule.service.getDataBaseAdapter().getSongAdapter().getCount(where);
        } catch (Exception e) {
            return -1;
        }
    }

    /** The microphone: 16-bit samples of the given loudness, read at 11025 a second. */
    private static void microphone(int amplitude) {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            private long mSample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // A sine at one sample per third of a radian repeats every 6π, about 18.85
                    // samples, which is about 585 Hz at 11025 a second. Amplitude 0 gives silence,
                    // and 8000 peaks well inside the 16-bit range.
                    data[offset + i] = (short) (amplitude * Math.sin(mSample++ / 3.0));
                }
                try {
                    // Paces reads in real time: 1024 samples take 1024000/11025, about 92 ms. The
                    // floor of 2 ms keeps tiny reads from spinning.
                    Thread.sleep(Math.max(2, size * 1000L / 11025));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the recording thread can still see that
                    // it was asked to stop.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
        // The provider is asked once for each AudioRecord created, so recorder always holds the
        // latest one.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder = record;
            return source;
        });
    }

    /** The capture screen, opened from the home screen. */
    private IdentifyMusicActivity openCapture() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRule.idle();
        // The welcome screen is started first and is dropped here, so the next started activity is
        // the capture screen.
        shadowOf(home).getNextStartedActivity(); // the welcome screen of a device with no account
        home.findViewById(R.id.home_capture_item).performClick();
        Intent capture = shadowOf(home).getNextStartedActivity();
        IdentifyMusicActivity activity = Robolectric.buildActivity(IdentifyMusicActivity.class, capture).setup().get();
        // A history count of "0" means the screen has loaded its empty history and is ready.
        assertTrue(AppRule.waitFor(30000, () -> "0".equals(text(activity, R.id.capture_HistoryCount))));
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String stateOfMusicService(Activity a) throws Exception {
        Properties props = new Properties();
        try (InputStream in = a.getAssets().open("javacore.properties")) {
            props.load(in);
        }
        URL state = new URL(props.getProperty("service_urls").replace("/service", "/state"));
        try (Scanner s = new Scanner(state.openStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole response body as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void tapRecordsAndShowsTheRecognizedSongWithItsArtwork() throws Exception {
        // Started through the app, the play start is only queued; count(null, true) then hands it
        // to the service.
        rule.app.startService(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE)
                .setClass(rule.app, CytevelService.class));
        count(null, true);
        CytevelService.InstinctiveSongPlayer player = rule.service.getSongPlayer();
        assertEquals(2, player.getState());

        IdentifyMusicActivity capture = openCapture();
        microphone(8000);
        capture.findViewById(R.id.capture_recording).performClick();
        // The tap takes the player out of state 2 at once, before any clip has been read.
        assertEquals(4, player.getState());
        ProgressBar volume = capture.findViewById(R.id.capture_indicator);
        // The bar must follow the loud input; polled because the reads arrive on another thread.
        assertTrue(AppRule.waitFor(30000, () -> volume.getProgress() > 50));

        Intent[] details = new Intent[1];
        assertTrue(AppRule.waitFor(60000, () -> (details[0] = shadowOf(capture).getNextStartedActivity()) != null));
        assertEquals(RecognizedSongDetailsActivity.class.getName(), details[0].getComponent().getClassName());
        // Once the clip is taken, the player is back in the state it had before the tap.
        assertEquals(2, player.getState());
        // the clip is taken: the microphone is free again
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());

        Activity shown = Robolectric.buildActivity(RecognizedSongDetailsActivity.class, details[0]).setup().get();
        String title = text(shown, R.id.metainfo_song);
        // The shown title must be one the test server holds, so it came from the service's answer
        // and not from local data.
        assertTrue(title, stateOfMusicService(shown).contains("\"title\":\"" + title + "\""));
        ImageView artwork = shown.findViewById(R.id.albumpicture);
        // Passes once the default thumbnail has been replaced by artwork that was fetched.
        assertTrue(AppRule.waitFor(30000,
                () -> shadowOf(artwork.getDrawable()).getCreatedFromResId() != R.drawable.android_cytevel_thumb));

        // The history: its count on the capture screen, and its list.
        IdentifyMusicActivity again = Robolectric.buildActivity(IdentifyMusicActivity.class, capture.getIntent()).setup().get();
        assertTrue(AppRule.waitFor(30000, () -> "1".equals(text(again, R.id.capture_HistoryCount))));
        again.findViewById(R.id.capture_history).performClick();
        Intent history = shadowOf(again).getNextStartedActivity();
        SongContainerActivity list = Robolectric.buildActivity(SongContainerActivity.class, history).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        assertTrue(AppRule.waitFor(30000, () -> {
            // Robolectric lays nothing out by itself; laying the list out on each poll creates its
            // rows once the adapter has data.
            rows.layout(0, 0, 480, 800);
            return rows.getChildCount() > 0 && title.equals(text(list, R.id.song_item));
        }));
    }

    @Test
    public void aMicrophoneThatFailsResumesThePlayerAndLetsTheNextTapRecord() throws Exception {
        rule.app.startService(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE)
                .setClass(rule.app, CytevelService.class));
        count(null, true);
        CytevelService.InstinctiveSongPlayer player = rule.service.getSongPlayer();
        IdentifyMusicActivity capture = openCapture();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fails, so each tap ends in the error path without recording anything.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        // The second tap shows that the first failure left the screen able to record again, and
        // that each failure hands the player back to state 2.
        for (int tap = 0; tap < 2; tap++) {
            capture.findViewById(R.id.capture_recording).performClick();
            assertEquals(4, player.getState());
            assertTrue(AppRule.waitFor(30000, () -> player.getState() == 2));
        }
        assertTrue(ShadowToast.showedToast(rule.app.getString(R.string.unable_recording)));
    }

    private static void recordUntilNotRecognized(IdentifyMusicActivity capture) {
        capture.findViewById(R.id.capture_recording).performClick();
        // Waits for the "not recognized" view, checks that the record button is not visible, and
        // checks that no details screen was started.
        View notRecognized = capture.findViewById(R.id.capture_not_recognized);
        assertTrue(AppRule.waitFor(60000, () -> notRecognized.getVisibility() == View.VISIBLE));
        assertNotEquals(View.VISIBLE, capture.findViewById(R.id.capture_recording).getVisibility());
        assertNull(shadowOf(capture).getNextStartedActivity());
    }

    @Test
    public void silentClipOrLostConnectionEndInNotRecognized() throws Exception {
        microphone(0);
        IdentifyMusicActivity capture = openCapture();
        // The server's state builds up across tests, so the existing count is taken first and only
        // the new entry is checked.
        int asked = new JSONObject(stateOfMusicService(capture)).getJSONArray("recognitions").length();
        recordUntilNotRecognized(capture);
        JSONArray recognitions = new JSONObject(stateOfMusicService(capture)).getJSONArray("recognitions");
        assertEquals(asked + 1, recognitions.length());
        // The silent clip still reached the server, but came back with no song id.
        assertTrue(recognitions.getJSONObject(asked).isNull("songId"));
        // An unrecognized clip adds nothing to the history.
        assertEquals(0, rule.service.getDataBaseAdapter().getRecognizedSongAdapter().getCount(null));

        IdentifyMusicActivity offline = openCapture();
        ConnectivityManager cm = (ConnectivityManager) rule.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network info for mobile or Wi-Fi the device looks offline. The loud microphone
        // makes the lost connection, not silence, the cause of the failure.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        microphone(8000);
        recordUntilNotRecognized(offline);
        assertTrue(ShadowToast.showedToast("Connection problem"));
    }
}
