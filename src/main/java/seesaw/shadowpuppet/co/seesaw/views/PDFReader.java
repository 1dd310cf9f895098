package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.BasePdfView;
import com.radaee.view.MultiPageView;
import com.radaee.view.PageListener;
import com.radaee.view.PageView;
import com.radaee.view.SinglePageView;

/**
 * Android view that shows an open PDF document. The layout of the pages is left to a
 * com.radaee.view page view: a strip of all pages to scroll through, or one page at a time that is
 * turned with the edge arrows, a swipe or a tap. This view passes its size, drawing, touches and
 * scrolling on to it and reports page changes to the PDFReaderListener.
 */
public class PDFReader extends View implements PageListener {

    public interface PDFReaderListener {
        /**
         * pageNumber is zero-based.
         */
        void OnPageChanged(int pageNumber);
        void OnOpenURI(String url);
    }

    private BasePdfView mPdfView;
    private PDFReaderListener mListener;

    public PDFReader(Context context) {
        super(context);
    }

    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows doc, which must already be open, from its first page. With singlePage the pages are
     * shown one at a time; otherwise they are laid out in one strip. Any document shown before is
     * closed first (the Document itself stays open; its owner closes it).
     */
    public void PDFOpen(Document doc, boolean singlePage, PDFReaderListener listener) {
        PDFClose();

        mListener = listener;
        mPdfView = singlePage ? new SinglePageView(getContext()) : new MultiPageView(getContext());
        // Before the first layout the size is 0; onSizeChanged then lays the pages out.
        mPdfView.open(doc, getWidth(), getHeight(), this);
        invalidate();
    }

    /**
     * Stops showing the document. Safe to call when nothing is open.
     */
    public void PDFClose() {
        if (mPdfView != null) {
            mPdfView.close();
            mPdfView = null;
        }
        mListener = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPdfView != null && w > 0 && h > 0) {
            mPdfView.onSizeChanged(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPdfView != null) {
            mPdfView.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPdfView != null && mPdfView.handleTouch(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mPdfView != null) {
            mPdfView.computeScroll();
        }
    }

    // PageListener

    @Override
    public void OnPDFPageChanged(int pageNo) {
        if (mListener != null) {
            mListener.OnPageChanged(pageNo);
        }
    }

    @Override
    public void OnPDFInvalidate(boolean post) {
        if (post) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, PageView page) {
    }

    @Override
    public void OnPDFSelecting(Canvas canvas, int[] start, int[] end) {
    }
}
