package com.cytevel.player.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevel.player.R;
import com.cytevel.util.ArtworkManager;

import cytevel.javacore.models.RecognizedSong;

/**
 * Shows the recognized song of the "song" extra: title, artist, album and artwork. The artwork
 * may still be downloading when the screen opens; the capture screen broadcasts its path when it
 * arrives. A song without a title shows the not-recognized layout instead.
 */
public class RecognizedSongDetailsActivity extends AbstractCytevelActivity {

	public static final String ACTION_ARTWORK_DOWNLOADED = "com.predictsystems.player.activity.Recognize.ARTWORK_DOWNLOADED";

	private RecognizedSong mSong;

	/** null on the not-recognized layout */
	private ImageView mAlbumPicture;

	private final BroadcastReceiver mArtworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showArtwork(intent.getStringExtra("artwork"));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mSong = (RecognizedSong) getIntent().getExtras().getSerializable("song");
		if (mSong == null || mSong.getName() == null) {
			setContentView(R.layout.song_not_recognized);
			super.onCreate(savedInstanceState);
			return;
		}
		setContentView(R.layout.song_details);
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.metainfo_song)).setText(mSong.getName());
		((TextView) findViewById(R.id.metainfo_artist)).setText(mSong.getArtistName());
		((TextView) findViewById(R.id.metainfo_album)).setText(mSong.getAlbumName());
		mAlbumPicture = (ImageView) findViewById(R.id.albumpicture);
		showArtwork(mSong.getCoverArt());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAlbumPicture != null) {
			registerReceiver(mArtworkReceiver, new IntentFilter(ACTION_ARTWORK_DOWNLOADED));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAlbumPicture != null) {
			unregisterReceiver(mArtworkReceiver);
		}
	}

	/**
	 * Reads the artwork the way list rows do (a content URI or a path under the storage
	 * directory) at the now-playing size. A missing or unreadable file keeps the default cover.
	 */
	private void showArtwork(String coverArt) {
		if (coverArt != null) {
			final float density = getResources().getDisplayMetrics().density;
			Bitmap bitmap = ArtworkManager.getInstance().getBitmap(coverArt, (int) (340 * density),
					(int) (340 * density));
			if (bitmap != null) {
				mAlbumPicture.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	protected int getTitleIconId() {
		return 0;
	}

	/**
	 * The trail names the song.
	 */
	@Override
	protected String getTitle(Bundle b) {
		return mSong != null ? mSong.getName() : super.getTitle(b);
	}
}
