/*
 * Exercises the app against a media library filled through MediaLibrary: the import on start, the
 * counts on the library screen, songs leaving and arriving through the content resolver and a
 * scanner broadcast, the local-only setting, a scan that lands before the screen has its service,
 * and search. Each test fills the library first and only then creates AppRule, so the app's first
 * import sees those songs. Helpers take that rule to reach the application and its service. The
 * shared four-song library holds one ringtone marked as not music, and it never shows in any
 * count.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevel.guiutil.SearchArrayAdapter;
import com.cytevel.model.SearchItem;
import com.cytevel.model.sources.SearchSource;
import com.cytevel.player.activity.BreadCrumbTrail;
import com.cytevel.player.activity.ControlsMenu;
import com.cytevel.player.activity.HomeActivity;
import com.cytevel.player.activity.LibraryActivity;
import com.cytevel.player.listactivity.SearchActivity;

import cytevel.javacore.JavaCore;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.requests.server.AccountRegisterRequest;
import cytevel.javacore.search.SearchManager;
import cytevel.javacore.tasks.AccountRegisterTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J5 import, J6 library screen, J11 search, with the device's media library given by a provider. */
@RunWith(RobolectricTestRunner.class)
public class LibraryImportTest {

    /** Writes a song of three minutes on the external storage and adds it to the media library. */
    private static void addSong(String title, String artist, String album, boolean music) throws IOException {
        // The title's bytes become the file content, so each file differs, and 180000 ms is the
        // three minutes; the music flag is what keeps the ringtone out of the counts.
        MediaLibrary.add(title, artist, album, 180000, title.getBytes("UTF-8"), music);
    }

    /** The library of the tests: three songs of two artists and albums, and a ringtone. */
    private static void addLibrary() throws IOException {
        MediaLibrary.install();
        addSong("Blue Sky", "Ann Lee", "Morning", true);
        addSong("Red Road", "Ann Lee", "Morning", true);
        addSong("Bobby Hill", "Bob Cat", "Evening Boat", true);
        addSong("Ring Ding", "Phone", "Tones", false);
    }

    /** Waits for an import to end, then delivers what the importer asked of the system to the service. */
    private static void awaitImport(AppRule rule) {
        // The wait passes once one start intent is queued, within 60 s. All queued intents are
        // then taken in order and each handed to onStartCommand with flags 0 and start id 1,
        // because Robolectric records startService calls without running the service.
        assertTrue(AppRule.waitFor(60000, () -> shadowOf(rule.app).peekNextStartedService() != null));
        Intent started;
        while ((started = shadowOf(rule.app).getNextStartedService()) != null) {
            rule.service.onStartCommand(started, 0, 1);
        }
    }

