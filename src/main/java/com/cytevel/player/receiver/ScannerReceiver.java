/*
 * Follows the system media scanner. When a scan starts, it installs a content observer on the
 * external audio table. When a scan finishes, it starts a SongImporter if the media-changed flag
 * in prefs.dat is set. IS_SCANNER_STARTED tracks whether a scan is under way, and the two static
 * helpers read and write the flag that onReceive tests.
 */
package com.cytevel.player.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.cytevel.importer.SongImporter;
import com.cytevel.media.MediaObserver;
import com.cytevel.player.app.CytevelApplication;

public class ScannerReceiver extends BroadcastReceiver {

	/**
	 * Static and public: set on scan start and cleared on scan finish, readable from other code.
	 */
	public static boolean IS_SCANNER_STARTED = false;

	private static MediaObserver sMediaObserver;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final SharedPreferences prefs = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
			IS_SCANNER_STARTED = true;
			
			MediaObserver mediaObserver = new MediaObserver(context);
			
			final ContentResolver contentResolver = context.getContentResolver();
			// Watches the external audio table and all descendant URIs; a new observer is
			// registered on every scanner start, in place of the one of the scan before.
			if (sMediaObserver != null)
				contentResolver.unregisterContentObserver(sMediaObserver);
			sMediaObserver = mediaObserver;
			contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

			if (prefs.getBoolean(MediaObserver.KEY, false)) {

			}

		} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {

			IS_SCANNER_STARTED = false;

			// Defaults to true, so with no stored flag a finished scan still starts an import.
			if (prefs.getBoolean(MediaObserver.KEY, true)) {
				// The cast requires the application object to be a CytevelApplication.
				CytevelApplication application = (CytevelApplication) context.getApplicationContext();
				new SongImporter(application).start();
			}
		}
	}

	public static boolean isMediaChanged(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		// Same key and default as onReceive, so both agree before the flag is first written.
		return prefs.getBoolean(MediaObserver.KEY, true);
	}

	public static void setMediaChanged(Context context, boolean isChanged) {
		final SharedPreferences prefs = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(MediaObserver.KEY, isChanged);
		// commit writes synchronously, so the value is stored when this method returns.
		editor.commit();
	}
}
