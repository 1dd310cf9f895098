// Stand-in for the Radaee PDF SDK's Global (library-wide settings and init), written from the
// project's callers. There is no native renderer here: init and cleanup do nothing, and the
// page-curl effect is a plain two-bitmap composition.
package com.radaee.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Global {
    /** Debug/trace flag; the app switches it off after init. */
    public static boolean o = false;
    /** Maximum zoom, as a factor of the fit zoom. */
    public static float f = 3.0f;
    /** Fling distance factor (a velocity in px/s times this gives the travel in px). */
    public static float h = 1.0f;
    /** Night mode: page pixels are shown inverted. */
    public static boolean k = false;
    /** Layout mode for grid views; 0 is the single-column-per-page layout. */
    public static int m = 0;
    /** Highlight colour for the selected page (ARGB). */
    public static int c_4 = 0x400000FF;
    /** Whether the curl view draws inverted. */
    public static boolean invertMode = false;

    /** Init with the licence data; this stand-in has no licence check and always succeeds. */
    public static boolean a(Activity activity, int licenseType, String company, String mail,
                            String key) {
        return true;
    }

    /** Releases what init set up. */
    public static void a() {
    }

    /**
     * Draws a page turn into buffer: the page behind (right) fills the buffer and the current
     * page (left) covers the part left of the fold at x. side and shadow only shape the real
     * curl, so they are not used here.
     */
    public static void drawCurl(Bitmap buffer, DIB left, DIB right, int x, int y, int side,
                                int shadow) {
        if (buffer == null) return;
        Canvas canvas = new Canvas(buffer);
        if (right != null) right.drawTo(canvas, 0, 0);
        if (left != null && left.getBitmap() != null) {
            int fold = Math.max(0, Math.min(x, buffer.getWidth()));
            if (fold > 0) {
                Rect r = new Rect(0, 0, fold, buffer.getHeight());
                canvas.drawBitmap(left.getBitmap(), r, r, null);
            }
        }
    }
}
