/*
 * Turns media-button key events into service requests: on key-down, next, headset-hook and
 * previous start CytevelService with its next, play/pause and previous actions. Every broadcast is
 * then aborted, including keys the switch does not handle.
 */
package com.cytevel.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.cytevel.media.PhoneCallListener;
import com.cytevel.player.service.CytevelService;

public class MediaButtonReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if(PhoneCallListener.isCallActive()){
		}
		
		// An intent without this extra leaves event null, and the next line then throws.
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		int code = event.getKeyCode();
		// Only the down action starts the service, so one press sends one request rather than one
		// each for down and up.
		boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
		
		 switch (code) {

		case KeyEvent.KEYCODE_MEDIA_NEXT:
			if (isDown) {
				Intent serviceIntent = new Intent(context, CytevelService.class);
				serviceIntent.setAction(CytevelService.ACTION_PLAYER_NEXT);
				context.startService(serviceIntent);
			}
			break;

		case KeyEvent.KEYCODE_HEADSETHOOK:
			if (isDown) {
				Intent serviceIntent = new Intent(context, CytevelService.class);
				serviceIntent.setAction(CytevelService.ACTION_PLAYER_PLAY_PAUSE);
				context.startService(serviceIntent);
			}
			
			break;

		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			if (isDown) {
				Intent serviceIntent = new Intent(context, CytevelService.class);
				serviceIntent.setAction(CytevelService.ACTION_PLAYER_PREVIOUS);
				context.startService(serviceIntent);
			}
			
			break;
		}
		
		// Stops lower-priority receivers of the ordered broadcast from getting the event; this is
		// reached for every key code.
		abortBroadcast();
		return;

	}

}
