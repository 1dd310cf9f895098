/*
 * Shared frame for a single item preview. It inflates the common progress spinner, audio player
 * and caption into itself, and each subclass inflates its own content alongside them. After
 * construction, init must run once to look up those views and call the subclass initViews. setItem
 * stores the item that the update methods read. preparePreviewForReuse returns a recycled preview
 * to a blank state before it is filled again. Video previews never show the audio player, and note
 * previews never show the caption.
 */
package seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;

/**
 * Base layout for previewing a single item.
 */

public abstract class ItemPreviewBaseLayout extends ConstraintLayout {

    protected Item mItem;
    protected CircularProgressBar mProgressView;
    protected AudioPlayerView mAudioPlayerView;
    protected TextView mCaptionTextView;

    public ItemPreviewBaseLayout(Context context) {
        super(context);
        inflate(context, R.layout.item_preview_base_layout, this);
    }

    public ItemPreviewBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_preview_base_layout, this);
    }

    public AudioPlayerView getAudioPlayerView() {
        return mAudioPlayerView;
    }

    /**
     * The constructors do not call this, and every other method uses the fields it sets, so it
     * must run before any of them.
     */
    public void init() {
        mProgressView = findViewById(R.id.item_preview_progress);
        mAudioPlayerView = findViewById(R.id.item_preview_audio);
        mCaptionTextView = findViewById(R.id.item_preview_caption);
        initViews();
    }

    /**
     * Makes the preview visible again and hides the spinner, audio player and caption before the
     * subclass clears its own content.
     */
    public void preparePreviewForReuse() {
        setVisibility(VISIBLE);
        showProgress(false);
        resetAudioView();
        resetCaptionTextView();
        prepareForReuse();
    }

    public void resetAudioView() {
        showAudioView(false);
        mAudioPlayerView.prepareForReuse();
    }

    public void resetCaptionTextView() {
        mCaptionTextView.setText("");
        mCaptionTextView.setVisibility(View.GONE);
    }

    public void setItem(Item item) {
        // requestLayout makes measuring run again, so subclasses that size views from the item in
        // onMeasure use the new one.
        this.mItem = item;
        requestLayout();
        invalidate();
    }

    public void showAudioView(boolean show) {
        if (supportsAudio()) {
            mAudioPlayerView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Raised above its sibling views so the subclass content does not draw over the
            // player.
            if (show) mAudioPlayerView.bringToFront();
        } else {
            mAudioPlayerView.setVisibility(View.GONE);
        }
    }

    public void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean supportsAudio() {
        return !(this instanceof VideoPreviewLayout);
    }

    public boolean supportsCaption() {
        return !(this instanceof NotePreviewLayout);
    }

    public void updateAudioView() {
        // Reads mItem, so setItem must have been called first.
        if (mItem.hasAudio()) {
            showAudioView(true);
            AudioPlayerView playerView = getAudioPlayerView();
            playerView.setup(mItem.audioFileDuration, mItem.audioFileUrl, mItem.getAudioFileId());
        } else {
            resetAudioView();
        }
    }

    public void updateCaptionText() {
        // Text that is empty or only whitespace counts as no caption and hides the view.
        if (supportsCaption() && StringUtils.isNotEmptyOrBlank(mItem.obtainItemText())) {
            mCaptionTextView.setVisibility(View.VISIBLE);
            mCaptionTextView.setText(mItem.obtainItemText());
            mCaptionTextView.bringToFront();
        } else {
            resetCaptionTextView();
        }
    }

    abstract void initViews();

    abstract void prepareForReuse();

}
