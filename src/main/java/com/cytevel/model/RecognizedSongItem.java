/*
 * Draws a recognized song as a list row and opens its details screen when tapped. The row shows
 * the title, the artist and a separator pair, with the duration field hidden. The thumbnail comes
 * from the ArtworkManager cache at 44 density-scaled pixels, or is requested asynchronously
 * through the caller's listener. A click passes the song under the "song" key to
 * RecognizedSongDetailsActivity. Search rendering and search clicks do nothing.
 */
package com.cytevel.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cytevel.player.R;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.player.activity.RecognizedSongDetailsActivity;
import com.cytevel.util.ArtworkManager;
import com.cytevel.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.RecognizedSong;

public class RecognizedSongItem extends ListviewItem<RecognizedSong> {

	private static final long serialVersionUID = 2967851440999692149L;
	private final RecognizedSong mSong;

	public RecognizedSongItem(RecognizedSong s) {
		super(s);
		mSong = s;
	}

	@Override
	public void renderView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		TextView song_title;
		TextView album_artist;
		View imageView;  
		// Thumbnail size is 44 times the screen density, truncated to int, e.g. density 1.5 gives
		// 66 by 66 pixels and 2.0 gives 88 by 88.
		final double density = context.getResources().getDisplayMetrics().density;

		ArtworkManager mgr = ArtworkManager.getInstance();
		
		song_title = (TextView) v.findViewById(R.id.song_item);
		song_title.setText(mSong.getName());
		
		imageView = v.findViewById(R.id.row_item_icon);
		
		// release the bitmap previously set on this row
		Drawable background = imageView.getBackground();
		if (background instanceof BitmapDrawable) {
			// The reused row may still hold another song's bitmap, which is returned to the
			// manager before it is replaced.
			mgr.releaseBitmap(((BitmapDrawable) background).getBitmap());
		}

		// The default cover goes in first, so a cache miss shows the placeholder rather than the
		// previous song's art.
		imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
		
		if(mSong.getCoverArt()!=null){
			String key = mSong.getCoverArt();
			if (key != null) {
				// A cache hit is shown at once; a miss asks the manager to decode the art and
				// report it to listener, leaving the placeholder in place for now.
				Bitmap cached = mgr.getCachedBitmap(key,
						(int) (44 * density), (int) (44 * density));
				if (cached != null)
					imageView.setBackgroundDrawable(new BitmapDrawable(cached));
				else
					mgr.requestArtwork(
							key,
							(int) (44 * density),
							(int) (44 * density), listener);
			}
		}
		
		View duration = v.findViewById(R.id.song_item_duration);
		// Recognized songs show no duration; INVISIBLE rather than GONE keeps the title and artist
		// aligned with other rows.
		duration.setVisibility(View.INVISIBLE);
		
		album_artist = (TextView)v.findViewById(R.id.artist_item);
		if(album_artist!=null)
			album_artist.setText(mSong.getArtistName());

		View sep = v.findViewById(R.id.song_separator_down);
		View last_separator = v.findViewById(R.id.last_elem_separator);
		// Same last-row rule as other rows: the final position shows only the closing separator,
		// every other row only the inner one.
		if(position == adapter.getCount() -1){
			sep.setVisibility(View.GONE);
			last_separator.setVisibility(View.VISIBLE);
		}
		else{
			sep.setVisibility(View.VISIBLE);
			last_separator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AbstractCytevelActivity mContext, AdapterView<?> l, View v,
			int position, long id) {
		Intent intent = new Intent(mContext,
				RecognizedSongDetailsActivity.class);
		Bundle bundle = new Bundle();
		// The song object itself travels in the extras, which compiles because RecognizedSong is
		// Serializable.
		bundle.putSerializable("song", mSong);
		intent.putExtras(bundle);
		// Uses the breadcrumb variant without a result, unlike playlist clicks.
		mContext.startActivityWithBreadCrumb(intent);

	}
	
	@Override
	public void renderEmptyView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		final CharSequence song_title;
		TextView album_artist;
		
		// Loading placeholder; the duration stays hidden, the artist is cleared and both
		// separators are hidden, but the icon is not reset.
		song_title = "Loading...";
		((TextView) v.findViewById(R.id.song_item)).setText(song_title);
		
		View duration = v.findViewById(R.id.song_item_duration);
		duration.setVisibility(View.INVISIBLE);
		
		album_artist = (TextView)v.findViewById(R.id.artist_item);
		if(album_artist!=null)
			album_artist.setText(null);
		
		View sep = v.findViewById(R.id.song_separator_down);
		View last_separator = v.findViewById(R.id.last_elem_separator);
		sep.setVisibility(View.GONE);
		last_separator.setVisibility(View.GONE);
	}

	@Override
	public void renderSearchView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		// no search, just view
		
	}

	@Override
	public void renderEmptySearchView(int position, ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		
	}

	/**
	 * Search clicks are ignored for recognized songs.
	 */
	@Override
	public void onSearchedItemClicked(AbstractCytevelActivity mContext, AdapterView<?> l, View v,
			int position, long id) {
		
	}

	@Override
	public void onSearchAddToPlaylistClicked(AbstractCytevelActivity mContext, AdapterView<?> l, View v,
			int position, long id) {
		// no implementation
	}

}
