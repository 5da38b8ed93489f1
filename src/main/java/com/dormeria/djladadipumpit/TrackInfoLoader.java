package com.dormeria.djladadipumpit;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds a track off the main thread: a local file that exists, or an http(s) URL that answers
 * 2xx. Otherwise it reports an error, -3 when the track is not found and -1 for an I/O failure,
 * followed by no info. After cancel() it reports nothing.
 */
public class TrackInfoLoader {

   public interface TrackListener {
      void onTrackInfo(TrackInfo info);

      void onError(String message, int code);
   }

   private volatile boolean cancelled;

   public void load(final AudioItem item, final TrackListener listener) {
      new Thread(() -> {
         TrackInfo info = null;
         String message = null;
         int code = 0;
         String file = item.file == null ? "" : item.file;
         if (file.startsWith("http://") || file.startsWith("https://")) {
            HttpURLConnection connection = null;
            try {
               connection = (HttpURLConnection) new URL(file).openConnection();
               int status = connection.getResponseCode();
               if (status / 100 == 2) {
                  info = new TrackInfo(file, false);
               } else {
                  message = "HTTP " + status + " for " + file;
                  code = status == HttpURLConnection.HTTP_NOT_FOUND ? -3 : -1;
               }
            } catch (IOException e) {
               message = e.toString();
               code = -1;
            } finally {
               if (connection != null) {
                  connection.disconnect();
               }
            }
         } else {
            String path = file.startsWith("file:") ? Uri.parse(file).getPath() : file;
            if (new File(path).isFile()) {
               info = new TrackInfo(path, true);
            } else {
               message = "No such file: " + path;
               code = -3;
            }
         }
         if (info == null && !cancelled) {
            listener.onError(message, code);
         }
         if (!cancelled) {
            listener.onTrackInfo(info);
         }
      }, "TrackInfoLoader").start();
   }

   public void cancel() {
      cancelled = true;
   }
}