    /** Hands a system broadcast to the receivers the manifest declares for it, as Android does. */
    private static void systemBroadcast(Context app, Intent intent) throws Exception {
        // Receivers come from the manifest through the package manager, not from those registered
        // at run time; the assertion makes a missing declaration fail instead of delivering to
        // nobody.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(receivers.isEmpty());
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for the library screen to show the counts of songs, artists, albums and playlists. */
    private static void assertCounts(String expected, Activity a) {
        View v = a.getWindow().getDecorView();
        // The result of this wait is not checked; the assertEquals after it is what fails, and its
        // message shows the counts actually on screen.
        AppRule.waitFor(60000, () -> expected.equals(text(v, R.id.library_songs_count) + " "
                + text(v, R.id.library_artists_count) + " " + text(v, R.id.library_albums_count) + " "
                + text(v, R.id.library_playlists_count)));
        assertEquals(expected, text(v, R.id.library_songs_count) + " " + text(v, R.id.library_artists_count) + " "
                + text(v, R.id.library_albums_count) + " " + text(v, R.id.library_playlists_count));
    }

    /** The next screen the activity started with the given action, built from the manifest's filter. */
    private static <T extends Activity> ActivityController<T> next(Activity from, String action, Class<T> screen) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
            // Activities started with other actions are skipped; running out of started activities
            // fails with the wanted action as the message.
            assertNotNull(action, next);
        } while (!action.equals(next.getAction()));
        // Resolving through the package manager checks that the manifest maps this intent to the
        // expected screen class, rather than building the class by name.
        ResolveInfo info = from.getPackageManager().resolveActivity(next, 0);
        assertEquals(screen.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Opens the library screen from the home screen once the first import has counted the songs. */
    private static ActivityController<LibraryActivity> openLibrary(AppRule rule) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_library_item).performClick();
        // The library screen is built before the import is delivered, so the counts must update on
        // a screen that is already showing.
        ActivityController<LibraryActivity> library = next(home, HomeActivity.LIBRARY, LibraryActivity.class);
        awaitImport(rule);
        // Worked: Blue Sky, Red Road and Bobby Hill give 3 songs; Ann Lee and Bob Cat give 2
        // artists; Morning and Evening Boat give 2 albums; and there is 1 playlist.
        assertCounts("3 2 2 1", library.get());
        return library;
    }

    /** A song leaves the device: the media library tells its observers, the banner shows, the scan finishes. */
    private static View removeSong(AppRule rule, LibraryActivity library, String title) throws Exception {
        // The song is deleted by title through the resolver; idling lets the content observers run
        // before the banner is checked.
        rule.app.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, Media.TITLE + " = ?", new String[] {title});
        AppRule.idle();
        View banner = library.findViewById(R.id.processing_media);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The scanner-finished broadcast carries the external storage directory as its data, as
        // the system's does.
        systemBroadcast(rule.app, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        return banner;
    }

    private static List<String> titles(Playlist playlist, AppRule rule) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (Song song : rule.service.getDataBaseAdapter().getPlaylistAdapter().getSongs(playlist, null, 0, 10)) {
            titles.add(song.getName());
        }
        return titles;
    }

    @Test
    public void songsOfTheMediaLibraryComeAndGo() throws Exception {
        addLibrary();
        AppRule rule = new AppRule();
        LibraryActivity library = openLibrary(rule).get();
        // The counts above show a single playlist, so the first of all playlists is the recently
        // added one.
        Playlist recent = rule.service.getDataBaseAdapter().getPlaylistAdapter().select(null, 0, -1).get(0);
        assertEquals(Arrays.asList("Red Road", "Bobby Hill", "Blue Sky"), titles(recent, rule));

        // One song leaves the device, another of a known artist and album comes; the scan brings them in.
        addSong("Green Tea", "Ann Lee", "Morning", true);
        // Green Tea is added before the removal, so one scan brings in both changes.
        View banner = removeSong(rule, library, "Bobby Hill");
        awaitImport(rule);
        // Worked: Green Tea, Red Road and Blue Sky remain, all by Ann Lee on Morning, giving 3 1 1
        // 1; Bob Cat and Evening Boat leave with Bobby Hill.
        assertCounts("3 1 1 1", library);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Arrays.asList("Green Tea", "Red Road", "Blue Sky"), titles(recent, rule));
        // The search index follows the change: "bo" matched Bob Cat, Bobby Hill and Evening Boat
        // before and now matches nothing, while "gre" matches Green Tea alone.
        assertTrue(AppRule.waitFor(60000, () -> rule.service.getSearchEngine().match("bo").isEmpty()
                && rule.service.getSearchEngine().match("gre").size() == 1));
    }

    @Test
    public void localOnlyHidesSongsThatLeftAnAccountsDevice() throws Exception {
        addLibrary();
        AppRule rule = new AppRule();
        ActivityController<LibraryActivity> library = openLibrary(rule);
        JavaCore core = rule.service.getJavaCore();
        // The account is registered before the removal, so the scan below runs with an account
        // present.
        core.getTaskManager().execute(new AccountRegisterTask(core, new AccountRegisterRequest(
                rule.service.getDataBaseAdapter(), "ann", "secret", "ann@example.com", false)));
        assertTrue(AppRule.waitFor(60000, () -> JavaCore.getAccount() != null));
        removeSong(rule, library.get(), "Bobby Hill");
        awaitImport(rule);
        // With an account, the song that left the device stays in the database, so the database
        // still holds 3 songs.
        assertEquals(3, rule.service.getDataBaseAdapter().getSongAdapter().getCount(null));

        // The setting changes between pause and resume, as it would while another screen is in
        // front.
        library.pause();
        // Worked for the count below: only Blue Sky and Red Road are still on the device, by Ann
        // Lee on Morning, giving 2 1 1 1.
        PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putBoolean("show_local", true).commit();
        library.resume();
        assertCounts("2 1 1 1", library.get());
    }

    /** A scan that ends before the screen has its service, then a turn of the device and back. */
    @Test
    public void libraryScreenCountsAfterAnEarlyScanAndLeavesTheTrailAfterATurn() throws Exception {
        addLibrary();
        AppRule rule = new AppRule();
        // The first import is delivered before any screen exists, so the database already holds
        // the songs when the library screen starts.
        awaitImport(rule);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_library_item).performClick();
        Intent open;
        do {
            open = shadowOf(home).getNextStartedActivity();
        } while (!HomeActivity.LIBRARY.equals(open.getAction()));
        // Exceptions on other threads go to the default handler. It is swapped for one that keeps
        // the latest crash, then restored in the finally so later tests keep the original.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Only create, start and resume run, not setup, and the service is asserted to be still
        // null right after.
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class, open)
                .create().start().resume();
        try {
            assertNull(library.get().getService());
            Intent scan = new Intent(LibraryActivity.ACTION_MEDIA_SCANNER_FINISHED);
            // getReceiversForIntent lists receivers registered at run time, here those of the
            // running screen, unlike systemBroadcast which reads the manifest.
            for (BroadcastReceiver receiver : shadowOf(rule.app).getReceiversForIntent(scan)) {
                receiver.onReceive(library.get(), scan);
            }
            // what the scan started runs while the service is still to come
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    return null;
                }
            }.execute().get(20, TimeUnit.SECONDS);
            // The empty task was queued with execute() on AsyncTask's serial executor, so get()
            // returned only after tasks queued there before it had run; the 20 s bound makes a
            // stuck queue fail.
            assertCounts("3 2 2 1", library.get());
            // The crash holder is watched for two more seconds, and any crash fails the test with
            // its text as the message.
            assertFalse(String.valueOf(crash[0]), AppRule.waitFor(2000, () -> crash[0] != null));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        // recreate rebuilds the screen as a device turn does; after finishing it the breadcrumb
        // trail must hold exactly one item.
        library.recreate();
        library.get().finish();
        assertEquals(1, BreadCrumbTrail.getBreadCrumbTrail(BreadCrumbTrail.Type.BREADCRUMB).getItems().size());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Only attached children are read, so rows scrolled off screen are not in the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.search_line_1));
        }
        return rows;
    }

    @Test
    public void searchListsMatchesAndPlaysTheSongPicked() throws Exception {
        addLibrary();
        AppRule rule = new AppRule();
        LibraryActivity library = openLibrary(rule).get();
        assertTrue(AppRule.waitFor(60000, () -> rule.service.getSearchEngine() != null
                && rule.service.getSearchEngine().match("bo").size() == 3));
        library.onSearchRequested();
        SearchActivity search = next(library, SearchActivity.ACTION, SearchActivity.class).get();
        ListView list = search.getListView();
        EditText field = (EditText) search.findViewById(R.id.searchfield);

        ListAdapter first = search.getListAdapter();
        field.setText("b");
        assertTrue(AppRule.waitFor(60000, () -> search.getListAdapter() != first));
        // A single letter replaces the adapter, but its source holds no match pairs.
        assertTrue(((SearchSource) (Object) ((SearchArrayAdapter) search.getListAdapter()).getSource()).getPairs().isEmpty());
        field.setText("bo");
        assertTrue(AppRule.waitFor(60000, () -> rows(list).equals(Arrays.asList("Bob Cat", "Bobby Hill", "Evening Boat"))));
        // Position 1 is Bobby Hill in the rows above; picking it must open ControlsMenu and make
        // it the player's current song.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent playing = shadowOf(search).getNextStartedActivity();
        assertEquals(ControlsMenu.class.getName(), playing.getComponent().getClassName());
        assertEquals("Bobby Hill", rule.service.getSongPlayer().getCurrentSong().getName());
    }

    @Test
    public void searchRanksWholeNameThenStartThenWordThenAnywhere() throws Exception {
        MediaLibrary.install();
        addSong("Sky", "Grey Day", "Clouds", true);
        addSong("Blue Sky", "Husky", "Skyline", true);
        AppRule rule = new AppRule();
        // "sky" matches four names: the songs Sky and Blue Sky, the album Skyline and the artist
        // Husky.
        assertTrue(AppRule.waitFor(60000, () -> rule.service.getSearchEngine() != null
                && rule.service.getSearchEngine().match("sky").size() == 4));
        // The query differs from "sky" in letter case and an accent, and still yields all four
        // names below.
        ArrayList<SearchManager.MatchPair> pairs = new ArrayList<SearchManager.MatchPair>(
                rule.service.getSearchEngine().match("SK\u00dd"));
        // Worked ranking: Sky equals the query, Skyline starts with it, Blue Sky has it as a word,
        // and Husky has it inside a word.
        assertEquals(Arrays.asList("Sky", "Skyline", "Blue Sky", "Husky"), names(pairs, SearchSource.FILTER_ALL, 0, 10, rule));
        // Songs and albums alone give Sky, Skyline, Blue Sky; starting at 1 drops Sky, and a size
        // of 5 leaves room for the other two.
        assertEquals(Arrays.asList("Skyline", "Blue Sky"),
                names(pairs, SearchSource.FILTER_SONGS | SearchSource.FILTER_ALBUMS, 1, 5, rule));
        assertEquals(Arrays.asList("Husky"), names(pairs, SearchSource.FILTER_ARTISTS, 0, 10, rule));
    }

    private static List<String> names(ArrayList<SearchManager.MatchPair> pairs, int filter, int from, int size,
            AppRule rule) throws Exception {
        SearchSource source = new SearchSource(pairs);
        // The filter is set before the initial fetch, and that fetch comes before any items are
        // read.
        source.setFilter(filter);
        source.fetchInitData(rule.service.getDataBaseAdapter());
        List<String> names = new ArrayList<String>();
        for (SearchItem item : source.getListItems(rule.service.getDataBaseAdapter(), from, size)) {
            names.add(item.getItem().getWrappedObject().getName());
        }
        return names;
    }
}
