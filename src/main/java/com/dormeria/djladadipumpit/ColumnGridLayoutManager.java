package com.dormeria.djladadipumpit;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView.LayoutManager implementation which will show items in a
 * variable number of columns depending on the available screen real estate.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

   /**
    * Keep a Weak Reference to the RecyclerView. GridLayoutManager
    * already holds a strong reference (mRecyclerView) so we only need
    * a weak reference to the same object here.
    */
   protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

   /**
    * The span count given to the constructor, from which every computeSpanCount starts.
    */
   protected int spanCount;

   /**
    * Listener to set the correct number of spans in the grid
    * layout once the layout has been given a width and height.
    */
   protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

      private RecyclerView recyclerView;

      /**
       * Constructor.
       *
       * @param recyclerView the Recycler View to which this listener will be added
       */
      public SpanCountListener(RecyclerView recyclerView) {
         this.recyclerView = recyclerView;
      }

      /**
       * Callback method to be invoked when the global layout state or the visibility of views
       * within the view tree changes
       */
      @Override
      public final void onGlobalLayout() {
         // Removes itself first so it fires only once. If the width is still zero,
         // computeSpanCount registers a fresh listener.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         } else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }
         // Compute a new span count based on the device display properties
         ((GridLayoutManager)recyclerView.getLayoutManager())
               .setSpanCount(computeSpanCount(spanCount));
      }
   }

   /**
    * Constructor.
    *
    * @param context The current context
    * @param spanCount The number of spans to show in the grid
    */
   public ColumnGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
      this.spanCount = spanCount;
   }

   /**
    * Picks the span count, starting at spanCount and trying up to eight more,
    * whose column width is closest to the display-based target column width.
    */
   protected final int computeSpanCount(int spanCount) {
      RecyclerView recyclerView = recyclerRef.get();
      if (recyclerView == null) { return spanCount; }
      // A RecyclerView that hasn't been laid out yet has width 0, and the column-width maths would
      // then always pick spanCount.
      if (recyclerView.getWidth() == 0) {
         // We might not have a width yet. Add an onGlobalLayout listener and retry then
         ViewTreeObserver vto = recyclerView.getViewTreeObserver();
         vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
         return spanCount;
      }
      final Context context = recyclerView.getContext();
      if (ScreenUtils.hasDisplayWidth(context)) {
         int width = recyclerView.getWidth();
         // spanCount must be positive. Example: display width 1080 and spanCount 2 give a 540
         // target. For a view 2000 wide, 2 columns give 1000 (delta 460), 3 give 666 (126), 4 give
         // 500 (40) and 5 give 400 (140). The delta grew, so the loop stops and picks 4.
         int targetColumnWidth = ScreenUtils.getDisplayWidth(context) / spanCount;
         int bestSpanCount = spanCount;
         int bestWidthDelta = Integer.MAX_VALUE;
         int prevWidthDelta = Integer.MAX_VALUE;
         int offset = 0;
         // Only larger counts are tried, at most nine. The loop stops at the first delta larger
         // than the previous one; an equal delta keeps going.
         while (offset < 9) {
            int testSpanCount = spanCount + offset;
            int columnWidth = width / testSpanCount;
            int widthDelta = Math.abs(columnWidth - targetColumnWidth);
            if (widthDelta < bestWidthDelta) {
               bestWidthDelta = widthDelta;
               bestSpanCount = testSpanCount;
            } else if (widthDelta > prevWidthDelta) {
               break;
            }
            offset++;
            prevWidthDelta = widthDelta;
         }
         spanCount = bestSpanCount;
      }
      return spanCount;
   }

   /**
    * <p>Called when this View is attached to a window.</p>
    *
    * <p>Keep a reference to our Recycler View in case we need to recompute the correct
    * number of spans when the layout parameters change.</p>
    *
    * @param recyclerView the Recycler View this layout manager is attached to
    */
   @Override
   public void onAttachedToWindow(RecyclerView recyclerView) {
      super.onAttachedToWindow(recyclerView);
      this.recyclerRef = new WeakReference<>(recyclerView);
      // Compute a new span count based on the device display properties
      setSpanCount(computeSpanCount(this.spanCount));
   }

   /**
    * <p>Called when this View is detached from a window.</p>
    *
    * <p>Remove our reference to the Recycler View.</p>
    *
    * @param view the Recycler View this layout manager was attached to
    * @param recycler the Recycler which will populate the Recycler View
    */
   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      this.recyclerRef = new WeakReference<>(null);
   }
}
