// Stand-in for the missing com.radaee.view.BasePdfView, one of the PDF view helpers that the
// project's FacingPageView, MultiPageView and SinglePageView extend: the state they share
// (document, laid-out pages, zoom, scroller, off-screen bitmaps, listener) and the default touch,
// scroll and draw handling. It is not itself an android View: a host View forwards its size
// (onSizeChanged), its drawing (draw) and its touches (handleTouch) to it, and redraws when the
// listener asks.
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import com.radaee.pdf.Document;

public abstract class BasePdfView {
    /** getState(): nothing going on. */
    public static final int STATE_IDLE = 0;
    /** getState(): a finger is dragging the content. */
    public static final int STATE_DRAGGING = 1;
    /** getState(): the content is flinging. */
    public static final int STATE_FLINGING = 2;
    /** getState(): no document open; touches are ignored. */
    public static final int STATE_CLOSED = 3;

    private static final int TAP_SLOP = 10;

    protected final Context context;
    protected Document document;
    protected PageView[] pages;
    protected PageListener listener;
    protected Scroller scroller;
    protected float zoom = 1f;
    protected float minZoom = 1f;
    protected float maxZoom = 1f;
    /** View size (width, height) and its copies used by the curl view. */
    protected int width;
    protected int height;
    protected int viewWidth;
    protected int viewHeight;
    /** Size the off-screen bitmaps were last laid out for. */
    protected int cachedWidth;
    protected int cachedHeight;
    /** Smallest view size a layout is done for. */
    protected int minSize = 16;
    protected int contentWidth;
    protected int contentHeight;
    /** Gap between pages, in pixels. */
    protected int spacing;
    /** Visible pages: firstVisible inclusive to lastVisible exclusive. */
    protected int firstVisible;
    protected int lastVisible;
    protected int lastReportedPage = -1;
    /** View-sized off-screen bitmap (SinglePageView keeps its page render here instead). */
    protected Bitmap bitmap;
    protected final BitmapCanvas bitmapCanvas = new BitmapCanvas();
    /** Second view-sized bitmap, used by the curl view. */
    protected Bitmap buffer;
    protected int backgroundColor = 0xFFCCCCCC;
    protected float touchX;
    protected float touchY;
    protected int dragState;
    protected int scrollState = STATE_CLOSED;
    protected PageFocus pageFocus = new PageFocus();
    protected PageLoader pageLoader = new PageLoader();

    private boolean layoutPending;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private VelocityTracker velocityTracker;

    public BasePdfView(Context context) {
        this.context = context;
        this.scroller = new Scroller(context);
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getState() {
        return scrollState;
    }

    /**
     * Shows doc in a view of vw x vh pixels. The layout is done on the first draw or size
     * change, after the subclass has finished its own open.
     */
    public void open(Document doc, int vw, int vh, PageListener l) {
        document = doc;
        listener = l;
        pages = null;
        firstVisible = 0;
        lastVisible = 0;
        lastReportedPage = -1;
        dragState = 0;
        scrollState = STATE_IDLE;
        pageFocus = new PageFocus();
        pageLoader = new PageLoader();
        scroller.forceFinished(true);
        scroller.setFinalX(0);
        scroller.setFinalY(0);
        scroller.abortAnimation();
        setSize(vw, vh);
        layoutPending = true;
    }

    public void close() {
        if (pages != null) {
            for (PageView page : pages) PageLoader.release(page);
        }
        pages = null;
        document = null;
        listener = null;
        if (bitmap != null) bitmap.recycle();
        if (buffer != null) buffer.recycle();
        bitmap = null;
        buffer = null;
        firstVisible = 0;
        lastVisible = 0;
        scrollState = STATE_CLOSED;
        layoutPending = false;
    }

    private void setSize(int w, int h) {
        width = viewWidth = w;
        height = viewHeight = h;
        if (bitmap != null) bitmap.recycle();
        if (buffer != null) buffer.recycle();
        bitmap = null;
        buffer = null;
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
    }

    /** The host view's size changed: lays the pages out again, keeping the page in the middle. */
    public void onSizeChanged(int w, int h) {
        int focus = pages != null ? getPageIndexAt(width / 2, height / 2) : -1;
        setSize(w, h);
        layoutPending = false;
        updateLayout();
        if (focus >= 0) {
            pageFocus.setPageNo(focus);
            resetPosition();
        }
        if (listener != null) listener.OnPDFInvalidate(false);
    }

    /** Entry point for the host's onDraw: lays out first when open() left that pending. */
    public void draw(Canvas canvas) {
        if (layoutPending) {
            layoutPending = false;
            updateLayout();
        }
        onDraw(canvas);
    }

    /** Entry point for the host's onTouchEvent. */
    public boolean handleTouch(MotionEvent event) {
        return onTouchEvent(event);
    }

    /** Entry point for the host's computeScroll: moves a running scroll on by one frame. */
    public void computeScroll() {
        animate(null);
    }

    /** Places the pages and sets contentWidth/contentHeight and the zoom limits. */
    protected abstract void updateLayout();

    /** Index of the page at view point (vx, vy), or -1 when there is none. */
    protected abstract int getPageIndexAt(int vx, int vy);

    /** Works out firstVisible/lastVisible and reports a change of the current page. */
    protected void updateVisiblePages() {
        if (pages == null || pages.length == 0) {
            firstVisible = 0;
            lastVisible = 0;
            return;
        }
        int a = getPageIndexAt(0, 0);
        int b = getPageIndexAt(width, height);
        if (a < 0 || b < 0) {
            firstVisible = 0;
            lastVisible = 0;
            return;
        }
        firstVisible = Math.min(a, b);
        lastVisible = Math.max(a, b) + 1;
        int current = getPageIndexAt(width / 2, height / 2);
        if (listener != null && current != lastReportedPage) {
            lastReportedPage = current;
            listener.OnPDFPageChanged(current);
        }
    }

    public GotoEvent getPageLocation(int vx, int vy) {
        if (document == null) return null;
        int index = getPageIndexAt(vx, vy);
        if (index < 0) return null;
        GotoEvent event = new GotoEvent();
        event.pageIndex = index;
        event.offset = pages != null && index < pages.length
                ? vy + scroller.getCurrY() - pages[index].getTop() : 0;
        event.pageSize = document.b(index);
        return event;
    }

    /** Scrolls so that page pageNo is centred. */
    public void gotoPage(int pageNo) {
        if (pages == null || pageNo < 0 || pageNo >= pages.length) return;
        PageView page = pages[pageNo];
        int x = clamp(page.getLeft() + page.getWidth() / 2 - width / 2, contentWidth - width);
        int y = clamp(page.getTop() + page.getHeight() / 2 - height / 2, contentHeight - height);
        scrollTo(x, y);
        pageFocus.setPageNo(pageNo);
        if (listener != null) listener.OnPDFInvalidate(false);
    }

    /** Returns to the focused page after a new layout. */
    protected void resetPosition() {
        if (pages == null) return;
        gotoPage(pageFocus.getPageNo());
    }

    /** Called when a drag ends without a fling, with the current scroll position. */
    protected void scrollToPageCenter(int vx, int vy) {
    }

    public void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        if (pages == null) return;
        updateVisiblePages();
        int x = scroller.getCurrX();
        int y = scroller.getCurrY();
        for (int i = firstVisible; i < lastVisible; i++) {
            PageLoader.load(pages[i]);
            pages[i].draw(canvas, x, y);
            if (listener != null) listener.OnPDFPageDisplayed(canvas, pages[i]);
        }
    }

