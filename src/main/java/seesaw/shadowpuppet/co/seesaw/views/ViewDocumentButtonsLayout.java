/*
 * Shows two buttons for a document attachment: one opens the attachment's url and the other opens
 * its sourceUrl. Each click parses the string into a Uri and passes it to the callback, and does
 * nothing while no callback is set. The click handlers read mItemAttachment, so setItemAttachment
 * must run before a button is clicked. The source button appears only when sourceUrl is non-null.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.ItemAttachment;

public class ViewDocumentButtonsLayout extends LinearLayout {
    private ItemAttachment mItemAttachment;
    public interface ViewDocumentButtonsLayoutCallback {
        void onFollowDocumentUri(Uri uri);
    }

    private ViewDocumentButtonsLayoutCallback mCallback;
    public void setCallback(ViewDocumentButtonsLayoutCallback callback) {
        mCallback = callback;
    }

    private Button mViewOriginalDocumentButton;
    private Button mViewSourceDocumentButton;

    public ViewDocumentButtonsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_document_buttons, this);
        mViewOriginalDocumentButton = findViewById(R.id.original_document_button);
        mViewOriginalDocumentButton.setOnClickListener((View view) -> {
            if (mCallback != null) {
                // The attachment is read at click time, so the button uses whatever attachment was
                // set most recently.
                Uri uri = Uri.parse(mItemAttachment.url);
                mCallback.onFollowDocumentUri(uri);
            }
        });

        mViewSourceDocumentButton = findViewById(R.id.source_document_button);
        mViewSourceDocumentButton.setOnClickListener((View view) -> {
            if (mCallback != null) {
                Uri uri = Uri.parse(mItemAttachment.sourceUrl);
                mCallback.onFollowDocumentUri(uri);
            }
        });
    }

    public void setItemAttachment(ItemAttachment itemAttachment) {
        mItemAttachment = itemAttachment;

        if (mItemAttachment.sourceUrl != null) {
            Context context = getContext();

            String text;
            // A sourceUrl containing "google.com" gets the Google-document label; every other
            // non-null sourceUrl gets the generic source label.
            if (mItemAttachment.sourceUrl.contains("google.com")) {
                text = context.getString(R.string.view_google_doc);
            } else {
                text = context.getString(R.string.view_source_doc);
            }

            mViewSourceDocumentButton.setText(text);
            mViewSourceDocumentButton.setVisibility(VISIBLE);
        } else {
            // With no sourceUrl the button is removed from the layout, so its click handler cannot
            // run with a null sourceUrl.
            mViewSourceDocumentButton.setVisibility(GONE);
        }
    }

}
