// Stand-in for the missing com.radaee.view.PageView, one of the PDF view helpers that the project's
// page views build on: one page laid out in view space (left/top/width/height in pixels at a zoom)
// with its rendered pixels.
package com.radaee.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PageView {
    private final Document document;
    private final int pageNo;
    int left;
    int top;
    int width;
    int height;
    private float zoom;
    private Bitmap rendered;

    public PageView(Document document, int pageNo) {
        this.document = document;
        this.pageNo = pageNo;
    }

    public int getPageNo() {
        return pageNo;
    }

    /** Places the page with its top-left corner at (x, y), scaled by zoom pixels per point. */
    public void layout(int x, int y, float zoom) {
        left = x;
        top = y;
        int w = (int) (document.c(pageNo) * zoom);
        int h = (int) (document.b(pageNo) * zoom);
        if (w != width || h != height) releaseBitmap();
        width = w;
        height = h;
        this.zoom = zoom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** View x of the page's left edge when the content is scrolled by scrollX. */
    public int pageXAt(int scrollX) {
        return left - scrollX;
    }

    public int pageYAt(int scrollY) {
        return top - scrollY;
    }

    /**
     * Renders the page into a new bitmap at zoom; with fitWidth the zoom is lowered so the bitmap
     * is at most maxWidth wide. Returns null when the page has no size.
     */
    public Bitmap render(int maxWidth, float zoom, boolean fitWidth) {
        float pw = document.c(pageNo);
        float ph = document.b(pageNo);
        if (pw <= 0 || ph <= 0) return null;
        if (fitWidth && maxWidth > 0 && pw * zoom > maxWidth) zoom = maxWidth / pw;
        int w = Math.max(1, (int) (pw * zoom));
        int h = Math.max(1, (int) (ph * zoom));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Page page = document.a(pageNo);
        if (page != null) {
            page.a(bmp, new Matrix(zoom, -zoom, 0, h));
            page.a();
        }
        return bmp;
    }

    public boolean isRendered() {
        return rendered != null;
    }

    void ensureRendered() {
        if (rendered == null && width > 0 && height > 0) {
            rendered = render(width, zoom, true);
        }
    }

    void releaseBitmap() {
        if (rendered != null) rendered.recycle();
        rendered = null;
    }

    /** Draws the page (white until rendered) onto canvas, the content scrolled by scrollX/Y. */
    public void draw(Canvas canvas, int scrollX, int scrollY) {
        if (canvas == null) return;
        int x = pageXAt(scrollX);
        int y = pageYAt(scrollY);
        if (rendered != null) {
            canvas.drawBitmap(rendered, x, y, null);
        } else {
            Paint paint = new Paint();
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    public void drawToDib(DIB dib, int scrollX, int scrollY) {
        if (dib == null || dib.getBitmap() == null) return;
        draw(new Canvas(dib.getBitmap()), scrollX, scrollY);
    }

    /** Start of the text selection on this page in view coordinates; null as there is none. */
    public int[] getSelStart(int scrollX, int scrollY) {
        return null;
    }

    public int[] getSelEnd(int scrollX, int scrollY) {
        return null;
    }
}
