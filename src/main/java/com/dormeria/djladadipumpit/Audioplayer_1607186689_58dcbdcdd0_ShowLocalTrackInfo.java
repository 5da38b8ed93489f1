/*
 * Receives metadata for a local track and copies artist, album and genre into the player, using
 * empty strings when the metadata is null. It then refreshes the track info, marks a start as
 * pending and shows the track dialog.
 */
package com.dormeria.djladadipumpit;

final class Audioplayer_1607186689_58dcbdcdd0_ShowLocalTrackInfo implements
		MetadataCallback {
	final Audioplayer_1607186689_58dcbdcdd0 player;
	final AudioItem item;

	Audioplayer_1607186689_58dcbdcdd0_ShowLocalTrackInfo(Audioplayer_1607186689_58dcbdcdd0 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata tm) {
		this.player.removeDialog(3);
		this.player.stopTrackInfoLoading();
		// Copy whatever track info we got
		this.player.trackFile = item.file;
		if(tm != null) {
			this.player.trackArtist = tm.artist;
			this.player.trackAlbum = tm.album;
			this.player.trackGenre = tm.genre;
		}
		else {
			// No metadata
			this.player.trackArtist = "";
			this.player.trackAlbum = "";
			this.player.trackGenre = "";
		}
		// The comment is cleared in both cases, and the title always comes from the item rather
		// than from the metadata.
		this.player.trackComment = "";
		this.player.trackTitle = item.title;		
		this.player.updateTrackInfo();
		this.player.startPending = true;
		this.player.clearTrackInfoViews();
		this.player.showDialog(2);
	}
}
