// Stand-in for the missing com.radaee.view.GotoEvent, one of the PDF view helpers that the
// project's FacingPageView, MultiPageView and SinglePageView build on: where a tap or a page query
// landed.
package com.radaee.view;

public class GotoEvent {
    /** Index of the page, or -1 for none. */
    public int pageIndex = -1;
    /** Offset into the page, in view pixels. */
    public int offset;
    /** Height of the page, in PDF points. */
    public float pageSize;

    public GotoEvent() {
    }
}
