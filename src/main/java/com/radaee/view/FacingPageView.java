/*
 * Shows a PDF one screen at a time and turns screens with a page-curl animation. In a portrait
 * view, two consecutive landscape pages are stacked into one screen; in a landscape view, two
 * consecutive portrait pages sit side by side. updateLayout builds the PageView array and
 * spreadFlags, and gotoPage, getPageIndexAt, onTouchEvent, animate and onDraw read them to step
 * one or two pages at a time. A touch moves dragState from 0 to 1 and, on release, to 4; animate
 * then moves the curl point each tick until the turn completes or falls back. onDraw paints the
 * screen being turned into leftBitmap and the next one into rightBitmap, then blends them with
 * Global.drawCurl.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

/**
 * PDF view for facing pages.
 */
@Deprecated
public class FacingPageView extends BasePdfView
{
	/**
	 * half of the view touched: 1 lower, 2 upper, 0 none.
	 */
	private int dragSide;
	/**
	 * One flag per page, true for both pages of a two-page screen; the loops always land on the
	 * first of the pair, so spreadFlags[currentPage] being true means currentPage + 1 is drawn
	 * with it.
	 */
	private boolean[] spreadFlags;
	/**
	 * current page number.
	 */
	private int currentPage;
    /**
     * During a turn this holds the screen being curled away; rightBitmap holds the screen revealed
     * underneath.
     */
    private DIB leftBitmap;
    private DIB rightBitmap;
    private int shadowSize;
    /**
     * Vertical distance the curl point moves per unit of horizontal step during the release
     * animation; animate adds swipeStep * scrollVelocity to touchY each tick.
     */
    private float scrollVelocity;
    /**
     * Horizontal pixels the curl point moves per animate tick.
     */
    private float swipeStep;
    /**
     * 1 sends the curl off the right edge and keeps currentPage; -1 sends it past the left edge
     * and then advances currentPage past the screen; 0 before any release.
     */
    private int flingDirection;

	public FacingPageView(Context context)
	{
		// The bitmaps stay null until open creates them.
		super(context);
		currentPage = 0;
		leftBitmap = null;
		rightBitmap = null;
        shadowSize = -52;
		dragSide = 0;
		scrollVelocity = 0.0f;
		swipeStep = 0.0f;
		flingDirection = 0;
	}
	
	@Override
	public void open(Document doc, int width, int height, PageListener listener)
	{
		super.open(doc, width, height, listener);
		currentPage = 0;
		spreadFlags = null;
		// New DIBs have no size yet; updateLayout resizes them to the view.
		leftBitmap = new DIB();
		rightBitmap = new DIB();
	}
	
	/**
	 * close file
	 */
	@Override
	public void close()
	{
		// Each native bitmap is freed before its reference is dropped, and a later open allocates
		// fresh ones.
		super.close();
		if(leftBitmap != null)
			leftBitmap.free();
		if(rightBitmap != null)
			rightBitmap.free();
		leftBitmap = null;
		rightBitmap = null;
		currentPage = 0;
		spreadFlags = null;
	}
	
	@Override
	public void gotoPage(int pageno)
	{
		// Out-of-range numbers are ignored and the listener is not told.
		if(pages == null || pageno < 0 || pageno >= pages.length )return;
        // Walks from page 0, skipping two pages per spread and one otherwise, so currentPage lands
        // on the first page of a screen. With flags F,T,T,F and pageno 2: idx 0 goes to 1, then
        // idx 1 is a spread with idx == pageno - 1, so the walk stops at 1 and page 2 shows as the
        // lower or right half of spread 1-2. With pageno 3 it goes from 1 to 3.
        int idx = 0;
        while(idx < pageno)
        {
            if(spreadFlags[idx])
            {
                if(idx == pageno - 1)
                    break;
                else
                    idx += 2;
            }
            else
                idx++;
        }
		currentPage = idx;
		if(listener != null)
		{
			listener.OnPDFInvalidate(false);
			listener.OnPDFPageChanged(currentPage);
		}
	}

	@Override
	protected void resetPosition()
	{
		if(pages == null)return;
		// Shows the screen holding the page that pageFocus refers to.
		gotoPage(pageFocus.getPageNo());
	}

