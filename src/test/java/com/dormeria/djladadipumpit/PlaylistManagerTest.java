/*
 * Checks three playlist manager services through the intents they handle and the local broadcasts
 * they send back. listen clears each manager's static playlist and registers one receiver for
 * every result action under all three prefixes; each broadcast is recorded as its last action
 * segment, followed by ':' and the status extra when there is one. received idles the main looper
 * so queued broadcasts are delivered, then returns them and clears the list. Every managerA,
 * managerB or managerC call creates a new service, while the playlist a manager saves from or
 * loads into is reached through static accessors. Tests therefore set that playlist before an
 * intent and read it afterwards.
 */
package com.dormeria.djladadipumpit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the three playlist managers by the intents a caller sends, doing the host's part: the
 * test builds each service and hands it the intents, then reads the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

   /**
    * The three action prefixes differ per manager, and the third is read through a differently
    * named getter.
    */
   private static final String A = Audioplayer_1607185885_2a1ba307e8_PlaylistManager.getActionPrefix();
   private static final String B = Audioplayer_1607186286_964092112a_PlaylistManager.getActionPrefix();
   private static final String C = Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.getPrefix();
   /**
    * A single set of extra keys serves all three managers; only the action prefixes change.
    */
   private static final String EXTRA = "com.dormeria.djladadipumpit.PlaylistManager.extra.";

   private final Context context = RuntimeEnvironment.getApplication();
   private final List<String> broadcasts = new ArrayList<>();

   @Before
   public void listen() {
      // The playlists are held statically, so they are reset here to keep one test's playlist from
      // reaching the next.
      Audioplayer_1607185885_2a1ba307e8_PlaylistManager.setCurrentPlaylist(null);
      Audioplayer_1607186286_964092112a_PlaylistManager.setCurrentPlaylist(null);
      Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.setLoadedPlaylist(null);
      IntentFilter filter = new IntentFilter();
      for (String prefix : new String[] {A, B, C}) {
         // Five result names for each of the three prefixes, fifteen actions in all, each built as
         // prefix + "broadcast." + name.
         for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
         }
      }
      // An intent only matches a filter that lists every category the intent carries, so the
      // default category is added for broadcasts that include it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context c, Intent intent) {
            // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with status STALE is
            // recorded as PLAYLIST_NOT_LOADED:STALE, and one with no status as just its name.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            broadcasts.add(status == null ? name : name + ":" + status);
         }
      }, filter);
   }

   private List<String> received() {
      // LocalBroadcastManager delivers through the main looper, so the list is only complete after
      // idling.
      shadowOf(Looper.getMainLooper()).idle();
      List<String> result = new ArrayList<>(broadcasts);
      broadcasts.clear();
      return result;
   }

   private static Intent intent(String prefix, String action, String filename) {
      // Builds prefix + "action." + action, for example the prefix followed by action.SAVE,
      // carrying the file name to read or write.
      return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
   }

   private static Intent expand(String prefix, String player, String filename) {
      Context context = RuntimeEnvironment.getApplication();
      String type = "array";
      String pkg = context.getPackageName();
      // The four array ids are looked up by name, so player "1607186286_964092112a" gives
      // audioplayer_1607186286_964092112a_files and so on; SAVE_AFTER_EXPANDING has the manager
      // also write the result to filename, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
      return intent(prefix, "EXPAND", filename)
            .putExtra(EXTRA + "FILES_RES_ID", context.getResources().getIdentifier("audioplayer_" + player + "_files", type, pkg))
            .putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier("audioplayer_" + player + "_titles", type, pkg))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier("audioplayer_" + player + "_descriptions", type, pkg))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier("audioplayer_" + player + "_track_types", type, pkg))
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
   }

   private static Playlist sample() {
      // Every field is filled in and there is one track, so a save and load round trip can be
      // checked field by field.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("mix-1", "Mix");
      builder.author = "DJ";
      builder.album = "Live";
      builder.genre = "House";
      builder.coverArt = "cover.png";
      builder.description = "A mix";
      builder.source = "studio";
      builder.version = "2";
      builder.created = 1234L;
      return builder.addTracks(new String[] {"/sdcard/a.mp3"}, new String[] {"A"}, new String[] {"Track A"},
            new String[] {"audio/mpeg"}).build();
   }

   private static void assertSamePlaylist(Playlist expected, Playlist actual) {
      // The ten single fields are compared as one list, so a failure shows all of them side by
      // side; the four track arrays are then compared element by element.
      assertEquals(Arrays.asList(expected.id, expected.name, expected.author, expected.album, expected.genre,
                  expected.coverArt, expected.description, expected.source, expected.version, expected.created),
            Arrays.asList(actual.id, actual.name, actual.author, actual.album, actual.genre, actual.coverArt,
                  actual.description, actual.source, actual.version, actual.created));
      assertArrayEquals(expected.files, actual.files);
      assertArrayEquals(expected.titles, actual.titles);
      assertArrayEquals(expected.descriptions, actual.descriptions);
      assertArrayEquals(expected.trackTypes, actual.trackTypes);
   }

   private static Audioplayer_1607185885_2a1ba307e8_PlaylistManager managerA() {
      return Robolectric.buildService(Audioplayer_1607185885_2a1ba307e8_PlaylistManager.class).create().get();
   }

   private static Audioplayer_1607186286_964092112a_PlaylistManager managerB() {
      return Robolectric.buildService(Audioplayer_1607186286_964092112a_PlaylistManager.class).create().get();
   }

   private static Audioplayer_1607186689_58dcbdcdd0_PlaylistManager managerC() {
      return Robolectric.buildService(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.class).create().get();
   }

   @Test
   public void savedPlaylistLoadsBackWhole() {
      Playlist playlist = sample();
      Audioplayer_1607185885_2a1ba307e8_PlaylistManager.setCurrentPlaylist(playlist);
      managerA().onHandleIntent(intent(A, "SAVE", "mix.json"));
      // Cleared before loading, so the fields checked afterwards must have come from the file and
      // not from the playlist still set in memory.
      Audioplayer_1607185885_2a1ba307e8_PlaylistManager.setCurrentPlaylist(null);
      managerA().onHandleIntent(Audioplayer_1607185885_2a1ba307e8_PlaylistManager.createLoadIntent(context, "mix.json"));
      assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
      assertSamePlaylist(playlist, Audioplayer_1607185885_2a1ba307e8_PlaylistManager.getCurrentPlaylist());
      // No MAX_AGE_MILLISECS extra is given, and the fresh load reports FRESH.
      assertEquals(PlaylistStatus.FRESH, Audioplayer_1607185885_2a1ba307e8_PlaylistManager.getStatus(managerA()));
   }

   @Test
   public void fileOlderThanMaxAgeIsStale() throws InterruptedException {
      Audioplayer_1607186286_964092112a_PlaylistManager.setCurrentPlaylist(sample());
      managerB().onHandleIntent(intent(B, "SAVE", "old.json"));
      // Sleeping 20 ms makes the file older than the 10 ms maximum age passed to the load, so it
      // comes back NOT_LOADED with status STALE.
      Thread.sleep(20);
      managerB().onHandleIntent(intent(B, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
      assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE"), received());
   }

   @Test
   public void missingFileIsNotFound() {
      managerC().onHandleIntent(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.createLoadIntent(context, "none.json"));
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), received());
      // After a failed load the loaded playlist is still null.
      assertNull(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.getLoadedPlaylist());
   }

   @Test
   public void emptyNameIsErrorLoading() {
      // An empty file name is reported as ERROR with ERROR_LOADING, not as NOT_LOADED with
      // NOT_FOUND.
      managerA().onHandleIntent(Audioplayer_1607185885_2a1ba307e8_PlaylistManager.createLoadIntent(context, ""));
      assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), received());
   }

   @Test
   public void cancelBeforeLoadIsCancelledLoading() {
      Audioplayer_1607185885_2a1ba307e8_PlaylistManager manager = managerA();
      // CANCEL reaches this same instance through onStartCommand before the load runs, and the
      // load that follows reports CANCELLED_LOADING.
      manager.onStartCommand(new Intent(A + "action.CANCEL"), 0, 1);
      manager.onHandleIntent(Audioplayer_1607185885_2a1ba307e8_PlaylistManager.createLoadIntent(context, "mix.json"));
      assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), received());
   }

   @Test
   public void expandWithoutCurrentPlaylistIsErrorExpanding() {
      // listen left no current playlist, and this manager's expansion has nothing to build on
      // without one.
      managerB().onHandleIntent(expand(B, "1607186286_964092112a", "x.json"));
      assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), received());
   }

   @Test
   public void saveWithoutPlaylistIsErrorSaving() {
      // With no loaded playlist there is nothing to write, so the save ends in ERROR with
      // ERROR_SAVING.
      managerC().onHandleIntent(intent(C, "SAVE", "x.json"));
      assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), received());
   }

   /** Expands the source, then loads the saved file back and checks it against the expansion. */
   private Playlist expandSavedAndReloaded(Runnable expand, Runnable load, java.util.function.Supplier<Playlist> current) {
      expand.run();
      Playlist expanded = current.get();
      // The expansion also hands the very same playlist object to AudioService.
      assertSame(expanded, AudioService.playlist);
      load.run();
      // received is not called between the steps, so the two expansion broadcasts and the load's
      // broadcast are checked together, in order.
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
      // The reloaded playlist must match the expanded one, which shows the saved file holds all of
      // it.
      assertSamePlaylist(expanded, current.get());
      return expanded;
   }

   @Test
   public void expandReplacesTracksAndCopiesArtistDetails() {
      Audioplayer_1607185885_2a1ba307e8_PlaylistManager.setCurrentPlaylist(sample());
      // Manager A is expanded from the second player's resource arrays.
      Playlist expanded = expandSavedAndReloaded(
            () -> managerA().onHandleIntent(expand(A, "1607186286_964092112a", "a.json")),
            () -> managerA().onHandleIntent(Audioplayer_1607185885_2a1ba307e8_PlaylistManager.createLoadIntent(context, "a.json")),
            Audioplayer_1607185885_2a1ba307e8_PlaylistManager::getCurrentPlaylist);
      assertArrayEquals(context.getResources().getStringArray(R.array.audioplayer_1607186286_964092112a_files), expanded.files);
      // Manager A takes its tracks from the resources but keeps the id, author, album, genre and
      // cover art of the playlist that was set.
      assertEquals(Arrays.asList("mix-1", "DJ", "Live", "House", "cover.png"),
            Arrays.asList(expanded.id, expanded.author, expanded.album, expanded.genre, expanded.coverArt));
   }

   @Test
   public void expandReplacesTracksAndCopiesSourceDetails() {
      Audioplayer_1607186286_964092112a_PlaylistManager.setCurrentPlaylist(sample());
      Playlist expanded = expandSavedAndReloaded(
            () -> managerB().onHandleIntent(expand(B, "1607186286_964092112a", "b.json")),
            () -> managerB().onHandleIntent(Audioplayer_1607186286_964092112a_PlaylistManager.createLoadIntent(context, "b.json")),
            Audioplayer_1607186286_964092112a_PlaylistManager::getCurrentPlaylist);
      assertArrayEquals(context.getResources().getStringArray(R.array.audioplayer_1607186286_964092112a_titles), expanded.titles);
      // Manager B keeps the id, description, source, version and created time instead.
      assertEquals(Arrays.asList("mix-1", "A mix", "studio", "2", 1234L),
            Arrays.asList(expanded.id, expanded.description, expanded.source, expanded.version, expanded.created));
   }

   @Test
   public void expandAppendsResourceTracksToLoadedOnes() {
      Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.setLoadedPlaylist(sample());
      Playlist expanded = expandSavedAndReloaded(
            () -> managerC().onHandleIntent(expand(C, "1607186689_58dcbdcdd0", "c.json")),
            () -> managerC().onHandleIntent(Audioplayer_1607186689_58dcbdcdd0_PlaylistManager.createLoadIntent(context, "c.json")),
            Audioplayer_1607186689_58dcbdcdd0_PlaylistManager::getLoadedPlaylist);
      String[] files = context.getResources().getStringArray(R.array.audioplayer_1607186689_58dcbdcdd0_files);
      // Manager C appends rather than replaces: with n resource files the result has n + 1, the
      // sample's track at index 0 and the last resource file at index n.
      assertEquals(1 + files.length, expanded.files.length);
      assertEquals("/sdcard/a.mp3", expanded.files[0]);
      assertEquals(files[files.length - 1], expanded.files[files.length]);
   }
}
