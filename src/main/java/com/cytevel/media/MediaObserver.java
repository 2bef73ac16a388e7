/*
 * Counts each change callback, broadcasts a MEDIA_CHANGED intent carrying that count for changes
 * not made by itself when over half a second has passed since the last broadcast, and once per
 * instance stores a true flag under KEY in the private prefs.dat preferences.
 */
package com.cytevel.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;

public class MediaObserver extends ContentObserver {

	public final static String KEY = "MediaObserver.MEDIA_CAHNGED";

	private boolean isFlagSet = false;
	private final Context mContext;
	private long mLastUpdate = 0;
	private int mChangeCount=0;

	public MediaObserver(Context context) {
		super(new Handler());
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Throttled and self changes are counted too: with changes at 0, 200 and 700 ms after the
		// first, the broadcast for the third reports 3.
		mChangeCount += 1;
		long now = System.currentTimeMillis();
		// back off, if request happened in less than half a second
		if (now - mLastUpdate > 500 && !selfChange) {

			Intent intent = new Intent("com.cytevel.player.activty.LIbraryActivity.MEDIA_CHANGED");
			intent.putExtra("count" , mChangeCount);
			mContext.sendBroadcast(intent);
			mLastUpdate = now;
		}

		if (!isFlagSet) {
			SharedPreferences settings = mContext.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(KEY, true);
			editor.commit();
			isFlagSet = true;
		}
	}
}
