/*
 * Static helpers that add entries to an options menu under fixed item ids, with titles and icons
 * taken from resources. The public adders all use an order of 100. order() then re-adds the Now
 * Playing entry at an order picked from the menu size, because an added item's order cannot be
 * changed in place.
 */
package com.cytevel.player.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.cytevel.player.R;

public class OptionMenuHelper {
	
	
	/**
	 * Item ids are offset from Menu.FIRST, and each helper below adds its item under one of them.
	 */
	public static final int MENU_EXIT = Menu.FIRST;
	public static final int MENU_NOW_PLAYING = Menu.FIRST + 1;
	public static final int MENU_SHOW_SEARCH = Menu.FIRST + 2;
	public static final int MENU_HIDE_SEARCH = Menu.FIRST + 3;
	public static final int MENU_ADD_TO_PLAYLIST = Menu.FIRST + 5;
	public static final int MENU_SETTINGS = Menu.FIRST + 6;
	public static final int MENU_DELETE_PLAYLIST = Menu.FIRST + 10;
	public static final int MENU_FROM_ALBUM = Menu.FIRST + 12;
	public static final int MENU_FROM_ARTISTS = Menu.FIRST + 13;
	public static final int MENU_VERSION = Menu.FIRST + 14;
	public static final int MENU_SEARCH_ARTWORKS = Menu.FIRST + 15;
	public static final int MENU_EDIT_PLAYLIST = Menu.FIRST + 16;
	
	/**
	 * The order shared by every item the public helpers add, so only order() moves Now Playing
	 * before or after the rest.
	 */
	private static final int DEFAULT_ORDER = 100;
	
	public static void addExitItem(Menu menu) {
		addExitItem(menu, DEFAULT_ORDER);
	}

	/**
	 * Kept private, so public callers always get DEFAULT_ORDER.
	 */
	private static void addExitItem(Menu menu, int order) {
		MenuItem item = menu.add(Menu.NONE, OptionMenuHelper.MENU_EXIT, order,
		R.string.menu_quit);

		item.setIcon(R.drawable.menu_quit_icon_selector);
	}

	public static void addNowPlaying(Menu menu) {
		addNowPlaying(menu, DEFAULT_ORDER);
	}

	/**
	 * Also used by order() to re-add the entry at a chosen position.
	 */
	private static void addNowPlaying(Menu menu, int order) {

		MenuItem item = menu.add(Menu.NONE, OptionMenuHelper.MENU_NOW_PLAYING,
				order, R.string.menu_now_playing);

		item.setIcon(R.drawable.menu_nowplaying_icon_selector);
	}

	public static void addSettings(Menu menu) {
		addSettings(menu, DEFAULT_ORDER);
	}

	private static void addSettings(Menu menu, int order) {
		// Added as a submenu, so setIcon sets the icon of its entry in the parent menu.
		SubMenu item = menu.addSubMenu(Menu.NONE, OptionMenuHelper.MENU_SETTINGS,
				order, R.string.menu_settings);

		item.setIcon(R.drawable.menu_settings_icon_selector);
	}
	
	public static void addHideSearch(Menu menu) {
		MenuItem item = menu.add(Menu.NONE,
				OptionMenuHelper.MENU_HIDE_SEARCH, DEFAULT_ORDER,
				R.string.menu_hide_search);
		
		item.setIcon(R.drawable.menu_search_icon_selector);
	}

	public static void addShowSearch(Menu menu) {
		MenuItem item = menu.add(Menu.NONE,
				OptionMenuHelper.MENU_SHOW_SEARCH, DEFAULT_ORDER,
				R.string.menu_show_search);
		item.setIcon(R.drawable.menu_search_icon_selector);
	}

	public static void addAddToPlaylist(Menu menu) {
		MenuItem item = menu.add(Menu.NONE,
				OptionMenuHelper.MENU_ADD_TO_PLAYLIST, DEFAULT_ORDER,
				R.string.menu_add_to_playlist);
		
		item.setIcon(R.drawable.menu_new_playlist_icon_selector);
	}
	
	public static void addDeletePlaylist(Menu menu) {
		MenuItem item = menu.add(Menu.NONE,
				OptionMenuHelper.MENU_DELETE_PLAYLIST, DEFAULT_ORDER,
				R.string.menu_delete_playlist);
		
		item.setIcon(R.drawable.menu_delete_icon_selector);
	}
	
	public static void addEditPlaylist(Menu menu) {
		MenuItem item = menu.add(Menu.NONE,
				OptionMenuHelper.MENU_EDIT_PLAYLIST, DEFAULT_ORDER,
				R.string.menu_edit_playlist);
		
		item.setIcon(R.drawable.menu_edit_playlist_icon_selector);
	}
	
	public static void addFromAlbum(Menu menu) {
		MenuItem item = menu.add(Menu.NONE,
				OptionMenuHelper.MENU_FROM_ALBUM, DEFAULT_ORDER,
				R.string.menu_from_album);
		
		item.setIcon(R.drawable.menu_album_icon_selector);
	}
	
	public static void addFromArtist(Menu menu) {
		MenuItem item = menu.add(Menu.NONE,
				OptionMenuHelper.MENU_FROM_ARTISTS, DEFAULT_ORDER,
				R.string.menu_from_artist);
		
		item.setIcon(R.drawable.menu_artist_icon_selector);
	}
	
	public static void addVersion(Menu menu) {
		// The only entry here added without an icon.
		menu.add(Menu.NONE, MENU_VERSION, DEFAULT_ORDER, R.string.menu_version);
	}
	
	public static void addSearchArtwork(Menu menu) {
		// Titled with a literal string rather than a string resource.
		MenuItem item = menu.add(Menu.NONE,
				OptionMenuHelper.MENU_SEARCH_ARTWORKS, DEFAULT_ORDER,
				"Search Artworks");
		
		item.setIcon(R.drawable.menu_search_artwork_icon_selector);
	}
	
	public static void order(Menu menu) {
		
		int menuSize = menu.size();
	
		int nowPlayingOrder;
		
		// Example: 6 or more items, or exactly 4, give 103, and exactly 5 give 105. Both place Now
		// Playing after the items at order 100, while 3 or fewer give 2 and put it first.
		if(menuSize > 5) {
			nowPlayingOrder = 103;
		} else if (menuSize == 5) {
			nowPlayingOrder = 105;
		} else if (menuSize == 4) { 
			nowPlayingOrder = 103;
		} else {
			nowPlayingOrder = 2;
		}
		
		MenuItem nowPlaying = menu.findItem(MENU_NOW_PLAYING);
		
		// Removed and re-added because an item's order is fixed once it is added. Menus without
		// Now Playing are left as they are.
		if(nowPlaying != null) {
			menu.removeItem(MENU_NOW_PLAYING);
			addNowPlaying(menu, nowPlayingOrder);
		}
	}
}
