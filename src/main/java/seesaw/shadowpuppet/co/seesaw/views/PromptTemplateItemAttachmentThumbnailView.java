/*
 * Shows a prompt template item as an attachment thumbnail on a white rounded bordered background
 * with its image view visible, then sets a fixed title after each load.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * UI wrapper for displaying a prompt template item attachment in minimal form.
 */

public class PromptTemplateItemAttachmentThumbnailView extends AttachmentThumbnailView
{
    public PromptTemplateItemAttachmentThumbnailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setAttachmentImageViewHidden(false);
        setBackground(ContextCompat.getDrawable(context, R.drawable.white_rounded_bordered_padding_background));
    }

    @Override
    public void loadFromItem(Item item, ThumbnailCallback callback)
    {
        // setTitle is called after the superclass load, so this fixed label is the title applied
        // last.
        super.loadFromItem(item, callback);
        setTitle(getContext().getString(R.string.prompt_template_item_attachment_title));
    }
}
