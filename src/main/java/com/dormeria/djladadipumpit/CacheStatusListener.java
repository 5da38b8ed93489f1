package com.dormeria.djladadipumpit;

/**
 * Told of every status set on an item of an {@link AudioCacheMap}.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
