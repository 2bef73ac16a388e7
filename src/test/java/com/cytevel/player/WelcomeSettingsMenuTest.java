/*
 * Robolectric tests that move through the welcome, preferences and options-menu screens by
 * resolving each started intent against the manifest and opening the class it names, so a wrong
 * intent filter fails the test. open builds and sets up that activity, and tap clicks a preference
 * row by its key. menu, titles and choose build a fresh options menu on each call and select items
 * by title. The tests check the intents each screen starts, the settings the app then reads, and
 * that Quit stops the service.
 */
package com.cytevel.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.*;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListAdapter;

import com.android.internal.view.menu.MenuBuilder;
import com.cytevel.model.generators.ListSourceGenerator;
import com.cytevel.model.sources.MusicPlayerSource;
import com.cytevel.player.activity.*;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.listactivity.SearchActivity;

import cytevel.javacore.managers.*;
import cytevel.javacore.models.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;

/** J2 welcome, J18 preferences, J19 options menu, through the screens as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeSettingsMenuTest {

	/** The class the manifest starts for the intent. */
	private static String resolve(Intent intent) {
		// resolveActivity with flags 0 returns null when no activity matches, and the field access
		// then throws, failing the test.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	private static Activity open(Intent intent) throws Exception {
		// asSubclass throws ClassCastException if the manifest names a class that is not an
		// Activity.
		Class<? extends Activity> c = Class.forName(resolve(intent)).asSubclass(Activity.class);
		// The intent is copied before it is handed to the new activity.
		Activity activity = Robolectric.buildActivity(c, new Intent(intent)).setup().get();
		AppRule.idle();
		return activity;
	}

	@Test
	public void welcomeContinuesOrOpensCreateAccountAndSignIn() throws Exception {
		new AppRule();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppRule.idle();
		// The first intent HomeActivity starts is the welcome screen.
		Wellcome welcome = (Wellcome) open(shadowOf(home).getNextStartedActivity());
		welcome.findViewById(R.id.Wellcome_create).performClick();
		// Create account is started for a result; taking its intent here leaves the sign-in
		// request next in the queue.
		assertTrue(open(shadowOf(welcome).getNextStartedActivityForResult().intent) instanceof CreateAccount);
		welcome.findViewById(R.id.Wellcome_signin).performClick();
		// peek leaves the sign-in request queued, and its intent is reused below to deliver the
		// result.
		ShadowActivity.IntentForResult signIn = shadowOf(welcome).peekNextStartedActivityForResult();
		assertTrue(open(signIn.intent) instanceof SignIn);
		// back stays; a successful sign-in closes the welcome screen too
		assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(welcome.isFinishing());
		// Delivering RESULT_OK for the sign-in request is what finishes the welcome screen.
		shadowOf(welcome).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		assertTrue(welcome.isFinishing());
		// A second welcome screen is opened by its action so the continue button is checked on a
		// screen that has not finished.
		Activity again = open(new Intent(Wellcome.ACTION));
		again.findViewById(R.id.Welcome_continue).performClick();
		assertTrue(again.isFinishing());
	}

	/** Taps the row of the preference, as the user does. */
	private static void tap(PreferenceScreen screen, String key) {
		// The root adapter can hold rows that are not Preference objects, so rows are matched by
		// type and then key.
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				// Parent and view are passed as null, so the screen has only the position to find
				// the preference.
				screen.onItemClick(null, null, i, 0);
				return;
			}
		}
		// Fails with the key as message when no row carries it.
		fail(key);
	}

	@Test
	public void preferencesSetWhatTheAppReads() throws Exception {
		CytevelApplication app = (CytevelApplication) RuntimeEnvironment.getApplication();
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// mobile data is up, Wi-Fi is not
		assertTrue(ConnectionManager.isConnected() && ApplicationSettings.automaticSync());
		assertFalse(CytevelApplication.isLocalOnly(app));
		// Each row is tapped once, and the assertions after show each setting flipped: no
		// connection over mobile data once wifi_only is on, no automatic sync, local-only mode,
		// and the lastfm_enable flag set.
		for (String key : new String[] {"wifi_only", "auto_sync", "show_local", "lastfm_enable"}) {
			tap(prefs.getPreferenceScreen(), key);
		}
		assertFalse(ConnectionManager.isConnected() || ApplicationSettings.automaticSync());
		assertTrue(CytevelApplication.isLocalOnly(app));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lastfm_enable", false));
		// Changing these settings sets the result code that asks the caller to refresh its source.
		assertEquals(AbstractCytevelActivity.REFRESH_SOURCE_RESULT_CODE, shadowOf(prefs).getResultCode());
		// account entries; with no account there is no password to change
		assertFalse(prefs.findPreference("account_change_password").isEnabled());
		// account is a nested screen, so its rows are tapped through its own adapter.
		PreferenceScreen account = (PreferenceScreen) prefs.findPreference("account");
		tap(account, "account_register");
		assertEquals(CreateAccount.class.getName(), resolve(shadowOf(prefs).getNextStartedActivity()));
		tap(account, "account_signin");
		assertEquals(SignIn.class.getName(), resolve(shadowOf(prefs).getNextStartedActivity()));
	}

	private static Menu menu(Activity activity) {
		// MenuBuilder gives a real Menu for onCreateOptionsMenu to fill outside any action bar.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<>();
		// The menu is built once, and the loop stops when every item's title has been collected.
		for (Menu menu = menu(activity); titles.size() < menu.size(); ) {
			titles.add(menu.getItem(titles.size()).getTitle().toString());
		}
		return titles;
	}

	/** Chooses the item of the options menu with that title. */
	private static void choose(Activity activity, String title) {
		// The menu and the title list are built separately, so the index relies on both listing
		// the same items in the same order; a missing title gives index -1 and getItem throws.
		activity.onMenuItemSelected(0, menu(activity).getItem(titles(activity).indexOf(title)));
	}

	@Test
	public void optionsMenuOpensNowPlayingSettingsSearchVersionAndQuits() throws Exception {
		// Every data source reports 180000 ms, so the song set below can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		AppRule rule = new AppRule();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppRule.idle();
		// Takes the welcome intent off the queue so later checks see only what the menu starts.
		shadowOf(home).getNextStartedActivity();
		assertEquals(Arrays.asList("Settings", "Version", "Quit"), titles(home));
		// with a song playing the menu offers "Now playing" first
		Song song = new Song(1, new Album(1, "Album"), "Song");
		song.setArtist(new Artist(1, "Artist"));
		song.setDuration(180000);
		song.setUrl("/sdcard/Music/song.mp3");
		rule.service.getSongPlayer().setNextSongGenerator(new ListSourceGenerator(song, "list",
				rule.service.getDataBaseAdapter(), new MusicPlayerSource(Arrays.asList(1)), 1));
		rule.service.getSongPlayer().playCurrent();
		AppRule.idle();
		assertEquals(Arrays.asList("Now playing", "Settings", "Version", "Quit"), titles(home));

		choose(home, "Now playing");
		Intent nowPlaying = shadowOf(home).getNextStartedActivity();
		assertEquals(ControlsMenu.class.getName(), resolve(nowPlaying));
		assertTrue(nowPlaying.getBooleanExtra("com.predictsystems.controlmenu.PLAY", false));
		choose(home, "Settings");
		// Settings is started for a result with an explicit component, so the class is read from
		// the intent instead of resolved.
		assertEquals(Preferences.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// search comes from the search key
		home.onSearchRequested();
		assertEquals(SearchActivity.class.getName(), resolve(shadowOf(home).getNextStartedActivity()));
		choose(home, "Version");
		// Version shows the installed versionName as a toast.
		assertEquals(home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName,
				ShadowToast.getTextOfLatestToast());
		choose(home, "Quit");
		// Quit both finishes the home screen and has the service stop itself.
		assertTrue(home.isFinishing() && shadowOf(rule.service).isStoppedBySelf());
	}
}
