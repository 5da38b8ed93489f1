package com.dormeria.djladadipumpit;

final class Audioplayer_1607186689_58dcbdcdd0_ShowRemoteTrackInfo implements Runnable {
	final Audioplayer_1607186689_58dcbdcdd0 player;
	final AudioItem item;

	Audioplayer_1607186689_58dcbdcdd0_ShowRemoteTrackInfo(Audioplayer_1607186689_58dcbdcdd0 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as the metadata callback with no metadata, except that clearTrackInfoViews runs
		// before the track fields are set and startPending is raised.
		this.player.removeDialog(3);
		this.player.stopTrackInfoLoading();
		this.player.clearTrackInfoViews();
		// Track data only, no track metadata
		this.player.trackFile = this.item.file;
		this.player.trackArtist = "";
		this.player.trackAlbum = "";
		this.player.trackGenre = "";
		this.player.trackComment = "";
		this.player.trackTitle = this.item.title;
		this.player.updateTrackInfo();
		this.player.startPending = true;
		this.player.showDialog(2);	
	}
}
