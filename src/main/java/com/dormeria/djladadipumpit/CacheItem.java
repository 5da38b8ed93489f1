package com.dormeria.djladadipumpit;

/**
 * One entry of the audio cache: the name of its file in the cache directory, whether that file
 * holds the download, and where its download stands.
 */
public class CacheItem {

    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public String filename = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * An item with no file, not cached and READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
