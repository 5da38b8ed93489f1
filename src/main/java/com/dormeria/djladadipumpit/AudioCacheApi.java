package com.dormeria.djladadipumpit;

/**
 * The audio cache as a type: implemented by {@link AudioCacheService}, whose clients bind it or
 * start it by its intents.
 */
public interface AudioCacheApi {
}
