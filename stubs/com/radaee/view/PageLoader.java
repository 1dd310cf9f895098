// Stand-in for the missing com.radaee.view.PageLoader, one of the PDF view helpers that the
// project's page views build on: gets a page's pixels ready and frees them. The stand-in renders
// synchronously on the calling thread.
package com.radaee.view;

public class PageLoader {
    public PageLoader() {
    }

    /** Makes sure page has its pixels at its current layout size. */
    public static void load(PageView page) {
        if (page != null) page.ensureRendered();
    }

    /** Frees page's pixels; the next load renders it again. */
    public static void release(PageView page) {
        if (page != null) page.releaseBitmap();
    }

    public void render(PageView page) {
        load(page);
    }

    public void cancel(PageView page) {
        release(page);
    }
}
