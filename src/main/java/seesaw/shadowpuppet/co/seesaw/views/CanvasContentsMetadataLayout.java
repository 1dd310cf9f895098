/*
 * Shows link and audio indicator icons for a canvas entry, driven by either a collection page or
 * an item. Both update methods set each icon's visibility on every call and hide both when given
 * null, so a recycled row never keeps stale icons; prepareForReuse hides both up front.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.DrawableCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class CanvasContentsMetadataLayout extends LinearLayout {
    private ImageView mAudioIndicatorView;
    private ImageView mLinkIndicatorView;

    public CanvasContentsMetadataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.canvas_contents_metadata_layout, this);
        mLinkIndicatorView = findViewById(R.id.canvas_contents_link_indicator_view);
        mAudioIndicatorView = findViewById(R.id.canvas_contents_audio_indicator_view);

        // mutate() gives the link icon its own drawable state, so tinting it black does not change
        // other users of the same drawable resource.
        DrawableCompat.setTint(mLinkIndicatorView.getDrawable().mutate(), Color.BLACK);
    }

    public void prepareForReuse() {
        mLinkIndicatorView.setVisibility(GONE);
        mAudioIndicatorView.setVisibility(GONE);
    }

    public void updateWithCollectionPage(CollectionItemPage page) {
        if (page == null) {
            mLinkIndicatorView.setVisibility(GONE);
            mAudioIndicatorView.setVisibility(GONE);
        } else {
            // An icon shows only when the page reports that kind of object; GONE removes a hidden
            // icon from layout instead of leaving an empty slot.
            mLinkIndicatorView.setVisibility(page.hasLinkObjects() ? VISIBLE : GONE);
            mAudioIndicatorView.setVisibility(page.hasAudioObjects() ? VISIBLE : GONE);
        }
    }

    public void updateWithItem(Item item) {
        if (item == null) {
            mLinkIndicatorView.setVisibility(GONE);
            mAudioIndicatorView.setVisibility(GONE);
        } else {
            mLinkIndicatorView.setVisibility(item.hasCanvasLinks ? VISIBLE : GONE);
            mAudioIndicatorView.setVisibility(item.hasCanvasAudioObjects ? VISIBLE : GONE);
        }
    }
}
