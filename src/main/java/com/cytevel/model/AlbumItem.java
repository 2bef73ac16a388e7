/*
 * Renders an Album as a list row and handles taps on it. renderView fills artwork, artist, album
 * name, song count, a now-playing marker and separators from the album and the activity's song
 * player, while renderEmptyView and renderSearchView fill placeholder and search-result layouts.
 * onItemClick opens SongListActivity for the album, and onSearchedItemClicked takes the same path
 * after calling BreadCrumbTrail.retainToLibrary. Artwork comes from the shared ArtworkManager: a
 * cached bitmap is shown directly, otherwise a request is made with the listener the caller passes
 * in.
 */
package com.cytevel.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import cytevel.javacore.models.Album;
import cytevel.javacore.models.Song;

/**
 * Keeps its own typed reference to the wrapped Album next to the one handed to ListviewItem, so
 * the render and click methods read mAlbum directly.
 */
public class AlbumItem extends ListviewItem<Album> {

	private static final long serialVersionUID = -63067801589565034L;
	private final Album mAlbum;

	public AlbumItem(Album wrappedObject) {
		super(wrappedObject);
		mAlbum = wrappedObject;
	}

	public void renderView(int position, ListAdapter listAdapter,
			final AbstractCytevelActivity context, ArtworkManager.ArtworkDecodedListener listener, View convertView) {
		double density = context.getResources().getDisplayMetrics().density;
		Song currentSong = context.getSongPlayer().getCurrentSong();
		View now_playing;
		int bColor;
		TextView txt_album;
		TextView txt_count;
		View sep;
		View last_separator;
		now_playing = convertView.findViewById(R.id.now_playing_icon);
		bColor = R.drawable.all_menu_selector;
		ImageView img = (ImageView) convertView.findViewById(R.id.row_item_icon);
		ArtworkManager artworkManager = ArtworkManager.getInstance();

		// The row may still show a bitmap from an earlier render; it is handed back to
		// ArtworkManager before the background is replaced.
		Drawable drawable = img.getBackground();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			artworkManager.releaseBitmap(bitmapDrawable.getBitmap());
		}

