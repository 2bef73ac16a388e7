/*
 * Drives the song, artist, album and playlist screens the way a user would. Each test fills
 * MediaLibrary, creates AppRule and waits for the import, then moves from screen to screen: it
 * takes the activity a screen started and builds the class the manifest resolves it to. start sets
 * the rule field that most helpers read, so it runs first, directly or through mix or edit. Each
 * ShadowMediaPlayer created is kept in players so playing can check that a file really started.
 * All waiting goes through until, which pumps the main looper and retries conditions that throw
 * while lists fill.
 */
package com.cytevel.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cytevel.handler.StatusHandler;
import com.cytevel.player.listactivity.EditPlaylistActivity;
import com.cytevel.player.listactivity.SearchActivity;
import com.cytevel.player.listactivity.SongContainerActivity;
import com.cytevel.player.listactivity.SongListActivity;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.utils.PSPair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J7-J10: song lists, artists and albums, playlists, playlist editing, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private AppRule rule;
    /**
     * Filled by the create listener set in start and searched by playing.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        // Clears the state of SongGeneratorFactory after each test, including the generator the
        // play-like test sets up.
        SongGeneratorFactory.clear();
    }

    @Test
    public void songListTapPlaysFromThatSong() throws Exception {
        start("Bravo|Beat|Blue", "Alpha|Ace|Air", "Charlie|Beat|Blue");
        SongListActivity list = open(library(R.id.library_songs_item));
        ListView view = list.getListView();
        // Rows come sorted by title, although the songs were added as Bravo, Alpha, Charlie.
        rows(view, "Alpha", "Bravo", "Charlie");
        assertArrayEquals(new Object[] {"A", "B", "C"}, ((SectionIndexer) list.getListAdapter()).getSections());
        // The list's intent, with the source the list has filled, is parcelled when it is handed
        // on again, as the breadcrumb does.
        Parcel parcel = Parcel.obtain();
        // The intent is written to a parcel and read back, and the rebuilt screen must show the
        // same rows.
        list.getIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        rows(((SongListActivity) open(Intent.CREATOR.createFromParcel(parcel))).getListView(), "Alpha", "Bravo", "Charlie");
        parcel.recycle();

        // Position 0 is the shuffle header, so position 2 is Bravo.
        click(view, 2);
        open(next(list));
        playing("Bravo");
        rule.service.getSongPlayer().playNextSong(true);
        playing("Charlie");
    }

    @Test
    public void longSongListFetchesTheRowAtItsWindowEnd() throws Exception {
        String[] songs = new String[33];
        for (int i = 0; i < songs.length; i++) {
            songs[i] = String.format("Song %02d|Ace|Air", i);
        }
        start(songs);
        ListView view = ((SongListActivity) open(library(R.id.library_songs_item))).getListView();
        // Worked: 33 songs plus the header give 34 rows, and position 1 is Song 00.
        until("rows", () -> view.getCount() == 34 && text(view, 1).equals("Song 00"));
        // Selecting position 33 scrolls to the last row, Song 32, which the list must fetch at the
        // end of its window.
        view.setSelection(33);
        until("last row", () -> text(view, 33).equals("Song 32"));
    }

    @Test
    public void shuffleHeaderPlaysASongOfTheList() throws Exception {
        start("Delta|Dee|Dawn");
        SongListActivity list = open(library(R.id.library_songs_item));
        rows(list.getListView(), "Delta");
        // Tapping the header of a one-song list can only play Delta.
        click(list.getListView(), 0);
        open(next(list));
        playing("Delta");
    }

    @Test
    public void emptyListHasNothingToPlay() throws Exception {
        start();
        SongListActivity empty = open(library(R.id.library_songs_item));
        rows(empty.getListView());
        // Tapping the header of an empty list shows a toast and starts no screen.
        click(empty.getListView(), 0);
        until("toast", () -> "no songs to play".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void playLikeListPlaysTheSongThenTheOnesLikeIt() throws Exception {
        start("Bravo|Beat|Blue", "Alpha|Ace|Air", "Charlie|Beat|Blue");
        HashMap<Integer, Float> relations = new HashMap<>();
        relations.put(1, 1f);
        // The generator is given only Alpha and Charlie, and the play-like list shows exactly
        // those two.
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(id("Alpha"), id("Charlie")));
        ((CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator()).initShuffleServerMoodMap(
                Collections.singletonList(new PSPair<>(relations, ids)), rule.app.getJavaCore());
        Activity shuffle = open(home(R.id.home_shuffle_item));
        shuffle.findViewById(R.id.shuffle_playlike_item).performClick();
        SongListActivity list = open(next(shuffle));
        rows(list.getListView(), "Alpha", "Charlie");
        // Tapping position 1 plays Charlie, and the next song is Alpha.
        click(list.getListView(), 1);
        open(next(list));
        playing("Charlie");
        rule.service.getSongPlayer().playNextSong(true);
        playing("Alpha");
    }

    @Test
    public void artistAndAlbumListsOpenTheirSongs() throws Exception {
        start("Bravo|Beat|Blue", "Alpha|Ace|Air", "Charlie|Beat|Blue");
        Activity library = open(home(R.id.home_library_item));
        library.findViewById(R.id.library_artists_item).performClick();
        SongContainerActivity artists = open(next(library));
        rows(artists.getListView(), "Ace", "Beat");
        // The artist list has no header: position 1 is Beat, whose songs are Bravo and Charlie.
        click(artists.getListView(), 1);
        SongListActivity songs = open(next(artists));
        rows(songs.getListView(), "Bravo", "Charlie");
        // The song list does have a header, so position 2 is Charlie.
        click(songs.getListView(), 2);
        open(next(songs));
        playing("Charlie");

        library.findViewById(R.id.library_albums_item).performClick();
        SongContainerActivity albums = open(next(library));
        rows(albums.getListView(), "Air", "Blue");
        // Position 0 is Air, whose only song is Alpha.
        click(albums.getListView(), 0);
        rows(((SongListActivity) open(next(albums))).getListView(), "Alpha");
    }

    @Test
    public void albumsWhoseSongsInterleaveShowOnceInNameOrder() throws Exception {
        // Songs of the three albums are added alternately, and each album must still show once.
        start("Lantern Walk|Mira|Northern Lights", "Harbor Bells|Foxes|Paper Harbor", "Frost|Mira|Northern Lights",
                "Tin Roof|Foxes|Paper Harbor", "Amber|anna|copper fields", "Wheat|anna|copper fields");
        SongContainerActivity albums = open(library(R.id.library_albums_item));
        // Both upper-case names come before "copper fields", as in character-code order.
        rows(albums.getListView(), "Northern Lights", "Paper Harbor", "copper fields");
        click(albums.getListView(), 0);
        rows(((SongListActivity) open(next(albums))).getListView(), "Frost", "Lantern Walk");
        click(albums.getListView(), 1);
        rows(((SongListActivity) open(next(albums))).getListView(), "Harbor Bells", "Tin Roof");
        click(albums.getListView(), 2);
        rows(((SongListActivity) open(next(albums))).getListView(), "Amber", "Wheat");
    }

    @Test
    public void playlistCreateAddCurrentSongOpenAndDelete() throws Exception {
        start("Bravo|Beat|Blue", "Alpha|Ace|Air");
        Intent playlistsIntent = library(R.id.library_playlists_item);
        SongContainerActivity playlists = open(playlistsIntent);
        // Only the system playlist exists at first; Road Trip is listed after it.
        rows(playlists.getListView(), "Recently Added");
        create(playlists, "Road Trip", true);
        rows(playlists.getListView(), "Recently Added", "Road Trip");
        // Row 2 is Road Trip, after the header and Recently Added, and it shows the sync mark
        // because sync was ticked.
        assertEquals(View.VISIBLE, row(playlists.getListView(), 2).findViewById(R.id.playlist_item_sync).getVisibility());

        click(playlists.getListView(), 1);
        SongListActivity recent = open(next(playlists));
        // at finds Bravo's position, so the test doesn't depend on the order of Recently Added.
        click(recent.getListView(), at(recent.getListView(), "Bravo"));
        Activity controls = open(next(recent));
        playing("Bravo");
        // This menu item opens a dialog of playlist choices: an entry to create one, then Road
        // Trip.
        shadowOf(controls).clickMenuItem(6);
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        rows(choices, "Create New Playlist", "Road Trip");
        // Choosing row 1 adds the current song, Bravo, to Road Trip.
        choices.performItemClick(row(choices, 1), 1, 1);
        until("song added", () -> playlist("Road Trip").getSongsCount() == 1);

        // The playlists screen is opened again from the same intent to see the new contents.
        playlists = open(playlistsIntent);
        rows(playlists.getListView(), "Recently Added", "Road Trip");
        click(playlists.getListView(), 2);
        SongListActivity trip = open(next(playlists));
        rows(trip.getListView(), "Bravo");
        shadowOf(trip).clickMenuItem(11);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog finishes the list with result code 1 and removes the playlist.
        AppRule.idle();
        assertTrue(trip.isFinishing());
        assertEquals(1, shadowOf(trip).getResultCode());
        assertNull(playlist("Road Trip"));
    }

    @Test
    public void playlistNameInUseKeepsTheDialogOpen() throws Exception {
        // mix() with no titles makes an empty Mix, so creating another Mix must be refused.
        create(mix(), "Mix", false);
        until("toast", () -> "name busy".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Two playlists remain: Mix and Recently Added.
        assertEquals(2, db().getPlaylistAdapter().getCount(null));
    }

    @Test
    public void playlistContextMenuRenamesMarksAndDeletesButNotTheSystemOnes() throws Exception {
        ListView view = mix().getListView();

        // Row 2 is Recently Added, after the header and Mix, so its rename and delete items are
        // disabled.
        Dialog menu = contextMenu(view, 2);
        assertFalse(item(menu, "Rename playlist").isEnabled());
        assertFalse(item(menu, rule.app.getString(R.string.menu_delete_playlist)).isEnabled());
        // Dismissing and idling lets the next context menu come up as a new dialog.
        menu.dismiss();
        AppRule.idle();

        pick(contextMenu(view, 1), "Rename playlist");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.create_playlist_edit_text)).setText("Party");
        rename.findViewById(R.id.Positive).performClick();
        until("renamed", () -> !rename.isShowing());
        // The renamed Party now sorts before Recently Added.
        rows(view, "Party", "Recently Added");

        pick(contextMenu(view, 1), "Sync with my devices");
        until("marked", () -> row(view, 1).findViewById(R.id.playlist_item_sync).getVisibility() == View.VISIBLE);
        // Deleting row 1 removes Party and leaves only the system playlist.
        pick(contextMenu(view, 1), rule.app.getString(R.string.menu_delete_playlist));
        rows(view, "Recently Added");
        assertNull(playlist("Party"));
    }

    @Test
    public void editPlaylistReordersRemovesAndSaves() throws Exception {
        EditPlaylistActivity edit = edit("Alpha", "Bravo", "Charlie");
        ListView view = edit.getListView();

        // Each touch lands at an eighth of the list's width, near the left edge of the rows.
        float x = view.getWidth() / 8f;
        // The drag runs from the middle of row 0 to the middle of row 2.
        touch(view, MotionEvent.ACTION_DOWN, x, center(view, 0));
        touch(view, MotionEvent.ACTION_MOVE, x, center(view, 2));
        touch(view, MotionEvent.ACTION_UP, x, center(view, 2));
        // Worked: Alpha, Bravo, Charlie becomes Charlie, Bravo, Alpha.
        until("dropped", () -> text(view, 0).equals("Charlie") && text(view, 2).equals("Alpha"));
        // Row 1 is now Bravo, so Charlie and Alpha remain.
        row(view, 1).findViewById(R.id.trash).performClick();
        until("removed", () -> view.getCount() == 2 && text(view, 1).equals("Alpha"));
        edit.findViewById(R.id.Done).performClick();

        // Done finishes the screen with result code 1 and saves the new order.
        assertTrue(edit.isFinishing());
        assertEquals(1, shadowOf(edit).getResultCode());
        ArrayList<Song> saved = db().getPlaylistAdapter().getSongs(playlist("Mix"), null, 0, -1);
        assertEquals(Arrays.asList("Charlie", "Alpha"), Arrays.asList(saved.get(0).getName(), saved.get(1).getName()));

        // a reorder that fails is told in a toast
        StatusHandler.showToast(StatusHandler.DIALOG_REORDER_PLAYLIST_ERROR, edit);
        assertEquals("Unable to reorder the playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editPlaylistRemovesRowsTappedBeforeTheListReloads() throws Exception {
        EditPlaylistActivity edit = edit("Alpha", "Bravo", "Charlie");
        ListView view = edit.getListView();
        // The trash button of row 0 is taken before row 1's is tapped, so the second tap hits a
        // view from before the list reloads.
        View first = row(view, 0).findViewById(R.id.trash);
        row(view, 1).findViewById(R.id.trash).performClick();
        first.performClick();
        // Worked: Bravo goes first, then Alpha through the older view, leaving only Charlie.
        until("removed", () -> view.getCount() == 1 && text(view, 0).equals("Charlie"));
        edit.findViewById(R.id.Done).performClick();
        ArrayList<Song> saved = db().getPlaylistAdapter().getSongs(playlist("Mix"), null, 0, -1);
        assertEquals(1, saved.size());
        assertEquals("Charlie", saved.get(0).getName());
    }

    @Test
    public void searchKeyWhileEditingAddsThePickedSong() throws Exception {
        EditPlaylistActivity edit = edit("Alpha");
        // The search index must hold Charlie before the search screen can find it.
        until("search index", () -> rule.service.getSearchEngine().match("charlie").size() == 1);
        edit.onSearchRequested();
        Intent request = next(edit);
        // The screen is built from a copy, while the original request is what receiveResult is
        // given below.
        SearchActivity search = open(new Intent(request));
        ((EditText) search.findViewById(R.id.searchfield)).setText("charlie");
        ListView results = search.getListView();
        until("match", () -> results.getChildCount() == 1
                && ((TextView) results.getChildAt(0).findViewById(R.id.search_line_1)).getText().toString().equals("Charlie"));
        results.performItemClick(results.getChildAt(0), 0, 0);
        // Search's result code and intent are handed back to the edit screen as the result of its
        // request.
        shadowOf(edit).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        until("added", () -> edit.getListView().getCount() == 2 && text(edit.getListView(), 1).equals("Charlie"));
    }

    // ------------------------------------------------------------------ helpers

    /** Songs "title|artist|album" of 180 s in the media library, then the app, which imports them. */
    private void start(String... songs) throws Exception {
        MediaLibrary.install();
        for (String song : songs) {
            // split takes a regular expression, so the bar is escaped; "Bravo|Beat|Blue" gives
            // title, artist and album.
            String[] s = song.split("\\|");
            // Every file gets the same four bytes and a length of 180000 ms.
            MediaLibrary.add(s[0], s[1], s[2], 180000, new byte[] {1, 2, 3, 4}, true);
        }
        // Each data source reports 180000 ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        rule = new AppRule();
        // The import is done once the song count matches and Recently Added exists; with no songs
        // this waits for a count of 0.
        until("import", () -> count() == songs.length && playlist("Recently Added") != null);
    }

    /** Starts with three songs and a playlist "Mix" of some of them, and opens the playlists. */
    private SongContainerActivity mix(String... titles) throws Exception {
        start("Bravo|Beat|Blue", "Alpha|Ace|Air", "Charlie|Beat|Blue");
        Playlist mix = new Playlist("Mix");
        for (String title : titles) {
            // Songs are referenced by id alone, looked up from the imported library.
            mix.getSongs().add(new Song(id(title)));
        }
        db().getPlaylistAdapter().insert(mix);
        SongContainerActivity playlists = open(library(R.id.library_playlists_item));
        // Mix sorts before Recently Added.
        rows(playlists.getListView(), "Mix", "Recently Added");
        return playlists;
    }

    /** Starts with a playlist "Mix" of these songs and opens its edit screen from its song list. */
    private EditPlaylistActivity edit(String... titles) throws Exception {
        SongContainerActivity playlists = mix(titles);
        // Position 1 is Mix, after the header.
        click(playlists.getListView(), 1);
        SongListActivity list = open(next(playlists));
        rows(list.getListView(), titles);
        shadowOf(list).clickMenuItem(17);
        EditPlaylistActivity edit = open(next(list));
        // The wait is on the last title, so at least one title must be given.
        until("rows", () -> text(edit.getListView(), titles.length - 1).equals(titles[titles.length - 1]));
        return edit;
    }

    /** Opens the home screen as the launcher does and taps one of its items. */
    private Intent home(int item) {
        Activity home = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(rule.app.getPackageName()));
        // Clearing what the home screen started on its own makes next() return the screen the tap
        // started.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(item).performClick();
        return next(home);
    }

    private Intent library(int item) {
        Activity library = open(home(R.id.home_library_item));
        library.findViewById(item).performClick();
        return next(library);
    }

    /** Taps the "new playlist" header and fills its dialog. */
    private void create(SongContainerActivity playlists, String name, boolean sync) {
        click(playlists.getListView(), 0);
        // The latest dialog is the one the header tap opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.create_playlist_edit_text)).setText(name);
        ((CheckBox) dialog.findViewById(R.id.create_playlist_cb_sync)).setChecked(sync);
        dialog.findViewById(R.id.Positive).performClick();
    }

    private Dialog contextMenu(ListView view, int position) {
        // The dialog shown before is kept so the wait can tell when a new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        until("row " + position, () -> row(view, position) != null);
        row(view, position).performLongClick();
        until("context menu", () -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /** The row of a context menu item. */
    private View item(Dialog menu, String title) {
        ListView items = ((AlertDialog) menu).getListView();
        // The menu is expected to hold exactly four items, and the wait lets them attach.
        until("menu items", () -> items.getChildCount() == 4);
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their adapter text, and the child at the same index is
            // returned.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private void pick(Dialog menu, String title) {
        View item = item(menu, title);
        ListView items = ((AlertDialog) menu).getListView();
        // The child index serves as both position and id for the click.
        int position = items.indexOfChild(item);
        items.performItemClick(item, position, position);
        AppRule.idle();
    }

    private static void touch(ListView view, int action, float x, float y) {
        // Down time and event time are both now, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling after each event lets the list handle one touch before the next.
        shadowMainLooper().idle();
    }

    private static float center(ListView view, int position) {
        View row = row(view, position);
        // The vertical middle of the row in the list's coordinates: top 0 and bottom 100 give 50.
        return (row.getTop() + row.getBottom()) / 2f;
    }

    private void playing(String title) {
        CytevelService.InstinctiveSongPlayer player = rule.service.getSongPlayer();
        // The song must be current and the player's state must be 2 before any media player is
        // checked.
        until("playing " + title, () -> player.getCurrentSong() != null
                && title.equals(player.getCurrentSong().getName()) && player.getState() == 2);
        // The song's file path is compared with the data source of each recorded player, and one
        // of them must be STARTED.
        DataSource source = DataSource.toDataSource(MediaLibrary.file(title).getPath());
        until("media player " + title, () -> players.stream().anyMatch(p -> source.equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the manifest's resolution of the intent, not from the caller.
            String name = rule.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            T activity = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
            AppRule.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Intent next(Activity activity) {
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda.
        until("next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until the list shows these rows after its header, if any. */
    private void rows(ListView view, String... texts) {
        // Header rows are skipped, and the count must match exactly, so an extra row fails the
        // wait.
        int skip = view.getHeaderViewsCount();
        until("rows " + Arrays.toString(texts), () -> {
            if (view.getCount() != texts.length + skip) {
                return false;
            }
            for (int i = 0; i < texts.length; i++) {
                if (!texts[i].equals(text(view, i + skip))) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Waits for a row with this text and gives its position. */
    private int at(ListView view, String text) {
        int[] found = {-1};
        until("row " + text, () -> {
            // found[0] is the loop index so the position survives the lambda; on timeout until
            // fails before any value is returned.
            for (found[0] = 0; found[0] < view.getCount(); found[0]++) {
                if (text.equals(text(view, found[0]))) {
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static View row(ListView view, int position) {
        // Subtracting the first visible position turns an adapter position into a child index; a
        // row off screen gives null.
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    /** The title of a song or container row, "" for a header; throws while the row is not there. */
    private static String text(ListView view, int position) {
        // Song rows use song_item and container rows use playlist_item; a header has neither and
        // reads as "".
        TextView text = row(view, position).findViewById(R.id.song_item);
        text = text != null ? text : row(view, position).findViewById(R.id.playlist_item);
        return text != null ? text.getText().toString() : "";
    }

    private void click(ListView view, int position) {
        until("row " + position, () -> row(view, position) != null);
        // The item id comes from the adapter, so click listeners get the row's real id.
        view.performItemClick(row(view, position), position, view.getItemIdAtPosition(position));
        AppRule.idle();
    }

    private void until(String what, BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round advances the main looper by 20 ms and then sleeps 20 ms of real time, so
            // both queued messages and background threads progress.
            shadowMainLooper().idleFor(Duration.ofMillis(20));
            try {
                // A throw counts as not yet: for example, text() on a row not yet attached throws
                // NullPointerException, and the round is retried.
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private DataBaseAdapter db() {
        return rule.app.getJavaCore().getDataBaseAdapter();
    }

    private int count() {
        try {
            return db().getSongAdapter().getCount(null);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private int id(String title) throws Exception {
        // The song is looked up by its song_title column.
        return db().getSongAdapter().selectSingleSong("song_title = '" + title + "'").getId();
    }

    private Playlist playlist(String name) {
        try {
            ArrayList<Playlist> found = db().getPlaylistAdapter().select("playlist_name = '" + name + "'", 0, -1);
            // Gives null when no playlist has the name, which the delete tests assert.
            return found.isEmpty() ? null : found.get(0);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
