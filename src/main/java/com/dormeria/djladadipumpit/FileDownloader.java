/*
 * Downloads one URL to one file per queued intent on the IntentService worker thread, and reports
 * each step as a local broadcast. Cancel intents are caught in onStartCommand on the main thread,
 * so the URI is in the shared cancelled set before the worker reaches it. onHandleIntent checks
 * that set once before connecting and again after every chunk. Every broadcast copies the
 * request's extras, so a receiver can tell which download it concerns.
 */
package com.dormeria.djladadipumpit;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step by a local
 * broadcast that carries the request's extras. CANCEL takes effect at once, in onStartCommand; a
 * cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Names are built by appending a suffix: FROM_URI is read as EXTRA + "FROM_URI", and a
     * finished download is announced as BROADCAST + "DOWNLOADED".
     */
    private static final String ACTION_CANCEL = "com.dormeria.djladadipumpit.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dormeria.djladadipumpit.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dormeria.djladadipumpit.extra.";

    /** The URIs whose downloads are to stop. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate; send would throw if it ran before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name given to IntentService names its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent waits its
        // turn on the worker; this is how a cancel can stop a download already in progress. The
        // cancel intent is still passed to super and is later skipped by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already handled in onStartCommand, so here they end with no
        // broadcast.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        if (uri == null || path == null) {
            send(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "No URI or path to download"));
            return;
        }
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            // A cancel that arrived before this download started removes its URI and ends the
            // download before any connection is made.
            if (cancelled.remove(uri)) {
                send(broadcast(intent, "CANCELLED"));
                return;
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 is an error: 404 / 100 is 4 and throws, while 204 / 100
            // is 2 and the download goes on.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are dropped before the check, so "Text/HTML; charset=utf-8"
                // is compared as "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // getContentLength gives -1 when the server sends no length, so receivers can get a
            // TOTAL_BYTES of -1.
            long total = connection.getContentLength();
            send(broadcast(intent, "DOWNLOADING"));
            File directory = file.getParentFile();
            if (directory != null) {
                // Missing parent directories are created so that FileOutputStream can create the
                // file.
                directory.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long read = 0;
                int n;
                // The set is checked after each chunk of up to 16384 bytes, so a cancel takes
                // effect once the current chunk is written. Removing the URI also stops it from
                // cancelling a later download of the same URI.
                while (!stopped && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    read += n;
                    // One PROGRESS broadcast per chunk carries the running total. For example,
                    // 40000 bytes read as 16384, 16384 and 7232 report 16384, 32768 and 40000.
                    send(broadcast(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", read)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    stopped = cancelled.remove(uri);
                }
            }
            // Both streams are closed by this point, so the partial file can be deleted.
            if (stopped) {
                file.delete();
                send(broadcast(intent, "CANCELLED"));
            } else {
                send(broadcast(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Removes whatever part of the file was written; ERROR_MESSAGE is null if the
            // exception has no message.
            file.delete();
            send(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                // The connection is released whether the download finished, failed or was
                // cancelled.
                connection.disconnect();
            }
        }
    }

    private static Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // Every request extra, FROM_URI and TO_PATH among them, rides along so a receiver can
            // match the report to its request.
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