	@Override
	protected void updateLayout()
	{
		// Layout is skipped until a document is open and both view sides exceed minSize.
		if(document == null || viewWidth <= minSize || viewHeight <= minSize) return;
		cachedWidth = viewWidth;
		cachedHeight = viewHeight;
		leftBitmap.resize(cachedWidth, cachedHeight);
		rightBitmap.resize(viewWidth, viewHeight);
        int num = document.getPageCount();
		// The arrays are built only on the first layout; later calls reuse the PageView objects
		// but rewrite every flag for the new orientation.
		if(pages == null)
		{
			pages = new PageView[num];
			spreadFlags = new boolean[num];
		}
		float x0, y0;
		float x1, y1;
		float w, h, fx, fy;
		if(viewHeight > viewWidth)
		{
			// portrait view: two landscape pages in a row are stacked vertically
			for(int i = 0; i < num; i++)
			{
				if(pages[i] == null)
					pages[i] = new PageView(document, i);
				x0 = document.getPageWidth(i);
				y0 = document.getPageHeight(i);
				x1 = 0.0f;
				y1 = 0.0f;
				spreadFlags[i] = false;
				if(x0 > y0 && i < num - 1)
				{
					x1 = document.getPageWidth(i + 1);
					y1 = document.getPageHeight(i + 1);
					if(x1 > y1)
						spreadFlags[i] = true;
				}
				// Base scale fits one page entirely, using the smaller of the width and height
				// ratios.
				w = viewWidth / x0;
				h = viewHeight / y0;
				if(w > h)
					w = h;
				if(spreadFlags[i])
				{
                    // If the old position was the second page of what is now a spread, it moves
                    // back to the first so stepping stays aligned to screen starts.
                    if(currentPage == i + 1)
                        currentPage = i;
					// A spread scale is also bounded so the second page fits the width and both
					// heights fit together. For a 1000x2000 view and two 800x600 pages: w =
					// min(1.25, 3.33, 2000/1200 = 1.67) = 1.25, the pair is 1000 wide and 1500
					// tall, so the first page goes at (0, 250).
					fx = viewWidth / x1;
					fy = (viewHeight) / (y0 + y1);
					if(w > fx) w = fx;
					if(w > fy) w = fy;
					fx = x0 * w;
					x0 = (viewWidth - fx) / 2;
					fy = (y0 + y1) * w;
					y0 = (viewHeight - fy) / 2;
					pages[i].layout((int)x0, (int)y0, w);
					// The second page starts directly below the first and is centred horizontally
					// by its own width.
					int next = (int)y0 + pages[i].getHeight();
					if(pages[i + 1] == null)
						pages[i + 1] = new PageView(document, i + 1);
					x0 = x1 * w;
					x0 = (viewWidth - x0) / 2;
					spreadFlags[i + 1] = true;
					pages[i + 1].layout((int)x0, next, w);
					// Skips the second page, since it was just laid out.
					i++;
				}
				else
				{
					x0 = (x0 * w);
					x0 = (viewWidth - x0) / 2;
					y0 = (y0 * w);
					y0 = (viewHeight - y0) / 2;
					pages[i].layout((int)x0, (int)y0, w);
				}
			}
		}
		else
		{
			// landscape view: two portrait pages in a row are placed side by side
			for(int i = 0; i < num; i++)
			{
				if(pages[i] == null)
					pages[i] = new PageView(document, i);
				x0 = document.getPageWidth(i);
				y0 = document.getPageHeight(i);
				x1 = 0.0f;
				y1 = 0.0f;
				spreadFlags[i] = false;
				if(y0 > x0 && i < num - 1)
				{
					x1 = document.getPageWidth(i + 1);
					y1 = document.getPageHeight(i + 1);
					if(y1 > x1)
						spreadFlags[i] = true;
				}
				w = viewWidth / x0;
				h = viewHeight / y0;
				if(w > h)
					w = h;
				if(spreadFlags[i])
				{
                    if(currentPage == i + 1)
                        currentPage = i;
					// In landscape, the scale is bounded by the combined widths and by the second
					// page's height; the pair is centred horizontally and the first page is
					// centred vertically by its own height.
					fx = viewWidth / (x0 + x1);
					fy = viewHeight / y1;
					if(w > fx) w = fx;
					if(w > fy) w = fy;
					fx = (x0 + x1) * w;
					x0 = (viewWidth - fx) / 2;
					fy = (y0) * w;
					y0 = (viewHeight - fy) / 2;
					pages[i].layout((int)x0, (int)y0, w);
					// The second page starts at the first page's right edge; x0 is reused here as
					// its top, centring it vertically by its own height.
					int next = (int)x0 + pages[i].getWidth();
					if(pages[i + 1] == null)
						pages[i + 1] = new PageView(document, i + 1);
					x0 = y1 * w;
					x0 = (viewHeight - x0) / 2;
					spreadFlags[i + 1] = true;
					pages[i + 1].layout(next, (int)x0, w);
					i++;
				}
				else
				{
					x0 = (x0 * w);
					x0 = (viewWidth - x0) / 2;
					y0 = (y0 * w);
					y0 = (viewHeight - y0) / 2;
					pages[i].layout((int)x0, (int)y0, w);
				}
			}
		}
        // Eight ticks of this step cross the view width.
        swipeStep = viewWidth / 8;
        scrollVelocity = 0;
	}

