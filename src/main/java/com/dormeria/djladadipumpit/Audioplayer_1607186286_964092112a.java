/*
 * Fills in the shared player screen for 1607186286_964092112a through its own PlaylistManager and
 * its track-info handlers. Loading, expanding and saving all use one playlist file. The track info
 * text ends with the track's description.
 */
package com.dormeria.djladadipumpit;

import android.content.Intent;

/**
 * The player 1607186286_964092112a: its track grid, and each track's info with its description.
 */
public class Audioplayer_1607186286_964092112a extends AudioplayerActivity {

   /**
    * The same file name is used both to load the saved playlist and as the target for saving after
    * expansion.
    */
   static final String PLAYLIST_FILENAME = "audioplayer_1607186286_964092112a.playlist";

   /**
    * Set by the track info listener, and only for error codes -3 and -1.
    */
   String trackInfoError;
   String trackDescription;
   /**
    * Raised by the local and remote handlers just before dialog 2 is shown.
    */
   boolean trackInfoReady;

   @Override
   String getPlaylistManagerPrefix() {
      return Audioplayer_1607186286_964092112a_PlaylistManager.getActionPrefix();
   }

   @Override
   Intent createLoadIntent() {
      return Audioplayer_1607186286_964092112a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
   }

   /**
    * The empty playlist, with this player's id and title, is made current before the expand intent
    * is sent. The four string-array ids supply the tracks, and SAVE_AFTER_EXPANDING writes the
    * result to PLAYLIST_FILENAME.
    */
   @Override
   void expandBuiltInPlaylist() {
      Audioplayer_1607186286_964092112a_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
            "1607186286_964092112a", getString(R.string.audioplayer_1607186286_964092112a)).build());
      startService(new Intent(Audioplayer_1607186286_964092112a_PlaylistManager.ACTION_EXPAND, null, this,
            Audioplayer_1607186286_964092112a_PlaylistManager.class)
            .putExtra(Audioplayer_1607186286_964092112a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1607186286_964092112a_files)
            .putExtra(Audioplayer_1607186286_964092112a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1607186286_964092112a_titles)
            .putExtra(Audioplayer_1607186286_964092112a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1607186286_964092112a_descriptions)
            .putExtra(Audioplayer_1607186286_964092112a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1607186286_964092112a_track_types)
            .putExtra(Audioplayer_1607186286_964092112a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
            .putExtra(Audioplayer_1607186286_964092112a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
   }

   @Override
   Playlist getPlaylist() {
      return Audioplayer_1607186286_964092112a_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   TrackInfoLoader.TrackListener createTrackListener(AudioItem item) {
      return new Audioplayer_1607186286_964092112a_TrackInfoListener(this, item);
   }

   @Override
   void onTrackInfoLoaded(AudioItem item, TrackInfo info) {
      // Runs from the listener on the loader's thread. showTrackInfo picks the error, local or
      // remote handler, and each of them runs on the main thread.
      showTrackInfo(info, new Audioplayer_1607186286_964092112a_ShowTrackInfoError(this),
            new Audioplayer_1607186286_964092112a_ShowLocalTrackInfo(this, item), new Audioplayer_1607186286_964092112a_ShowRemoteTrackInfo(this, item));
   }

   @Override
   void updateTrackInfo() {
      // The last two format arguments are the description's label and the track's description.
      trackInfoText = getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment,
            getString(R.string.track_description), trackDescription);
   }
}
