package com.dormeria.djladadipumpit;

/**
 * Keeps the playlist that playback uses, as the playlist managers report their loads and
 * expansions.
 */
final class AudioService {

   static volatile Playlist playlist;

   private AudioService() {
   }

   static void onPlaylistLoaded(Playlist loaded) {
      playlist = loaded;
   }

   /**
    * The expanded playlist replaces its source as the one playback uses.
    */
   static void onPlaylistExpanded(Playlist expanded) {
      playlist = expanded;
   }
}
