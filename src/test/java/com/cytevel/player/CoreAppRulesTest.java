/*
 * Exercises core rules on the application's real database under Robolectric: search ranking, batch
 * rollback, the connection's permit count, the mood-map shuffle and its saved file, and the song
 * player's states, repeat modes and history. importSongs writes a small file per song under
 * external storage and passes the songs to synchronizeSongs. It waits for the completion callback,
 * then reads the songs back, so tests can get database ids by title. Asynchronous results are
 * awaited with AppRule.waitFor, which keeps the main looper running between checks.
 */
package com.cytevel.player;

import static org.junit.Assert.*;

import android.os.Environment;

import com.cytevel.db.implementations.JavaCoreConnection;
import com.cytevel.model.generators.ListSourceGenerator;
import com.cytevel.model.sources.MusicPlayerSource;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.receiver.ScannerReceiver;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.ArtistAdapter;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.*;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.search.*;
import cytevel.javacore.shuffle.*;
import cytevel.javacore.utils.PSPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.sql.SQLException;
import java.util.*;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.*;

/** Core rules on the app's own database: search matching, the mood-map shuffle, the song player. */
@RunWith(RobolectricTestRunner.class)
public class CoreAppRulesTest {

	private static JavaCore core() {
		return ((CytevelApplication) RuntimeEnvironment.getApplication()).getJavaCore();
	}

