package com.dormeria.djladadipumpit;

/**
 * Takes a local track's metadata, or null when its file has none, on the main thread.
 */
public interface MetadataCallback {
   void onMetadata(TrackMetadata metadata);
}
