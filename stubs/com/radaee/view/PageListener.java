// Stand-in for the missing com.radaee.view.PageListener, one of the PDF view helpers that the
// project's page views build on: the callbacks a view sends to its host.
package com.radaee.view;

import android.graphics.Canvas;

public interface PageListener {
    /** The current page changed to pageNo. */
    void OnPDFPageChanged(int pageNo);

    /** The view needs a redraw; post is true when called off the UI thread. */
    void OnPDFInvalidate(boolean post);

    /** page was drawn onto canvas this frame. */
    void OnPDFPageDisplayed(Canvas canvas, PageView page);

    /** A text selection from start to end (view coordinates) is shown on canvas. */
    void OnPDFSelecting(Canvas canvas, int[] start, int[] end);
}
