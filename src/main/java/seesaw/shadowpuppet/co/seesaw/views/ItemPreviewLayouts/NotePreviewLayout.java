/*
 * Shows a note item's text in a notebook-style text view instead of an image. The shared caption
 * is never shown here, because the base supportsCaption excludes this type.
 */
package seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts;

import android.content.Context;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.TextViewUtils;
import seesaw.shadowpuppet.co.seesaw.views.NotebookTextView;

/**
 * This class is for displaying notes.
 */

public class NotePreviewLayout extends ItemPreviewBaseLayout {

    private NotebookTextView mNotebookTextView;

    public NotePreviewLayout(Context context) {
        super(context);
        inflate(context, R.layout.note_item_preview_layout, this);
    }

    @Override
    void initViews() {
        mNotebookTextView = findViewById(R.id.item_preview_note);
    }

    @Override
    void prepareForReuse() {
        mNotebookTextView.setText("");
    }

    public void updateNotebookItemText() {
        // Notes have no asynchronous load, so the spinner is simply hidden when the text is set.
        showProgress(false);
        mNotebookTextView.setText(TextViewUtils.getLinkifySafeText(mItem.obtainItemText()));
    }
}
