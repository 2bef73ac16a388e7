/*
 * Refreshes one row of a song list after a broadcast: the intent's "song" extra is passed to
 * updateItem on the activity's list adapter. When the activity has no adapter yet, the broadcast
 * is ignored.
 */
package com.cytevel.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytevel.guiutil.SectionedIndexedArrayAdapter;
import com.cytevel.player.listactivity.SongListActivity;

import cytevel.javacore.models.Song;

public class SongDownloadReceiver extends BroadcastReceiver {

	private final SongListActivity mActivity;

	public SongDownloadReceiver(final SongListActivity activity) {
		mActivity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(final Context context, final Intent intent) {

		SectionedIndexedArrayAdapter<Song> adapter = (SectionedIndexedArrayAdapter<Song>) mActivity.getListAdapter();
		if(adapter != null){
			final Song song = (Song) intent.getExtras().getSerializable("song");
			adapter.updateItem(song);
		}
	}
}
