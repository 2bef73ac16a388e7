package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytevel.player.activity.ControlsMenu;
import com.cytevel.player.activity.ShuffleActivity;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.SongGeneratorFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J12 now playing: the controls screen drives the service's player. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /** title, artist, album, album id, duration in s */
    static final Object[][] SONGS = {
        {"Alpha", "Ann", "Xeno", 1, 200}, {"Beta", "Ann", "Xeno", 1, 180}, {"Gamma", "Bob", "Yarn", 2, 150}};

    AppRule rule;

    /** The device's media library: the songs above. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            if (!uri.getPath().startsWith("/external/audio/media")) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(cols);
            for (int i = 0; i < SONGS.length; i++) {
                Object[] s = SONGS[i];
                ArrayList<Object> row = new ArrayList<Object>();
                for (String col : cols) {
                    switch (col) {
                        case MediaStore.Audio.Media.ARTIST_ID: row.add(s[1].hashCode() & 0xff); break;
                        case MediaStore.Audio.Media.ARTIST: row.add(s[1]); break;
                        case MediaStore.Audio.Media.ALBUM_ID: row.add(s[3]); break;
                        case MediaStore.Audio.Media.ALBUM: row.add(s[2]); break;
                        case MediaStore.Audio.Media.TITLE: row.add(s[0]); break;
                        case MediaStore.Audio.Media.DURATION: row.add((Integer) s[4] * 1000L); break;
                        case MediaStore.Audio.Media.DATA: row.add(file(i).getAbsolutePath()); break;
                        case MediaStore.Audio.Media.SIZE: row.add(file(i).length()); break;
                        default: row.add(i + 1);
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File file(int i) {
        return new File(Environment.getExternalStorageDirectory(), "Music/" + SONGS[i][0] + ".mp3");
    }

    /** Song files, their media info, the media library; then the app, which imports them. */
    @Before
    public void setUp() throws Exception {
        SongGeneratorFactory.clear();
        for (int i = 0; i < SONGS.length; i++) {
            File f = file(i);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(("ID3 " + SONGS[i][0]).getBytes("UTF-8"));
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo((Integer) SONGS[i][4] * 1000, 0));
        }
        File art = new File(Environment.getExternalStorageDirectory(), "art.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", art);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        byte[] png = java.nio.file.Files.readAllBytes(art.toPath());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/audio/albumart/1"), () -> new ByteArrayInputStream(png));
        rule = new AppRule();
        assertTrue(AppRule.waitFor(20000, () -> count() == SONGS.length));
    }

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

    String current() {
        Song s = player().getCurrentSong();
        return s == null ? null : s.getName();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the activity the given one started last, as the manifest resolves its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        assertTrue(AppRule.waitFor(10000, () -> shadowOf(from).peekNextStartedActivity() != null));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), from.getPackageManager().resolveActivity(next, 0)
                .activityInfo.name);
        T a = Robolectric.buildActivity(expected, next).setup().visible().get();
        AppRule.idle();
        return a;
    }

    /** The random shuffle of the shuffle screen opens the controls, which play its first song. */
    ControlsMenu openControls() {
        ShuffleActivity shuffle = Robolectric.buildActivity(ShuffleActivity.class,
                new Intent("com.predictsystems.activity.Shuffle")).setup().get();
        AppRule.idle();
        shuffle.findViewById(R.id.shuffle_random_item).performClick();
        ControlsMenu menu = follow(shuffle, ControlsMenu.class);
        assertTrue(AppRule.waitFor(5000, () -> player().isPlaying()));
        return menu;
    }

    /** True when the view shows the 64 px artwork of album 1, not the 128 px default thumb. */
    static boolean showsArt(Activity a, int id) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) a.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }

    /** What the meta line shows over six seconds. */
    static java.util.HashSet<String> meta(Activity menu) {
        java.util.HashSet<String> meta = new java.util.HashSet<String>();
        for (int i = 0; i < 6; i++) {
            advance(1);
            meta.add(text(menu, R.id.metainfo_song));
        }
        return meta;
    }

    static void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void playPauseSeekNextPrevious() {
        ControlsMenu menu = openControls();
        String first = current();
        Song song = player().getCurrentSong();
        assertEquals(2, player().getState());
        assertEquals(String.format("%d:%02d", song.getDuration() / 60000, song.getDuration() / 1000 % 60),
                text(menu, R.id.song_duration));

        // position and time follow the player; the meta line shows title, artist and album in turn
        java.util.HashSet<String> meta = meta(menu);
        assertEquals("0:06", text(menu, R.id.song_position));
        assertEquals(6, ((SeekBar) menu.findViewById(R.id.seek)).getProgress());
        assertTrue(meta.toString(), meta.contains(first) && meta.contains(song.getArtist().getName())
                && meta.contains(song.getAlbum().getName()));

        // seek bar: a drag to 100 s moves the player there
        SeekBar seek = menu.findViewById(R.id.seek);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 100, true);
        AppRule.idle();
        assertEquals(100, player().getPosition() / 1000);

        // pause and resume
        menu.findViewById(R.id.pause).performClick();
        AppRule.idle();
        assertEquals(4, player().getState());
        assertFalse(player().isPlaying());
        advance(3);
        assertEquals(100, player().getPosition() / 1000);
        menu.findViewById(R.id.pause).performClick();
        AppRule.idle();
        assertEquals(2, player().getState());
        assertTrue(player().isPlaying());

        // next plays another song and shows it; previous goes back to the first
        menu.findViewById(R.id.skipf).performClick();
        assertTrue(AppRule.waitFor(5000, () -> !first.equals(current())));
        String second = current();
        assertTrue(AppRule.waitFor(5000, () -> menu.findViewById(R.id.skipf).isEnabled()));
        assertTrue(meta(menu).contains(second));
        // artwork: one of the two songs is of album 1, whose artwork the library holds
        assertTrue(AppRule.waitFor(5000, () -> showsArt(menu, R.id.albumpicture1)
                || showsArt(menu, R.id.albumpicture2)));
        menu.findViewById(R.id.skipb).performClick();
        assertTrue(AppRule.waitFor(5000, () -> first.equals(current())));
        assertTrue(AppRule.waitFor(5000, () -> player().isPlaying()));
    }
}
