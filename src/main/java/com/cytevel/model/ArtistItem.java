/*
 * Renders an Artist as a list row and handles taps on it. renderView sets the artist icon, name,
 * song count and separators; instead of a separate marker, the icon itself changes when the
 * playing song's artist equals this one. renderEmptyView and renderSearchView fill placeholder and
 * search-result layouts, and both click handlers end in onItemClick, which opens SongListActivity
 * in artist mode.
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
import com.cytevel.util.ArtworkManager;

import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;

/**
 * Holds a typed reference to the wrapped Artist alongside the one given to ListviewItem, so every
 * method reads mArtist.
 */
public class ArtistItem extends ListviewItem<Artist> {

	private static final long serialVersionUID = 2830857332686437374L;
	private final Artist mArtist;

	public ArtistItem(Artist wrappedObject) {
		super(wrappedObject);
		mArtist = wrappedObject;
	}

	public void renderView(int position, ListAdapter listAdapter,
			final AbstractCytevelActivity context, ArtworkManager.ArtworkDecodedListener listener, View convertView) {
		Song currentSong = context.getSongPlayer().getCurrentSong();
		int bColor;
		ImageView img;
		TextView txt_artist;
		TextView txt_count;
		View sep;
		View last_separator;
		bColor = R.drawable.all_menu_selector;
		img = (ImageView) convertView.findViewById(R.id.row_item_icon);
		// The plain artist icon is set first, so a row drawn earlier for the playing artist drops
		// its now-playing icon when it shows another artist.
		img.setBackgroundResource(R.drawable.songcontainer_artists_icon_selector);
		if (currentSong != null) {
			Artist artist = currentSong.getArtist();
			// Compared by Artist.equals; with no current song the plain icon set above stays.
			if (mArtist.equals(artist))
				img.setBackgroundResource(R.drawable.now_playing_artists_selector);

		}

		// ArtistName
		txt_artist = (TextView) convertView.findViewById(R.id.playlist_item);
		txt_artist.setText(mArtist.getName());
		// song count
		txt_count = (TextView) convertView.findViewById(R.id.playlist_count);
		// Local-only mode subtracts remote songs, through getSongRemoteCount here: 20 songs with 8
		// remote shows 12.
		if(CytevelApplication.isLocalOnly(context))
			txt_count.setText(String.valueOf(mArtist.getSongsCount()-mArtist.getSongRemoteCount()));
		else
			txt_count.setText(String.valueOf(mArtist.getSongsCount()));
		convertView.setBackgroundResource(bColor);

		// Only the adapter's final position shows the closing separator; with 4 items that is
		// position 3, and positions 0 to 2 show the normal separator.
		sep = convertView.findViewById(R.id.song_separator_down);
		last_separator = convertView.findViewById(R.id.last_elem_separator);
		// last item
		if(position == listAdapter.getCount() -1){
			sep.setVisibility(View.GONE);
			last_separator.setVisibility(View.VISIBLE);
		}else{
			sep.setVisibility(View.VISIBLE);
			last_separator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AbstractCytevelActivity context,
			AdapterView<?> l, View v, int position, long id) {
		// Extras mirror the album case with artist mode, the artist as parent and a
		// SongContainerSource built from it; the receiver has to read the same key strings.
		final Intent intent = new Intent(context,SongListActivity.class);

		final Bundle bundle = new Bundle();
		bundle.putInt("com.predictsystems.PlaylistActivity.VIEW_MODE",
				SongContainerActivity.ARTIST_MODE);
		intent.setAction("com.predictsystems.player.VIEW_ARTISTS");
		bundle.putSerializable("com.predictsystems.ListActivity.PARENT_ITEM", mArtist);
		bundle.putSerializable("com.predictsystems.ListActivity.LIST_SOURCE",new SongContainerSource(mArtist));
		bundle.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());


		intent.putExtras(bundle);
		context.startActivityForResultWithBreadCrumb(intent, AbstractCytevelActivity.DEFAULT_REQUEST_CODE);
	}

	@Override
	public void renderEmptyView(int position, ListAdapter listAdapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener listener,
			View convertView) {
		// Placeholder row: the plain artist icon, "Loading..." as the name, no count, and both
		// separators hidden whatever the position.
		ImageView image = (ImageView)convertView.findViewById(R.id.row_item_icon);
		image.setBackgroundResource(R.drawable.songcontainer_artists_icon_selector);
		TextView txt_artist = (TextView) convertView.findViewById(R.id.playlist_item);
		txt_artist.setText("Loading...");
		TextView txt_count = (TextView) convertView.findViewById(R.id.playlist_count);
		txt_count.setText(null);
		View sep = convertView.findViewById(R.id.song_separator_down);
		sep.setVisibility(View.GONE);
		View last_separator = convertView.findViewById(R.id.last_elem_separator);
		last_separator.setVisibility(View.GONE);
	}

	@Override
	public void renderSearchView(int position, ListAdapter listAdapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener listener,
			View convertView) {
		// Search rows use the library artists icon and the word "artist" as second line, with the
		// same last-row separator rule as renderView.
		TextView line_1 = (TextView) convertView.findViewById(R.id.search_line_1);
		TextView line_2 = (TextView) convertView.findViewById(R.id.search_line_2);
		ImageView image = (ImageView)convertView.findViewById(R.id.row_item_icon);
		image.setBackgroundResource(R.drawable.library_menu_artists_icon_selector);
		line_1.setText(mArtist.getName());
		line_2.setText("artist");
		View sep = convertView.findViewById(R.id.song_separator_down);
		View last_separator=convertView.findViewById(R.id.last_elem_separator);
		if(position == listAdapter.getCount() -1){
			sep.setVisibility(View.GONE);
			last_separator.setVisibility(View.VISIBLE);
		}else{
			sep.setVisibility(View.VISIBLE);
			last_separator.setVisibility(View.GONE);
		}

		// findViewById returns null when the layout lacks the cloud view, so it is hidden only
		// where present.
		View cloud = convertView.findViewById(R.id.song_remote_cloud);

		if(cloud!= null)
			cloud.setVisibility(View.INVISIBLE);
	}

	@Override
	public void renderEmptySearchView(int position, ListAdapter listAdapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener listener,
			View convertView) {
	}

	@Override
	public void onSearchedItemClicked(AbstractCytevelActivity context,
			AdapterView<?> l, View v, int position, long id) {
		// retainToLibrary runs before onItemClick starts the activity, so the breadcrumb call
		// happens ahead of the launch.
		BreadCrumbTrail.retainToLibrary();
		onItemClick(context, l, v, position, id);

	}

	@Override
	public void onSearchAddToPlaylistClicked(
			AbstractCytevelActivity context, AdapterView<?> l, View v,
			int position, long id) {
	}

}
