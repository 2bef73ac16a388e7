/*
 * Forwards every broadcast it receives to the activity given at construction by calling
 * onDatabaseReplaced; neither the intent's action nor its extras are read.
 */
package com.cytevel.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytevel.player.activity.AbstractCytevelActivity;

public class DatabaseReplacedReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.cytevel.player.db_synched";
	
	public AbstractCytevelActivity mActivity;

	public DatabaseReplacedReceiver(AbstractCytevelActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mActivity.onDatabaseReplaced();
	}
}
