/*
 * Turns status codes into short centred toasts. Sending this Handler a Message whose what is one
 * of the negative DIALOG_ codes shows the matching text on the activity given to setContext,
 * provided that activity is not finishing. The static showToast overloads can also be called
 * directly with a string or a code.
 */
package com.cytevel.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.cytevel.player.R;
import com.cytevel.player.app.ApplicationInfo;

	public class StatusHandler extends Handler {
		
		@SuppressWarnings("unused")
		private static final String TAG = "StatusHandler";
		
		/**
		 * Null until setContext is called; while null, or once the activity is finishing, messages
		 * are dropped without a toast.
		 */
		private Activity mDialogActivity;
		
		public final static int DIALOG_IMPORT_SUCCESS = -1;
		public final static int DIALOG_END_PLAYLIST = -2;
		public final static int DIALOG_SYNC_DB = -3;
		public final static int DIALOG_FIRST_START = -4;
		public final static int DIALOG_UNIMPLEMENTED = -8;
		public final static int DIALOG_CONNECTION_PROBLEM = -9;
		public final static int DIALOG_MEDIA_MOUNTED = -11;
		public final static int DIALOG_REORDER_PLAYLIST_ERROR = -12;
		public final static int DIALOG_WAITING_FOR_SERVER = -13;
		public final static int DIALOG_VERSION = -14;
		public final static int DIALOG_INVALID_INPUT = -15;
		public final static int DIALOG_UNABLE_RECORDING = -10;

		public void setContext(Activity context) {
			mDialogActivity = context;
		}
		
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			if(mDialogActivity != null && !mDialogActivity.isFinishing())
				StatusHandler.showToast(msg.what, mDialogActivity);
		}

		public static void showToast(String message, Context owner) {
			Toast toast = Toast.makeText(owner, message, Toast.LENGTH_SHORT);
			// Gravity.CENTER with an x offset of 10 shifts the toast 10 pixels right of centre.
			toast.setGravity(Gravity.CENTER, 10, 0);
			toast.show();	
		}
		
		public static void showToast(int messageId, Context owner) {			
			// Three codes put literal text in additional; the others choose a string resource for
			// id.
			int id = -1;
			String additional = null;
			switch (messageId) {
			case DIALOG_WAITING_FOR_SERVER:
				id = R.string.waiting_for_server_dialog;
				break;
			case DIALOG_IMPORT_SUCCESS:
				id = R.string.import_success;
				break;
			case DIALOG_END_PLAYLIST:
				id = R.string.end_playlist;
				break;
			case DIALOG_SYNC_DB:
				id = R.string.sync_db;
				break;
			case DIALOG_FIRST_START:
				// DIALOG_FIRST_START reuses the waiting_for_server text.
				id = R.string.waiting_for_server;
				break;
			case DIALOG_UNIMPLEMENTED:
				id = R.string.unimplemented;
				break;
			case DIALOG_CONNECTION_PROBLEM:
				id = R.string.connection_problem;
				break;
			case DIALOG_MEDIA_MOUNTED:
				id = R.string.media_mounted;
				break;
			case DIALOG_UNABLE_RECORDING:
				id = R.string.unable_recording;
				break;
			case DIALOG_INVALID_INPUT:
				additional = "All fields are required";
				break;
			case DIALOG_REORDER_PLAYLIST_ERROR:
				additional = "Unable to reorder the playlist";
				break;
			case DIALOG_VERSION:
				// The toast shows the product version name as plain text.
				additional = ApplicationInfo.getProductVersionName();
				break;
			}
			// A code outside the switch leaves id at -1 and additional null, so makeText is asked
			// for resource -1 and throws Resources.NotFoundException.
			Toast toast;
			if(additional != null)
				toast = Toast.makeText(owner, additional, Toast.LENGTH_SHORT);
			else
				toast = Toast.makeText(owner, id, Toast.LENGTH_SHORT);
			
			toast.setGravity(Gravity.CENTER, 10, 0);
			toast.show();	
		}

	}
