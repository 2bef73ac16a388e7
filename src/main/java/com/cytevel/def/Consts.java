package com.cytevel.def;

/**
 * 
 * Stantic const definitions class
 * Stores all application's static.
 *
 */
public final class Consts {
	/**
	 * Static boolean value,
	 * Defines whether logging is enabled in application.
	 */
	public static final boolean ENABLE_LOG = false;
	
	/**
	 * Name of {@link SharedPreferences}.
	 */
	public static final String PREF_FILE_NAME = "prefs.dat";
	/**
	 * Name preference, provides information about how 
	 * changed mdia in database (is fullscan need?)
	 */
	public static final String PREF_MEDIA_CHANGED = "mediachanged";
	
	/**
	 * Id of back button resourse, for ControlsActivity;
	 */
	public static final String BUNDLE_BACK_ICON_ID = "com.predictsystems.player.BACK_ICON_ID";
	/**
	 * Bundle key, defines label in ControlsActivity.
	 */
	public static final String BUNDLE_TITLE_TEXT = "com.predictsystems.player.TITLE_TEXT";
	/**
	 * Id of icon resourse, for ControlsActivity;
	 */
	public static final String BUNDLE_ICON_ID = "com.predictsystems.player.ICON_ID";
	/**
	 * Bundle key, define does that controls show playlist editing tool,
	 * for ControlsActivity.
	 */
	public static final String BUNDLE_PLAYLIST = "com.predictsystems.player.PLAYLIST";
	/**
	 * Bundle key, define if search field should be shown in ControlsActivity;
	 */
	public static final String BUNDLE_IS_SEARCH = "com.predictsystems.controlmenu.SEARCH";
	/**
	 * Bundle key, define if pleayer is playing now in ControlsActivity.
	 */
	public static final String BUNDLE_IS_NOW_PLAYING = "com.predictsystems.controlmenu.PLAY";
	/**
	 * Static action, action of switching control to views of SongActivity.
	 */
	public static final String ACTION_VIEW_SONGS = "com.predictsystems.player.VIEW_SONGS";
	/**
	 * Bundle key for the checked songs list. Its prefix is spelled unlike the other keys, so
	 * senders and readers must both use this constant and not retype the string.
	 */
	public static final String BUNDLE_CHECKED_SONGS_LIST = "com.predicstsystems.player.CHECKED_SONGS_LIST";
	/**
	 * Static action, action of switching view of AlbumsActivity.
	 */
	public static final String ACTION_VIEW_ALBUMS = "com.predictsystems.player.VIEW_ALBUMS";
	/**
	 * Static action, action of switching view of ArtistsActivity.
	 */
	public static final String ACTION_VIEW_ARTISTS = "com.predictsystems.player.VIEW_ARTISTS";
	/**
	 * Static action, action of switching view of CapturesActivity.
	 */
	public static final String ACTION_VIEW_CAPTURES = "com.predictsystems.player.VIEW_CAPTURES";
	/**
	 * Static action, action of switching view of PlaylistActivity.
	 */
	public static final String ACTION_VIEW_PLAYLIST = "com.predictsystems.player.VIEW_PLAYLISTS";

	/**
	 * Static action, action of switching view of MailActivity.
	 */
	public static final String ACTION_VIEW_MAILS = "com.predictsystems.player.VIEW_MAILS";
	/**
	 * Static action, switches control to mailcomposer.
	 */
	public static final String ACTION_COMPOSE_MAIL = "com.predictsystems.player.COMPOSE_MAIL";
	/**
	 * Action string. Receivers tell actions apart only by exact string equality, so it must stay
	 * distinct from every other action here.
	 */
	public static final String ACTION_VIEW_SONGS_SEARCH = "com.predictsystems.player.VIEW_SONGS_SEARCH";
	/**
	 * Action string. It must stay distinct from every other action here, since actions are matched
	 * by exact equality.
	 */
	public static final String ACTION_VIEW_RECOGNIZED = "com.predictsystems.player.VIEW_RECOGNIZED";
	/**
	 * Static action, starts capture activity and immidiatly captures by click.
	 */
	public static final String ACTION_IDENTIFY_MUSIC = "com.predictsystems.player.IDENTIFY_MUSIC";
	/**
	 * Static action, switches activity to ControlMenuActivity.
	 */
	public static final String ACTION_CONTROL_MENU_VIEW = "com.predictsystems.player.VIEW_CONTROLS_MENU";
	/**
	 * Action string, matched by exact equality like the other actions.
	 */
	public static final String ACTION_HOME_VIEW = "com.predictsystems.player.HOME_VIEW";
	/**
	 * Key of {@link Bundle} for playlist into MailComposer.
	 */
	public static final String BUNDLE_EDITED_PLAYLIST = "com.predictsystems.player.EDITED_PLAYLIST";
	/**
	 * Bundle key, provides search string for PlayerContollerActivity for searching songs in database
	 */
	public static final String BUNDLE_SEARCH_KEY = "com.predictsystems.player.SEARCH_KEY";
	/**
	 * Bundle key, provides mode of replay for MailComposer
	 */
	public static final String BUNDLE_MESSAGE_KEY = "com.predictsystems.player.MESSAGE_KEY";
	
	/**
	 * Bundle key. Its namespace differs from the player keys, so it must be read with this
	 * constant.
	 */
	public static final String BUNDLE_BRED_CRUMP_TRAIL = "com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL";
	
	/**
	 * Bundle key, read and written only through this constant.
	 */
	public static final String BUNDLE_CYTEVEL_MODE = "com.predictsystems.player.CYTEVEL_MODE";
	
	/**
	 * Bundle key, read and written only through this constant.
	 */
	public static final String BUNDLE_ALWAYS_SEARCH = "com.predictsystems.player.ALWAYS_SEARCH";
	
	/**
	 * All puplic accesses for seperated part of class is prohibited.
	 */
	private Consts() {
	}
}
