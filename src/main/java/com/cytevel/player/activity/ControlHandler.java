package com.cytevel.player.activity;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevel.guiutil.TimerListener;
import com.cytevel.player.R;

import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Song;

import java.util.ArrayList;

/**
 * Links the controls menu's meta info and similar-song views to player events, swipe gestures and
 * timer ticks. Only the song load event updates the views; the other player callbacks are empty.
 */
public class ControlHandler implements SongActionListener, GestureOverlayView.OnGesturePerformedListener, TimerListener {

	private static final int SONG = 1;
	private static final int ARTIST = 2;
	private static final int ALBUM = 3;
	private int state = SONG;
	private final TextView mMetaInfoArtist;
	private final TextView mMetaInfoSong;
	private final TextView mMetaInfoAlbum;
	private final ImageView mMetaInfoIcon;
	private final ControlsMenu mControlsMenu;
	private final TextView mFirstSongTitle;
	private final TextView mFirstSongAlbum;
	private final TextView mSecondSongTitle;
	private final TextView mSecondSongAlbum;
	private final GestureLibrary mLibrary;
	/**
	 * The current song.
	 */
	private Song mSong;
	
	/**
	 * All views are looked up once. The album and artist views may be null in layouts with a
	 * single meta info line, and later methods check for this.
	 */
	public ControlHandler( ControlsMenu controlsMenu ) {
		mControlsMenu = controlsMenu;
		
		mMetaInfoSong = (TextView) controlsMenu.findViewById( R.id.metainfo_song );
		mMetaInfoArtist = (TextView) controlsMenu.findViewById( R.id.metainfo_artist );
		mMetaInfoAlbum = (TextView) controlsMenu.findViewById( R.id.metainfo_album );
		mMetaInfoIcon = (ImageView) controlsMenu.findViewById( R.id.song_metadata_icon );

		mFirstSongTitle = (TextView) mControlsMenu.findViewById( R.id.similartosong );
		mFirstSongAlbum = (TextView) mControlsMenu.findViewById( R.id.similartoalbum );
		mSecondSongTitle = (TextView) mControlsMenu.findViewById( R.id.similartosong2 );
		mSecondSongAlbum = (TextView) mControlsMenu.findViewById( R.id.similartoalbum2 );
		
		mLibrary = GestureLibraries.fromRawResource( mControlsMenu, R.raw.gestures);
		// The library must be loaded here, before onGesturePerformed calls recognize on it.
		mLibrary.load();
		GestureOverlayView gestureOverlayView = (GestureOverlayView)mControlsMenu.findViewById(R.id.gestures);
		gestureOverlayView.addOnGesturePerformedListener( this );
	}
	
	public void updateControls( Song song ) {
		// The song is stored even when null, so onTick stops cycling. The labels keep their
		// previous text.
		mSong = song;
		
		if ( song != null ) {
			// The single meta line starts its cycle over at the song.
			state = SONG;
			if (mMetaInfoIcon != null) {
				mMetaInfoIcon.setBackgroundResource(R.drawable.song_metainfo_song);
			}
			mMetaInfoSong.setText(song.getName());
			if (mMetaInfoAlbum != null) {
				mMetaInfoAlbum.setText(song.getAlbum().getName());
			}
			if (mMetaInfoArtist != null) {
				mMetaInfoArtist.setText(song.getArtist().getName());
			}
		}
	}

	/**
	 * Needs an array of at least two elements. A null entry blanks its row, and a null array
	 * leaves both rows unchanged.
	 */
	protected void setSimilarSongs(Song[] songs) {
		if (songs != null) {
			if (songs[0] == null) {
				mFirstSongTitle.setText("");
				mFirstSongAlbum.setText("");
			} else {
				mFirstSongTitle.setText(songs[0].getName());
				mFirstSongAlbum.setText(" | " + songs[0].getAlbum());
			}
			if (songs[1] == null) {
				mSecondSongTitle.setText("");
				mSecondSongAlbum.setText("");
			} else {
				mSecondSongTitle.setText(songs[1].getName());
				mSecondSongAlbum.setText("  | " + songs[1].getAlbum());
			}
		}
	}
	
	public void onSongLoaded(Song song) {
		updateControls( song );
	}

	public void onSongStopped(Song song) {
	}
	
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
		
		// Only the first prediction is checked, because recognize returns predictions sorted by
		// score. Scores of 1.0 or lower, and unknown names, do nothing.
		if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);

			if (prediction.score > 1.0) {
				if (prediction.name.equals("forward")) {
					mControlsMenu.getService().getSongPlayer().playNextSong(true);
				} else if (prediction.name.equals("backward")) { 
					mControlsMenu.getService().getSongPlayer().playPrevSong();
				}
			}
		}
	}

	@Override
	public void onSongPaused(Song song) {
	}

	@Override
	public void onSongResumed(Song song) {
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onTick(long count) {
		// Only the single meta info line exists: cycle it through song, artist and album every other tick
		if (mMetaInfoAlbum != null || mMetaInfoArtist != null 
			|| mSong == null || count % 2 != 0) {
			return;
		}

		// state records what the line shows right now; it starts at SONG to match updateControls.
		// With the parity guard, ticks 0, 2 and 4 show the artist, the album and then the song
		// again.
		switch (state) {
		case SONG:
			mMetaInfoSong.setText(mSong.getArtist().getName());
			mMetaInfoIcon.setBackgroundResource(R.drawable.song_metainfo_artist);
			state = ARTIST;
			break;
		case ARTIST:
			state = ALBUM;
			mMetaInfoIcon.setBackgroundResource(R.drawable.song_metainfo_album);
			mMetaInfoSong.setText(mSong.getAlbum().getName());
			break;
		case ALBUM:
			state = SONG;
			mMetaInfoIcon.setBackgroundResource(R.drawable.song_metainfo_song);
			mMetaInfoSong.setText(mSong.getName());
			break;
		}
	}

	@Override
	public void onSongStreamingUpdate(Song song, long off, long len) {
	}	
	
	@Override
	public void onStreamingStatus(boolean status, Song song) {}
	
	@Override
	public void onSongPlayed(int index, Song song) {
	
	}
}
