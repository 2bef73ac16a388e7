/*
 * Tests the service on its own: playback from widget buttons and the media button, pauses for
 * headset unplug and calls, the delayed stop once idle, and shutdown on card eject. library puts
 * two fake songs on a mounted card. setUp starts the app and waits until the import has asked for
 * the service with ACTION_DATABASE_SYNCH_FINISHED. Robolectric records startService calls without
 * delivering them, so deliverStarts pops each recorded intent and hands it to onStartCommand with
 * a rising start id. Any step that starts the service must be followed by deliverStarts before the
 * test checks the player.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.cytevel.player.activity.HomeActivity;
import com.cytevel.player.activity.LibraryActivity;
import com.cytevel.player.receiver.WidgetReceiver;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.models.Song;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J15: the service plays from the widget and the media button, and ends when it should. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** The device's media library: two songs of 180 s, files of 40000 bytes on the mounted card. */
    static void library() throws IOException {
        // The card is set as mounted before the songs are added.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaLibrary.install();
        for (String[] s : new String[][] {{"First Song", "Ann Arbor", "First Light", "a"},
                {"Second Song", "Bob Brass", "Second Wind", "b"}}) {
            byte[] data = new byte[40000];
            // Each file is filled with a single different byte, so the two files differ in
            // content.
            Arrays.fill(data, (byte) s[3].charAt(0));
            MediaLibrary.add(s[0], s[1], s[2], 180000, data, true);
        }
        // Answers every data source with 180 s, so the shadow player can prepare any file without
        // info for each one.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    private AppRule rule;
    private CytevelService.InstinctiveSongPlayer player;
    /**
     * Rises with each start delivered, as the system's start ids do.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        library();
        rule = new AppRule();
        player = rule.service.getSongPlayer();
        // The application starts the service, and the import ends in a start of it.
        assertTrue(AppRule.waitFor(20000, () -> shadowOf(rule.app).getAllStartedServices().stream()
                .anyMatch(i -> CytevelService.ACTION_DATABASE_SYNCH_FINISHED.equals(i.getAction()))));
        // Delivers the import's start; after it the database holds both songs.
        deliverStarts();
        assertEquals(2, songCount());
    }

    private int songCount() {
        try {
            return rule.service.getDataBaseAdapter().getSongAdapter().getCount(null);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Hands every start asked of the service to it, as the system does. */
    private void deliverStarts() {
        AppRule.idle();
        Intent i;
        // Loops until nothing is pending, so starts asked for while a start is handled are
        // delivered too.
        while ((i = shadowOf(rule.app).getNextStartedService()) != null) {
            rule.service.onStartCommand(i, 0, ++startId);
            AppRule.idle();
        }
    }

    /** The PendingIntent a widget button was bound to by the service, sent as the launcher does. */
    private void press(String action) throws Exception {
        Intent i = new Intent(action).setComponent(new ComponentName(rule.app, CytevelService.class));
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result shows the service bound that widget button.
        PendingIntent p = PendingIntent.getService(rule.app, 0, i, PendingIntent.FLAG_NO_CREATE);
        assertNotNull("widget button " + action, p);
        p.send();
        deliverStarts();
    }

    private void startPlaying() throws Exception {
        rule.app.startService(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE)
                .setClass(rule.app, CytevelService.class));
        deliverStarts();
        // 2 is the state reported while playing.
        assertEquals(2, player.getState());
    }

    /**
     * A headset plug broadcast to the receivers the service registered, with the service as their
     * context as on a device (Robolectric hands them its ContextImpl instead).
     */
    private void headset(int state) {
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
        for (BroadcastReceiver r : shadowOf(rule.app).getReceiversForIntent(plug)) {
            // Calls each receiver directly with the service as its context instead of
            // broadcasting.
            r.onReceive(rule.service, plug);
        }
        AppRule.idle();
    }

    private Notification songNotification() {
        NotificationManager nm = (NotificationManager) rule.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The song notification, posted under id 191, separate from the foreground notification's
        // id 1.
        return shadowOf(nm).getNotification(191);
    }

    @Test
    public void widgetAndMediaButtonDriveThePlayerWithItsNotification() throws Exception {
        // The widget placed on the home screen starts the service, which binds its buttons.
        shadowOf(AppWidgetManager.getInstance(rule.app)).createWidget(WidgetReceiver.class, R.layout.widget_layout);
        assertEquals(CytevelService.class.getName(),
                shadowOf(rule.app).peekNextStartedService().getComponent().getClassName());
        deliverStarts();
        // Once that start is delivered, the service runs in the foreground with notification id 1.
        assertEquals(1, shadowOf(rule.service).getLastForegroundNotificationId());

        press(CytevelService.ACTION_PLAYER_PLAY_PAUSE);
        assertTrue(AppRule.waitFor(30000, () -> player.isPlaying()));
        Song first = player.getCurrentSong();
        // The notification's text is the title of the song playing.
        assertEquals(first.getName(), songNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // An ordered broadcast of a next key press; deliverStarts then hands the resulting service
        // start to the service.
        rule.app.sendOrderedBroadcast(button, null);
        deliverStarts();
        assertTrue(AppRule.waitFor(30000, () -> !first.equals(player.getCurrentSong()) && player.isPlaying()));
        assertEquals(player.getCurrentSong().getName(),
                songNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        press(CytevelService.ACTION_PLAYER_PREVIOUS);
        // press already delivered and idled, so the previous song is current without a wait.
        assertEquals(first, player.getCurrentSong());

        press(CytevelService.ACTION_PLAYER_PLAY_PAUSE);
        assertEquals(4, player.getState());
        assertFalse(player.isPlaying());
        // Pausing takes the song notification away.
        assertNull(songNotification());

        // Sends the activity PendingIntent for the home view action; it must resolve to
        // HomeActivity.
        PendingIntent.getActivity(rule.app, 0, new Intent("com.predictsystems.player.HOME_VIEW"),
                PendingIntent.FLAG_NO_CREATE).send();
        AppRule.idle();
        Intent home = shadowOf(rule.app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(),
                rule.app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
    }

    @Test
    public void headsetUnplugAndCallsPauseOnlyWhatPlays() throws Exception {
        // Unplugged while the first song is still being prepared: it stays paused once prepared.
        rule.service.onStartCommand(new Intent(CytevelService.ACTION_PLAYER_PLAY_PAUSE), 0, ++startId);
        // Unplugged while the first song is still being prepared, it stays paused at state 4 after
        // preparing.
        headset(0);
        assertEquals(4, player.getState());
        assertFalse(player.isPlaying());

        startPlaying();
        assertTrue(player.isPlaying());
        // Plugging a headset in leaves playback running.
        headset(1);
        assertEquals(2, player.getState());
        headset(0);
        assertEquals(4, player.getState());

        startPlaying();
        TelephonyManager tm = (TelephonyManager) rule.service.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses; going off hook and back to idle resumes playback.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppRule.idle();
        assertEquals(4, player.getState());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppRule.idle();
        assertEquals(2, player.getState());
        assertTrue(player.isPlaying());

        // Paused by the user before the call: the end of the call leaves it paused.
        player.pause();
        // Paused by the user before the call, the player stays at state 4 after it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppRule.idle();
        assertEquals(4, player.getState());
    }

    @Test
    public void idleStopWaitsForTheDelayAndSparesPlayback() throws Exception {
        startPlaying();
        Intent bind = new Intent().setClass(rule.app, CytevelService.class);
        // Unbinding while playing sets off no stop, even after 61 s.
        rule.service.onUnbind(bind);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(shadowOf(rule.service).isStoppedBySelf());

        player.pause();
        rule.service.onUnbind(bind);
        // Paused and unbound; a rebind after 50 s cancels the stop, so 20 more seconds pass
        // without one.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        rule.service.onRebind(bind);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(shadowOf(rule.service).isStoppedBySelf());

        rule.service.onUnbind(bind);
        // After another unbind, 59 s are not enough and 61 s are, so the stop delay lies between
        // them.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(shadowOf(rule.service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(rule.service).isStoppedBySelf());

        // The stopped service is destroyed and no longer asks for location updates.
        LocationManager lm = (LocationManager) rule.app.getSystemService(Context.LOCATION_SERVICE);
        // The running service is registered as a location listener; onDestroy removes it.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(rule.service));
        rule.service.onDestroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(rule.service));
    }

    @Test
    public void cardRemovalAndQuitCloseTheScreensAndStop() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRule.idle();
        assertFalse(home.isFinishing());
        // Ejecting the card's storage directory finishes the open home screen and stops the
        // service.
        rule.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        AppRule.idle();
        assertTrue(home.isFinishing());
        assertTrue(shadowOf(rule.service).isStoppedBySelf());

        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        AppRule.idle();
        assertFalse(library.isFinishing());
        // Selecting menu item 1 finishes the library screen.
        library.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(library.isFinishing());
    }
}
