package com.dormeria.djladadipumpit;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: its details and its tracks as parallel arrays of files, titles, descriptions and
 * track types. {@link PlaylistFile} reads and writes it as JSON in an app-private file;
 * {@link PlaylistBuilder} makes it.
 */
public class Playlist {

   public String id;
   public String name;
   public String author;
   public String album;
   public String genre;
   public String coverArt;
   public String description;
   public String source;
   public String version;
   public long created;
   public String[] files = new String[0];
   public String[] titles = new String[0];
   public String[] descriptions = new String[0];
   public String[] trackTypes = new String[0];

   /**
    * A piece of work on a playlist that can be cancelled from another thread. Once cancelled, its
    * state stays CANCELLED.
    */
   abstract static class Job {

      public enum State { PENDING, RUNNING, DONE, EMPTY, CANCELLED }

      public volatile State state = State.PENDING;

      synchronized void advance(State next) {
         if (state != State.CANCELLED) {
            state = next;
         }
      }

      public boolean isPending() {
         return state == State.PENDING;
      }

      public boolean isRunning() {
         return state == State.RUNNING;
      }

      public boolean isCancelled() {
         return state == State.CANCELLED;
      }
   }

   /**
    * Loads a playlist from, or saves one to, an app-private file, with the time it was saved.
    */
   public static class PlaylistFile extends Job {

      /** When the file was saved, in milliseconds since the epoch. */
      public long timestamp;

      private Playlist playlist;

      /** To open a saved file. */
      public PlaylistFile() {
      }

      /** To save this playlist. */
      public PlaylistFile(Playlist playlist) {
         this.playlist = playlist;
      }

      /**
       * Reads the file. Throws FileNotFoundException when there is none, IOException when it
       * can't be read; an empty file leaves the state EMPTY.
       */
      public void open(Context context, String name) throws IOException {
         advance(State.RUNNING);
         String text = readText(context, name).trim();
         if (text.isEmpty()) {
            advance(State.EMPTY);
            return;
         }
         try {
            JSONObject json = new JSONObject(text);
            Playlist read = new Playlist();
            read.id = json.optString("id", null);
            read.name = json.optString("name", null);
            read.author = json.optString("author", null);
            read.album = json.optString("album", null);
            read.genre = json.optString("genre", null);
            read.coverArt = json.optString("coverArt", null);
            read.description = json.optString("description", null);
            read.source = json.optString("source", null);
            read.version = json.optString("version", null);
            read.created = json.optLong("created");
            read.files = strings(json.getJSONArray("files"));
            read.titles = strings(json.getJSONArray("titles"));
            read.descriptions = strings(json.getJSONArray("descriptions"));
            read.trackTypes = strings(json.getJSONArray("trackTypes"));
            timestamp = json.getLong("timestamp");
            playlist = read;
         } catch (JSONException e) {
            throw new IOException("Not a playlist file: " + name, e);
         }
         advance(State.DONE);
      }

      /** Whether the opened file held nothing. */
      public boolean isEmpty() {
         return state == State.EMPTY;
      }

      /** The playlist that open read. */
      public Playlist read(Context context) {
         return playlist;
      }

      /** Writes the playlist and the time of saving to the file. */
      public void save(Context context, String name) throws IOException {
         advance(State.RUNNING);
         long now = System.currentTimeMillis();
         String text;
         try {
            text = new JSONObject()
                  .put("id", playlist.id)
                  .put("name", playlist.name)
                  .put("author", playlist.author)
                  .put("album", playlist.album)
                  .put("genre", playlist.genre)
                  .put("coverArt", playlist.coverArt)
                  .put("description", playlist.description)
                  .put("source", playlist.source)
                  .put("version", playlist.version)
                  .put("created", playlist.created)
                  .put("files", new JSONArray(Arrays.asList(playlist.files)))
                  .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                  .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                  .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
                  .put("timestamp", now)
                  .toString();
         } catch (JSONException e) {
            throw new IOException("Playlist can't be written: " + name, e);
         }
         try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
         }
         timestamp = now;
         advance(State.DONE);
      }

      /** The whole of an app-private file as UTF-8 text; FileNotFoundException when there is none. */
      static String readText(Context context, String name) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
               bytes.write(buffer, 0, n);
            }
         }
         return bytes.toString("UTF-8");
      }

      private static String[] strings(JSONArray array) throws JSONException {
         String[] result = new String[array.length()];
         for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
         }
         return result;
      }
   }

   /**
    * Makes a playlist from its details and the tracks added to it.
    */
   public static class PlaylistBuilder extends Job {

      public final String id;
      public final String name;
      public String author;
      public String album;
      public String genre;
      public String coverArt;
      public String description;
      public String source;
      public String version;
      public long created;
      public String[] files = new String[0];
      public String[] titles = new String[0];
      public String[] descriptions = new String[0];
      public String[] trackTypes = new String[0];

      public PlaylistBuilder(String id, String name) {
         this.id = id;
         this.name = name;
      }

      /** Appends the tracks, given as parallel arrays, after those already held. */
      public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
         advance(State.RUNNING);
         this.files = append(this.files, files);
         this.titles = append(this.titles, titles);
         this.descriptions = append(this.descriptions, descriptions);
         this.trackTypes = append(this.trackTypes, trackTypes);
         return this;
      }

      public Playlist build() {
         Playlist playlist = new Playlist();
         playlist.id = id;
         playlist.name = name;
         playlist.author = author;
         playlist.album = album;
         playlist.genre = genre;
         playlist.coverArt = coverArt;
         playlist.description = description;
         playlist.source = source;
         playlist.version = version;
         playlist.created = created;
         playlist.files = files.clone();
         playlist.titles = titles.clone();
         playlist.descriptions = descriptions.clone();
         playlist.trackTypes = trackTypes.clone();
         advance(State.DONE);
         return playlist;
      }

      public void cancel() {
         state = State.CANCELLED;
      }

      private static String[] append(String[] held, String[] added) {
         if (held == null || held.length == 0) {
            return added == null ? new String[0] : added.clone();
         }
         if (added == null) {
            return held;
         }
         String[] result = Arrays.copyOf(held, held.length + added.length);
         System.arraycopy(added, 0, result, held.length, added.length);
         return result;
      }
   }
}
