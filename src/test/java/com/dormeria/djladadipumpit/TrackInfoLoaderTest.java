/*
 * Checks what TrackInfoLoader reports to its listener for a missing, refused or cancelled track.
 * The listener turns each callback into a string on a blocking queue, which lets the test wait for
 * reports made from another thread. load starts a new loader and takes the next two reports,
 * waiting up to five seconds for each. A local HTTP server on a free port handles only /slow,
 * which answers after 300 ms; the server returns not-found for any other path.
 */
package com.dormeria.djladadipumpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

   private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
   private final TrackInfoLoader.TrackListener listener = new TrackInfoLoader.TrackListener() {
      @Override
      public void onTrackInfo(TrackInfo info) {
         // A null info is recorded as "no info" and any other info as its location, so the tests
         // compare plain strings.
         reports.add(info == null ? "no info" : info.location);
      }

      @Override
      public void onError(String message, int code) {
         // Only the code is kept, so the tests can check it exactly.
         reports.add("error " + code);
      }
   };
   private HttpServer server;
   private String base;

   @Before
   public void serve() throws Exception {
      // Port 0 has the system pick a free port, and base reads back the one it picked.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/slow", exchange -> {
         try {
            Thread.sleep(300);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   @After
   public void stop() {
      server.stop(0);
   }

   private List<String> load(String file) throws InterruptedException {
      new TrackInfoLoader().load(new AudioItem("t", "d", file), listener);
      // The two reports are taken in the order they arrive, expected as an error followed by a
      // null info.
      return List.of(reports.poll(5, TimeUnit.SECONDS), reports.poll(5, TimeUnit.SECONDS));
   }

   @Test
   public void notFoundIsMinusThree() throws Exception {
      // A remote 404 and a local path that does not exist both give code -3.
      assertEquals(List.of("error -3", "no info"), load(base + "/missing.mp3"));
      assertEquals(List.of("error -3", "no info"), load("/no/such/track.mp3"));
   }

   @Test
   public void refusedConnectionIsMinusOne() throws Exception {
      int closedPort;
      // Binds a free port and then closes it at once, so a connection made to that port is
      // refused.
      try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
         closedPort = socket.getLocalPort();
      }
      assertEquals(List.of("error -1", "no info"), load("http://127.0.0.1:" + closedPort + "/track.mp3"));
   }

   @Test
   public void cancelledLoaderReportsNothing() throws Exception {
      TrackInfoLoader loader = new TrackInfoLoader();
      loader.load(new AudioItem("t", "d", base + "/slow"), listener);
      // Cancelled while /slow is still holding the request; a full second with nothing on the
      // queue shows neither callback fired.
      loader.cancel();
      assertNull(reports.poll(1, TimeUnit.SECONDS));
   }
}
