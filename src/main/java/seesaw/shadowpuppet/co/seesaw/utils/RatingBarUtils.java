/*
 * Tints progress layers 1 and 2 of a RatingBar with a parsed color string; layer 0 is left
 * unchanged. Calling mutate first keeps the tint off other bars that share the drawable, and a
 * string Color.parseColor cannot parse throws IllegalArgumentException.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.widget.RatingBar;

public class RatingBarUtils {
    public static void setRatingColor(RatingBar bar, String color){
        LayerDrawable stars = (LayerDrawable) bar.getProgressDrawable().mutate();
        int parsedColor = Color.parseColor(color);
        stars.getDrawable(1).mutate().setColorFilter(parsedColor, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).mutate().setColorFilter(parsedColor, PorterDuff.Mode.SRC_ATOP);
    }
}
