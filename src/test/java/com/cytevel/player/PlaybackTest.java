/*
 * Drives the now playing and shuffle screens, and the service's song player behind them, under
 * Robolectric against a fake media library of three songs. setUp installs the library and gives
 * the shadow media player a duration for each file. It serves album Xeno's artwork as a 64 px PNG,
 * starts the app through AppRule and waits until the import has stored all three songs. Helpers
 * open activities the way the manifest resolves their intents, advance the main looper in whole
 * seconds so playback moves, and poll conditions with AppRule.waitFor. Every test reads the
 * current song, position and state from the one player that rule.service holds, after each step it
 * takes on a screen.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytevel.model.ListviewItem;
import com.cytevel.model.generators.ListSourceGenerator;
import com.cytevel.model.sources.MusicPlayerSource;
import com.cytevel.player.activity.BreadCrumbTrail;
import com.cytevel.player.activity.ControlsMenu;
import com.cytevel.player.activity.HomeActivity;
import com.cytevel.player.activity.OptionMenuHelper;
import com.cytevel.player.activity.ShuffleActivity;
import com.cytevel.player.listactivity.SongListActivity;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.utils.PSPair;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J12 now playing and J14 shuffle screen, through the screens and the service's player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** title, artist, album, duration in s */
    static final Object[][] SONGS = {
        {"Alpha", "Ann", "Xeno", 200}, {"Beta", "Ann", "Xeno", 180}, {"Gamma", "Bob", "Yarn", 150}};

    /**
     * The running app and its service, built anew in setUp; every helper reaches the database and
     * the player through it.
     */
    AppRule rule;

    /** The media library with the songs, their media info, album Xeno's artwork; then the app, which imports them. */
    @Before
    public void setUp() throws Exception {
        // Resets the generator factory before the app starts, since moodMap later sets a mood map
        // on the generator this factory hands out.
        SongGeneratorFactory.clear();
        MediaLibrary.install();
        for (Object[] s : SONGS) {
            // Durations are stored in milliseconds, so Alpha's 200 s becomes 200000; the body is a
            // short byte string holding the title, so each file has different content.
            File file = MediaLibrary.add((String) s[0], (String) s[1], (String) s[2], (Integer) s[3] * 1000L,
                    ("ID3 " + s[0]).getBytes("UTF-8"), true);
            // The shadow player needs media info for a data source before it can prepare it; the
            // same duration in milliseconds keeps the player's duration equal to the database's.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo((Integer) s[3] * 1000, 0));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 64 image, so showsArt can tell this artwork from the 128 px default thumb by
        // width alone.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        // Served at the album art content URI for Xeno's id only, so Gamma, of album Yarn, has no
        // artwork and shows the default.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/audio/albumart/" + MediaLibrary.id("Xeno")),
                () -> new ByteArrayInputStream(png.toByteArray()));
        rule = new AppRule();
        // The import runs in the background; this waits up to 20 s until the song table holds all
        // three songs.
        assertTrue(AppRule.waitFor(20000, () -> count() == SONGS.length));
    }

    /**
     * Returns -1 on any exception, so a wait keeps polling while the database is not yet usable.
     */
    int count() {
        try {
            return rule.app.getJavaCore().getDataBaseAdapter().getSongAdapter().getCount(null);
        } catch (Exception e) {
            return -1;
        }
    }

    CytevelService.InstinctiveSongPlayer player() {
        return rule.service.getSongPlayer();
    }

    /**
     * Null when the player has no song; the end-of-playlist test waits for that.
     */
    String current() {
        Song s = player().getCurrentSong();
        return s == null ? null : s.getName();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the activity the given one started last, as the manifest resolves its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // The click may start the activity only after background work, so this waits until a start
        // is recorded; getNextStartedActivity then removes it, and a later follow sees the next
        // start.
        assertTrue(AppRule.waitFor(30000, () -> shadowOf(from).peekNextStartedActivity() != null));
        return open(shadowOf(from).getNextStartedActivity(), expected);
    }

    static <T extends Activity> T open(Intent intent, Class<T> expected) {
        // Resolves the intent through the package manager, so the test checks the manifest's
        // intent filter and not just the class.
        assertEquals(expected.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // Runs the activity through create, start and resume and makes it visible, then idles so
        // work it posted has run.
        T a = Robolectric.buildActivity(expected, intent).setup().visible().get();
        AppRule.idle();
        return a;
    }

    /** The shuffle screen, as the home screen opens it. */
    static ShuffleActivity shuffle() {
        // Opens the shuffle screen by HomeActivity.SHUFFLE with the breadcrumb extra, the same
        // intent the home screen sends.
        return open(new Intent(HomeActivity.SHUFFLE).putExtra("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL",
                BreadCrumbTrail.Type.BREADCRUMB.toString()), ShuffleActivity.class);
    }

    /** The random shuffle of the shuffle screen opens the controls, which play its first song. */
    ControlsMenu openControls() {
        ShuffleActivity shuffle = shuffle();
        // Random shuffle is the one item enabled before any mood map arrives.
        shuffle.findViewById(R.id.shuffle_random_item).performClick();
        ControlsMenu menu = follow(shuffle, ControlsMenu.class);
        // The service prepares the song asynchronously, so playback starts some time after the
        // controls open.
        assertTrue(AppRule.waitFor(30000, () -> player().isPlaying()));
        return menu;
    }

    /** True when the view shows the 64 px artwork of album Xeno, not the 128 px default thumb. */
    static boolean showsArt(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        // Width 64 identifies the registered Xeno artwork; any other drawable or width counts as
        // not showing it.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }

    /** What the meta line shows over six seconds. */
    static HashSet<String> meta(Activity menu) {
        HashSet<String> meta = new HashSet<String>();
        // Six one-second steps; the meta line rotates through title, artist and album, so the set
        // gathers every text it showed.
        for (int i = 0; i < 6; i++) {
            advance(1);
            meta.add(text(menu, R.id.metainfo_song));
        }
        return meta;
    }

    static void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Advancing one second at a time lets updates that repost themselves each second run
            // once per step.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void playPauseSeekNextPrevious() {
        ControlsMenu menu = openControls();
        String first = current();
        Song song = player().getCurrentSong();
        // 2 is the state the player reports while playing; a pause turns it into 4.
        assertEquals(2, player().getState());
        // Formats the duration as minutes and zero-padded seconds: Alpha's 200000 ms gives
        // 200000/60000 = 3 and 200000/1000 % 60 = 20, so "3:20"; Gamma's 150000 gives "2:30".
        assertEquals(String.format("%d:%02d", song.getDuration() / 60000, song.getDuration() / 1000 % 60),
                text(menu, R.id.song_duration));

        // position and time follow the player; the meta line shows title, artist and album in turn
        HashSet<String> meta = meta(menu);
        // After the six steps of meta, the position reads 0:06 and the seek bar's progress is 6,
        // so progress counts seconds.
        assertEquals("0:06", text(menu, R.id.song_position));
        assertEquals(6, ((SeekBar) menu.findViewById(R.id.seek)).getProgress());
        assertTrue(meta.toString(), meta.contains(first) && meta.contains(song.getArtist().getName())
                && meta.contains(song.getAlbum().getName()));

        // seek bar: a drag to 100 s moves the player there
        SeekBar seek = menu.findViewById(R.id.seek);
        // Calls the listener with fromUser true, as a drag would; 100 is in seconds because
        // progress counts seconds.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 100, true);
        AppRule.idle();
        assertEquals(100, player().getPosition() / 1000);
        // The player's duration in milliseconds matches the duration stored for the song.
        assertEquals(song.getDuration().longValue(), player().native_get_duration());

        // pause and resume
        menu.findViewById(R.id.pause).performClick();
        AppRule.idle();
        // 4 is the state after a pause.
        assertEquals(4, player().getState());
        assertFalse(player().isPlaying());
        // Three seconds while paused leave the position at 100 s.
        advance(3);
        assertEquals(100, player().getPosition() / 1000);
        menu.findViewById(R.id.pause).performClick();
        AppRule.idle();
        assertEquals(2, player().getState());
        assertTrue(player().isPlaying());

        // next plays another song and shows it; previous goes back to the first
        menu.findViewById(R.id.skipf).performClick();
        // Next may pick either of the other songs, so the test only waits for the title to change.
        assertTrue(AppRule.waitFor(30000, () -> !first.equals(current())));
        String second = current();
        // Waits until the next button is enabled again before it reads the meta line of the new
        // song.
        assertTrue(AppRule.waitFor(30000, () -> menu.findViewById(R.id.skipf).isEnabled()));
        assertTrue(meta(menu).contains(second));
        // artwork: one of the two songs is of album Xeno, whose artwork the library holds
        assertTrue(AppRule.waitFor(30000, () -> showsArt(menu, R.id.albumpicture1)
                || showsArt(menu, R.id.albumpicture2)));
        // Previous must return to the exact first song, not merely to some other song.
        menu.findViewById(R.id.skipb).performClick();
        assertTrue(AppRule.waitFor(30000, () -> first.equals(current())));
        assertTrue(AppRule.waitFor(30000, () -> player().isPlaying()));
    }

    /**
     * Titles in SONGS contain no quote, so the title can go straight into the where clause.
     */
    Song song(String title) throws Exception {
        return rule.app.getJavaCore().getDataBaseAdapter().getSongAdapter()
                .selectSingleSong("song_title = '" + title + "'");
    }

    /** The service's mood map, as GetMoodMapRequest hands it on: two alike moods, Alpha and Beta. */
    void moodMap() throws Exception {
        // Each entry pairs a map from mood index to relatedness with the ids of the songs in that
        // mood.
        ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> moods = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            HashMap<Integer, Float> rel = new HashMap<>();
            // Mood i relates to itself by 1 and to the other mood by 0.8; mood 0 holds Alpha and
            // mood 1 holds Beta, so Gamma is in no mood.
            rel.put(i, 1f);
            rel.put(1 - i, 0.8f);
            moods.add(new PSPair<>(rel, new ArrayList<>(Arrays.asList(song(i == 0 ? "Alpha" : "Beta").getId()))));
        }
        ((CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator())
                .initShuffleServerMoodMap(moods, rule.app.getJavaCore());
        // as HostCommunicationTask tells the screens once the mood map is in
        for (JavaCore.HostCommunicationListener l : rule.app.getJavaCore().getComponentListeners()) {
            // Tells each registered screen that the mood map is in; the shuffle screen enables its
            // items only after this call.
            l.onMoodMapAvailable();
        }
        AppRule.idle();
    }

    @Test
    public void shuffleScreenFollowsTheMoodMap() throws Exception {
        ShuffleActivity shuffle = shuffle();
        View smart = shuffle.findViewById(R.id.shuffle_smart_item);
        View like = shuffle.findViewById(R.id.shuffle_playlike_item);
        View others = shuffle.findViewById(R.id.shuffle_otherslike_item);
        // Before any mood map, smart shuffle and play like are disabled, and others like stays
        // hidden until a song has played.
        assertFalse(smart.isEnabled() || like.isEnabled());
        assertEquals(View.GONE, others.getVisibility());

        // random shuffle plays a song; "others like" names it, and waits for the mood map
        shuffle.findViewById(R.id.shuffle_random_item).performClick();
        follow(shuffle, ControlsMenu.class);
        String random = current();
        assertTrue(AppRule.waitFor(30000, () -> others.getVisibility() == View.VISIBLE));
        // The others like label ends with the title of the song that random shuffle started.
        assertTrue(text(shuffle, R.id.shuffle_otherslike_text).endsWith(" " + random));
        // It stays disabled while there is no mood map, even though it now shows a song.
        assertFalse(others.isEnabled());

        moodMap();
        assertTrue(smart.isEnabled() && like.isEnabled());
        // Once the mood map is in, others like is enabled only for a song in the map; Gamma is in
        // no mood, so it stays disabled when random shuffle chose Gamma.
        assertEquals(!random.equals("Gamma"), others.isEnabled());

        // smart shuffle plays a song of the mood map and shows the songs like it
        smart.performClick();
        ControlsMenu menu = follow(shuffle, ControlsMenu.class);
        assertTrue(AppRule.waitFor(30000, () -> player().isPlaying()));
        String smartSong = current();
        // The map holds only Alpha and Beta, so the song like the smart pick is the other one of
        // the two.
        String other = smartSong.equals("Alpha") ? "Beta" : "Alpha";
        assertTrue(smartSong, smartSong.equals("Alpha") || smartSong.equals("Beta"));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.similartolayout).getVisibility());
        assertTrue(AppRule.waitFor(30000, () -> other.equals(text(menu, R.id.similartosong))));
        // Clicking repeat hides the similar-to line, which becomes invisible rather than gone.
        menu.findViewById(R.id.repeatbutton).performClick();
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.similartolayout).getVisibility());

        // others like the song now playing: it plays on, then the song like it follows
        assertTrue(AppRule.waitFor(30000, () -> others.isEnabled()
                && text(shuffle, R.id.shuffle_otherslike_text).endsWith(" " + smartSong)));
        // The label now names the smart song, so others like starts from the song already playing.
        others.performClick();
        ControlsMenu similar = follow(shuffle, ControlsMenu.class);
        // The song keeps playing instead of restarting with a new pick.
        assertEquals(smartSong, current());
        // Next then plays the song like it, which is the other song in the mood map.
        similar.findViewById(R.id.skipf).performClick();
        assertTrue(AppRule.waitFor(30000, () -> other.equals(current()) && player().isPlaying()));

        // play like: the list of the mood map's songs; a tap plays the song, then the song like it
        like.performClick();
        SongListActivity list = follow(shuffle, SongListActivity.class);
        ListView rows = list.getListView();
        // The list fills in the background until it has the two songs of the mood map.
        assertTrue(AppRule.waitFor(30000, () -> rows.getAdapter().getCount() == 2));
        // Lets pending main-thread work run before the first row is read and clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Row 0 is Alpha; the player later goes from it to Beta, the song like it.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        follow(list, ControlsMenu.class);
        playing("Alpha");
        player().playNextSong(true);
        playing("Beta");
    }

    /** Swipes the stored stroke of the gesture across the now playing artwork. */
    static void swipe(ControlsMenu menu, String name) {
        // Loads the gestures stored in the app's raw resource; the swipe replays the first stroke
        // of the named gesture.
        GestureLibrary lib = GestureLibraries.fromRawResource(menu, R.raw.gestures);
        assertTrue(lib.load());
        // The points come as one flat array of x and y pairs.
        float[] p = lib.getGestures(name).get(0).getStrokes().get(0).points;
        View overlay = menu.findViewById(R.id.gestures);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < p.length; i += 2) {
            // The first pair is a down event, the last an up event and every pair between them a
            // move: six floats give down at 0, move at 2, up at 4.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == p.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times go up by 10 ms for each index step of 2, so points are 20 ms apart.
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, p[i], p[i + 1], 0));
        }
        // One more second lets the work the recognizer posts run before the test checks the
        // player.
        advance(1);
    }

    /**
     * Returns -1 when no playlist has that name; an SQLException becomes an AssertionError so the
     * test fails.
     */
    int playlistSongs(String name) {
        try {
            DataBaseAdapter db = rule.app.getJavaCore().getDataBaseAdapter();
            ArrayList<Playlist> pl = db.getPlaylistAdapter().select("playlist_name = '" + name + "'", 0, -1);
            return pl.isEmpty() ? -1 : db.getPlaylistAdapter().getSongsCount(pl.get(0), null);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void repeatAlbumArtistPlaylistAndGestures() throws Exception {
        ControlsMenu menu = openControls();
        Song song = player().getCurrentSong();
        // the repeat button cycles no repeat, repeat all, repeat one
        for (int mode : new int[] {1, 2, 0}) {
            menu.findViewById(R.id.repeatbutton).performClick();
            assertEquals(mode, player().getRepeatMode());
        }

        // go to the album of the song from the menu, to its artist from the long press actions
        shadowOf(menu).clickMenuItem(OptionMenuHelper.MENU_FROM_ALBUM);
        // The album menu item starts SongListActivity with the song's album as its parent item.
        Intent album = shadowOf(menu).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(song.getAlbum(), album.getSerializableExtra("com.predictsystems.ListActivity.PARENT_ITEM"));
        // A long press on the artwork opens a dialog of actions; item 2 starts the song's artist.
        menu.findViewById(R.id.AlbumPictureLayout).performLongClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        assertEquals(song.getArtist().getName(), ((Artist) shadowOf(menu).getNextStartedActivity()
                .getSerializableExtra("com.predictsystems.ListActivity.PARENT_ITEM")).getName());

        // add to a new playlist, then the next song to that playlist
        shadowOf(menu).clickMenuItem(OptionMenuHelper.MENU_ADD_TO_PLAYLIST);
        ListView lists = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Item 0 opens the dialog for a new playlist, which the test fills in.
        lists.performItemClick(null, 0, 0);
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.create_playlist_edit_text)).setText("Mix");
        create.findViewById(R.id.Positive).performClick();
        // The song is added in the background, which then shows a "success" toast.
        assertTrue(AppRule.waitFor(30000, () -> "success".equals(ShadowToast.getTextOfLatestToast())));
        // The new playlist Mix holds the one song that was playing.
        assertEquals(1, playlistSongs("Mix"));
        // the now playing screen opened anew lists it
        player().playNextSong(true);
        assertTrue(AppRule.waitFor(30000, () -> !song.equals(player().getCurrentSong())));
        // Opens a fresh now playing screen so its add-to-playlist list is built anew.
        shadowOf(menu).clickMenuItem(OptionMenuHelper.MENU_NOW_PLAYING);
        ControlsMenu now = follow(menu, ControlsMenu.class);
        shadowOf(now).clickMenuItem(OptionMenuHelper.MENU_ADD_TO_PLAYLIST);
        ListView again = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The list now has two rows, with Mix second after the entry for a new playlist.
        assertTrue(AppRule.waitFor(30000, () -> again.getAdapter().getCount() == 2 && "Mix".equals(
                String.valueOf(((ListviewItem<?>) again.getAdapter().getItem(1)).getWrappedObject()))));
        again.performItemClick(null, 1, 1);
        // Adding the second song to Mix brings its count to 2.
        assertTrue(AppRule.waitFor(30000, () -> 2 == playlistSongs("Mix")));

        // swipe "forward" goes on to the next song, "backward" back to the song before
        Song second = player().getCurrentSong();
        swipe(now, "forward");
        assertTrue(AppRule.waitFor(30000, () -> !second.equals(player().getCurrentSong())));
        swipe(now, "backward");
        assertTrue(AppRule.waitFor(30000, () -> second.equals(player().getCurrentSong())));
    }

    /** Plays the library in title order from Alpha, as a song list does. */
    void playList(int repeat) throws Exception {
        DataBaseAdapter db = rule.app.getJavaCore().getDataBaseAdapter();
        // Song ids ordered by title: Alpha, Beta, Gamma.
        ArrayList<Integer> ids = db.getSongAdapter().fetchIds(null, "song_title");
        MusicPlayerSource source = new MusicPlayerSource(ids);
        source.fetchInitData(null);
        // A list generator that starts at Alpha and covers all the fetched ids.
        player().setNextSongGenerator(new ListSourceGenerator(song("Alpha"), "list", db, source, ids.size()));
        // The repeat mode is set before playing, so it governs the first song's end too.
        player().setRepeatMode(repeat);
        player().playCurrent();
        playing("Alpha");
    }

    void playing(String title) {
        assertTrue(title + " / " + current(), AppRule.waitFor(30000, () -> title.equals(current())
                && player().isPlaying()));
    }

    /** Lets the current song play to its end. */
    void complete() {
        // Runs the looper past the song's end by one second: for Alpha, 200000 + 1000 ms.
        ShadowLooper.idleMainLooper(player().getCurrentSong().getDuration() + 1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theEndOfASongFollowsTheRepeatMode() throws Exception {
        // Mode 2 repeats one song: Alpha's end plays Alpha again from its start.
        playList(2);
        complete();
        playing("Alpha");
        // The replay starts again from the beginning, so the position is under 2 s.
        assertTrue(player().getPosition() < 2000);
        // From mode 2 the change goes to mode 0, matching the cycle the repeat button shows.
        player().changeRepeatMode();
        assertEquals(0, player().getRepeatMode());
        complete();
        playing("Beta");
        // Mode 1 repeats the list, so Gamma's end wraps around to Alpha.
        player().setRepeatMode(1);
        player().playNextSong(true);
        playing("Gamma");
        complete();
        playing("Alpha");
        player().setRepeatMode(0);
        player().playNextSong(true);
        playing("Beta");
        player().playNextSong(false);
        playing("Gamma");
        complete();
        // With no repeat, the end of the last song leaves state 1 with no current song and the
        // end_playlist toast.
        assertTrue(AppRule.waitFor(30000, () -> player().getState() == 1 && current() == null
                && rule.app.getString(R.string.end_playlist).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(player().isPlaying());
    }

    @Test
    public void previousWalksTheHistoryAndNextComesBack() throws Exception {
        // Previous walks back through songs played before; next then replays that history forward.
        playList(0);
        player().playNextSong(true);
        playing("Beta");
        player().playNextSong(true);
        playing("Gamma");
        player().playPrevSong();
        playing("Beta");
        player().playPrevSong();
        playing("Alpha");
        // After five seconds of Alpha, previous at the start of the history restarts Alpha at
        // position 0.
        advance(5);
        player().playPrevSong();
        playing("Alpha");
        assertEquals(0, player().getPosition());
        player().playNextSong(true);
        playing("Beta");
        player().playNextSong(true);
        playing("Gamma");
    }

    @Test
    public void nowPlayingWithNoSongOutlivesATurnOfTheDevice() {
        // Opens now playing with the play extra while no song is loaded; recreate then turns the
        // screen as a device turn would.
        ActivityController<ControlsMenu> now = Robolectric.buildActivity(ControlsMenu.class,
                new Intent().putExtra("com.predictsystems.controlmenu.PLAY", true)).setup();
        AppRule.idle();
        assertNull(player().getCurrentSong());
        now.recreate();
        AppRule.idle();
        // After the recreate, the seek bar stays disabled because there is still no song.
        assertFalse(now.get().findViewById(R.id.seek).isEnabled());
    }

    @Test
    public void aFileThatCannotPlayStopsWithAMessage() throws Exception {
        // The shadow player throws an IOException for Beta's file when it is set as the data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MediaLibrary.file("Beta").getPath()),
                new IOException("broken"));
        playList(0);
        player().playNextSong(true);
        // The failure leaves state 1 and shows a toast, yet Beta stays the current song.
        assertTrue(AppRule.waitFor(30000, () -> player().getState() == 1 && ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Beta", current());
        assertFalse(player().isPlaying());
        assertEquals("can not play file stopping", ShadowToast.getTextOfLatestToast());
        // Next still works after the failure and moves on to Gamma.
        player().playNextSong(true);
        playing("Gamma");
    }
}
