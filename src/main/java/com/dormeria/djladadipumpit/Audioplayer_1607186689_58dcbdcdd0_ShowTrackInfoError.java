/*
 * Removes a player dialog and shows a long toast with the unable-to-get-track-info message, using
 * the player as the toast's context.
 */
package com.dormeria.djladadipumpit;

import android.widget.Toast;

final class Audioplayer_1607186689_58dcbdcdd0_ShowTrackInfoError implements Runnable {
	final Audioplayer_1607186689_58dcbdcdd0 player;

	Audioplayer_1607186689_58dcbdcdd0_ShowTrackInfoError(Audioplayer_1607186689_58dcbdcdd0 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
