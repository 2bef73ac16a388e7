/*
 * Tapping the capture view pauses the player, starts an AudioCapture and starts a tick thread that
 * posts UPDATE_PROGRESS about every 10 ms. After more than 1500 ticks the handler stops the
 * recorder, resumes the player and moves to ANALYZING. The recorder's finish callback sends the
 * clip in a RecognizeSongTask tagged with a rising request id. The recognition callbacks post
 * messages rather than touching views, and replies with an older id, after cancelation or outside
 * ANALYZING are dropped. A found song opens its detail screen, while a null song or a lost
 * connection shows the not-recognized text.
 */
package com.cytevel.player.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevel.handler.StatusHandler;
import com.cytevel.media.AudioCapture;
import com.cytevel.player.R;
import com.cytevel.player.service.CytevelService;
import com.cytevel.player.view.CaptureRecordingView;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.tasks.RecognizeSongTask;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

/**
 * Records a short audio clip, sends it for recognition and shows the result. The state runs IDLE,
 * then RECORDING, then ANALYZING, then back to IDLE. A failed capture sets ERROR, which its
 * handling turns back to IDLE.
 */
public class IdentifyMusicActivity extends AbstractCytevelActivity
		implements View.OnClickListener, AudioCapture.OnRecordFinishListener,
		RecognizeSongTask.RecognizeSongListener, AudioCapture.RecordVolumeListener {

	private static final String TAG = "IdentifyMusicActivity";

	/* Activity States */

	private static final int IDLE = 0;
	private static final int RECORDING = 1;
	private static final int ANALYZING = 2;
	private static final int ERROR = 3;

	/* Messages */

	public static final int UPDATE_PROGRESS = 1;
	/**
	 * Carries the RecognizedSong, which may be null, in the message bundle under the key "song".
	 */
	public static final int SONG_RECOGNIZED = 2;
	public static final int UNABLE_RECORDING = 3;
	public static final int NO_CONNECTION = 4;

	/* Configuration State */

	private int mButtonBackground = -1;

	/* Common Variables */

	private int mPassedTime;
	/**
	 * Raised once per finished recording, and callbacks compare their requestId with it so that
	 * only replies for the latest clip act. It is static, so the counter is shared by every
	 * instance of this activity.
	 */
	private static int mRequestId = 0;
	private int mState;
	/**
	 * Set once a result or a connection failure has been handled, so later replies for the same
	 * request are ignored. A new recording clears it.
	 */
	private boolean mCanceled;
	private AudioCapture mRecorder;

	/* GUI Variables */

	private CaptureRecordingView mCaptureRecordingView;
	private TextView mHistoryCount;
	private View mHistory;
	private TextView mCaptureNotRecognized;
	private ProgressBar mCaptureVolumeIndicator;

	/**
	 * Tick thread of the current take. It keeps running through ANALYZING and is stopped on a
	 * result, a connection failure, a failed capture or destroy.
	 */
	private static SecondCountDownRunner mRunner;

	private boolean isPlayerPaused = false;

	/**
	 * Counted in ticks, not milliseconds. With a 10 ms sleep per tick, 1500 ticks make a recording
	 * last at least about 15 seconds.
	 */
	private static final int TOTAL_REC_TIME = 1500;
	/**
	 * Volume window for the indicator: readings at or below 130 show an empty bar, and 250 maps to
	 * the bar's max of 100.
	 */
	private static final int MIN_VALUE = 130;
	private static final int MAX_VALUE = 250;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.identifymusic);
		super.onCreate(savedInstanceState);

		// Kept so that onConfigurationChanged can reapply whichever background is current.
		mButtonBackground = R.drawable.capture_identify_button_puls;
		mCaptureRecordingView = (CaptureRecordingView) findViewById(R.id.capture_recording);
		mHistoryCount = (TextView) findViewById(R.id.capture_HistoryCount);
		mPassedTime = 0;
		mCaptureNotRecognized = (TextView) findViewById(R.id.capture_not_recognized);
		mHistory = findViewById(R.id.capture_history);

		mCaptureRecordingView.setOnClickListener(this);
		mHistory.setOnClickListener(this);

		mState = IDLE;
		mCanceled = false;

		mCaptureVolumeIndicator = (ProgressBar) findViewById(R.id.capture_indicator);
		// Volume readings are scaled into 0..100 by onRecordVolume.
		mCaptureVolumeIndicator.setMax(100);
	}

	@Override
	public void onServiceConnect(CytevelService service) {
		super.onServiceConnect(service);
		// Loads the history count on a background thread once the service is connected.
		GetCountAsyncTask task = new GetCountAsyncTask();
		task.execute();
	}

	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_capture_icon_selector;
	}

	@Override
	public void OnRecordFinish(ByteArrayOutputStream data, final int frequency) {

		// A null clip means the capture failed. UNABLE_RECORDING then puts the activity in ERROR,
		// which resets it.
		if (data == null) {
			Message msg = obtainMessage();
			msg.what = UNABLE_RECORDING;
			abstractSendMessage(msg);
			return;
		}

		// Each clip gets a new id, so replies to any earlier clip fail the id check in the
		// callbacks.
		mRequestId++;
		RecognizeSongTask task = new RecognizeSongTask(getService().getJavaCore(), mRequestId, data.toByteArray(), frequency, "B", this) {

			@Override
			public void onNoConnection() {
				// Posts a message instead of changing views here, leaving the UI change to
				// abstractHandleMessage.
				Message msg = IdentifyMusicActivity.this.obtainMessage();
				msg.what = NO_CONNECTION;
				IdentifyMusicActivity.this.abstractSendMessage(msg);
			}
			
		};

		task.recognize();
	}

	@Override
	public void onResponseReceived(RecognizedSong song, int requestId) {
		// check if reponse still valid
		if (mRequestId != requestId) {
			return;
		}

		// Dropped once a result or a connection failure for this take has already been handled.
		if (mCanceled) {
			return;
		}

		// Replies that arrive while still recording, or after the state went back to IDLE, are
		// ignored.
		if (mState != ANALYZING) {
			return;
		}

		Message msg = obtainMessage();
		msg.what = SONG_RECOGNIZED;
		Bundle bundle = new Bundle();

		// Passed through a Bundle so the handler reads it back under the same key. It is null when
		// onError forwards a failure.
		bundle.putSerializable("song", song);
		msg.setData(bundle);

		abstractSendMessage(msg);
	}
	
	@Override
	public void onUploadComplete(int requestId) {
	}

	@Override
	public void abstractHandleMessage(Message msg) {
		switch (msg.what) {

		case UPDATE_PROGRESS:
			if (mState == RECORDING) {

				// Counted only while recording. Ticks that arrive during ANALYZING only redraw the
				// view.
				mPassedTime++;
				
				// True on the 1501st tick. The view then switches to the identifying look, the
				// recorder is stopped and the player resumes before the state moves to ANALYZING.
				if (mPassedTime > TOTAL_REC_TIME) {

					mButtonBackground = R.drawable.capture_identifying_button;
					mCaptureRecordingView.setBackgroundDrawable(getResources().getDrawable(R.drawable.capture_identifying_button));
					mCaptureVolumeIndicator.setProgress(0);
					
					mRecorder.stop();
					
					resume();

					mState = ANALYZING;

				}
			}
			
			// Redraws on every tick, including while analyzing, until the runner is cancelled.
			mCaptureRecordingView.invalidate();
			break;

		case SONG_RECOGNIZED: {
			Intent intent = new Intent(this,
					RecognizedSongDetailsActivity.class);
			RecognizedSong song = (RecognizedSong) msg.getData().getSerializable("song");
			// Marks the take as handled so later callbacks for it are dropped. It also stops the
			// tick thread and resets the view to its idle look.
			mCanceled = true;
			mState = IDLE;
			mRunner.cancel();
			mCaptureRecordingView.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.capture_identify_button_normal));
			mCaptureRecordingView.restart();
			mCaptureRecordingView.showCircle(false);
			mCaptureVolumeIndicator.setProgress(0);

			// A null song, such as one passed on from onError, shows the not-recognized text
			// instead of opening details.
			if (song != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("song", song);
				intent.putExtras(bundle);
				startActivityWithBreadCrumb(intent);
			} else {
				mCaptureRecordingView.setVisibility(View.INVISIBLE);
				mCaptureNotRecognized.setVisibility(View.VISIBLE);
			}
			break;
		}
		case UNABLE_RECORDING: {
			// ERROR is set first so that onClick takes its reset branch instead of starting a new
			// recording.
			mState = ERROR;
			onClick(mCaptureRecordingView);
			StatusHandler.showToast(StatusHandler.DIALOG_UNABLE_RECORDING, this);
			break;
		}
		case NO_CONNECTION: {
			// Same reset as a null result, followed by a toast about the connection.
			mCanceled = true;
			mState = IDLE;
			mRunner.cancel();
			mCaptureRecordingView.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.capture_identify_button_normal));
			mCaptureRecordingView.restart();
			mCaptureRecordingView.showCircle(false);
			mCaptureVolumeIndicator.setProgress(0);
			mCaptureRecordingView.setVisibility(View.INVISIBLE);
			mCaptureNotRecognized.setVisibility(View.VISIBLE);
			StatusHandler.showToast("Connection problem", this);
			break;
		}
		}

	}

	@Override
	public void onClick(View v) {
		// Only starts from IDLE, and ends a failed capture in ERROR. Taps while recording or
		// analyzing do nothing.
		if (v.equals(mCaptureRecordingView) && mState == IDLE) {
			// Playback is paused before the capture starts.
			pause();

			mRecorder = new AudioCapture();
			mRecorder.setOnRecordFinishListener(this);
			mRecorder.setOnRecordVolumeListener(this);
			mRecorder.start();

			// Cleared so that replies for the coming clip are accepted.
			mCanceled = false;
			mState = RECORDING;
			mPassedTime = 0;
			// A fresh runner for each take. Every path back to IDLE after a take has cancelled the
			// previous runner.
			mRunner = new SecondCountDownRunner();
			new Thread(mRunner).start();

			mButtonBackground = R.drawable.capture_recording_button;
			mCaptureRecordingView.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.capture_recording_button));
			mCaptureRecordingView.showCircle(true);

		} else if (v.equals(mCaptureRecordingView) && mState == ERROR) {
			// A failed capture ends its take: the tick thread stops, the player resumes and the
			// next tap records anew.
			mRunner.cancel();
			mRecorder.stop();
			resume();
			mState = IDLE;
			mCaptureRecordingView.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.capture_identify_button_normal));
			mCaptureRecordingView.restart();
			mCaptureRecordingView.showCircle(false);
			mCaptureVolumeIndicator.setProgress(0);
		} else if (v.equals(mHistory)) {

			// Opens the recognized-songs list, passing view mode 4 and filter false as extras.
			Intent intent = new Intent("com.predictsystems.player.VIEW_RECOGNIZED");
			Bundle bundle = new Bundle();

			bundle.putInt("com.predictsystems.PlaylistActivity.VIEW_MODE", 4);

			bundle.putBoolean("filter", false);

			intent.putExtras(bundle);

			startActivityWithBreadCrumb(intent);
		}
	}

	@Override
	public void onRecordVolume(double volume) {
		if (mState == RECORDING) {
			// Example: volume 190 gives (190 - 130) / 120 * 100 = 50. Anything at or below 130
			// gives 0, and values above 250 compute past 100.
			int value = (int) ((Math.max(0, volume - MIN_VALUE) / (MAX_VALUE - MIN_VALUE)) * mCaptureVolumeIndicator
					.getMax());
			mCaptureVolumeIndicator.setProgress(value);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The recorder is cancelled here, while a normal take calls stop.
		if (mRecorder != null) {
			mRecorder.cancel();
		}

		if (mRunner != null) {
			mRunner.cancel();
		}

		mRecorder = null;
		mRunner = null;
		mState = IDLE;

		// Resumes playback if this activity paused it in the middle of a recording.
		resume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the remembered drawable after the configuration change.
		mCaptureRecordingView.setBackgroundDrawable(getResources().getDrawable(
				mButtonBackground));
	}

	class SecondCountDownRunner implements Runnable {

		/**
		 * Volatile so that a cancel() made on the UI thread is seen by the loop on the worker
		 * thread.
		 */
		private volatile boolean isRunning = true;

		@Override
		public void run() {
			while (isRunning) {
				Message msg = obtainMessage();
				msg.what = UPDATE_PROGRESS;
				abstractSendMessage(msg);
				try {
					// About 10 ms per tick. An interrupt only cuts one sleep short, and the loop
					// goes on.
					Thread.sleep(10);
				} catch (InterruptedException ex) {
				}
			}
		}

		/**
		 * Ends the loop after its current iteration and does not interrupt the sleep.
		 */
		public void cancel() {
			this.isRunning = false;
		}
	}

	private class GetCountAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Stays null when the query throws, and that null is what reaches the text view.
			String count = null;
			try {
				DataBaseAdapter dbAdapter = getDataBaseAdapter();
				count = String.valueOf(dbAdapter.getRecognizedSongAdapter()
						.getCount(null));
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return count;
		}

		@Override
		protected void onPostExecute(String result) {
			mHistoryCount.setText(result);
		}

	}

	@Override
	public void onArtworkReceived(String artworkPath, int requestId) {
		// Only artwork for the latest request is broadcast, with its path in the extra "artwork".
		if (mRequestId == requestId) {
			Intent intent = new Intent(
					"com.predictsystems.player.activity.Recognize.ARTWORK_DOWNLOADED");

			Bundle data = new Bundle();

			data.putString("artwork", artworkPath);
			intent.putExtras(data);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onError(int error, int requestId) {

		// A failure for the current request is reported as a null song. It goes through the same
		// checks and ends in the not-recognized view.
		if (mRequestId == requestId) {
			onResponseReceived(null, requestId);
		}

	}

	// pauses the player while recording if it is playing (state 2)
	private void pause() {
		if (getService() != null
				&& getSongPlayer().getState() == 2) {

			getSongPlayer().pause();
			isPlayerPaused = true;
		}
	}

	// resumes the player only if it was paused here and is still paused (state 4)
	private void resume() {
		if (getService() != null
				&& isPlayerPaused
				&& getSongPlayer().getState() == 4) {

			isPlayerPaused = false;
			getSongPlayer().resume();
		}
	}

}
