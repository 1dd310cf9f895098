package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Conversions between dp, sp and pixels using the context's display metrics.
 */
public class DimensionUtils {

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, 1 dp at 1.5 gives 2 px.
     */
    public static int dpToPixels(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Uses the scaled density, so the result follows the user's font size setting.
     */
    public static float spToPixels(Context context, int sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics);
    }

    /**
     * The inverse of spToPixels.
     */
    public static float pixelsToSp(Context context, float pixels) {
        return pixels / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getSmallestScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * Turns a position in dp from a web page, moved by the given offsets in dp, into pixels. For
     * example, (100, 40) with offsets (-120, 20) at density 2 gives (-40, 120).
     */
    public static Point getDenormalizedCoordinates(Context context, float x, float y, int xOffset, int yOffset) {
        return new Point(dpToPixels(context, x + xOffset), dpToPixels(context, y + yOffset));
    }
}
