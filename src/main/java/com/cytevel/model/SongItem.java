/*
 * Draws a song as a list row, as a search row or as a loading row, and starts playback when
 * tapped. The normal row fills the title, a cached or requested 44-density-pixel artwork
 * thumbnail, an optional trash button, duration, artist, a now-playing or downloading indicator,
 * separators and a cloud for synced songs. A click builds a one-song queue with MusicPlayerSource
 * and ListSourceGenerator, installs it on the activity's song player and opens ControlsMenu.
 * Search clicks reset the breadcrumb trail to home first.
 */
package com.cytevel.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cytevel.guiutil.BasicArrayAdapter;
import com.cytevel.model.generators.ListSourceGenerator;
import com.cytevel.model.sources.ListSource;
import com.cytevel.model.sources.MusicPlayerSource;
import com.cytevel.player.R;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.player.activity.BreadCrumbTrail;
import com.cytevel.player.activity.ControlsMenu;
import com.cytevel.util.ArtworkManager;
import com.cytevel.util.ArtworkManager.ArtworkDecodedListener;
import com.cytevel.util.Formatter;

import cytevel.javacore.models.Song;

import java.util.ArrayList;

public class SongItem extends ListviewItem<Song> {

	private static final long serialVersionUID = 7201446486308002065L;
	private static final String TAG = "SongItem";


	public SongItem(Song song) {
		super(song);
	}