		// The default cover goes in first, so the row never keeps an earlier album's cover while
		// this album's artwork is looked up or requested.
		img.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));

		// The artwork's name is the cache key; with no artwork it is null and the default cover
		// stays.
		String artworkUid = getWrappedObject().getArtwork() != null? getWrappedObject().getArtwork().getName(): null;

		if (artworkUid != null) {
			// Artwork is asked for at 44 density-independent pixels square; at density 2.0 that is
			// 88 by 88, and at 1.33 the cast truncates 58.52 to 58.
			Bitmap bitmap = artworkManager.getCachedBitmap(artworkUid, (int) (44*density), (int) (44*density));
			if (bitmap != null)
				img.setBackgroundDrawable(new BitmapDrawable(bitmap));
			else{
				// On a cache miss the default cover stays in place and the request is handed to
				// ArtworkManager with the listener from the caller.
				artworkManager.requestArtwork(artworkUid, (int) (44*density), (int) (44*density), listener);
			}
		}else{
			img.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
		}

		// Get Artist name from Album
		String artistName;
		// Only the first artist the collection's iterator yields is shown, so for an album with
		// several artists the name depends on that collection's order.
		if (mAlbum.getArtist().size() > 0)
			artistName = mAlbum.getArtist().iterator().next().getName();
		else
			artistName = "Various Artists";
		TextView txt_artist = (TextView) convertView.findViewById(R.id.artist_item);
		txt_artist.setText(artistName);
		// With no current song, the now-playing icon is hidden.
		if (currentSong != null) {
			Album a = currentSong.getAlbum();
			// The marker follows Album.equals, not identity, so an equal Album object from the
			// player still counts as this album.
			if (mAlbum.equals(a))
				now_playing.setVisibility(View.VISIBLE);
			else
				now_playing.setVisibility(View.GONE);
		} else {
			now_playing.setVisibility(View.GONE);
		}

		// AlbumName
		txt_album = (TextView) convertView.findViewById(R.id.playlist_item);
		txt_album.setText(mAlbum.getName());
		// song count
		txt_count = (TextView) convertView.findViewById(R.id.playlist_count);
		// In local-only mode remote songs are left out of the count: an album with 12 songs, 5 of
		// them remote, shows 7.
		if(CytevelApplication.isLocalOnly(context))
			txt_count.setText(String.valueOf(mAlbum.getSongsCount()-mAlbum.getRemoteSongCount()));
		else
			txt_count.setText(String.valueOf(mAlbum.getSongsCount()));
		// background color
		convertView.setBackgroundResource(bColor);

		// The last position in the adapter shows the closing separator and hides the normal one,
		// and every other row does the reverse; with 10 items, only position 9 is last.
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
		// Builds the extras under plain string keys: album mode, this album as parent, a
		// SongContainerSource over it as list source and the breadcrumb type name; whatever reads
		// them has to use the same spellings.
		final Intent intent = new Intent(context, SongListActivity.class);

		final Bundle bundle = new Bundle();
		bundle.putInt("com.predictsystems.PlaylistActivity.VIEW_MODE", SongContainerActivity.ALBUM_MODE);
		intent.setAction("com.predictsystems.player.VIEW_ALBUMS");
		bundle.putSerializable("com.predictsystems.ListActivity.PARENT_ITEM", mAlbum);


		bundle.putSerializable("com.predictsystems.ListActivity.LIST_SOURCE",new SongContainerSource(mAlbum));

		bundle.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());

		intent.putExtras(bundle);
		// Starts through the activity's breadcrumb-aware method with the default request code.
		context.startActivityForResultWithBreadCrumb(intent, AbstractCytevelActivity.DEFAULT_REQUEST_CODE);
	}

	@Override
	public void renderEmptyView(int position, ListAdapter listAdapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener listener,
			View convertView) {
		// Placeholder row: artist and count are cleared, the name reads "Loading...", and both
		// separators are hidden whatever the position; the icon and now-playing marker are left as
		// they were.
		TextView txt_artist = (TextView) convertView.findViewById(R.id.artist_item);
		txt_artist.setText(null);
		TextView txt_album = (TextView) convertView.findViewById(R.id.playlist_item);
		txt_album.setText("Loading...");
		TextView txt_count = (TextView) convertView.findViewById(R.id.playlist_count);
		txt_count.setText(null);
		View sep = convertView.findViewById(R.id.song_separator_down);
		View last_separator=convertView.findViewById(R.id.last_elem_separator);
		sep.setVisibility(View.GONE);
		last_separator.setVisibility(View.GONE);

	}

	@Override
	public void renderSearchView(int position, ListAdapter listAdapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener listener,
			View convertView) {
		// Uses the same last-row separator rule as renderView, then fills the two search lines
		// with the album name and the word "album".
		View sep = convertView.findViewById(R.id.song_separator_down);
		View last_separator=convertView.findViewById(R.id.last_elem_separator);
		if(position == listAdapter.getCount() -1){
			sep.setVisibility(View.GONE);
			last_separator.setVisibility(View.VISIBLE);
		}else{
			sep.setVisibility(View.VISIBLE);
			last_separator.setVisibility(View.GONE);
		}
		TextView line_1 = (TextView) convertView.findViewById(R.id.search_line_1);
		TextView line_2 = (TextView) convertView.findViewById(R.id.search_line_2);
		ImageView image = (ImageView)convertView.findViewById(R.id.row_item_icon);
		image.setBackgroundResource(R.drawable.library_menu_albums_icon_selector);
		line_1.setText(mAlbum.getName());
		line_2.setText("album");
		// findViewById returns null when the layout has no such view, so the cloud icon is hidden
		// only where it exists.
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
		// A search hit first calls BreadCrumbTrail.retainToLibrary and then reuses the normal
		// click path, so both open the same album screen.
		BreadCrumbTrail.retainToLibrary();
		onItemClick(context, l, v, position, id);
	}

	@Override
	public void onSearchAddToPlaylistClicked(
			AbstractCytevelActivity context, AdapterView<?> l, View v,
			int position, long id) {
	}

}
