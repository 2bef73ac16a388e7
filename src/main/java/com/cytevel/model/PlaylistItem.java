/*
 * Draws a playlist as a list row and opens its song list when tapped. The row shows an icon picked
 * by the smart flag, the name, an optional song count, separators and an optional sync cloud. A
 * click starts SongListActivity in playlist mode, passing the playlist and a SongContainerSource
 * built from it. A click from search results first trims the breadcrumb trail to the library; the
 * search layouts are left untouched.
 */
package com.cytevel.model;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cytevel.model.sources.SongContainerSource;
import com.cytevel.player.R;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.player.activity.BreadCrumbTrail;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.listactivity.SongContainerActivity;
import com.cytevel.player.listactivity.SongListActivity;
import com.cytevel.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.Playlist;

public class PlaylistItem extends ListviewItem<Playlist> {

	private static final long serialVersionUID = 4493251417063676592L;
	/**
	 * Set once in the constructor. setWrappedObject replaces only the base model, so this field
	 * and getWrappedObject() can differ afterwards.
	 */
	private final Playlist mPlaylist;

	public PlaylistItem(Playlist pl) {
		super(pl);
		mPlaylist = pl;
	}

	@Override
	public void renderView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		TextView playlist_title;
		TextView playlist_count;
		ImageView playlist_icon;
		int bColor;
		
		// Row background selector, applied after the child views are filled.
		bColor = R.drawable.all_menu_selector;
		
		playlist_icon = (ImageView) v.findViewById(R.id.row_item_icon);
		playlist_icon.setVisibility(View.VISIBLE);

		// flag 4 marks a system playlist
		if ((getWrappedObject().getFlags() & Playlist.SYNCED_FLAGS_SMART) == 0) {
			// Bit clear means a normal playlist icon; set means the cytevel playlist icon. Both
			// branches set the background because the row view is reused.
			playlist_icon
					.setBackgroundResource(R.drawable.songcontainer_playlist_icon_selector);
		} else {
			playlist_icon
					.setBackgroundResource(R.drawable.songcontainer_cytevel_playlist_icon_selector);
		}

		// Name and count come from mPlaylist, while the flags above and the cloud below come from
		// getWrappedObject().
		playlist_title = (TextView) v.findViewById(R.id.playlist_item);
		playlist_title.setText(mPlaylist.getName());

		playlist_count =  (TextView) v.findViewById(R.id.playlist_count);
		// The count view is optional in the layout; in local-only mode remote songs are
		// subtracted, e.g. 12 songs with 5 remote shows 7.
		if(playlist_count!=null){
			if(CytevelApplication.isLocalOnly(context))
				playlist_count.setText(String.valueOf(mPlaylist.getSongsCount()-mPlaylist.getSongRemoteCount()));
			else
				playlist_count.setText(String.valueOf(mPlaylist.getSongsCount()));
		}
		
		v.setBackgroundResource(bColor);

		View sep = v.findViewById(R.id.song_separator_down);
		View last_separator = v.findViewById(R.id.last_elem_separator);
		// Only the last row swaps the inner separator for the closing one, e.g. with a count of
		// 10, position 9. Both views are set in each branch so a reused row never keeps the wrong
		// pair.
		if(position == adapter.getCount() -1){
			sep.setVisibility(View.GONE);
			last_separator.setVisibility(View.VISIBLE);
		}
		else{
			sep.setVisibility(View.VISIBLE);
			last_separator.setVisibility(View.GONE);
		}
		
		View cloud = v.findViewById(R.id.playlist_item_sync);
		// Visible only when the NOTSYNCED_FLAGS_SYNCED bit is set in the NS flags; INVISIBLE keeps
		// the row layout from shifting.
		if(cloud!=null)
			cloud.setVisibility(((getWrappedObject().getNSFlags() & Playlist.NOTSYNCED_FLAGS_SYNCED)>0?View.VISIBLE:View.INVISIBLE));
		
	}

	@Override
	public void onItemClick(AbstractCytevelActivity mContext, AdapterView<?> l, View v,
			int position, long id) {
		Intent i = new Intent(mContext, SongListActivity.class);

		Bundle bundleExtras = new Bundle();

		bundleExtras.putInt(
				"com.predictsystems.PlaylistActivity.VIEW_MODE",
				SongContainerActivity.PLAYLIST_MODE);
		i.setAction("com.predictsystems.player.VIEW_PLAYLISTS");

		// put Playlist object in extra
		bundleExtras.putSerializable(
				"com.predictsystems.ListActivity.PARENT_ITEM", mPlaylist);
		// The next screen reads both the parent playlist and a list source built from it.
		bundleExtras.putSerializable(
				"com.predictsystems.ListActivity.LIST_SOURCE", new SongContainerSource(mPlaylist));

		i.putExtras(bundleExtras);
		// Started for a result with the default request code, so the breadcrumb helper records
		// this step.
		mContext.startActivityForResultWithBreadCrumb(i, AbstractCytevelActivity.DEFAULT_REQUEST_CODE);
	}


	@Override
	public void renderEmptyView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		TextView playlist_title;
		TextView playlist_count;

		
		playlist_title = (TextView) v.findViewById(R.id.playlist_item);
		// Placeholder while the real item loads; the count is cleared and both separators are
		// hidden, whatever the position.
		playlist_title.setText("Loading...");

		playlist_count =  (TextView) v.findViewById(R.id.playlist_count);
		if(playlist_count!=null)
			playlist_count.setText(null);
	
		View sep = v.findViewById(R.id.song_separator_down);
		View last_separator = v.findViewById(R.id.last_elem_separator);
		sep.setVisibility(View.GONE);
		last_separator.setVisibility(View.GONE);
	}

	@Override
	public void renderSearchView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
	}

	@Override
	public void renderEmptySearchView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		
	}

	@Override
	public void onSearchedItemClicked(AbstractCytevelActivity mContext, AdapterView<?> l, View v,
			int position, long id) {
		// Cuts the breadcrumb trail back to the library before running the normal click path, so
		// back navigation from the song list skips the search screen.
		BreadCrumbTrail.retainToLibrary();
		onItemClick(mContext, l, v, position, id);
	}

	@Override
	public void onSearchAddToPlaylistClicked(AbstractCytevelActivity mContext, AdapterView<?> l, View v,
			int position, long id) {
		// do nothing, not available for Playlists
	}

}
