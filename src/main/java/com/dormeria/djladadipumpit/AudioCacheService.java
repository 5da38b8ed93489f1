/*
 * Runs an Android service that owns the active audio cache map, keyed by source URI, and drives
 * the worker services that download files, save and load cache files, and patch saved ones. Work
 * requests arrive through the public methods or start intents and become intents to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. The matching inner
 * receiver then updates item status, rebroadcasts an AudioCache event and advances the in-flight
 * state. Maps are looked up by cache file name in a static registry, which startSaving fills
 * before naming the file to the saver and from which loaded maps are taken. Status changes stamp a
 * change time that decides whether a save is needed. A count of started downloads keeps one
 * foreground notification up until the last one ends, when the map is saved if changed.
 */
package com.dormeria.djladadipumpit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry of cache maps by file name, shared by every instance of this service and
     * created on the first registerCache. A ConcurrentHashMap accepts neither null keys nor null
     * values, which is why registerCache turns a null map into a removal and getCache checks the
     * name first.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so these
     * events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file the current map belongs to; empty until setCacheFilename picks one. Worker
     * results are matched against it to decide whether they concern currentCache.
     */
    private String currentFilename = "";
    /**
     * A file name waiting to be loaded once the running save ends. The saver receiver starts its
     * load and empties it, and startLoading empties it when that name is loaded directly.
     */
    private String pendingFilename = "";
    /**
     * Names of the save and the load in flight, empty when none. startSaving and startLoading drop
     * a second request for the same name, and the saver and loader receivers ignore results whose
     * name differs.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * lastChangeTime is stamped on each status change and after a load. lastSaveTime moves only
     * when a save is confirmed, and then to the time that save started, kept in saveStartTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Keys of downloads this instance is tracking, replaced by null whenever it empties, so null
     * means none. A result that is neither tracked here nor addressed to the current cache file
     * does not lower activeOperationCount.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads still holding the foreground notification.
     * startForegroundNotification raises it and each tracked end result lowers it; on reaching
     * zero or below it is clamped to 0, the map is saved if changed and the notification is
     * removed.
     */
    private int activeOperationCount;

    /**
     * Size passed to the constructor of every map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Counts the download before entering the foreground. All downloads share one notification id,
     * so a second call replaces the shown notification rather than adding one, and progress
     * updates later post to the same id.
     */
    private void startForegroundNotification(Notification notification) {
        activeOperationCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Registers the cache under the given file name, or removes the entry
     * when the cache is null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name leaves the registry untouched, even when a map is given.
        if ((filename != null)&&(filename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            // A null map removes the entry, since the registry cannot hold a null value.
            if (cache != null)
                audioCacheMaps.put(filename, cache);
            else
                audioCacheMaps.remove(filename);
        }
    }
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before anything was registered, or for an unknown
        // name.
        if ((filename != null)&&(filename.length() > 0)) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(filename);
            }
        }
        return null;
    }
    private static void markNotFound(Context context, String filename) {
        // Flags the cache file in the private preferences file "AudioCacheService" under
        // "notfound_" plus its name; mergeCache reads the same key and skips the file. apply
        // writes in the background, and nothing in this class sets the flag back to false.
        if ((filename != null)&&(filename.length() > 0)) {
            SharedPreferences settings =
                    context.getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Attached to each map this service adopts. It turns the map's own delete results into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the file.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * Declared after deleteListener because field initializers run in textual order; in the
     * reverse order this map would receive a null listener. Its status listener is attached in
     * onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * Attached to each adopted map. Any status change marks the map as changed through
     * lastChangeTime, so the next saveIfChanged writes it. The change is then rebroadcast as
     * STATUS_CHANGE and passed to externalStatusListener when one is set.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastItemStatusChanged(key, status);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status);
        }
    };
    private CacheStatusListener externalStatusListener;
    /**
     * Registers the map under the name before starting AudioCacheSaver, since the intent carries
     * only the name. A repeat request for the name already being saved is dropped. A request for
     * another name takes over savingFilename, so the saver receiver ignores results of the earlier
     * save. saveStartTime is taken here rather than when the save ends, so changes made during the
     * save still count as unsaved. ContextCompat starts the saver as a foreground service on
     * Android O and later.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if ((filename != null)&&(filename.length() > 0)&&(cache != null)) {
            if ((!filename.equals(savingFilename))) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                saveIntent.putExtra("com.dormeria.djladadipumpit.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }
    /**
     * Asks AudioCacheLoader to read the named file. The outcome comes back to
     * AudioCacheLoaderReceiver, which acts on LOADED only while the name is still currentFilename.
     * A repeat request for the name already loading is dropped.
     */
    final void startLoading(String filename) {
        if ((filename != null)&&(filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.dormeria.djladadipumpit.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }
    /**
     * Makes the map registered under filename current. With none registered, a fresh empty map is
     * registered and a load from disk starts; its LOADED result later calls back here with load
     * true. With one registered, the listeners are reattached, because a registered map may not
     * carry this service's listeners. With load true, the current map's entries are also merged
     * into it, so items added before the switch are kept. Either way currentFilename changes last.
     */
    private void switchCache(String filename, boolean load) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(filename, currentCache);
            startLoading(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // Skips merging a map into itself, which happens when the registered map already is
            // the current one.
            if ((load)&&(currentCache != null)&&(cache != currentCache))
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }
    /**
     * Saves the current map under its own name, but only when a status changed after the start of
     * the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }
    /**
     * The AudioCache broadcasts are sent with CATEGORY_DEFAULT. ALREADY_IN_CACHE, DOWNLOADED and
     * DELETED carry the item key in FROM_URI and the file path in TO_PATH.
     */
    private void broadcastAlreadyInCache(String key, String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.FROM_URI", key);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }
    final void broadcastDownloaded(String key, String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.DOWNLOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.FROM_URI", key);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }
    final void broadcastDeleted(String key, String filename) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.DELETED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.FROM_URI", key);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }
    /**
     * Used for both save and load cancellations, so FILENAME holds a cache file name, not an item
     * key.
     */
    final void broadcastCancelled(String key) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.CANCELLED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }
    /**
     * Sent after a plain load and after a merge, both times with the loaded file's name.
     */
    final void broadcastLoaded(String key) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.LOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }
    /**
     * Same ERROR action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE, so
     * listeners can tell a generic failure from an item error by the missing message.
     */
    final void broadcastError() {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.FILE", "");
        localBroadcastManager.sendBroadcast(cacheIntent);
    }
    final void broadcastErrorMessage(String key, String message) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.ERROR_MESSAGE", message);
        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.FILE", key);
        localBroadcastManager.sendBroadcast(cacheIntent);
    }
    /**
     * The status travels as its enum name, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastItemStatusChanged(String key, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.dormeria.djladadipumpit.extra.STATUS", status.name());
        statusIntent.putExtra("com.dormeria.djladadipumpit.extra.FILE", key);

        localBroadcastManager.sendBroadcast(statusIntent);
    }
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new service reports no changes. Example: a save starting at
        // 1000 is confirmed, so lastSaveTime becomes 1000; a status change at 1200 makes this
        // true, while a change stamped at exactly 1000 would not.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Built once and reused, so text and progress set for one download stay on the builder until
     * overwritten; the start of each download resets the text to empty. The channel id matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void trackPendingDownload(String key) {
        // A set, so recording a key twice, once at start and again on the DOWNLOADING broadcast,
        // keeps a single entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    private void saveCache(String filename) {
        // Saves the current map under the given name, which need not be currentFilename;
        // startSaving also registers the map under that name.
        startSaving(filename, currentCache);
    }
    public final void setCacheFilename(String filename) {
        // A name already current does nothing. When no name was set yet, the unnamed map is merged
        // into the map registered under the new name, so items added before a name was known are
        // kept. Otherwise the current map is registered and saved under its old name and the
        // switch happens without merging, so the two files keep separate items. A null
        // currentCache, as after onDestroy, just switches.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        switchCache(filename, true);
                    } else {
                        AudioCacheService.registerCache(currentFilename, currentCache);
                        saveCache(currentFilename);
                        switchCache(filename, false);
                    }
                }
            } else
                switchCache(filename, false);
        }
    }
    final boolean isPendingDownload(String key) {
        // False for a null key or when nothing is tracked.
        return ((pendingDownloads != null)&&(key != null)&&(pendingDownloads.contains(key)));
    }
    public final boolean download(String key) {
        // Downloads without overwrite or autoplay.
        return downloadWithOptions(key, false, false, null);
    }
    public final boolean downloadWithOptions(

            String key,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {

        // A key already tracked returns true at once, so a repeat request neither starts a second
        // download nor raises activeOperationCount again. Otherwise the result is true when a
        // download starts or the file is already present. It is false when there is no map, the
        // key is empty, or no network is available.
        if (isPendingDownload(key)) {
            return true;
        }
        if (currentCache != null) {
            if ((key != null)&&(key.length() > 0)) {
                // Downloads when asked to overwrite, when the map does not mark the key as cached,
                // or when it does but the file is gone from disk. Example: a key marked cached
                // whose file was removed outside the app is fetched again instead of being
                // reported as present.
                if (overwrite||(!currentCache.isCached(key))||(!new File(currentCache.getPath(key)).exists())) {
                    if (NetworkUtils.isAvailable()) {
                        // Setting QUEUED goes through cacheStatusListener, so it is broadcast and
                        // marks the map as changed.
                        currentCache.setStatus(key, CacheItem.Status.QUEUED);
                        // mkdirs returns false when the folder already exists; the result is not
                        // needed.
                        File dir = new File(currentCache.getDirectory());
                        dir.mkdirs();
                        String filename = currentCache.generateFilename(key);
                        currentCache.setFilename(key, filename);
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.dormeria.djladadipumpit.extra.FROM_URI", key);
                        downloadIntent.putExtra("com.dormeria.djladadipumpit.extra.TO_PATH", currentCache.getPath(key));
                        downloadIntent.putExtra("com.dormeria.djladadipumpit.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.dormeria.djladadipumpit.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file it belongs to, so
                        // FileDownloaderReceiver can still place the result after the service has
                        // switched files.
                        downloadIntent.putExtra("com.dormeria.djladadipumpit.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloadIntent.putExtra("com.dormeria.djladadipumpit.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            downloadIntent.putExtra("com.dormeria.djladadipumpit.extra.AUTOPLAY_INTENT", autoplayIntent);
                        downloadIntent.putExtra("com.dormeria.djladadipumpit.extra.OVERWRITE", false);
                        ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.dormeria.djladadipumpit.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        // Only a download that starts is counted, as only its result takes the
                        // count away again.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();

                        // Enters the foreground before the downloader starts, then tracks the key;
                        // the end result for a tracked key is what lowers the count again.
                        startForegroundNotification(notification);
                        startService(downloadIntent);
                        trackPendingDownload(key);
                        return true;
                    }
                } else {
                    // The file is already present, so the item is marked READY and
                    // ALREADY_IN_CACHE is reported with its path instead of downloading.
                    String toPath = currentCache.getPath(key);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, toPath);
                    return true;
                }
            }
        }
        return false;
    }
    public final String getCacheDirectory() {
        // This and the other accessors below return a neutral value or do nothing once onDestroy
        // has set currentCache to null.
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }
    public final boolean deleteCache(final String key) {
        // Returns true whenever the key is marked cached. That includes an empty path where
        // nothing is done, and it comes before an asynchronous delete has finished. It returns
        // false when there is no map, the key is empty, or the item is not cached.
        if (currentCache != null) {
            if ((key != null)&&(key.length() > 0)) {
                // A local file is deleted whether or not a network is available.
                if (currentCache.isCached(key)) {
                    final String toPath = currentCache.getPath(key);
                    if ((toPath != null)&&(toPath.length() > 0)) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            // The delete runs on FileDeleteTask, and its callback reports DELETED
                            // or an ERROR whose message names the path.
                            final AudioCacheMap cache = currentCache;
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // The callback updates the map that held the file, even
                                        // when the service has since switched maps or stopped.
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, toPath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);
                        } else {
                            // The file is already gone, so the flag is cleared at once. No DELETED
                            // broadcast is sent in this case, only the STATUS_CHANGE that follows
                            // setStatus.
                            currentCache.setCached(key, false);
                            currentCache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map.
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }
    public final boolean hasCacheEntry(String key) {
        if (currentCache != null)
            return currentCache.contains(key);
        return false;
    }
    public final boolean isCached(String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }
    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. On its LOADED
     * result, the loader receiver merges the current map into that file's map, adopts it and
     * deletes the file. Files flagged by markNotFound and the current file are skipped, so a
     * merged or missing file is not requested again.
     */
    public final void mergeCache(String filename) {

        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences settings =
                    getSharedPreferences(
                            "AudioCacheService",
                            Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
            if ((!notFound)&&(!filename.equals(currentFilename))) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.dormeria.djladadipumpit.extra.FILENAME", filename);
                mergeIntent.putExtra("com.dormeria.djladadipumpit.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }
    public final String getCachePath(String key) {
        if (currentCache != null)
            return currentCache.getPath(key);
        return "";
    }
    public final String getCacheFileName(String key) {
        if (currentCache != null)
            return currentCache.getFilename(key);
        return "";
    }
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(key, progress, status);
    }
    public final void setItemFlag(String key, boolean exists) {
        if (currentCache != null)
            currentCache.setCached(key, exists);
    }
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }
    public final void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The CANCEL intent goes to
        // FileDownloader, and status, pendingDownloads and activeOperationCount change later, when
        // its CANCELLED broadcast reaches FileDownloaderReceiver.
        if (currentCache != null) {
            if ((key != null)&&(key.length() > 0)) {
                CacheItem.Status currentDownloadStatus = currentCache.getStatus(key);
                if ((currentDownloadStatus == CacheItem.Status.QUEUED)||(currentDownloadStatus == CacheItem.Status.DOWNLOADING)) {
                    Intent cancelIntent = new Intent("com.dormeria.djladadipumpit.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.dormeria.djladadipumpit.extra.FROM_URI", key);
                    cancelIntent.putExtra("com.dormeria.djladadipumpit.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.dormeria.djladadipumpit.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }
    /**
     * Handles the downloader's broadcasts. currentCacheUpdated is true when the result names
     * currentFilename as its cache file; otherwise a result is applied only if the current map
     * already holds the key. The action blocks are separate ifs, but an intent has one action, so
     * at most one runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.AUDIO_CACHE_FILENAME");
            boolean currentCacheUpdated = ((cacheFilename != null) && (cacheFilename.equals(currentFilename)));

            if ("com.dormeria.djladadipumpit.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((currentCacheUpdated) || (currentCache.contains(key))) {
                        String path = intent.getStringExtra("com.dormeria.djladadipumpit.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Records the key again so its end result is treated as tracked.
                        trackPendingDownload(key);
                        // Rebroadcasts the start as an AudioCache DOWNLOADING event with the key
                        // and target path.
                        Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.DOWNLOADING");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.FROM_URI", key);
                        cacheIntent.putExtra("com.dormeria.djladadipumpit.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(cacheIntent);
                    }
                }
            }

            if ("com.dormeria.djladadipumpit.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadedKey = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FROM_URI");
                if ((downloadedKey != null) && (downloadedKey.length() > 0)) {
                    if ((currentCacheUpdated) || (currentCache.contains(downloadedKey))) {
                        String downloadedPath = intent.getStringExtra("com.dormeria.djladadipumpit.extra.TO_PATH");
                        currentCache.setCached(downloadedKey, true);
                        currentCache.setStatus(downloadedKey, CacheItem.Status.DOWNLOADED);

                        // The autoplay request is sent only after the item is marked cached and
                        // DOWNLOADED; a PendingIntent that was cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.dormeria.djladadipumpit.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.dormeria.djladadipumpit.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to do
                                }
                            }
                        }
                        // Decided before the key is removed below, since isPendingDownload would
                        // then return false. A result naming the current cache file counts as
                        // tracked even when its key is not in the set.
                        boolean trackedDownload = false;
                        if ((currentCacheUpdated) || (isPendingDownload(downloadedKey)))
                            trackedDownload = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadedKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(downloadedKey, downloadedPath);

                        if (trackedDownload) {
                            // Example: two started downloads give a count of 2. The first result
                            // leaves 1 and the notification stays. The second reaches 0, saves the
                            // map if changed and removes the notification with
                            // stopForeground(true).
                            if ((--activeOperationCount) <= 0) {
                                activeOperationCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // record the download in the cache file it was requested for
                    if (!currentCacheUpdated) {
                        // The downloader's TO_PATH is forwarded as PATH. This runs for any result
                        // naming another cache file, even when the block above also updated the
                        // current map because it held the key.
                        String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.TO_PATH");
                        if ((cacheFilename != null) && (!cacheFilename.isEmpty()))
                            if ((downloadedKey != null) && (!downloadedKey.isEmpty())) {
                                if ((filename != null) && (!filename.isEmpty())) {
                                    Intent updaterIntent = new Intent("com.dormeria.djladadipumpit.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    // Copies all of the downloader's extras, including AUTOPLAY
                                    // and AUTOPLAY_INTENT, then sets the cache file, key and path
                                    // explicitly.
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.dormeria.djladadipumpit.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                    updaterIntent.putExtra("com.dormeria.djladadipumpit.extra.KEY", downloadedKey);
                                    updaterIntent.putExtra("com.dormeria.djladadipumpit.extra.PATH", filename);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                    }
                }
            }

            // Updates the shared notification with the file name and byte progress; missing byte
            // counts default to 0. The int casts keep the low 32 bits, so counts above 2147483647
            // bytes wrap.
            if ("com.dormeria.djladadipumpit.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((currentCacheUpdated) || (currentCache.contains(key))) {
                        long bytesRead = intent.getLongExtra("com.dormeria.djladadipumpit.extra.PROGRESS_BYTES", 0l);
                        long totalBytes = intent.getLongExtra("com.dormeria.djladadipumpit.extra.TOTAL_BYTES", 0l);
                        String path = intent.getStringExtra("com.dormeria.djladadipumpit.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Keeps the text after the last slash, else the last backslash, for the
                            // notification. When neither character occurs, the whole path is
                            // shown.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0)
                                slash = path.lastIndexOf('\\');
                            // Example: "/data/x/track.ogg" gives slash 7 and filename "track.ogg".
                            filename = path;
                            if (slash >= 0)
                                filename = filename.substring(slash + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytesRead, false)
                                .build();

                        // Posting under the foreground id replaces the notification given to
                        // startForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.dormeria.djladadipumpit.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FROM_URI");
                if ((cancelledUri != null) && (cancelledUri.length() > 0)) {
                    if ((currentCacheUpdated) || (currentCache.contains(cancelledUri))) {
                        // The status is set for any matching result, but pendingDownloads and the
                        // count change only for a tracked download.
                        currentCache.setStatus(cancelledUri, CacheItem.Status.CANCELLED);
                        if ((currentCacheUpdated) || (isPendingDownload(cancelledUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(cancelledUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            if ((--activeOperationCount) <= 0) {
                                activeOperationCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.dormeria.djladadipumpit.FileDownloader.broadcast.ERROR".equals(action)) {
                String errUri = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FROM_URI");
                if ((errUri != null) && (errUri.length() > 0)) {
                    if ((currentCacheUpdated) || (currentCache.contains(errUri))) {
                        // A message, when present, is rebroadcast with the key; otherwise a
                        // generic ERROR is sent.
                        currentCache.setStatus(errUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.dormeria.djladadipumpit.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            broadcastErrorMessage(errUri, message);
                        } else
                            broadcastError();
                        if ((currentCacheUpdated) || (isPendingDownload(errUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(errUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            if ((--activeOperationCount) <= 0) {
                                activeOperationCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles the saver's results, only for the save named in savingFilename. SAVED, CANCELLED and
     * ERROR all free savingFilename and start any pending load. Only SAVED moves lastSaveTime, so
     * after a cancelled or failed save hasUnsavedChanges stays true and the next saveIfChanged
     * tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dormeria.djladadipumpit.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
                if ((filename != null)&&(filename.equals(savingFilename))) {
                    // A change made while the save ran is later than its start, so it stays unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((pendingFilename != null)&&(pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.dormeria.djladadipumpit.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.dormeria.djladadipumpit.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormeria.djladadipumpit.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormeria.djladadipumpit.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles loader results. Merge loads carry MERGE_AND_DELETE and are told apart by that flag,
     * since mergeCache does not set loadingFilename. Plain loads are matched against
     * currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dormeria.djladadipumpit.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
                if ((filename != null)&&(filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dormeria.djladadipumpit.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The loaded map takes in the current map's entries and becomes
                        // currentCache, registered under the current name; registerCache ignores
                        // that step when the name is empty. A file that left no map registered
                        // under its name is ignored.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                if ((cache != currentCache) && (currentCache != null))
                                    cache.merge(currentCache);
                                currentCache = cache;
                                AudioCacheService.registerCache(currentFilename, currentCache);
                                // delete the merged cache file
                                File file = getFileStreamPath(filename);
                                // The delete runs asynchronously and its outcome is not checked;
                                // markNotFound below keeps the file from being merged again either
                                // way.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // do nothing
                                        }
                                    }).execute(file.getAbsolutePath());
                                }
                                // Flagging and unregistering the source name means mergeCache and
                                // getCache no longer see it.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCacheMaps != null)
                                    audioCacheMaps.remove(filename);

                                // The merged map differs from what is on disk for the current
                                // name, so it is marked changed for the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // merge the active cache into the loaded one
                            switchCache(filename, true);
                            // A plain load applies only while its file is still current; a LOADED
                            // for a file left in the meantime is ignored.
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            // notify listener that the requested cache was loaded
                            lastChangeTime = System.currentTimeMillis();
                            // Stamping the change time makes the next saveIfChanged write the map,
                            // which now also holds entries from the map used before loading.
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.dormeria.djladadipumpit.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
                // Load cancellations are reported only for the load named in loadingFilename.
                if ((filename != null)&&(filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge, the missing file is flagged so mergeCache stops asking for it. For a
            // plain load of the file in loadingFilename, a generic ERROR is sent.
            if ("com.dormeria.djladadipumpit.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.dormeria.djladadipumpit.extra.MERGE_AND_DELETE", false);
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Errors in a merge load are dropped without flagging the file, so mergeCache may
            // request it again.
            if ("com.dormeria.djladadipumpit.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.dormeria.djladadipumpit.extra.MERGE_AND_DELETE", false);
                if (!merging) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads that belonged to another cache file. The
     * steps mirror FileDownloaderReceiver's end handling. A result counts only when its key is in
     * pendingDownloads, and no status in currentCache is changed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dormeria.djladadipumpit.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String downloadedKey = intent.getStringExtra("com.dormeria.djladadipumpit.extra.KEY");
                if ((downloadedKey != null)&&(downloadedKey.length() > 0)) {
                    String downloadedPath = intent.getStringExtra("com.dormeria.djladadipumpit.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dormeria.djladadipumpit.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.dormeria.djladadipumpit.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to do
                            }
                        }
                    }
                    // Taken before the key is removed from the set, as in FileDownloaderReceiver.
                    boolean trackedDownload = false;
                    if (isPendingDownload(downloadedKey))
                        trackedDownload = true;

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(downloadedKey);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(downloadedKey, downloadedPath);
                    if (trackedDownload) {
                        --activeOperationCount;
                        if (activeOperationCount <= 0) {
                            activeOperationCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dormeria.djladadipumpit.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("com.dormeria.djladadipumpit.extra.KEY");
                if ((cancelledUri != null) && (cancelledUri.length() > 0)) {
                    if (isPendingDownload(cancelledUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cancelledUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if ((--activeOperationCount) <= 0) {
                            activeOperationCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dormeria.djladadipumpit.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String errUri = intent.getStringExtra("com.dormeria.djladadipumpit.extra.KEY");
                if ((errUri != null) && (errUri.length() > 0)) {
                    if (isPendingDownload(errUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(errUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if ((--activeOperationCount) <= 0) {
                            activeOperationCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the broadcast manager and the notification manager. On Android O and later it also
     * creates the low-importance "audio_cache" channel the download notification needs, hidden on
     * the lock screen and with no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or AudioCacheMap.EMPTY, with a fresh one, so the status listener
        // is never attached to EMPTY.
        if ((currentCache == null)||(currentCache == AudioCacheMap.EMPTY))
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered at most once per instance, guarded by its null field. The
        // in-flight names are reset alongside, so no stale save or load blocks a new request.
        if (downloaderReceiver == null) {
            IntentFilter dfilter = new IntentFilter("com.dormeria.djladadipumpit.FileDownloader.broadcast.DOWNLOADED");
            dfilter.addAction("com.dormeria.djladadipumpit.FileDownloader.broadcast.DOWNLOADING");
            dfilter.addAction("com.dormeria.djladadipumpit.FileDownloader.broadcast.PROGRESS");
            dfilter.addAction("com.dormeria.djladadipumpit.FileDownloader.broadcast.CANCELLED");
            dfilter.addAction("com.dormeria.djladadipumpit.FileDownloader.broadcast.ERROR");
            dfilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, dfilter);
        }
        if (saverReceiver == null) {
            IntentFilter sfilter = new IntentFilter("com.dormeria.djladadipumpit.AudioCacheSaver.broadcast.SAVED");
            sfilter.addAction("com.dormeria.djladadipumpit.AudioCacheSaver.broadcast.CANCELLED");
            sfilter.addAction("com.dormeria.djladadipumpit.AudioCacheSaver.broadcast.ERROR");
            sfilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, sfilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter lfilter = new IntentFilter("com.dormeria.djladadipumpit.AudioCacheLoader.broadcast.LOADED");
            lfilter.addAction("com.dormeria.djladadipumpit.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            lfilter.addAction("com.dormeria.djladadipumpit.AudioCacheLoader.broadcast.CANCELLED");
            lfilter.addAction("com.dormeria.djladadipumpit.AudioCacheLoader.broadcast.ERROR");
            lfilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, lfilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter ufilter = new IntentFilter("com.dormeria.djladadipumpit.AudioCacheUpdater.broadcast.SAVED");
            ufilter.addAction("com.dormeria.djladadipumpit.AudioCacheUpdater.broadcast.CANCELLED");
            ufilter.addAction("com.dormeria.djladadipumpit.AudioCacheUpdater.broadcast.ERROR");
            ufilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, ufilter);
        }
    }
    /**
     * Unregisters the receivers first so no result changes state during teardown, then saves if
     * changed. startSaving registers the map in the static registry, where it stays after
     * currentCache is cleared. Listeners are detached so a map kept in the registry no longer
     * calls back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action. START and SET_ITEM only bring the service up. SAVE_CACHE
     * and LOAD_CACHE fall back to currentFilename when no name is given, and with no name at all
     * startSaving and startLoading ignore the request. SAVE_CACHE with ONLY_IF_CHANGED saves only
     * when hasUnsavedChanges. DOWNLOAD and DELETE pass the key and options on and ignore the
     * returned result.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dormeria.djladadipumpit.AudioCache.action.START")) {
        } else if (action.equals("com.dormeria.djladadipumpit.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
            if ((filename == null)||(filename.length() == 0))
                if ((currentFilename != null)&&(currentFilename.length() > 0))
                    filename = currentFilename;
            boolean saveIfChanged = intent.getBooleanExtra("com.dormeria.djladadipumpit.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged||hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dormeria.djladadipumpit.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FILENAME");
            if ((filename == null)||(filename.length() == 0)) {
                if ((currentFilename != null)&&(currentFilename.length() > 0))
                    filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals("com.dormeria.djladadipumpit.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dormeria.djladadipumpit.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dormeria.djladadipumpit.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dormeria.djladadipumpit.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.dormeria.djladadipumpit.extra.AUTOPLAY_INTENT");
            downloadWithOptions(key, overwrite, autoplay, pi);
        } else if (action.equals("com.dormeria.djladadipumpit.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.dormeria.djladadipumpit.extra.FROM_URI");
            deleteCache(key);
        }
        // If we get killed after returning from here, don't restart.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
