package com.dormeria.djladadipumpit;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display measurements for layout decisions.
 */
public final class ScreenUtils {

   private ScreenUtils() {
   }

   /**
    * The display's width when held upright: the smaller side of its display metrics.
    */
   public static int getDisplayWidth(Context context) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      return Math.min(metrics.widthPixels, metrics.heightPixels);
   }

   /**
    * Whether the display width is known (positive).
    */
   public static boolean hasDisplayWidth(Context context) {
      return getDisplayWidth(context) > 0;
   }
}
