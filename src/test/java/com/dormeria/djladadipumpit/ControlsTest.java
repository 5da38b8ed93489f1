/*
 * Checks, under Robolectric, how ColumnGridLayoutManager picks its column count from the display
 * width, and that CustomCheckboxPreference lets its title wrap. showGrid builds a new activity
 * holding a RecyclerView whose manager starts at 2 columns, then idles the main looper so layout
 * and its listeners run; spans reads the count back. Each grid test sets its display qualifiers
 * before calling showGrid, so the activity it builds gets that size.
 */
package com.dormeria.djladadipumpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

   /**
    * Builds a new activity on each call, so a grid made after setQualifiers sees the new display
    * size; with visible false the view is GONE and gets no width.
    */
   private static RecyclerView showGrid(boolean visible) {
      Activity activity = Robolectric.setupActivity(Activity.class);
      RecyclerView recyclerView = new RecyclerView(activity);
      recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
      recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
      activity.setContentView(recyclerView);
      // Idling runs the pending layout pass and any global-layout callbacks, so the span count is
      // settled before the grid is returned.
      shadowOf(Looper.getMainLooper()).idle();
      return recyclerView;
   }

   private static int spans(RecyclerView recyclerView) {
      return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
   }

   @Test
   public void landscapeDisplayGivesFullWidthGridMoreColumns() {
      // Upright width 360: target column 180. 360 wide keeps 2; 640 wide: 320, 213, 160, 128 -> 4.
      RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
      assertEquals(2, spans(showGrid(true)));
      RuntimeEnvironment.setQualifiers("w640dp-h360dp-mdpi");
      RecyclerView landscape = showGrid(true);
      assertEquals(4, spans(landscape));
      // Attached again, the grid works its count out anew from 2, not from the 4 it shows.
      ViewGroup parent = (ViewGroup) landscape.getParent();
      parent.removeView(landscape);
      parent.addView(landscape);
      assertEquals(4, spans(landscape));
   }

   @Test
   public void gridNotYetLaidOutKeepsCountUntilFirstGlobalLayout() {
      RuntimeEnvironment.setQualifiers("w640dp-h360dp-mdpi");
      RecyclerView recyclerView = showGrid(false);
      // A GONE view is not measured, so its width stays 0 and the grid keeps the 2 columns it was
      // built with.
      assertEquals(0, recyclerView.getWidth());
      assertEquals(2, spans(recyclerView));
      // Making the grid visible queues a layout; only after idling does the global layout run and
      // move the count to 4 for the 640-wide display.
      recyclerView.setVisibility(View.VISIBLE);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(4, spans(recyclerView));
   }

   @Test
   public void checkboxPreferenceTitleMayWrap() {
      Activity activity = Robolectric.setupActivity(Activity.class);
      // Inflated with no parent from the support library's plain preference row, whose title
      // starts single-line.
      View row = LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, null);
      TextView title = row.findViewById(android.R.id.title);
      assertTrue(title.isSingleLine());
      // createInstanceForTests wraps the bare row, so onBindViewHolder can run without a
      // preference screen or list around it.
      new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
      assertFalse(title.isSingleLine());
   }
}
