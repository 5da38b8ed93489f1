package com.dormeria.djladadipumpit;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and genre that a local audio file names.
 */
public class TrackMetadata {

   public final String artist;
   public final String album;
   public final String genre;

   public TrackMetadata(String artist, String album, String genre) {
      this.artist = artist;
      this.album = album;
      this.genre = genre;
   }

   /**
    * Reads the file's metadata; null when it has none or can't be read. A missing field is "".
    */
   static TrackMetadata read(String path) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(path);
         String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
         String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
         String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
         if (artist == null && album == null && genre == null) {
            return null;
         }
         return new TrackMetadata(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
      } catch (RuntimeException e) {
         return null;
      } finally {
         try {
            retriever.release();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
}
