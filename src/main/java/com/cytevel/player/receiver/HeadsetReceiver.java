package com.cytevel.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cytevel.player.service.CytevelService;

import cytevel.javacore.media.SongPlayer;

public class HeadsetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// getInt yields 0 when the "state" key is absent, so a missing extra is handled the same
		// as unplugged.
		int state = extras.getInt("state");
		switch (state) {
		// Headset unplugged: pause if currently playing
		case 0:
			// This cast requires the receiver to be registered on CytevelService itself; any
			// other context throws here.
			CytevelService service = (CytevelService) context;
			SongPlayer songPlayer = service.getSongPlayer();
			if (songPlayer != null && songPlayer.getState() == 2) {
				service.getSongPlayer().pause();
			}
			
			break;
		}
		
	}
}