	@Override
	public void renderView(int position, ListAdapter adapter,
			AbstractCytevelActivity context, ArtworkDecodedListener listener, View v) {
		View imageView;  
		// Thumbnails are requested at 44 times density pixels, e.g. density 3.0 gives 132 by 132.
		final double density = context.getResources().getDisplayMetrics().density;

		ArtworkManager mgr = ArtworkManager.getInstance();
		
		final CharSequence song_title;
		TextView duration;
		TextView album_artist;
		
		song_title = getWrappedObject().getName();
		((TextView) v.findViewById(R.id.song_item)).setText(song_title);
		
		imageView = v.findViewById(R.id.row_item_icon);
		// Not every song layout has an icon view, so artwork handling is skipped when it is
		// absent.
		if(imageView!=null){
			// Release memory  if we set some icon before
			Drawable background = imageView.getBackground();
			if (background instanceof BitmapDrawable) {
				mgr.releaseBitmap(((BitmapDrawable) background).getBitmap());
			}
			// set default Image if no cover is available
			imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
			// The artwork's name serves as the ArtworkManager cache key; a song with no artwork
			// keeps the default cover.
			String key;
			if(getWrappedObject().getArtwork()!=null)
				key = getWrappedObject().getArtwork().getName();
			else
				key = null;
			if (key != null) {
				// get bitmap from ArtworkManager
				Bitmap cached = mgr.getCachedBitmap(key,
						(int) (44 * density), (int) (44 * density));
				// Cache hit: draw now; miss: the manager decodes asynchronously and reports to
				// listener while the placeholder stays.
				if (cached != null)
					imageView.setBackgroundDrawable(new BitmapDrawable(cached));
				else
					mgr.requestArtwork(
							key,
							(int) (44 * density),
							(int) (44 * density), listener);
			}else
				imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
			
			
		}
		
		// if remove button is available 
		View trash = v.findViewById(R.id.trash);
		// The trash button exists only in editable layouts; the position goes into its tag at each
		// render so the click removes the row this view currently shows.
		if(trash!=null){
			trash.setFocusable(true);
			trash.setClickable(true);
			trash.setTag(position);
			trash.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Assumes the adapter driving this row is a BasicArrayAdapter; any other
					// adapter would fail this cast when trash is tapped.
					BasicArrayAdapter a = (BasicArrayAdapter) adapter;
					a.myRemove((Integer) v.getTag());
				}
			});
		}
		
		duration = (TextView) v.findViewById(R.id.song_item_duration);
		if(duration!=null)
			duration.setText(Formatter.formatSongDuration((int)(getWrappedObject().getDuration().longValue()/1000))); 
		
		album_artist = (TextView)v.findViewById(R.id.artist_item);
		if(album_artist!=null)
			album_artist.setText(getWrappedObject().getArtist().getName());

		Song cur_song = context.getSongPlayer().getCurrentSong();
		View now_playing_icon = v.findViewById(R.id.now_playing_icon);
		boolean showIcon = false;

		// Being the player's current song wins over downloading; only the downloading branch
		// starts the animation of its background drawable.
		if (getWrappedObject().equals(cur_song)){
			now_playing_icon
					.setBackgroundResource(R.drawable.now_playing_icon_selector);
			showIcon = true;
		}
		else if(context.getService().isSongDownloading(getWrappedObject())){
			showIcon = true;
			now_playing_icon
					.setBackgroundResource(R.drawable.downloading_song_indicator);
			((AnimationDrawable)now_playing_icon.getBackground()).start();
		}
		
		// GONE collapses the indicator slot when the song is neither playing nor downloading,
		// including on reused rows that showed one before.
		if(showIcon)
			now_playing_icon.setVisibility(View.VISIBLE);
		else
			now_playing_icon.setVisibility(View.GONE);

		View sep = v.findViewById(R.id.song_separator_down);
		View last_separator = v.findViewById(R.id.last_elem_separator);
		if(position == adapter.getCount() -1){
			sep.setVisibility(View.GONE);
			last_separator.setVisibility(View.VISIBLE);
		}
		else{
			sep.setVisibility(View.VISIBLE);
			last_separator.setVisibility(View.GONE);
		}
		
		View cloud = v.findViewById(R.id.song_remote_cloud);
		if(cloud!=null)
			cloud.setVisibility((getWrappedObject().getSyncPoint()!=null?View.VISIBLE:View.INVISIBLE));
		
	}

	@Override
	public void onItemClick(AbstractCytevelActivity mContext, AdapterView<?> l, View v,
			int position, long id) {
		// select this song play this song and move to player view
				ArrayList<Integer> ids = new ArrayList<Integer>();

				// The queue holds only this song's id, so playback covers just this one track.
				ids.add(getWrappedObject().getId());

				ListSource<SongItem> playSource = new MusicPlayerSource(ids);
				ListSourceGenerator gen = new ListSourceGenerator(getWrappedObject(), "list",
						mContext.getDataBaseAdapter(), playSource, 1);
				// Starts the generator at the first entry, which is the only one.
				gen.setPosition(0);
				// The generator must be installed on the player before ControlsMenu opens.
				mContext.getSongPlayer().setNextSongGenerator(gen);

				// Resets the repeat mode to 0 for this single-song queue.
				mContext.getSongPlayer().setRepeatMode(0);

				Intent intent = new Intent(mContext, ControlsMenu.class);

				Bundle bundleExtras = new Bundle();

				// Tells ControlsMenu which breadcrumb handling to use, passed as the enum's string
				// form.
				bundleExtras.putString(
						"com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL",
						BreadCrumbTrail.Type.BREADCRUMB.toString());

				intent.putExtras(bundleExtras);

				mContext.startActivityWithBreadCrumb(intent);
	}

	@Override
	public void renderEmptyView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		View imageView;
		final CharSequence song_title;
		TextView duration;
		TextView album_artist;
		
		imageView = v.findViewById(R.id.row_item_icon);
		// Resets every field a real render sets, so a reused row shows no stale song data while
		// loading; the now-playing view is assumed present.
		if(imageView!=null)
			imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
		
		song_title = "Loading...";
		((TextView) v.findViewById(R.id.song_item)).setText(song_title);
		
		duration = (TextView) v.findViewById(R.id.song_item_duration);
		if(duration!=null)
			duration.setText(null);
		
		album_artist = (TextView)v.findViewById(R.id.artist_item);
		if(album_artist!=null)
			album_artist.setText(null);

		View now_playing_icon = v.findViewById(R.id.now_playing_icon);
		now_playing_icon.setVisibility(View.GONE);

		
		v.findViewById(R.id.song_separator_down).setVisibility(View.GONE);
		v.findViewById(R.id.last_elem_separator).setVisibility(View.GONE);

		
	}

	@Override
	public void renderSearchView(int position,
			ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		// The search layout uses two text lines and a generic songs icon instead of artwork, so no
		// bitmap is requested or released here.
		TextView line_1 = (TextView) v.findViewById(R.id.search_line_1);
		TextView line_2 = (TextView) v.findViewById(R.id.search_line_2);
		ImageView image = (ImageView) v.findViewById(R.id.row_item_icon);
		CharSequence song_title = getWrappedObject().getName();
		CharSequence artist = getWrappedObject().getArtistName();
		line_1.setText(song_title);
		line_2.setText(artist);
		image.setBackgroundResource(R.drawable.library_menu_songs_icon_selector);
		
		View sep = v.findViewById(R.id.song_separator_down);
		View last_separator = v.findViewById(R.id.last_elem_separator);
		// Same last-row separator rule as the normal row, based on the adapter's count.
		if(position == adapter.getCount() -1){
			sep.setVisibility(View.GONE);
			last_separator.setVisibility(View.VISIBLE);
		}
		else{
			sep.setVisibility(View.VISIBLE);
			last_separator.setVisibility(View.GONE);
		}
		
		View cloud = v.findViewById(R.id.song_remote_cloud);
		if(cloud!=null)
			cloud.setVisibility((getWrappedObject().getSyncPoint()!=null?View.VISIBLE:View.INVISIBLE));
	}

	@Override
	public void renderEmptySearchView(int position,
			ListAdapter adapter, AbstractCytevelActivity context,
			ArtworkDecodedListener listener, View v) {
		
	}

	@Override
	public void onSearchedItemClicked(AbstractCytevelActivity mContext,
			AdapterView<?> l, View v, int position, long id) {
		// Unlike playlists, which trim the trail to the library, a searched song trims it to home
		// before playback starts.
		BreadCrumbTrail.retainToHome();
		onItemClick(mContext, l, v, position, id);
		
		
	}

	@Override
	public void onSearchAddToPlaylistClicked(AbstractCytevelActivity mContext,
			AdapterView<?> l, View v, int position, long id) {
		// not implemented
		
	}

}
