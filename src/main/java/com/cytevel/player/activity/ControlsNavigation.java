package com.cytevel.player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.cytevel.player.R;
import com.cytevel.player.service.CytevelService;
import com.cytevel.util.Formatter;

import cytevel.javacore.JavaCore;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Song;

/**
 * Handles an activity's transport buttons and redraws them on player events. The repeat button
 * does one of three things: it toggles the similar-songs panel, cycles the repeat mode, or opens
 * the now-playing screen. Which one depends on the view mode and the song generator.
 */
public class ControlsNavigation implements View.OnClickListener, SongActionListener {
	public static final int NOW_PLAYING_VIEW = 2;
	public static final int THUMB_VIEW = 1;
	private final AbstractCytevelActivity mActivity;
	private final ImageView mPauseButton;
	private final ImageView mSkipbButton;
	private final ImageView mSkipfButton;
	private final ImageView mTwitterButton;
	private final ImageView mRepeatSimilarButton;
	private final CytevelService.InstinctiveSongPlayer mSongPlayer;
	private final View mLayout;
	private final View mSimilarToLayout;
	private static final String TAG = "ControlsNavigation"; 
	private final int mViewMode;
	private final UpdateGuiHandler mHandler = new UpdateGuiHandler();
	/**
	 * Player callbacks are forwarded here, so the views are updated on the looper of the thread
	 * that built this object, whichever thread the player calls from.
	 */
	private class UpdateGuiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			updateControls();
			// Turns the skip buttons back on after onClick turned them off, now that the player
			// has reported an event.
			setNavigationButtons( true );
		}
	};

	public ControlsNavigation(AbstractCytevelActivity activity, int viewMode) {
		mActivity = activity;
		mSongPlayer = activity.getSongPlayer();
		mViewMode = viewMode;

		mPauseButton = (ImageView) mActivity.findViewById( R.id.pause );
		mSkipbButton = (ImageView) mActivity.findViewById( R.id.skipb );
		mSkipfButton = (ImageView) mActivity.findViewById( R.id.skipf );
		mTwitterButton = (ImageView) mActivity.findViewById( R.id.timerbutton );
		mRepeatSimilarButton = (ImageView) mActivity.findViewById( R.id.repeatbutton );
		mLayout = mActivity.findViewById( R.id.control_thumbs_layout );
		
		mPauseButton.setOnClickListener(this);
		mSkipbButton.setOnClickListener( this );
		mSkipfButton.setOnClickListener( this );
		mTwitterButton.setOnClickListener( this );
		mRepeatSimilarButton.setOnClickListener( this );
	
		mSimilarToLayout = mActivity.findViewById( R.id.similartolayout );
		// In the now-playing view, the generator sets the button's role: "smart shuffle" shows the
		// similar panel, and anything else shows the repeat icon.
		if ( mViewMode == NOW_PLAYING_VIEW ) {
			if ( mSongPlayer.getSongGeneratorType().equals( "smart shuffle" ) ) {
				mSimilarToLayout.setVisibility( View.VISIBLE );
				mRepeatSimilarButton.setImageResource( R.drawable.controls_similarto_visible_icon_selector );
			} else {
				mSimilarToLayout.setVisibility( View.GONE );
				setRepeatIcon( mSongPlayer.getRepeatMode() );
			}
		} else {
			mRepeatSimilarButton.setImageResource( R.drawable.controls_thumb_nowplaying_icon_selector );
		}
		updateControls();
	}

	/**
	 * Repeat modes 0, 1 and 2 each have an icon. Any other value leaves the icon unchanged.
	 */
	private void setRepeatIcon( int repeat_mode ) {
		switch ( repeat_mode ) {
		case 0:
			mRepeatSimilarButton.setImageResource( R.drawable.controls_repeat_icon_selector );
			break;
		case 1:
			mRepeatSimilarButton.setImageResource( R.drawable.controls_repeat_all_icon_selector );
			break;
		case 2:
			mRepeatSimilarButton.setImageResource( R.drawable.controls_repeat_once_icon_selctor );
			break;
		}
	}

	private void pauseResume() {
		// state 4: paused
		if (mSongPlayer.getState() == 4) {
			mSongPlayer.resume();
		} else {
			mSongPlayer.pause();
		}
	}

	private void clickSimilar() {
		if ( mViewMode == NOW_PLAYING_VIEW ) {
			if ( mSongPlayer.getSongGeneratorType().equals( "smart shuffle" ) ) {
				int visibility = mSimilarToLayout.getVisibility();
				// Only INVISIBLE counts as hidden. Hiding uses INVISIBLE, so the panel keeps its
				// space in the layout.
				if( visibility == View.INVISIBLE ) {
					mRepeatSimilarButton.setImageResource( R.drawable.controls_similarto_visible_icon_selector );
					mSimilarToLayout.setVisibility( View.VISIBLE );
				} else {
					mSimilarToLayout.setVisibility( View.INVISIBLE );
					mRepeatSimilarButton.setImageResource( R.drawable.controls_similarto_unvisible_icon_selector );
				}
			} else  {
				// The mode is changed first and then read back, so the icon shows the player's new
				// mode.
				mSongPlayer.changeRepeatMode();
				setRepeatIcon( mSongPlayer.getRepeatMode() );
			}
		} else {
			Intent intent = new Intent( "com.predictsystems.player.VIEW_CONTROLS_MENU" );
			Bundle extras = new Bundle();
			extras.putString( "com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.NOW_PLAYING.toString() );
			extras.putBoolean( "com.predictsystems.controlmenu.PLAY", true );
			intent.putExtras( extras );
			// CLEAR_TOP brings back an existing controls menu in the task and closes the
			// activities above it, instead of stacking another copy.
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			mActivity.startActivity( intent );
		}
	}

	public void updateControls() {
		if ( mSongPlayer.getCurrentSong() != null ) {
			mLayout.setVisibility( View.VISIBLE );
			if (mSongPlayer.getState() == 4) {
				mPauseButton.setImageResource(R.drawable.controls_play_button_selector);
			} else {
				mPauseButton.setImageResource(R.drawable.controls_pause_button_selector);
			}
		} else {
			mLayout.setVisibility( View.GONE );
		}
		// Sharing needs a user id. onClick also checks for an account separately.
		mTwitterButton.setEnabled( JavaCore.getUserId() != null );
	}

	public void onClick(View v) {
		if (v.equals(mSkipbButton) ) {
			// The skip buttons stay off until the next player event re-enables them, so repeated
			// taps do not queue several skips.
			setNavigationButtons( false );
			mSongPlayer.playPrevSong();
		}
		if (v.equals(mSkipfButton) ) {
			setNavigationButtons( false );
			mSongPlayer.playNextSong( true );
		}
		if (v.equals(mPauseButton) ) {
			pauseResume();
		}

		if (v.equals(mTwitterButton) ) {
			if(JavaCore.getAccount() != null){
				Intent i = new Intent("com.cytevel.SHARE");
				Bundle b = new Bundle();
				b.putSerializable("song", mSongPlayer.getCurrentSong());
				b.putString("message", Formatter.formatShareSong(mSongPlayer.getCurrentSong()));
				i.putExtras(b);
				mActivity.startActivity(i);
			} else {
				Intent intent = new Intent( "com.cytevel.CREATEACCOUNT" );
				mActivity.startActivity( intent );
			}
		}
		
		if (v.equals(mRepeatSimilarButton) ) {
			clickSimilar();
		}
	}
	
	@Override
	public void onSongPlayed(int i, Song song) {
		mHandler.sendEmptyMessage( 1 );
	}

	@Override
	public void onSongLoaded(Song song) {
		mHandler.sendEmptyMessage( 1 );
	}

	@Override
	public void onSongPaused(Song song) {
		mHandler.sendEmptyMessage( 1 );
	}

	@Override
	public void onSongResumed(Song song) {
		mHandler.sendEmptyMessage( 1 );
	}

	@Override
	public void onSongStopped(Song song) {
		mHandler.sendEmptyMessage( 1 );
	}

	private void setNavigationButtons( boolean enabled ) {
		mSkipbButton.setEnabled( enabled );
		mSkipfButton.setEnabled( enabled );
	}

	@Override
	public void onSongStreamingUpdate(Song song, long off, long len) {}

	@Override
	public void onStreamingStatus(boolean status, Song song) {}
}
