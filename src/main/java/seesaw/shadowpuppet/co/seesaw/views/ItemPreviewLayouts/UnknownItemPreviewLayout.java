package seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts;

import android.content.Context;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * This class is for displaying items that are not supported on the app.
 */

public class UnknownItemPreviewLayout extends ItemPreviewBaseLayout{

    /**
     * Adds only its own static layout. It has no views to find and nothing to reset beyond what
     * the base class clears.
     */
    public UnknownItemPreviewLayout(Context context) {
        super(context);
        inflate(context, R.layout.unknown_item_preview_layout, this);
    }

    @Override
    void initViews() {

    }

    @Override
    void prepareForReuse() {

    }
}
