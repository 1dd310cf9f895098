/*
 * Shows one page at a time as a single rendered bitmap, moved by the scroller and flanked by
 * translucent previous and next arrows. gotoPage changes currentPage and calls updateLayout, which
 * renders that page afresh and resets the scroll to the origin. Arrow taps, horizontal flings,
 * resetPosition and onPageTapped all go through gotoPage. nightMode follows Global.k, so the
 * bitmap is inverted once per change rather than on every draw.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class SinglePageView extends BasePdfView
{
    /**
     * Arrow half-height in pixels; drawing and tap testing both use it with a 4 pixel inset from
     * the edge.
     */
    private static int arrowSize = 60;

    private int currentPage = 0;
    private Paint arrowPaint = new Paint();
    /**
     * Whether the current bitmap is inverted; onDraw flips it to follow Global.k, and updateLayout
     * inverts each new render while it is set.
     */
    boolean nightMode = false;

    public SinglePageView(Context context)
    {
        super(context);
        arrowPaint.setARGB(0x60, 0x80, 0x80, 0x80);
    }

    @Override
    public void open(Document doc, int vw, int vh, PageListener l)
    {
        super.open(doc, vw, vh, l);
        currentPage = 0;
        // The fixed zoom range of 2 to 4 is set after super.open, so it replaces anything the base
        // class set.
        zoom = 2.0f;
        minZoom = 2.0f;
        maxZoom = 4.0f;
    }

    @Override
    public void close()
    {
        super.close();
        currentPage = 0;
    }

    @Override
    public void gotoPage(int page_no)
    {
        // Indices below 0 or at or above d() are ignored, and so is the current page, which avoids
        // a re-render.
        if( document != null && page_no >= 0 && page_no < document.d() )
        {
            if(currentPage == page_no)return;
            currentPage = page_no;
            updateLayout();
            if(listener != null)
            {
                listener.OnPDFInvalidate(false);
                listener.OnPDFPageChanged(currentPage);
            }
        }
    }

    @Override
    protected void resetPosition()
    {
        if( pages == null ) return;
        // gotoPage ignores the focused page if it is already current or out of range.
        gotoPage(PageFocus.getFocusedPage());
    }

    @Override
    protected void updateLayout()
    {
        if( document == null || width <= spacing || height <= spacing ) return;
        // Keeps zoom within minZoom to maxZoom before rendering.
        if(this.zoom < this.minZoom)this.zoom = this.minZoom;
        if(this.zoom > this.maxZoom)this.zoom = this.maxZoom;
        // All page objects are created on the first layout and reused for every later page change.
        if( pages == null )
        {
            int count = document.d();
            pages = new PageView[count];
            for( int i = 0; i < count; i++ )
            {
                pages[i] = new PageView(document, i);
            }
        }
        // The previous bitmap is recycled before the new render replaces the field.
        if(bitmap != null)
            bitmap.recycle();
        // Content size comes from the rendered bitmap; a null render leaves the content at 0 by 0.
        bitmap = pages[currentPage].render(width - spacing, zoom, true);
        if(bitmap != null) {
            contentWidth = bitmap.getWidth();
            contentHeight = bitmap.getHeight();
            // A fresh render is inverted here so it matches the state that nightMode records.
            if (nightMode) {
                bitmapCanvas.begin(bitmap);
                bitmapCanvas.invert();
                bitmapCanvas.end(bitmap);
            }
        }
        else
        {
            contentWidth = 0;
            contentHeight = 0;
        }
        // Stops any running scroll and returns to the origin, so each page opens at its top-left.
        scroller.forceFinished(true);
        scroller.setFinalX(0);
        scroller.setFinalY(0);
        scroller.computeScrollOffset();
    }

    @Override
    public GotoEvent getPageLocation(int vx, int vy)
    {
        // Describes the current page at offset 0 whatever point is asked; it returns null until a
        // document is open and the view has a size.
        if( document == null || width <= 0 || height <= 0 ) return null;
        GotoEvent event = new GotoEvent();
        event.pageIndex = currentPage;
        event.offset = 0;
        event.pageSize = document.b(currentPage);
        return event;
    }

    @Override
    protected int getPageIndexAt(int vx, int vy)
    {
        return currentPage;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // XOR with 0x00FFFFFF inverts the three colour channels and keeps alpha, so the background
        // matches the inverted page.
        if(nightMode)
            canvas.drawColor(backgroundColor ^ 0x00FFFFFF);
        else
            canvas.drawColor(backgroundColor);

        if( bitmap != null ) {
            // Inverting only when nightMode differs from Global.k flips the bitmap once per
            // change; flipping again restores it.
            if(nightMode != Global.k)
            {
                nightMode = Global.k;
                bitmapCanvas.begin(bitmap);
                bitmapCanvas.invert();
                bitmapCanvas.end(bitmap);
            }
            // Offsets the bitmap by half the spacing, minus the scroll position.
            canvas.drawBitmap(bitmap, spacing / 2 - scroller.getCurrX(), spacing / 2 - scroller.getCurrY(), null);
        }

        // previous / next page arrows
        Path path = new Path();
        path.moveTo(4, height / 2);
        path.lineTo(arrowSize + 4, height / 2 - arrowSize);
        path.lineTo(arrowSize + 4, height / 2 + arrowSize);
        path.close();

        canvas.drawPath(path, arrowPaint);

        path.reset();
        path.moveTo(width - 4, height / 2);
        path.lineTo(width - arrowSize - 4, height / 2 - arrowSize);
        path.lineTo(width - arrowSize - 4, height / 2 + arrowSize);
        path.close();

        canvas.drawPath(path, arrowPaint);
    }

    @Override
    protected void onSingleTap(float x, float y)
    {
        // Hit tests the bounding box of the left triangle, which goes back a page; the next test
        // checks the right one.
        if( x > 4 && x < arrowSize + 4 && y > height / 2 - arrowSize && y < height / 2 + arrowSize )
        {
            this.scrollState = 0;
            gotoPage(currentPage - 1);
        }
        if( x < width - 4 && x > width - arrowSize - 4 && y > height / 2 - arrowSize && y < height / 2 + arrowSize )
        {
            this.scrollState = 0;
            gotoPage(currentPage + 1);
        }
    }

    @Override
    protected boolean onFling(float x, float y, float velocityX, float velocityY)
    {
        // If |x| is less than |y|, returns false; otherwise a negative x moves to the next page
        // and any other value moves back.
        if((x < 0 ? -x : x) < (y < 0 ? -y : y)) return false;
        if(x < 0)
            gotoPage(currentPage + 1);
        else
            gotoPage(currentPage - 1);
        return true;
    }

    @Override
    public void onPageTapped(GotoEvent event, int x, int y)
    {
        if(event == null) return;
        gotoPage(event.pageIndex);
    }


}
