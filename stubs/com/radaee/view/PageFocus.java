// Stand-in for the missing com.radaee.view.PageFocus, one of the PDF view helpers that the
// project's page views build on: the page that has the focus. The last page focused by any view is
// also kept statically, so a view that re-lays out can return to it.
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.DIB;
import com.radaee.pdf.Global;

public class PageFocus {
    private static int focusedPage;
    private int pageNo = -1;

    public PageFocus() {
    }

    public static int getFocusedPage() {
        return focusedPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
        if (pageNo >= 0) focusedPage = pageNo;
    }

    /** Outlines the focused page on canvas (scrolled by scrollX, scrollY). */
    public void draw(Canvas canvas, PageView page, int scrollX, int scrollY) {
        if (canvas == null || page == null || page.getPageNo() != pageNo) return;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Global.c_4);
        int x = page.pageXAt(scrollX);
        int y = page.pageYAt(scrollY);
        canvas.drawRect(x, y, x + page.getWidth(), y + page.getHeight(), paint);
    }

    public void drawToDib(DIB dib, PageView page, int scrollX, int scrollY) {
        if (dib == null || dib.getBitmap() == null) return;
        draw(new Canvas(dib.getBitmap()), page, scrollX, scrollY);
    }
}
