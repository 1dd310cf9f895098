package seesaw.shadowpuppet.co.seesaw.utils;

import android.widget.RelativeLayout;

/**
 * Static helpers for layout parameters.
 */
public class LayoutUtils {

    /**
     * A new RelativeLayout.LayoutParams with the size, margins and rules of source, so the copy
     * can be changed without touching the view that owns source.
     */
    public static RelativeLayout.LayoutParams copy(RelativeLayout.LayoutParams source) {
        return new RelativeLayout.LayoutParams(source);
    }
}
