/*
 * Fills in the shared player screen for 1607186689_58dcbdcdd0 through its own PlaylistManager and
 * its track-info handlers. Loading, expanding and saving all use one playlist file. The track info
 * text ends with the track's file, where the other player shows the description.
 */
package com.dormeria.djladadipumpit;

import android.content.Intent;

/**
 * The player 1607186689_58dcbdcdd0: its track grid, and each track's info with its file.
 */
public class Audioplayer_1607186689_58dcbdcdd0 extends AudioplayerActivity {

   /**
    * The same file name is used both to load the saved playlist and as the target for saving after
    * expansion.
    */
   static final String PLAYLIST_FILENAME = "audioplayer_1607186689_58dcbdcdd0.playlist";

   String errorMessage;
   String trackFile;
   /**
    * Raised by the local and remote handlers right before dialog 2 is shown.
    */
   boolean startPending;

   @Override
   String getPlaylistManagerPrefix() {
      return Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.getPrefix();
   }

   @Override
   Intent createLoadIntent() {
      return Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
   }

   @Override
   void expandBuiltInPlaylist() {
      // The empty playlist, with this player's id and title, becomes the loaded one before the
      // expand intent is sent.
      Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(
            "1607186689_58dcbdcdd0", getString(R.string.audioplayer_1607186689_58dcbdcdd0)).build());
      // The action is built from the manager's prefix plus "action.EXPAND", so it must match what
      // the manager handles. The resource arrays supply the tracks, and the last two extras save
      // the result to PLAYLIST_FILENAME.
      startService(new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, this,
            Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.class)
            .putExtra(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.FILES_RES_ID_EXTRA, R.array.audioplayer_1607186689_58dcbdcdd0_files)
            .putExtra(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.audioplayer_1607186689_58dcbdcdd0_titles)
            .putExtra(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.audioplayer_1607186689_58dcbdcdd0_descriptions)
            .putExtra(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.audioplayer_1607186689_58dcbdcdd0_track_types)
            .putExtra(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILENAME)
            .putExtra(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true));
   }

   @Override
   Playlist getPlaylist() {
      return Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.getLoadedPlaylist();
   }

   @Override
   TrackInfoLoader.TrackListener createTrackListener(AudioItem item) {
      return new Audioplayer_1607186689_58dcbdcdd0_TrackInfoListener(this, item);
   }

   @Override
   void onTrackInfoLoaded(AudioItem item, TrackInfo info) {
      // Runs from the listener on the loader's thread. showTrackInfo passes the error, local or
      // remote handler to the main thread.
      showTrackInfo(info, new Audioplayer_1607186689_58dcbdcdd0_ShowTrackInfoError(this),
            new Audioplayer_1607186689_58dcbdcdd0_ShowLocalTrackInfo(this, item), new Audioplayer_1607186689_58dcbdcdd0_ShowRemoteTrackInfo(this, item));
   }

   @Override
   void updateTrackInfo() {
      // The last two format arguments are the file's label and the track's file, a local path or a
      // URL.
      trackInfoText = getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment,
            getString(R.string.track_file), trackFile);
   }
}
