package com.dormeria.djladadipumpit;

/**
 * Where a {@link TrackInfoLoader} found a track: a local file's path, or a URL that answered.
 */
public class TrackInfo {

   public final String location;
   public final boolean local;

   public TrackInfo(String location, boolean local) {
      this.location = location;
      this.local = local;
   }
}
