/*
 * Turns a playlist's parallel arrays into AudioItems and shows each title in a cell. A tapped cell
 * passes its item to the listener given at construction. setPlaylist replaces the whole list and
 * redraws every cell.
 */
package com.dormeria.djladadipumpit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a playlist's tracks by title, one cell each, and hands a tapped track to the listener.
 */
class TrackGridAdapter extends RecyclerView.Adapter<TrackGridAdapter.TrackView> {

   interface OnTrackClickListener {
      void onTrackClick(AudioItem item);
   }

   static final class TrackView extends RecyclerView.ViewHolder {
      TrackView(View view) {
         super(view);
      }
   }

   private final List<AudioItem> tracks = new ArrayList<>();
   private final OnTrackClickListener listener;

   TrackGridAdapter(OnTrackClickListener listener) {
      this.listener = listener;
   }

   void setPlaylist(Playlist playlist) {
      tracks.clear();
      if (playlist != null) {
         // The count comes from files, so titles and descriptions must be at least as long. A null
         // playlist just empties the grid.
         for (int i = 0; i < playlist.files.length; i++) {
            tracks.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i]));
         }
      }
      notifyDataSetChanged();
   }

   @Override
   public TrackView onCreateViewHolder(ViewGroup parent, int viewType) {
      return new TrackView(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
   }

   @Override
   public void onBindViewHolder(TrackView holder, int position) {
      final AudioItem item = tracks.get(position);
      ((TextView) holder.itemView).setText(item.title);
      // The listener is set on each bind, so a recycled cell reports the track it now shows.
      holder.itemView.setOnClickListener(view -> listener.onTrackClick(item));
   }

   @Override
   public int getItemCount() {
      return tracks.size();
   }
}
