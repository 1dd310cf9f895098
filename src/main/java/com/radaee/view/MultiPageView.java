/*
 * Lays out every page of a document in one of four arrangements, tracks which pages fall inside
 * the view, and draws them with a highlight over one selected page. layoutMode picks the
 * arrangement: 0 is a horizontal strip from left to right, 1 a vertical column, 2 a horizontal
 * strip with page 0 at the right end, and 3 a grid of rows. updateLayout fixes each page's
 * position. getPageIndexAt binary-searches those positions using a view point plus the scroller
 * offset, and updateVisiblePages, onFling, onSingleTap and onDraw all build on that lookup.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class MultiPageView extends BasePdfView
{

    /**
     * Values 0 to 3 have branches; any other value makes updateLayout do nothing and
     * getPageIndexAt return -1.
     */
    private int layoutMode;
    /**
     * Index of the page drawn with highlightPaint; onDraw skips the highlight when it lies outside
     * the page array.
     */
    private int selectedPage = 0;
    /**
     * Read only by the mode 3 branch of updateLayout, as the numerator of its zoom.
     */
    private int fitWidth = 0;
    private Paint highlightPaint = new Paint();
    private SelectionListener pageListener;

    public MultiPageView(Context context)
    {
        super(context);
        // Gap between pages; layouts put half of it before the first page, and hit tests widen
        // each page by half of it on both sides.
        setSpacing(5);
    }

    @Override
    public void open(Document doc, int vw, int vh, PageListener l)
    {
        super.open(doc, vw, vh, l);
        highlightPaint.setStyle(Paint.Style.FILL);
        // In mode 2 page 0 sits at the right end of the strip, so the scroller jumps to
        // contentWidth; onDraw then clamps that to contentWidth minus width, which leaves page 0
        // in view.
        if( layoutMode == 2 )
        {
            scroller.setFinalX(contentWidth);
            scroller.computeScrollOffset();
        }
    }

    @Override
    public void close()
    {
        super.close();
        pageListener = null;
        // Returns to index 0 so the next document does not highlight an index from the last one.
        selectedPage = 0;
    }

    public int getFitWidth()
    {
        return fitWidth;
    }

    /**
     * The size the grid (mode 3) fits the tallest page to. Set before open.
     */
    public void setFitWidth(int fitWidth)
    {
        this.fitWidth = fitWidth;
    }

    public int getLayoutMode()
    {
        return layoutMode;
    }

    /**
     * One of the modes above. Set before open.
     */
    public void setLayoutMode(int layoutMode)
    {
        this.layoutMode = layoutMode;
    }

    /**
     * Told of each page a tap selects. close clears it, so it is set again after each open.
     */
    public void setSelectionListener(SelectionListener listener)
    {
        pageListener = listener;
    }

    /**
     * Centres the page found at the middle of the view with a 1000 ms scroll: horizontally in
     * modes 0 and 2, vertically in mode 1, and not at all in mode 3, which has no case. The scroll
     * starts from the scroller's current position, but its distance is measured from vx and vy.
     */
    @Override
    protected void scrollToPageCenter(int vx, int vy)
    {
        int page_no = getPageIndexAt(width / 2, height / 2);
        if(pages == null || page_no < 0) return;
        switch (layoutMode)
        {
            case 0:
            case 2:
            {
                int x = pages[page_no].left + pages[page_no].width / 2 - width / 2;
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), x - vx, 0, 1000);
            }
            break;
            case 1:
            {
                int y = pages[page_no].top + pages[page_no].height / 2 - height / 2;
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, y - vy, 1000);
                return;
            }
        }
    }


    @Override
    public void onSizeChanged(int w, int h)
    {
        // The test must read width and height before super.onSizeChanged replaces them. Only the
        // first real size, when the old size was zero or less, moves a mode 2 strip to its right
        // end; later resizes leave the scroller as it is here.
        boolean reset = layoutMode == 2 && (width <= 0 || height <= 0);
        super.onSizeChanged(w, h);
        if(reset)
        {
            scroller.setFinalX(contentWidth);
            scroller.computeScrollOffset();
        }
    }

    /**
     * Sets firstVisible and lastVisible (exclusive) from the pages under the view's top-left and
     * bottom-right corners, releases pages that drop out of that range, and reports the page under
     * a point a quarter of the way into the view.
     */
    @Override
    protected void updateVisiblePages()
    {
        int new_first;
        int new_last;
        int page_first = getPageIndexAt(0, 0);
        int page_last = getPageIndexAt(width, height);
        // If either corner lookup failed, every page of the old range is released and the failed
        // values are stored as the new range.
        if( page_first < 0 || page_last < 0 )
        {
            new_first = page_first;
            new_last = page_last;
            int old_last = lastVisible;
            for(int i = firstVisible; i < old_last; i++)
                PageLoader.release(pages[i]);
        }
        else
        {
            // In mode 2 indices fall from left to right, so the top-left corner gives the larger
            // index and the two are swapped.
            if( page_first > page_last )
            {
                new_first = page_last;
                new_last = page_first;
            }
            else
            {
                new_first = page_first;
                new_last = page_last;
            }
            // Makes the end exclusive. Example: corners on pages 3 and 5 give the range 3 to 6,
            // and an old range of 1 to 4 then releases pages 1 and 2 only.
            new_last++;
            // release pages that are no longer in the visible range
            if( firstVisible < new_first )
            {
                int x = lastVisible;
                if( x > new_first)
                    x = new_first;
                for(int i = firstVisible; i < x; i++)
                    PageLoader.release(pages[i]);
            }
            if( lastVisible > new_last )
            {
                int x = firstVisible;
                if( x < new_last)
                    x = new_last;
                for(int i = x; i < lastVisible; i++)
                    PageLoader.release(pages[i]);
            }
        }
        firstVisible = new_first;
        lastVisible = new_last;
        // The result is compared with lastReportedPage, so the listener hears only changes.
        int page_no = getPageIndexAt(width / 4, height / 4);
        if( listener != null && page_no != lastReportedPage )
        {
            lastReportedPage = page_no;
            listener.OnPDFPageChanged(lastReportedPage);
        }
    }

    /**
     * Positions every page for the current mode and sets zoom, minZoom, maxZoom, contentWidth and
     * contentHeight. It does nothing until a document is open and the view is larger than spacing
     * in both directions. Page objects are created once and reused, so later calls only move them.
     */
    @Override
    protected void updateLayout()
    {
        if( document == null || width <= spacing || height <= spacing ) return;
        int count = document.d();
        float[] sizes = document.e();
        if(layoutMode == 0)
        {
            // Zoom fits sizes[1] from e() into the view height less spacing, and maxZoom is that
            // zoom times Global.f.
            minZoom = (float)(height - spacing) / sizes[1];
            maxZoom = Global.f * minZoom;
            zoom = minZoom;
            if(pages == null)pages = new PageView[count];
            // The strip starts half a view in and contentWidth ends half a view past the last
            // page, so the first and last pages can both be scrolled to the centre.
            int x = width / 2;
            int y = spacing / 2;
            contentWidth = 0;
            contentHeight = 0;
            int i;
            for( i = 0; i < count; i++ )
            {
                if( pages[i] == null ) pages[i] = new PageView(document, i);
                pages[i].layout(x, y, zoom);
                x += pages[i].getWidth() + spacing;
                if(contentHeight < pages[i].getHeight())
                    contentHeight = pages[i].getHeight();
            }
            contentWidth = x + width / 2;
        }
        else if(layoutMode == 2)
        {
            minZoom = (float)(height - spacing) / sizes[1];
            maxZoom = Global.f * minZoom;
            zoom = minZoom;
            if(pages == null)pages = new PageView[count];
            int x = width / 2;
            int y = spacing / 2;
            contentWidth = 0;
            contentHeight = 0;
            // Same strip as mode 0, but laid out from the last index, so page 0 ends up rightmost
            // and page lefts fall as the index rises; getPageIndexAt and onFling rely on that
            // order.
            for( int i = count - 1; i >= 0; i-- )
            {
                if( pages[i] == null ) pages[i] = new PageView(document, i);
                pages[i].layout(x, y, zoom);
                x += pages[i].getWidth() + spacing;
                if(contentHeight < pages[i].getHeight())
                    contentHeight = pages[i].getHeight();
            }
            contentWidth = x + width / 2;
        }
        else if(layoutMode == 1)
        {
            // Vertical column: zoom fits sizes[0] from e() into the view width less spacing, and
            // pages start half a view down so the first and last can be centred.
            minZoom = (float)(width - spacing) / sizes[0];
            maxZoom = Global.f * minZoom;
            zoom = minZoom;
            if(pages == null)pages = new PageView[count];
            int x = spacing / 2;
            int y = height / 2;
            contentWidth = 0;
            contentHeight = 0;
            int i;
            for( i = 0; i < count; i++ )
            {
                if( pages[i] == null ) pages[i] = new PageView(document, i);
                pages[i].layout(x, y, zoom);
                y += pages[i].getHeight() + spacing;
                if(contentWidth < pages[i].getWidth())
                    contentWidth = pages[i].getWidth();
            }
            contentHeight = y + height / 2;
        }
        else if(layoutMode == 3)
        {
            minZoom = (float)fitWidth / sizes[1];
            maxZoom = Global.f * minZoom;
            zoom = minZoom;
            if(pages == null)pages = new PageView[count];
            // Example with width 1000, spacing 10 and every page 200 wide: nup is 1000 / 210 = 4
            // when Global.m is 0, or 1000 / 420 = 2 otherwise.
            int pw = (int)(sizes[0] * zoom);
            int nup;
            if(Global.m == 0) nup = width / (pw + spacing);
            else nup = width / ((pw + spacing) * 2);
            // pw now holds nup page widths together; with 4 columns rw is 800 + 30 = 830, and the
            // row starts at x = 85.
            pw *= nup;
            int rw = spacing * (nup - 1) + pw;
            int x = (width - rw) / 2;
            int y = spacing / 2;
            contentWidth = 0;
            contentHeight = 0;
            int xx = x;
            int i;
            for( i = 0; i < count; i++ )
            {
                if( pages[i] == null ) pages[i] = new PageView(document, i);
                pages[i].layout(x, y, zoom);
                // Decides where the next page goes. In the example, after the fourth page 200 +
                // 715 + 10 = 925 exceeds 800 + 85 = 885, so the next row starts back at x = 85,
                // one page height plus spacing lower.
                if(pages[i].getWidth() + x + spacing > pw + xx)
                {
                    y += pages[i].getHeight() + spacing;
                    x = xx;
                }
                else x += pages[i].getWidth() + spacing;
                if(contentWidth < pages[i].getWidth())
                    contentWidth = pages[i].getWidth();
            }
            // If the last page closed a row, x is back at the row start and y already counts that
            // row; otherwise the height of the unfinished row and spacing are added. contentWidth
            // stays at the widest single page, so onDraw keeps horizontal scroll at 0 while that
            // page is narrower than the view.
            contentHeight = x == xx ? y : y + pages[count - 1].getHeight() + spacing;
        }

    }

    /**
     * Adds the scroller offset to the point and binary-searches the page boxes, each widened by
     * half the spacing. It returns -1 when there are no pages or the mode is unknown. A point that
     * misses every box gives 0 if the search ran off the low end, and the last index otherwise.
     */
    @Override
    protected int getPageIndexAt(int vx, int vy)
    {
        if( pages == null || pages.length <= 0 ) return -1;
        int l = 0;
        int r;
        int half;
        if(layoutMode == 0)
        {
            r = pages.length - 1;
            vx += scroller.getCurrX();
            half = spacing >> 1;
            while( l <= r )
            {
                int m = (l + r) >> 1;
                PageView vi = pages[m];
                if( vx < vi.getLeft() - half )
                {
                    r = m - 1;
                }
                else if( vx > vi.getLeft() + vi.getWidth() + half )
                {
                    l = m + 1;
                }
                else
                    return m;
            }
            if(r < 0)return 0;
            return pages.length - 1;
        }
        else if(layoutMode == 2)
        {
            r = pages.length - 1;
            vx += scroller.getCurrX();
            half = spacing >> 1;
            while( l <= r )
            {
                int m = (l + r) >> 1;
                PageView vi = pages[m];
                // The comparisons are mirrored from mode 0 because lefts fall as the index rises
                // in mode 2.
                if( vx < vi.getLeft() - half )
                {
                    l = m + 1;
                }
                else if( vx > vi.getLeft() + vi.getWidth() + half )
                {
                    r = m - 1;
                }
                else
                    return m;
            }
            if(r < 0)return 0;
            return pages.length - 1;
        }
        else if(layoutMode == 1)
        {
            r = pages.length - 1;
            vy += scroller.getCurrY();
            half = spacing >> 1;
            while( l <= r )
            {
                int m = (l + r) >> 1;
                PageView vi = pages[m];
                if( vy < vi.getTop() - half )
                {
                    r = m - 1;
                }
                else if( vy > vi.getTop() + vi.getHeight() + half )
                {
                    l = m + 1;
                }
                else
                    return m;
            }
            if(r < 0)return 0;
            return pages.length - 1;
        }
        else if(layoutMode == 3)
        {
            // Recomputes nup and the row start x exactly as updateLayout does.
            int pw = (int)(document.e()[0] * zoom);
            int nup;
            if(Global.m == 0) nup = width / (pw + spacing);
            else nup = width / ((pw + spacing) * 2);
            int x = (width - (pw * nup + spacing * (nup - 1))) / 2;
            r = pages.length - 1;
            vx += scroller.getCurrX();
            // A content x of exactly 0 lies left of the centred grid, so it is moved to the first
            // column's left edge and a probe at the view's left border still hits a page.
            if(vx == 0) vx = x;
            vy += scroller.getCurrY();
            half = spacing >> 1;
            // Pages are in row-major order, so the search compares tops first and, within the
            // matching row, lefts.
            while( l <= r )
            {
                int m = (l + r) >> 1;
                PageView vi = pages[m];
                if( vy < vi.getTop() - half )
                {
                    r = m - 1;
                }
                else if( vy > vi.getTop() + vi.getHeight() + half )
                {
                    l = m + 1;
                }
                else
                {
                    if( vx < vi.getLeft() - half )
                    {
                        r = m - 1;
                    }
                    else if( vx > vi.getLeft() + vi.getWidth() + half )
                    {
                        l = m + 1;
                    }
                    else
                        return m;
                }
            }
            if(r < 0)return 0;
            return pages.length - 1;
        }
        return -1;
    }

    /**
     * Projects the scroll position against the fling velocity, scaled by Global.h / 2, then
     * scrolls over 3000 ms to centre the first page reached there; past the end it centres the
     * last index. Modes 1, 3 and any other value take the vertical branch, and every branch
     * returns true.
     */
    @Override
    protected boolean onFling(float x, float y, float velocityX, float velocityY)
    {
        if(pages == null) return false;
        int cur_x = scroller.getCurrX();
        int cur_y = scroller.getCurrY();
        int des_x = (int)(cur_x - velocityX * Global.h / 2);
        int des_y = (int)(cur_y - velocityY * Global.h / 2);
        int i;
        if(layoutMode == 0)
        {
            for(i = 0; i < pages.length; i++)
            {
                // Finds the first page whose right edge lies beyond the projected x.
                if(des_x < pages[i].left + pages[i].width)break;
            }
            int mov_x;
            if(i == pages.length)
            {
                i--;
                mov_x = pages[i].left + pages[i].width / 2 - width / 2 - scroller.getCurrX();
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), mov_x, 0, 3000);
            }
            else
            {
                mov_x = pages[i].left + pages[i].width / 2 - width / 2 - scroller.getCurrX();
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), mov_x, 0, 3000);
            }
            return true;
        }
        else if(layoutMode == 2)
        {
            for(i = 0; i < pages.length; i++)
            {
                // Because lefts fall as the index rises, this finds the first index, counting from
                // the rightmost page, whose left edge lies before the projected x.
                if(des_x > pages[i].left)break;
            }
            int mov_x;
            if(i == pages.length)
            {
                i--;
                mov_x = pages[i].left + pages[i].width / 2 - width / 2 - scroller.getCurrX();
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), mov_x, 0, 3000);
            }
            else
            {
                mov_x = pages[i].left + pages[i].width / 2 - width / 2 - scroller.getCurrX();
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), mov_x, 0, 3000);
            }
            return true;
        }
        else
        {
            // Finds the first page whose bottom edge lies below the projected y.
            for(i = 0; i < pages.length; i++)
            {
                if(des_y < pages[i].top + pages[i].height)break;
            }
            int mov_y;
            if(i == pages.length)
            {
                i--;
                mov_y = pages[i].top + pages[i].height / 2 - height / 2 - scroller.getCurrY();
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, mov_y, 3000);
            }
            else
            {
                mov_y = pages[i].top + pages[i].height / 2 - height / 2 - scroller.getCurrY();
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, mov_y, 3000);
            }
            return true;
        }
    }

    /**
     * Selects the page under the tap, tells pageListener, scrolls to centre the page in 1000 ms
     * and asks for a redraw.
     */
    @Override
    protected void onSingleTap(float x, float y)
    {
        if( document == null || pages == null ) return;
        int page_no = getPageIndexAt((int)x, (int)y);
        // In mode 3 a tap counts only when its x falls within the page's horizontal span. That x
        // is compared with lefts without adding the scroll offset, which matches while horizontal
        // scroll stays at 0 in the grid. Other modes accept any tap because getPageIndexAt falls
        // back to the nearest end.
        if((x >= pages[page_no].left && x <= pages[page_no].left + pages[page_no].width) || layoutMode != 3)
        {
            selectedPage = page_no;
            if(pageListener != null)pageListener.onPageSelected(selectedPage);
        }
        else
            return;
        // Modes 0 and 2 centre horizontally; modes 1 and 3 centre vertically with identical code.
        switch(layoutMode)
        {
            case 2:
            case 0:
            {
                int x2 = pages[page_no].left + pages[page_no].width / 2 - width / 2;
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), x2 - scroller.getCurrX(), 0, 1000);
            }
            break;
            case 3:
            {
                int y2 = pages[page_no].top + pages[page_no].height / 2 - height / 2;
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, y2 - scroller.getCurrY(), 1000);
            }
            break;
            case 1:
            {
                int y2 = pages[page_no].top + pages[page_no].height / 2 - height / 2;
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, y2 - scroller.getCurrY(), 1000);
            }
            break;
        }
        if(listener != null)listener.OnPDFInvalidate(false);
    }

    /**
     * Clamps the scroll, refreshes the visible range, renders the visible pages into the shared
     * bitmap and copies it to the canvas. It then overlays the selected page and lets the listener
     * draw on each visible page.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        if( pages == null ) return;

        highlightPaint.setColor(Global.c_4);

        int cur_x = scroller.getCurrX();
        int cur_y = scroller.getCurrY();
        // The upper bound is applied before the lower one, so content smaller than the view clamps
        // to 0; for example, contentWidth 800 in a 1000 wide view gives -200, then 0.
        cur_x = cur_x > contentWidth - width ? contentWidth - width : cur_x;
        cur_x = cur_x < 0 ? 0 : cur_x;
        cur_y = cur_y > contentHeight - height ? contentHeight - height : cur_y;
        cur_y = cur_y < 0 ? 0 : cur_y;
        // Writing the clamped values back keeps later hit tests, which read getCurrX and getCurrY,
        // in step with what is drawn.
        if(cur_x != scroller.getCurrX())
            scroller.setFinalX(cur_x);
        if(cur_y != scroller.getCurrY())
            scroller.setFinalY(cur_y);
        // Runs after the clamp so that releasing and loading use the range actually drawn.
        updateVisiblePages();
        int i = firstVisible;
        int count = lastVisible;
        bitmap.eraseColor(backgroundColor);
        bitmapCanvas.begin(bitmap);
        for(; i < count; i++)
        {
            PageView vi = pages[i];
            PageLoader.load(vi);
            vi.draw(bitmapCanvas, cur_x, cur_y);
        }
        // The whole composed bitmap is inverted when Global.k is set, before end is called.
        if(Global.k)bitmapCanvas.invert();
        bitmapCanvas.end(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        if( pages != null && selectedPage >= 0 && selectedPage < pages.length)
        {
            int x = pages[selectedPage].pageXAt(cur_x);
            int y = pages[selectedPage].pageYAt(cur_y);
            canvas.drawRect(x, y, x + pages[selectedPage].getWidth(), y + pages[selectedPage].getHeight(), highlightPaint);
            // OnPDFPageDisplayed is called only inside the selectedPage range check, so it depends
            // on that index being valid.
            if(listener != null)
            {
                count = lastVisible;
                for(i = firstVisible; i < count; i++)
                {
                    listener.OnPDFPageDisplayed(canvas, pages[i]);
                }
            }
        }
    }

    /**
     * Receives each index that onSingleTap selects.
     */
    public interface SelectionListener
    {
        void onPageSelected(int page_no);
    }
}