    /**
     * Default touch handling: a drag scrolls the content, a short touch is a tap (onSingleTap,
     * then onPageTapped), and a release with speed is a fling (onFling, with the displacement
     * since the touch went down and the release velocity).
     */
    protected boolean onTouchEvent(MotionEvent event) {
        if (document == null || scrollState == STATE_CLOSED) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downX = lastX = x;
                downY = lastY = y;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                scrollState = STATE_DRAGGING;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(event);
                scrollTo(clamp(scroller.getCurrX() + (int) (lastX - x), contentWidth - width),
                        clamp(scroller.getCurrY() + (int) (lastY - y), contentHeight - height));
                lastX = x;
                lastY = y;
                if (listener != null) listener.OnPDFInvalidate(false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float vx = 0;
                float vy = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    vx = velocityTracker.getXVelocity();
                    vy = velocityTracker.getYVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                scrollState = STATE_IDLE;
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) return true;
                float dx = x - downX;
                float dy = y - downY;
                if (Math.abs(dx) < TAP_SLOP && Math.abs(dy) < TAP_SLOP) {
                    onSingleTap(x, y);
                    onPageTapped(getPageLocation((int) x, (int) y), (int) x, (int) y);
                } else if (Math.abs(vx) + Math.abs(vy) > 500 && onFling(dx, dy, vx, vy)) {
                    scrollState = STATE_FLINGING;
                } else {
                    scrollToPageCenter(scroller.getCurrX(), scroller.getCurrY());
                }
                if (listener != null) listener.OnPDFInvalidate(false);
                return true;
            }
            default:
                return false;
        }
    }

    /** A fling with displacement (x, y) and velocity; returns whether it was handled. */
    protected boolean onFling(float x, float y, float velocityX, float velocityY) {
        scroller.fling(scroller.getCurrX(), scroller.getCurrY(), (int) -velocityX,
                (int) -velocityY, 0, Math.max(0, contentWidth - width), 0,
                Math.max(0, contentHeight - height));
        return true;
    }

    protected void onSingleTap(float x, float y) {
    }

    public void onPageTapped(GotoEvent event, int x, int y) {
    }

    /** One animation frame: asks for a redraw while a scroll is running. */
    protected void animate(Object obj) {
        if (scroller.computeScrollOffset()) {
            if (listener != null) listener.OnPDFInvalidate(false);
        } else if (scrollState == STATE_FLINGING) {
            scrollState = STATE_IDLE;
        }
    }

    private void scrollTo(int x, int y) {
        scroller.forceFinished(true);
        scroller.setFinalX(x);
        scroller.setFinalY(y);
        scroller.abortAnimation();
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    /**
     * A Canvas that is pointed at a bitmap for a batch of drawing (begin/attach ... end/detach)
     * and can invert the colours of that bitmap (night mode).
     */
    public static class BitmapCanvas extends Canvas {
        private Bitmap target;

        public void begin(Bitmap bmp) {
            target = bmp;
            setBitmap(bmp);
        }

        public void end(Bitmap bmp) {
            target = null;
            setBitmap(null);
        }

        public void attach(Bitmap bmp) {
            begin(bmp);
        }

        public void detach(Bitmap bmp) {
            end(bmp);
        }

        /** Inverts the RGB of every pixel of the attached bitmap, keeping alpha. */
        public void invert() {
            if (target == null || !target.isMutable()) return;
            int w = target.getWidth();
            int h = target.getHeight();
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                target.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) row[x] ^= 0x00FFFFFF;
                target.setPixels(row, 0, w, 0, y, w, 1);
            }
        }
    }
}