	@Override
	protected int getPageIndexAt(int x, int y)
	{
		// Returns -1 before layout; the coordinates themselves are not range-checked.
		if(document == null || spreadFlags == null || viewWidth <= 0 || viewHeight <= 0)return -1;
        // On a spread, the split is the second page's top edge in portrait and its left edge in
        // landscape.
        if(spreadFlags[currentPage])
        {
            if(viewHeight > viewWidth)
            {
                if(y < pages[currentPage + 1].getTop())
                    return currentPage;
                else
                    return currentPage + 1;
            }
            else
            {
                if(x < pages[currentPage + 1].getLeft())
                    return currentPage;
                else
                    return currentPage + 1;
            }
        }
        else
            return currentPage;
	}

	@Override
	protected boolean onTouchEvent(MotionEvent event)
	{
		// While getState() is 3, every event is consumed without effect.
		if(getState() == 3) return true;
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
                // A new gesture starts only when no turn is running.
                if(dragState == 0)
                {
                    touchX = event.getX();
                    touchY = event.getY();
                    // The lower half sets dragSide 1 and the upper half sets 2; this picks the
                    // corner the curl starts from.
                    if(touchY > (viewHeight / 2))
                        dragSide = 1;
                    else
                        dragSide = 2;
                    if(touchX > (viewWidth / 2))
                    {
                        // A forward turn needs a screen after this one: two pages remain after
                        // currentPage on a spread, one otherwise. If none remain, dragSide becomes
                        // 0 and dragState stays 0, so later moves and releases are ignored.
                        if(spreadFlags[currentPage] && currentPage < pages.length - 2)
                            dragState = 1;//hasnext
                        else if(!spreadFlags[currentPage] && currentPage < pages.length - 1)
                            dragState = 1;
                        else
                            dragSide = 0;
                    }
                    else
                    {
                        if(currentPage > 0)
                        {
                            // A backward turn steps back right away by the size of the previous
                            // screen, so leftBitmap shows that screen and the curl then reveals or
                            // hides it.
                            if(spreadFlags[currentPage - 1])
                                currentPage -= 2;
                            else
                                currentPage -= 1;
                            dragState = 1;
                            if(listener != null)
                                listener.OnPDFPageChanged(currentPage);
                        }
                        else
                            dragSide = 0;
                    }
                    if(listener != null)
                        listener.OnPDFInvalidate(false);
                }
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
                if(dragState == 1)
                {
                    touchX = event.getX();
                    touchY = event.getY();
                    // On release in the right half, the slope points from the release point to the
                    // bottom-right (lower) or top-right (upper) corner. In a 1000x2000 view,
                    // releasing at (800, 1800) with dragSide 1 gives 200 / 200 = 1.0, so y grows
                    // as fast as x.
                    if(touchX > viewWidth / 2)
                    {
                        if(dragSide == 1)
                            scrollVelocity = (viewHeight - touchY) / (viewWidth - touchX);
                        else
                            scrollVelocity = (0 - touchY) / (viewWidth - touchX);
                        flingDirection = 1;
                    }
                    else
                    {
                        if(dragSide == 1)
                        {
                            // On release in the left half, the slope spreads the remaining height
                            // over three steps and is clamped so a lower drag never rises.
                            // Example: height 2000, touchY 1700, step 125 gives 300 / 375 = 0.8.
                            scrollVelocity = (viewHeight - touchY) / (swipeStep * 3);
                            if(scrollVelocity < 0)
                                scrollVelocity = 0.0f;
                        }
                        else
                        {
                            // The mirror case for an upper drag: the slope is clamped so it never
                            // moves downward.
                            scrollVelocity = (0 - touchY) / (swipeStep * 3);
                            if(scrollVelocity > 0)
                                scrollVelocity = 0.0f;
                        }
                        flingDirection = -1;
                    }
                    // State 4 hands the curl to animate.
                    dragState = 4;
                    if(listener != null)
                        listener.OnPDFInvalidate(false);
                }
                break;
			case MotionEvent.ACTION_MOVE:
				if(dragState == 1)
				{
                    // The curl follows the finger; onDraw reads touchX and touchY on the next
                    // redraw.
                    touchX = event.getX();
                    touchY = event.getY();
                    if(listener != null)
                        listener.OnPDFInvalidate(false);
				}
				break;
			default:
				break;
		}
		return true;
	}
	
	@Override
	protected void animate(Object obj)
	{
        // While dragging, animate only keeps redraws coming.
        if(dragState == 1)
        {
            if(listener != null)
                listener.OnPDFInvalidate(false);
            return;
        }
        else if(dragState == 4 && flingDirection != 0)
        {
            if(flingDirection < 0)
            {
                // The turn finishes once the curl point is half a view width past the left edge;
                // then currentPage moves past the whole screen that was curled away.
                if(touchX <= -viewWidth / 2)
                {
                    dragState = 0;
                    if(spreadFlags[currentPage])
                        currentPage += 2;
                    else
                        currentPage++;
                    if(listener != null)
                        listener.OnPDFPageChanged(currentPage);
                }
                else
                {
                    touchX -= swipeStep;
                    touchY += (swipeStep * scrollVelocity);
                    // touchY is clamped to the range 0 to viewHeight during the leftward fling.
                    if(touchY < 0.0001)
                        touchY = 0.0f;
                    if(touchY > viewHeight - 0.0001)
                        touchY = viewHeight;
                }
            }
            else
            {
                touchX += swipeStep;
                touchY += (swipeStep * scrollVelocity);
                // A rightward fling ends at the right edge with currentPage unchanged.
                if(touchX >= viewWidth)
                    dragState = 0;
            }
            if(listener != null)
                listener.OnPDFInvalidate(false);
            return;
        }
        // When idle, redraws are requested until the current page, and its spread partner if any,
        // report isRendered.
        if(!pages[currentPage].isRendered())
		{
            if(listener != null)
                listener.OnPDFInvalidate(false);
			return;
		}
		if(spreadFlags[currentPage] && currentPage < pages.length - 1)
		{
		    if(!pages[currentPage + 1].isRendered())
			{
				if(listener != null)
                    listener.OnPDFInvalidate(false);
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if(pages == null) return;
		int[] hl = null, vl = null;
		int i;
		int first;
        // States 1 and 4 draw the curl; any other state draws the current screen directly into
        // buffer.
        if(dragState == 1 || dragState == 4)
        {
            // Loading is cancelled for pages before the screen; the same is done later for pages
            // after the drawn screens.
            for(i = 0; i < currentPage; i++)
                pageLoader.cancel(pages[i]);
            first = i;
            leftBitmap.fillRect(backgroundColor, 0, 0, viewWidth, viewHeight, 1);
            rightBitmap.fillRect(backgroundColor, 0, 0, viewWidth, viewHeight, 1);

            pageLoader.render(pages[i]);
            pages[i].drawToDib(leftBitmap, 0, 0);
            hl = pages[i].getSelStart(0, 0);
            vl = pages[i].getSelEnd(0, 0);
            if(pageFocus.getPageNo() == i)
                pageFocus.drawToDib(leftBitmap, pages[i], 0, 0);
            i++;
            // The partner page is drawn into the same bitmap as its first page, because their
            // layouts already place them apart.
            if(spreadFlags[i - 1] && i < pages.length)
            {
                pageLoader.render(pages[i]);
                pages[i].drawToDib(leftBitmap, 0, 0);
                // The selection reported is the first drawn page that has both a start and an end.
                if(hl == null || vl == null)
                {
                    hl = pages[i].getSelStart(0, 0);
                    vl = pages[i].getSelEnd(0, 0);
                }
                if(pageFocus.getPageNo() == i)
                    pageFocus.drawToDib(leftBitmap, pages[i], 0, 0);
                i++;
            }
            if(i < pages.length)
            {
                pageLoader.render(pages[i]);
                pages[i].drawToDib(rightBitmap, 0, 0);
                if(hl == null || vl == null)
                {
                    hl = pages[i].getSelStart(0, 0);
                    vl = pages[i].getSelEnd(0, 0);
                }
                if(pageFocus.getPageNo() == i)
                    pageFocus.drawToDib(rightBitmap, pages[i], 0, 0);
                i++;
                if(spreadFlags[i - 1] && i < pages.length)
                {
                    pageLoader.render(pages[i]);
                    pages[i].drawToDib(rightBitmap, 0, 0);
                    if(hl == null || vl == null)
                    {
                        hl = pages[i].getSelStart(0, 0);
                        vl = pages[i].getSelEnd(0, 0);
                    }
                    if(pageFocus.getPageNo() == i)
                        pageFocus.drawToDib(rightBitmap, pages[i], 0, 0);
                    i++;
                }
                // drawCurl composites both bitmaps into buffer around the touch point; the side is
                // negated in invertMode.
                if(Global.invertMode)
                    Global.drawCurl(buffer, leftBitmap, rightBitmap, (int)touchX, (int)touchY, -dragSide, shadowSize);
                else
                    Global.drawCurl(buffer, leftBitmap, rightBitmap, (int)touchX, (int)touchY, dragSide, shadowSize);
            }
            else
            {
                // With no next screen, leftBitmap is copied unchanged into buffer.
                bitmapCanvas.attach(buffer);
                leftBitmap.drawTo(bitmapCanvas, 0, 0);
                if(Global.invertMode)
                    bitmapCanvas.invert();
                bitmapCanvas.detach(buffer);
            }
            for(int idx = i; idx < pages.length; idx++)
                pageLoader.cancel(pages[idx]);
        }
        else
        {
            //display page.
            for(i = 0; i < currentPage; i++)
                pageLoader.cancel(pages[i]);
            first = i;
            buffer.eraseColor(backgroundColor);
            bitmapCanvas.attach(buffer);
            pageLoader.render(pages[i]);
            pages[i].draw(bitmapCanvas, 0, 0);
            hl = pages[i].getSelStart(0, 0);
            vl = pages[i].getSelEnd(0, 0);
            if(pageFocus.getPageNo() == i)
                pageFocus.draw(bitmapCanvas, pages[i], 0, 0);
            i++;
            if(spreadFlags[i - 1] && i < pages.length)
            {
                pageLoader.render(pages[i]);
                pages[i].draw(bitmapCanvas, 0, 0);
                if(hl == null || vl == null)
                {
                    hl = pages[i].getSelStart(0, 0);
                    vl = pages[i].getSelEnd(0, 0);
                }
                if(pageFocus.getPageNo() == i)
                    pageFocus.draw(bitmapCanvas, pages[i], 0, 0);
                i++;
            }

            if(Global.invertMode)
                bitmapCanvas.invert();
            bitmapCanvas.detach(buffer);
            for(int idx = i; idx < pages.length; idx++)
                pageLoader.cancel(pages[idx]);
        }
		
		// The listener is then told about each drawn page, from first up to but not including i,
		// and about the selection if one was found.
		canvas.drawBitmap(buffer, 0, 0, null);
		if(listener != null && first >= 0)
		{
			if(i < 0) i = pages.length;
			for(int idx = first; idx < i; idx++)
				listener.OnPDFPageDisplayed(canvas, pages[idx]);
			if(hl != null && vl != null)
				listener.OnPDFSelecting(canvas, hl, vl);
		}
	}
	
	@Override
	public void onPageTapped(GotoEvent gotolink, int x, int y)
	{
		// Taps without a link do nothing; a link target is snapped by gotoPage to the start of its
		// screen.
		if(gotolink == null)return;
		gotoPage(gotolink.pageIndex);
	}
}
