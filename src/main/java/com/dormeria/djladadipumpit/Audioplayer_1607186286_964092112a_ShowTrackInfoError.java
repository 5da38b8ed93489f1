/*
 * Removes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast; as
 * a Runnable it can be posted to the player's thread.
 */
package com.dormeria.djladadipumpit;

import android.widget.Toast;

final class Audioplayer_1607186286_964092112a_ShowTrackInfoError implements Runnable
{
    final Audioplayer_1607186286_964092112a audioplayer;

    Audioplayer_1607186286_964092112a_ShowTrackInfoError(Audioplayer_1607186286_964092112a player)
    {
        audioplayer = player;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
