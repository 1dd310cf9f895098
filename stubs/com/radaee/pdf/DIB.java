// Stand-in for the Radaee PDF SDK's DIB (a device-independent bitmap the views draw pages
// into): here simply an ARGB_8888 android.graphics.Bitmap.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class DIB {
    private Bitmap bitmap;

    public DIB() {
    }

    /** (Re)allocates the pixels at the given size; a size of 0 or less frees them. */
    public void resize(int width, int height) {
        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) return;
        free();
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /** Fills the rectangle (x, y, width, height) with color; mode 0 blends, any other replaces. */
    public void fillRect(int color, int x, int y, int width, int height, int mode) {
        if (bitmap == null) return;
        if (mode != 0) {
            fillPixels(bitmap, color, x, y, x + width, y + height);
            return;
        }
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(x, y, x + width, y + height, paint);
    }

    /** Sets the pixels of bmp in [left, right) x [top, bottom), clipped to it, to color. */
    static void fillPixels(Bitmap bmp, int color, int left, int top, int right, int bottom) {
        int l = Math.max(0, left);
        int t = Math.max(0, top);
        int r = Math.min(bmp.getWidth(), right);
        int b = Math.min(bmp.getHeight(), bottom);
        if (l >= r || t >= b || !bmp.isMutable()) return;
        int[] row = new int[r - l];
        java.util.Arrays.fill(row, color);
        for (int y = t; y < b; y++) bmp.setPixels(row, 0, row.length, l, y, row.length, 1);
    }

    /** Draws the pixels onto canvas with the top-left corner at (x, y). */
    public void drawTo(Canvas canvas, int x, int y) {
        if (bitmap == null || canvas == null) return;
        canvas.drawBitmap(bitmap, x, y, null);
    }

    public void free() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
