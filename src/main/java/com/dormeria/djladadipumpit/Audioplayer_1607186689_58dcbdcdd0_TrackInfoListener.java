/*
 * Hands loaded track info to the player together with the item it was requested for. On error, it
 * stores the message only for reason codes -3 and -1.
 */
package com.dormeria.djladadipumpit;

final class Audioplayer_1607186689_58dcbdcdd0_TrackInfoListener implements
		TrackInfoLoader.TrackListener {
	final Audioplayer_1607186689_58dcbdcdd0 player;
	final AudioItem item;

	Audioplayer_1607186689_58dcbdcdd0_TrackInfoListener(Audioplayer_1607186689_58dcbdcdd0 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		this.player.onTrackInfoLoaded(this.item, ti);
	}

	@Override
	public final void onError(String errmsg, int reason) {
		// Any other reason code leaves the player's error message unchanged.
		switch(reason) {
		case -3:
		case -1:
			this.player.errorMessage = errmsg;
			break;
		default:
			// Do nothing
			break;
		}
	}
}
