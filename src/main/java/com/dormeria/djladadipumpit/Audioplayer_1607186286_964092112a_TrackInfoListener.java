/*
 * Passes track-info results for one item back to the player. Success goes to onTrackInfoLoaded
 * together with the item this listener was made for, while errors only store a message.
 */
package com.dormeria.djladadipumpit;

final class Audioplayer_1607186286_964092112a_TrackInfoListener implements TrackInfoLoader.TrackListener
{
    final Audioplayer_1607186286_964092112a audioplayer;
    final AudioItem item;

    Audioplayer_1607186286_964092112a_TrackInfoListener(Audioplayer_1607186286_964092112a player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.onTrackInfoLoaded(item, trackinfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in trackInfoError; any other code is dropped
        // without any call on the player.
        if (code == -3 || code == -1)
        {
            audioplayer.trackInfoError = message;
        }
    }
}
