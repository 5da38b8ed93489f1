package com.dormeria.djladadipumpit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * What the two player screens share: the grid of their playlist's tracks, which their own
 * PlaylistManager loads or else expands from the built-in playlist, and the track info that a tap
 * shows, in dialog 3 while it loads and then in dialog 2.
 */
abstract class AudioplayerActivity extends Activity {

   String trackTitle;
   String trackArtist;
   String trackAlbum;
   String trackGenre;
   String trackComment;

   /** The text dialog 2 shows under the track's title, set by updateTrackInfo. */
   String trackInfoText = "";

   private TrackInfoLoader trackInfoLoader;
   private TrackGridAdapter adapter;

   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
            expandBuiltInPlaylist();
         } else {
            adapter.setPlaylist(getPlaylist());
         }
      }
   };

   /** The player's PlaylistManager's prefix of actions and broadcasts. */
   abstract String getPlaylistManagerPrefix();

   /** The intent that loads the player's saved playlist. */
   abstract Intent createLoadIntent();

   /** Sets a new empty current playlist and has it expanded from the string-arrays and saved. */
   abstract void expandBuiltInPlaylist();

   /** The playlist its PlaylistManager loaded or expanded. */
   abstract Playlist getPlaylist();

   abstract void onTrackInfoLoaded(AudioItem item, TrackInfo info);

   /** Puts the track fields into the text dialog 2 shows. */
   abstract void updateTrackInfo();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audioplayer);
      adapter = new TrackGridAdapter(this::showTrackInfo);
      RecyclerView tracks = findViewById(R.id.tracks);
      tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
      tracks.setAdapter(adapter);
      IntentFilter filter = new IntentFilter();
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
      startService(createLoadIntent());
   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
      stopTrackInfoLoading();
      super.onDestroy();
   }

   private void showTrackInfo(AudioItem item) {
      stopTrackInfoLoading();
      showDialog(3);
      trackInfoLoader = new TrackInfoLoader();
      trackInfoLoader.load(item, createTrackListener(item));
   }

   abstract TrackInfoLoader.TrackListener createTrackListener(AudioItem item);

   /**
    * Runs on the loader's thread. No info: notFound on the main thread. A local file: its
    * metadata is read here and handed to the callback on the main thread. A remote track: remote
    * on the main thread.
    */
   final void showTrackInfo(TrackInfo info, Runnable notFound, MetadataCallback callback, Runnable remote) {
      if (info == null) {
         runOnUiThread(notFound);
      } else if (info.local) {
         TrackMetadata metadata = TrackMetadata.read(info.location);
         runOnUiThread(() -> callback.onMetadata(metadata));
      } else {
         runOnUiThread(remote);
      }
   }

   void stopTrackInfoLoading() {
      if (trackInfoLoader != null) {
         trackInfoLoader.cancel();
         trackInfoLoader = null;
      }
   }

   /** Drops the old dialog 2, so that showDialog(2) builds it anew. */
   void clearTrackInfoViews() {
      removeDialog(2);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      if (id == 3) {
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.loading_track_info));
         dialog.setCancelable(true);
         dialog.setOnCancelListener(cancelled -> stopTrackInfoLoading());
         return dialog;
      }
      if (id == 2) {
         return new AlertDialog.Builder(this)
               .setTitle(trackTitle)
               .setMessage(trackInfoText)
               .setPositiveButton(android.R.string.ok, null)
               .create();
      }
      return super.onCreateDialog(id);
   }
}
