/*
 * Seeks the current song when the user drags the playback seek bar. Only touch-driven changes act;
 * for a song with a sync point the seek happens only if the service allows skipping to that
 * fraction, other songs seek straight away.
 */
package com.cytevel.listener;

import android.widget.SeekBar;

import com.cytevel.player.service.CytevelService;

import cytevel.javacore.models.Song;

	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final CytevelService mService;

		public SeekBarListener(CytevelService service) {
			mService = service;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromTouch) {
			if(fromTouch) {
				final Song song = mService.getSongPlayer().getCurrentSong();
				if(song != null) {
					if(song.getSyncPoint() != null) {
						// Fraction of the bar, e.g. progress 30,000 of max 120,000 gives 0.25.
						double percent = (double)progress / (double)seekBar.getMax();
						if(mService.isSkipAllowed(percent))
							mService.getSongPlayer().setPosition((progress));
					}
					else
						mService.getSongPlayer().setPosition((progress));
					
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

	}
