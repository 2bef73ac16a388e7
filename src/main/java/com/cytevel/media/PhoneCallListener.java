package com.cytevel.media;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cytevel.player.service.CytevelService;

/**
 * Pauses playback while a call rings or is active and resumes it afterwards.
 */
public class PhoneCallListener extends PhoneStateListener {
	/**
	 * Static, so all instances share one call flag.
	 */
	private static boolean callActive;
	private boolean mPausedDueToCall;
	private final CytevelService.InstinctiveSongPlayer m_player;

	public static boolean isCallActive() {
		return callActive;
	}
	
	
	public PhoneCallListener(CytevelService.InstinctiveSongPlayer p) {
		m_player = p;
	}

	private static void setCallActive(final boolean b) {
		callActive = b;
	}

	@Override
	public void onCallStateChanged(final int state, final String incomingNumber) {
		switch (state) {
		// If there' s an incoming call or a call in progress, pause the player, setting the mPausedDueToCall flag so we can restart it later
		case TelephonyManager.CALL_STATE_OFFHOOK:
		// Ringing and off-hook fall through to the same handling.
		case TelephonyManager.CALL_STATE_RINGING:
			// 2: playing
			if (m_player.getState() == 2) {
				m_player.pause();
				this.mPausedDueToCall = true;
			}
			setCallActive(true);
			break;
		// If the call has ended, check the flag and restart play if necessary
		case TelephonyManager.CALL_STATE_IDLE:
			// Only resumes playback this listener paused, and only if the player is still paused,
			// so a user action during the call is not overridden.
			if (this.mPausedDueToCall) {
				// 4: paused
				if (m_player.getState() == 4) {
					m_player.resume();
				}
				this.mPausedDueToCall = false;
			}
			setCallActive(false);
			break;
		default:
			break;
		}
	}

}
