/*
 * Handles a remote track's info on the main thread: it closes the loading dialog and shows dialog
 * 2 filled only from the item's title and description.
 */
package com.dormeria.djladadipumpit;

final class Audioplayer_1607186286_964092112a_ShowRemoteTrackInfo implements Runnable
{
    final Audioplayer_1607186286_964092112a audioplayer;
    final AudioItem item;

    Audioplayer_1607186286_964092112a_ShowRemoteTrackInfo(Audioplayer_1607186286_964092112a player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the fields from the item alone. Unlike the metadata path, this clears the views
        // before updateTrackInfo.
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoLoading();
        // Dialog 2 is removed here so that showDialog(2) rebuilds it from the new title and text,
        // not a previous track's.
        audioplayer.clearTrackInfoViews();
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.updateTrackInfo();
        // onCreateDialog reads trackTitle and trackInfoText, so both are set before showDialog(2)
        // builds the dialog.
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
    }
}
