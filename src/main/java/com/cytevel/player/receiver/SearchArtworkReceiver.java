/*
 * Hands artwork search results to the ControlsMenu given at construction: the intent's "artworks"
 * extra, a list of byte arrays, and its "song" extra go unchanged to handleSearchArtworks.
 */
package com.cytevel.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytevel.player.activity.ControlsMenu;

import cytevel.javacore.models.Song;

import java.util.ArrayList;

public class SearchArtworkReceiver extends BroadcastReceiver {

	public ControlsMenu mControlsMenu;

	public SearchArtworkReceiver(ControlsMenu controlsMenu) {
		mControlsMenu = controlsMenu;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, final Intent intent) {

		ArrayList<byte[]> bytes = (ArrayList<byte[]>) intent.getExtras().getSerializable("artworks");
		Song song =  (Song) intent.getExtras().getSerializable("song");
		mControlsMenu.handleSearchArtworks(song, bytes);
	}
}
