// Stand-in for the Radaee PDF SDK's Page. There is no PDF renderer here: a page "renders" as
// a blank white sheet of the page's size, placed in the bitmap through the Matrix.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class Page {
    private final float width;
    private final float height;
    private boolean closed;

    Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Renders the page into bmp, page coordinates mapped through mat. */
    public void a(Bitmap bmp, Matrix mat) {
        if (closed || bmp == null || mat == null) return;
        float x0 = mat.mapX(0), x1 = mat.mapX(width);
        float y0 = mat.mapY(0), y1 = mat.mapY(height);
        DIB.fillPixels(bmp, 0xFFFFFFFF, Math.round(Math.min(x0, x1)),
                Math.round(Math.min(y0, y1)), Math.round(Math.max(x0, x1)),
                Math.round(Math.max(y0, y1)));
    }

    /** Closes the page. */
    public void a() {
        closed = true;
    }

    /** An annotation on a page (the type handed to annotation-click callbacks). */
    public class a_2 {
    }
}
