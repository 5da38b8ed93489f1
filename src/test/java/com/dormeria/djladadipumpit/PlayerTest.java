/*
 * Runs each player activity end to end under Robolectric, once for each row of players(): the
 * activity class, the file its playlist is kept in, its built-in titles array, and whether its
 * info dialog shows the track's file rather than its description. Start.launch builds the activity
 * and runs the playlist services it starts, so a test can read the grid straight after launching.
 * Tests either use the built-in playlist or first save a one-track playlist under the player's
 * file name. They then list the grid, or tap its first track and wait for an info dialog or a
 * toast. close ends whatever activity a test launched.
 */
package com.dormeria.djladadipumpit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each player as a user starts it and taps its tracks; the host's part is Start's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {

   /**
    * The {0} pattern names each run after its player class.
    */
   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static List<Object[]> players() {
      return List.of(
            new Object[] {Audioplayer_1607186286_964092112a.class, Audioplayer_1607186286_964092112a.PLAYLIST_FILENAME,
                  R.array.audioplayer_1607186286_964092112a_titles, false},
            new Object[] {Audioplayer_1607186689_58dcbdcdd0.class, Audioplayer_1607186689_58dcbdcdd0.PLAYLIST_FILENAME,
                  R.array.audioplayer_1607186689_58dcbdcdd0_titles, true});
   }

   /**
    * The application context, used both to save playlist files and to look up the expected
    * strings.
    */
   private final Context context = RuntimeEnvironment.getApplication();
   private final Class<? extends AudioplayerActivity> player;
   private final String playlistFilename;
   private final int builtInTitles;
   private final boolean showsFile;
   /**
    * Set by launch and ended in close; it stays null in a test that never launches.
    */
   private ActivityController<? extends AudioplayerActivity> launched;

   public PlayerTest(Class<? extends AudioplayerActivity> player, String playlistFilename, int builtInTitles, boolean showsFile) {
      this.player = player;
      this.playlistFilename = playlistFilename;
      this.builtInTitles = builtInTitles;
      this.showsFile = showsFile;
   }

   private AudioplayerActivity launch() throws Exception {
      launched = Start.launch(player);
      return launched.get();
   }

   @After
   public void close() {
      if (launched != null) {
         // Walks the activity back down its lifecycle so each launched activity is ended after its
         // test.
         launched.pause().stop().destroy();
      }
   }

   /** Saves a playlist of one track as the player's playlist file, then starts the player. */
   private AudioplayerActivity launchWithTrack(String file) throws Exception {
      // A single track at the given path, whose title and description are the fixed values that
      // assertInfoDialog expects.
      Playlist playlist = new Playlist.PlaylistBuilder("saved", "Saved")
            .addTracks(new String[] {file}, new String[] {"Saved track"}, new String[] {"Saved description"},
                  new String[] {"audio/mpeg"})
            .build();
      // Saved before launch, so the player finds its playlist file already present when it starts.
      new Playlist.PlaylistFile(playlist).save(context, playlistFilename);
      return launch();
   }

   private static String[] listed(AudioplayerActivity activity) {
      RecyclerView grid = activity.findViewById(R.id.tracks);
      // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this relies
      // on every row being on screen.
      String[] titles = new String[grid.getAdapter().getItemCount()];
      for (int i = 0; i < titles.length; i++) {
         titles[i] = ((TextView) grid.findViewHolderForAdapterPosition(i).itemView).getText().toString();
      }
      return titles;
   }

   private static void tapFirstTrack(AudioplayerActivity activity) {
      RecyclerView grid = activity.findViewById(R.id.tracks);
      grid.findViewHolderForAdapterPosition(0).itemView.performClick();
   }

   /** Idles the main looper until the condition holds, for the loader's thread to report. */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      // Up to 500 rounds of 10 ms, about five seconds, before the final assert fails the test.
      for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(condition.getAsBoolean());
   }

   private static boolean infoDialogShown() {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // ProgressDialog is itself an AlertDialog, so it has to be excluded to tell the info dialog
      // apart from a loading one.
      return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
   }

   private void assertInfoDialog(String artist, String album, String genre, String file) {
      ShadowAlertDialog dialog = Shadow.extract(ShadowDialog.getLatestDialog());
      assertEquals("Saved track", dialog.getTitle().toString());
      // The fourth format argument is always empty; the fifth and sixth give the file label and
      // path when showsFile is set, and otherwise the description label and its text.
      String expected = context.getString(R.string.track_info, artist, album, genre, "",
            context.getString(showsFile ? R.string.track_file : R.string.track_description),
            showsFile ? file : "Saved description");
      assertEquals(expected, dialog.getMessage().toString());
   }

   @Test
   public void listsExpandedBuiltInPlaylist() throws Exception {
      AudioplayerActivity activity = launch();
      // With no saved file, the player lists its resource titles in order, and the services it
      // started leave a playlist file under the player's file name.
      assertArrayEquals(context.getResources().getStringArray(builtInTitles), listed(activity));
      assertTrue(context.getFileStreamPath(playlistFilename).exists());
   }

   @Test
   public void listsSavedPlaylistInstead() throws Exception {
      assertArrayEquals(new String[] {"Saved track"}, listed(launchWithTrack("/sdcard/saved.mp3")));
   }

   @Test
   public void tappingLocalTrackShowsItsMetadata() throws Exception {
      File track = File.createTempFile("track", ".mp3");
      String path = track.getAbsolutePath();
      // The shadow retriever answers these values for this exact path; the temp file gives the
      // path a real file, unlike the missing-track test.
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
      tapFirstTrack(launchWithTrack(path));
      await(PlayerTest::infoDialogShown);
      assertInfoDialog("The Artist", "The Album", "Dance", path);
   }

   @Test
   public void tappingRemoteTrackShowsItemFields() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         // Answers 200 with no body (length -1), so the track is reachable but yields no metadata,
         // and the dialog shows an empty artist, album and genre.
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      server.start();
      try {
         String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
         tapFirstTrack(launchWithTrack(url));
         await(PlayerTest::infoDialogShown);
         assertInfoDialog("", "", "", url);
      } finally {
         // Stopped even when an assertion fails, so the port is freed.
         server.stop(0);
      }
   }

   @Test
   public void tappingMissingTrackShowsToastOnly() throws Exception {
      tapFirstTrack(launchWithTrack("/no/such/track.mp3"));
      String expected = context.getString(R.string.unable_to_get_track_info);
      // Only the toast is awaited, since no info dialog appears for a missing file.
      await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
      // Dialog 3 stays the latest: no dialog 2 was built.
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
   }
}
