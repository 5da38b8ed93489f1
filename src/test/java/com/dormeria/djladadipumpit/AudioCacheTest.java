/*
 * Tests the audio cache end to end under Robolectric. AudioCacheService is driven through its own
 * calls, FileDownloader and the loader, saver and updater services do the work, and a local HTTP
 * server supplies the bytes. Robolectric only records services as started, so runStarted plays the
 * host and hands each queued intent to its service. Cache broadcasts are collected by action
 * suffix, and tests assert on them, on files and on cache maps.
 */
package com.dormeria.djladadipumpit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the audio cache from AudioCacheService's own calls through the real services, against
 * audio served on 127.0.0.1. The test does the host's part: it runs each service started.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

   /**
    * At 40000 bytes the audio spans more than two 16384-byte buffers, so a download takes several
    * chunks. The i * 7 pattern written in serve makes a reordered or cut-short copy fail the byte
    * comparison.
    */
   private static final byte[] AUDIO = new byte[40000];

   private final Application app = RuntimeEnvironment.getApplication();
   private final List<String> broadcasts = new ArrayList<>();
   private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Keeps only the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" is
         // stored as "DOWNLOADED".
         broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
   };
   private HttpServer server;
   private String url;
   private FileDownloader downloader;

   @Before
   public void serve() throws Exception {
      for (int i = 0; i < AUDIO.length; i++) {
         AUDIO[i] = (byte) (i * 7);
      }
      // Port 0 lets the system pick a free port, which is read back when the URL is built.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         // Paths ending in .html get an HTML page; every other path gets the audio bytes as
         // audio/mpeg. The first test expects caching such a page to end in ERROR with no file.
         boolean page = exchange.getRequestURI().getPath().endsWith(".html");
         byte[] body = page ? "<html></html>".getBytes("UTF-8") : AUDIO;
         exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      url = "http://127.0.0.1:" + server.getAddress().getPort() + "/set/track.mp3";
      IntentFilter filter = new IntentFilter();
      for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
         filter.addAction("com.dormeria.djladadipumpit.AudioCache.broadcast." + name);
      }
      // Broadcasts that carry CATEGORY_DEFAULT only match filters that list it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
      // One downloader instance serves the whole test. A URI cancelled through its onStartCommand
      // is therefore in the same set its onHandleIntent checks, as in one running service.
      downloader = Robolectric.buildService(FileDownloader.class).create().get();
   }

   @After
   public void stop() {
      for (ServiceController<AudioCacheService> service : services) {
         service.destroy();
      }
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
      server.stop(0);
   }

   private AudioCacheService start(String cacheFilename) {
      ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
      services.add(controller);
      controller.get().setCacheFilename(cacheFilename);
      // Runs whatever the new service started once it had a cache file, then drops those
      // broadcasts so each test sees only what its own steps send.
      runStarted();
      broadcasts.clear();
      return controller.get();
   }

   /** The host's part: hands each started service its intent, until none is left. */
   private void runStarted() {
      // Handling an intent can start further services, so rounds repeat until a round starts
      // nothing.
      for (List<Intent> started = takeStarted(); !started.isEmpty(); started = takeStarted()) {
         // Cancel intents go to onStartCommand first, as a real host delivers them at once while
         // downloads wait in the queue. A download queued before its cancel therefore finds its
         // URI already cancelled.
         for (Intent intent : started) {
            if ("com.dormeria.djladadipumpit.FileDownloader.action.CANCEL".equals(intent.getAction())) {
               downloader.onStartCommand(intent, 0, 1);
            }
         }
         for (Intent intent : started) {
            String service = intent.getComponent().getClassName();
            if (service.equals(FileDownloader.class.getName())) {
               // Called directly on the test thread, so each download finishes before the next
               // intent is handled; cancel intents reach here too and return at once.
               downloader.onHandleIntent(intent);
            } else if (service.equals(AudioCacheLoader.class.getName())) {
               // A fresh, created instance for each intent, so its onCreate has run before
               // onHandleIntent.
               Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (service.equals(AudioCacheSaver.class.getName())) {
               Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (service.equals(AudioCacheUpdater.class.getName())) {
               Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
         }
      }
   }

   private List<Intent> takeStarted() {
      // Idling first runs posted main-thread work, which may start more services.
      shadowOf(Looper.getMainLooper()).idle();
      List<Intent> started = new ArrayList<>();
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
         started.add(intent);
      }
      return started;
   }

   /** Idles the main looper until the condition holds, for results posted from other threads. */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      // Makes at most 500 tries 10 ms apart, about 5 seconds, idling the looper each time so
      // results posted from other threads are delivered. The final assert fails the test on
      // timeout.
      for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(condition.getAsBoolean());
   }

   /** Downloads into the cache file, then stops the service, as a later run of the app finds it. */
   private void downloadThenStop(String cacheFilename) {
      start(cacheFilename).download(url);
      runStarted();
      // Removed from the list so that stop does not destroy it twice.
      services.remove(0).destroy();
      AudioCacheService.registerCache(cacheFilename, null);
   }

   @Test
   public void downloadCachesServedAudioOnce() throws Exception {
      AudioCacheService service = start("download.cache");
      assertTrue(service.download(url));
      runStarted();
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
      assertTrue(service.isCached(url));
      assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
      assertTrue(broadcasts.contains("DOWNLOADED"));

      broadcasts.clear();
      // The second request is answered from the cache: it still returns true, starts no service
      // and sends only ALREADY_IN_CACHE.
      assertTrue(service.download(url));
      assertNull(shadowOf(app).getNextStartedService());
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
      // No download runs, so the download notification stays down.
      assertTrue(shadowOf(service).isForegroundStopped());

      String page = url.replace("track.mp3", "page.html");
      service.download(page);
      runStarted();
      assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
      assertFalse(new File(service.getCachePath(page)).exists());
      assertTrue(broadcasts.contains("ERROR"));
   }

   @Test
   public void cancelledQueuedDownloadLeavesNoFile() {
      AudioCacheService service = start("cancel.cache");
      service.download(url);
      // Cancelled before runStarted, so the download intent is still queued when the cancel
      // arrives.
      service.cancelDownload(url);
      runStarted();
      assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
      assertFalse(new File(service.getCachePath(url)).exists());
      assertFalse(service.isCached(url));
   }

   @Test
   public void deleteRemovesCachedFile() throws Exception {
      AudioCacheService service = start("delete.cache");
      service.download(url);
      runStarted();
      File file = new File(service.getCachePath(url));
      assertTrue(file.exists());
      assertTrue(service.deleteCache(url));
      // deleteCache's result arrives later, so the test waits for DELETED instead of checking at
      // once.
      await(() -> broadcasts.contains("DELETED"));
      assertFalse(file.exists());
      assertFalse(service.isCached(url));

      // A delete that finishes after the service has stopped still clears the map that held it.
      service.download(url);
      runStarted();
      broadcasts.clear();
      assertTrue(service.deleteCache(url));
      // The service is destroyed while its delete may still be running.
      services.remove(0).destroy();
      await(() -> broadcasts.contains("DELETED"));
      assertFalse(AudioCacheService.getCache("delete.cache").isCached(url));
   }

   /** A device with no network up. */
   @Implements(NetworkUtils.class)
   public static class ShadowOffline {
      @Implementation
      protected static boolean isAvailable() {
         return false;
      }
   }

   @Test
   @Config(shadows = ShadowOffline.class, instrumentedPackages = "com.dormeria.djladadipumpit.NetworkUtils")
   public void deleteWorksWithoutNetwork() throws Exception {
      AudioCacheService service = start("offline.cache");
      assertFalse(service.download(url));
      AudioCacheMap map = AudioCacheService.getCache("offline.cache");
      // Nothing can be downloaded offline, so a cached entry is built by hand with an empty file
      // at its path.
      map.setFilename(url, "track.mp3");
      map.setCached(url, true);
      File file = new File(map.getPath(url));
      file.getParentFile().mkdirs();
      assertTrue(file.createNewFile());
      assertTrue(service.deleteCache(url));
      await(() -> broadcasts.contains("DELETED"));
      assertFalse(file.exists());
   }

   @Test
   public void indexSavedAfterLastDownloadLoadsInFreshService() {
      downloadThenStop("saved.cache");
      assertTrue(broadcasts.contains("SAVED"));

      AudioCacheService fresh = start("saved.cache");
      // A new service on the same file name finds the entry, so the index reached that file.
      assertTrue(fresh.isCached(url));
   }

   @Test
   public void mergeTakesOlderCacheOnceAndDeletesIt() throws Exception {
      downloadThenStop("older.cache");

      AudioCacheService service = start("newer.cache");
      assertFalse(service.isCached(url));
      service.mergeCache("older.cache");
      runStarted();
      assertTrue(service.isCached(url));
      assertTrue(broadcasts.contains("LOADED"));
      // Removal of older.cache may finish after mergeCache returns, so the test waits for it.
      await(() -> !app.getFileStreamPath("older.cache").exists());
      // With older.cache gone, a second merge starts no service.
      service.mergeCache("older.cache");
      assertNull(shadowOf(app).getNextStartedService());
   }

   @Test
   public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
      AudioCacheService service = start("first.cache");
      service.download(url);
      // The name is switched while the download is still queued; the download must be recorded in
      // first.cache, not in the new cache.
      service.setCacheFilename("second.cache");
      runStarted();
      assertFalse(service.isCached(url));
      assertTrue(AudioCacheMap.read(app, "first.cache").isCached(url));
      assertTrue(broadcasts.contains("DOWNLOADED"));
   }

   @Test
   public void fullMapDropsLeastRecentlyUsedItemAndItsFile() throws Exception {
      List<String> deleted = new ArrayList<>();
      // The map holds 2 items. The listener records each evicted key, adding " failed" when its
      // file could not be deleted.
      AudioCacheMap map = new AudioCacheMap(2, (key, filename, success) -> deleted.add(key + (success ? "" : " failed")));
      for (String key : new String[] {"a", "b"}) {
         map.setFilename(key, key + ".mp3");
         map.setCached(key, true);
         new File(map.getDirectory()).mkdirs();
         new File(map.getPath(key)).createNewFile();
      }
      File b = new File(map.getPath("b"));
      // Reading a marks it as used, which leaves b the least recently used of the two.
      map.getItem("a");
      // A third key exceeds the capacity of 2, so b is dropped and its file deleted.
      map.setStatus("c", CacheItem.Status.QUEUED);
      assertEquals(List.of("b"), deleted);
      assertFalse(b.exists());
      assertTrue(map.contains("a"));
      assertFalse(map.contains("b"));
   }

   @Test
   public void generatedFilenamesDifferForSameLastSegment() {
      AudioCacheMap map = new AudioCacheMap(4, null);
      // Both URLs end in track.mp3; the generated names must still differ and keep the .mp3
      // extension.
      String first = map.generateFilename("http://example.com/a/track.mp3");
      String second = map.generateFilename("http://example.com/b/track.mp3");
      assertNotEquals(first, second);
      assertTrue(first.endsWith(".mp3") && second.endsWith(".mp3"));
   }
}