	/** Imports songs (title, artist, album) as the media importer does; returns title to song. */
	private static Map<String, Song> importSongs(String... rows) throws Exception {
		ArrayList<Song> songs = new ArrayList<>();
		// Rows come in threes (title, artist, album), so their count must be a multiple of three
		// or the loop reads past the array.
		for (int i = 0; i < rows.length; i += 3) {
			Song song = new Song(rows[i]);
			song.setArtist(new Artist(rows[i + 1]));
			// The album id is derived from the album name, masked to 0..65535, so rows with the
			// same album name, such as both "Kind of Blue" songs, share one album.
			int albumId = rows[i + 2].hashCode() & 0xffff;
			song.setAlbum(new Album(albumId, rows[i + 2], String.valueOf(albumId)));
			song.setDuration(180000);
			song.setFileSize(4);
			// Files are named by row index (0.mp3, 3.mp3, ...), so they are unique within a call;
			// the file holds the title's bytes.
			java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), "Music/" + i + ".mp3");
			file.getParentFile().mkdirs();
			java.nio.file.Files.write(file.toPath(), rows[i].getBytes());
			song.setUrl(file.getPath());
			songs.add(song);
		}
		AtomicBoolean done = new AtomicBoolean();
		// synchronizeSongs reports completion through the callback, and the wait below gives it up
		// to 20 s.
		core().synchronizeSongs(songs, () -> done.set(true));
		assertTrue(AppRule.waitFor(20000, done::get));
		// The map is keyed by title, so two songs with the same title would keep only the last one
		// read.
		Map<String, Song> byTitle = new HashMap<>();
		for (Song s : core().getDataBaseAdapter().getSongAdapter().select(null, 0, -1)) {
			byTitle.put(s.getName(), s);
		}
		return byTitle;
	}

	private static List<String> find(SearchManager search, String query) throws Exception {
		DataBaseAdapter db = core().getDataBaseAdapter();
		List<String> names = new ArrayList<>();
		// Type 1 is a song and type 2 an artist; any other type is looked up as an album.
		for (SearchManager.MatchPair p : search.match(query)) {
			List<Integer> id = Collections.singletonList(p.id);
			names.add(p.type == 1 ? "song " + db.getSongAdapter().select(id, null).get(0).getName()
					: p.type == 2 ? "artist " + db.getArtistAdapter().select(id, null).get(0).getName()
					: "album " + db.getAlbumAdapter().select(id, null).get(0).getName());
		}
		return names;
	}

	@Test
	public void searchRanksSongsArtistsAlbumsAndFindsNothingWhileLoading() throws Exception {
		importSongs("Blue Moon", "Billie Holiday", "Lady in Satin", "River", "Joni Mitchell", "Blue",
				"So What", "Miles Davis", "Kind of Blue", "Blue in Green", "Miles Davis", "Kind of Blue",
				"Skyblue", "Björk", "Post");
		SearchManager search = SearchFactory.createSearchEngine(core(), 1);
		// The engine matches nothing before load has finished.
		assertTrue(search.match("blue").isEmpty());
		AtomicInteger loads = new AtomicInteger();
		search.load(loads::incrementAndGet);
		assertTrue(AppRule.waitFor(20000, () -> loads.get() > 0));
		// whole name, start of the name, start of a word, anywhere
		assertEquals(Arrays.asList("album Blue", "song Blue in Green", "song Blue Moon",
				"album Kind of Blue", "song Skyblue"), find(search, "BLUE"));
		// The query "bjork" finds "Björk", so the accented letter matches its plain form.
		assertEquals(Arrays.asList("artist Björk"), find(search, "bjork"));
		// A query whose words come from an artist and an album of different items gives no match.
		assertTrue(search.match("davis kind").isEmpty());
		// The load callback fires exactly once, and loading leaves the search file on storage.
		assertEquals(1, loads.get());
		assertTrue(FileManager.getFile(JCProperties.SEARCH_FILE).exists());
	}

	@Test
	public void aBatchWhoseWriteFailsThrowsAndStoresNothing() throws Exception {
		ArtistAdapter artists = core().getDataBaseAdapter().getArtistAdapter();
		// artist names are unique: the second insert fails and the whole batch is rolled back
		assertThrows(SQLException.class, () -> artists.insertAll(Arrays.asList(new Artist("Nico"), new Artist("Nico"))));
		// Nothing from the failed batch remains, not even the first "Nico".
		assertTrue(artists.select("artist_name = 'Nico'", 0, -1).isEmpty());
	}

	@Test
	public void statementsAndTransactionsHoldOnePermitThroughAnInterruptOrAFailedCompile() throws Exception {
		JavaCoreConnection connection = new JavaCoreConnection((CytevelApplication) RuntimeEnvironment.getApplication());
		// The connection starts with 100 permits, and every call below must give its permit back.
		Semaphore permits = connection.getSemaphore();
		// The interrupt flag is set before each call, so acquiring a permit must still succeed and
		// release while interrupted.
		Thread.currentThread().interrupt();
		connection.createStatement().close();
		Thread.currentThread().interrupt();
		connection.prepareStatement("SELECT 1").close();
		Thread.currentThread().interrupt();
		connection.beginTransaction();
		connection.endTransaction();
		assertEquals(100, permits.availablePermits());
		// "SELEC 1" fails to compile, which throws but still leaves all 100 permits available.
		assertThrows(SQLException.class, () -> connection.prepareStatement("SELEC 1"));
		assertEquals(100, permits.availablePermits());
	}

	/**
	 * Builds one mood: its relation vector keyed by index (e.g. {1, 0, 0} becomes 0→1, 1→0, 2→0)
	 * and the ids of its songs.
	 */
	private static PSPair<HashMap<Integer, Float>, ArrayList<Integer>> mood(float[] relations, Song... songs) {
		HashMap<Integer, Float> r = new HashMap<>();
		ArrayList<Integer> ids = new ArrayList<>();
		for (int i = 0; i < relations.length; i++) {
			r.put(i, relations[i]);
		}
		for (Song song : songs) {
			ids.add(song.getId());
		}
		return new PSPair<>(r, ids);
	}

	private static Song nextSong(CytevelGenerator gen) {
		AtomicReference<Song[]> box = new AtomicReference<>();
		// The song is wrapped in an array, so a null song can be told apart from a callback that
		// has not come yet.
		gen.getNextSong(true, song -> box.set(new Song[] {song}));
		assertTrue(AppRule.waitFor(30000, () -> box.get() != null));
		return box.get()[0];
	}

	@Test
	public void moodMapPicksAlikeMoodsAndSurvivesItsFile() throws Exception {
		Map<String, Song> s = importSongs("A1", "x", "a", "A2", "x", "a", "B1", "y", "b",
				"C1", "z", "c", "Lone", "z", "c");
		CytevelGenerator gen = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
		// A new generator is not valid until a mood map is given.
		assertFalse(gen.isValid());
		// moods A and B point nearly the same way, C elsewhere
		gen.initShuffleServerMoodMap(Arrays.asList(mood(new float[] {1, 0, 0}, s.get("A1"), s.get("A2")),
				mood(new float[] {0.9f, 0.1f, 0}, s.get("B1")), mood(new float[] {0, 0, 1}, s.get("C1"))), core());
		// Lone is in the database but in no mood.
		assertTrue(gen.isValid() && gen.isSongInMood(s.get("B1")) && !gen.isSongInMood(s.get("Lone")));
		assertEquals("smart shuffle", gen.getListenType());
		gen.setCurrentSong(s.get("A1"));
		HashSet<String> picked = new HashSet<>();
		// Starting from A1, each of 12 picks must differ from the song before it and become the
		// current song.
		for (int i = 0; i < 12; i++) {
			Song previous = gen.getCurrentSong(), next = nextSong(gen);
			assertTrue(!next.equals(previous) && next.equals(gen.getCurrentSong()));
			picked.add(next.getName());
		}
		// Only A1, A2 and B1 are picked: C1's mood points elsewhere and is never reached from A1.
		assertEquals(new HashSet<>(Arrays.asList("A1", "A2", "B1")), picked);

		gen.serialize();
		SongGeneratorFactory.clear();
		CytevelGenerator loaded = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
		// A fresh generator from the cleared factory has nothing to give until its file is loaded.
		assertNull(nextSong(loaded));
		loaded.initShuffleFromFile(core());
		// The four songs are A1, A2, B1 and C1, and the loaded generator must list the same ones.
		assertEquals(4, gen.getAllSongs().size());
		assertEquals(gen.getAllSongs(), loaded.getAllSongs());
		assertTrue(loaded.isSongInMood(s.get("C1")));
	}

	/** Records what the player tells its listeners. */
	private static class Events implements SongActionListener {
		/**
		 * StringBuffer's appends are synchronized, so events recorded from other threads are not
		 * lost.
		 */
		final StringBuffer log = new StringBuffer();

		public void onSongPlayed(int result, Song song) { log.append("P" + result + " " + song.getName() + ", "); }
		public void onSongPaused(Song song) { log.append("paused, "); }
		public void onSongResumed(Song song) { log.append("resumed, "); }
		public void onSongStopped(Song song) { log.append("stopped, "); }
		public void onSongLoaded(Song song) { log.append("L " + (song == null ? null : song.getName()) + ", "); }
		public void onSongStreamingUpdate(Song song, long offset, long length) { }
		public void onStreamingStatus(boolean success, Song song) { }
	}

	private static void next(CytevelService.InstinctiveSongPlayer player, String title) {
		// Asks for the next song, then waits until that title is current and actually playing.
		player.playNextSong(true);
		assertTrue(title, AppRule.waitFor(30000, () -> player.getCurrentSong() != null
				&& title.equals(player.getCurrentSong().getName()) && player.isPlaying()));
	}

	@Test
	public void playerStatesRepeatModesAndHistory() throws Exception {
		// Marking the media unchanged comes first, and the shadow player gives every data source a
		// 180 s duration.
		ScannerReceiver.setMediaChanged(RuntimeEnvironment.getApplication(), false);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		AppRule rule = new AppRule();
		Map<String, Song> s = importSongs("One", "x", "a", "Two", "x", "a", "Three", "x", "a");
		CytevelService.InstinctiveSongPlayer player = rule.service.getSongPlayer();
		Events events = new Events();
		player.addOnSongChangedListener(events);
		// The listener is added twice, yet the log below records each event once, so the second
		// add has no effect.
		player.addOnSongChangedListener(events);
		// as the service starts a shuffle: a generator over song ids
		MusicPlayerSource ids = new MusicPlayerSource(Arrays.asList(s.get("One").getId(),
				s.get("Two").getId(), s.get("Three").getId()));
		// The source's initial data is fetched before the generator is built over it, with One as
		// the starting song.
		ids.fetchInitData(null);
		player.setNextSongGenerator(new ListSourceGenerator(s.get("One"), "list", core().getDataBaseAdapter(), ids, 3));
		// Before anything plays, state is 1; pausing gives 4 and resuming gives 2.
		assertTrue(player.getCurrentSong().equals(s.get("One")) && player.getState() == 1);
		player.playCurrent();
		AppRule.idle();
		player.pause();
		assertTrue(player.getState() == 4 && !player.isPlaying());
		player.resume();
		assertTrue(player.getState() == 2 && player.isPlaying());
		next(player, "Two");
		next(player, "Three");
		player.playPrevSong(); // back to Two from the history
		next(player, "Three"); // forward again
		player.changeRepeatMode(); // 1: repeat all starts the list over
		next(player, "One");
		player.changeRepeatMode(); // 2: repeat one plays the song again
		// In repeat-one mode, completion replays One without loading it again: the log shows "P0
		// One" with no "L One".
		player.onCompletion(null);
		player.changeRepeatMode(); // 0: the end of the list stops the player
		assertEquals(0, player.getRepeatMode());
		next(player, "Two");
		next(player, "Three");
		// With repeat off, completion after the last song clears the current song and returns to
		// state 1.
		player.onCompletion(null);
		assertTrue(player.getCurrentSong() == null && player.getState() == 1);
		// The end of the list logs "L null, stopped" and shows the end_playlist toast.
		assertEquals("L One, P0 One, paused, resumed, L Two, P0 Two, L Three, P0 Three, L Two, P0 Two, "
				+ "L Three, P0 Three, L One, P0 One, P0 One, L Two, P0 Two, L Three, P0 Three, L null, stopped, ",
				events.log.toString());
		assertEquals(rule.app.getString(R.string.end_playlist), ShadowToast.getTextOfLatestToast());
	}
}
