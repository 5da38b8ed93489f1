/*
 * When metadata for a stored item arrives, this fills the player's track fields from the item and
 * the metadata, marks the track info ready and shows it.
 */
package com.dormeria.djladadipumpit;

final class Audioplayer_1607186286_964092112a_ShowLocalTrackInfo
    implements MetadataCallback
{

    final Audioplayer_1607186286_964092112a audioplayer;
    final AudioItem item;

    Audioplayer_1607186286_964092112a_ShowLocalTrackInfo(Audioplayer_1607186286_964092112a player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed and loading stopped before any field changes. Title and description
        // always come from the item, and null metadata leaves artist, album and genre empty.
        // trackInfoReady is set only after updateTrackInfo has run.
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoLoading();
        audioplayer.trackTitle = item.title;
        if (trackmetadata != null)
        {
            audioplayer.trackArtist = trackmetadata.artist;
            audioplayer.trackAlbum = trackmetadata.album;
            audioplayer.trackGenre = trackmetadata.genre;
        } else
        {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.updateTrackInfo();
        audioplayer.trackInfoReady = true;
        audioplayer.clearTrackInfoViews();
        audioplayer.showDialog(2);
    }
}
