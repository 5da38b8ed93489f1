/*
 * Serves as the shared launcher for the player tests and is also a test that renders each player's
 * screen to a PNG file. launch builds an activity from a launcher intent through its full setup,
 * then runStartedServices does the host's part for IntentService: it takes each recorded
 * started-service intent in turn, builds that service and calls its onHandleIntent directly on the
 * test thread. Native graphics mode lets the view be drawn into real bitmap pixels.
 */
package com.dormeria.djladadipumpit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The start: Robolectric is the host. Each player is started as from the launcher, the services
 * it starts are run, and a PNG of its screen is written under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

   /** The host's part: hands each started service its intent, until none is left. */
   static void runStartedServices() throws Exception {
      // onHandleIntent is protected on IntentService, so it is called through reflection; looking
      // it up on the base class still dispatches to each subclass's override.
      Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
      handle.setAccessible(true);
      // Idling first runs whatever the activity queued, so services started from that work are
      // already recorded.
      shadowOf(Looper.getMainLooper()).idle();
      // Services started while another one is being handled join the queue, so the loop runs until
      // the queue is empty.
      for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
         // The service class is taken from the intent's component and must be an IntentService, or
         // asSubclass throws.
         Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
         // Each service is built with its intent and created, so onCreate has run before it
         // handles the intent.
         handle.invoke(Robolectric.buildService(service, intent).create().get(), intent);
         // Idling after each service delivers its broadcasts before the next one runs.
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   static <T extends Activity> ActivityController<T> launch(Class<T> player) throws Exception {
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      // setup takes the activity through create, start and resume and makes it visible.
      ActivityController<T> activity = Robolectric.buildActivity(player, launcher).setup();
      runStartedServices();
      return activity;
   }

   @Test
   public void start() throws Exception {
      for (Class<? extends Activity> player : List.of(Audioplayer_1607186286_964092112a.class, Audioplayer_1607186689_58dcbdcdd0.class)) {
         View screen = launch(player).get().getWindow().getDecorView();
         Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
         screen.draw(new Canvas(bitmap));
         // Written to target/ relative to the working directory and named after the player class,
         // for example Audioplayer_1607186286_964092112a.png.
         File png = new File("target", player.getSimpleName() + ".png");
         try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         }
         System.out.println("Wrote " + png);
      }
   }
}
