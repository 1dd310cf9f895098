/*
 * Previews a link or PDF item as an icon plus a tappable description, layered on top of the parent
 * image-and-drawing preview. displayAttachmentView chooses the tap action by item type. A Link
 * opens its URL through an ACTION_VIEW intent, and any other type opens the in-app PDF viewer with
 * the URL as an extra. It then shows progress while Glide loads the icon and hides it again on
 * either success or failure. showProgress is overridden so the attachment panel is hidden exactly
 * while progress is shown. prepareForReuse cancels the icon load and hides the panel.
 */
package seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAttachment;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class AttachmentPreviewLayout extends ImageAndDrawingPreviewLayout {
    private ImageView mAttachmentIconImageView;
    private TextView mAttachmentTextView;
    private View mAttachmentView;

    public AttachmentPreviewLayout(Context context) {
        super(context);
        inflate(context, R.layout.attachment_item_preview_layout, this);
    }
    
    public void displayAttachmentView(Item item) {
        // item.linkOrPdf is read without a null check, so the item must carry an attachment.
        final ItemAttachment itemAttachment = item.linkOrPdf;
        final String description = itemAttachment.description;
        final String iconUrl = itemAttachment.iconUrl;

        // set on click: a link opens outside the app, a PDF in the app's viewer
        if (item.getItemType() == Item.ItemType.Link) {
            mAttachmentTextView.setOnClickListener(view -> {
                Intent in = new Intent(Intent.ACTION_VIEW);
                // The URL is read from the item when the tap happens, not when the listener is
                // set.
                in.setData(Uri.parse(item.linkOrPdf.url));
                getContext().startActivity(in);
            });
        } else {
            mAttachmentTextView.setOnClickListener(view -> {
                Intent in = new Intent(getContext(), PdfViewerActivity.class);
                in.putExtra("pdf_url", item.linkOrPdf.url);
                getContext().startActivity(in);
            });
        }

        mAttachmentTextView.setText(description);
        // Through the override below, this also hides the attachment panel until one of the Glide
        // callbacks fires.
        showProgress(true);
        ImageUtils.loadImageFromUriWithCallback(getContext(), iconUrl, mAttachmentIconImageView, new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean first) {
                showProgress(false);
                // Returning false tells Glide the event was not consumed, so it still applies its
                // usual failure handling to the target.
                return false;
            }

            @Override
            public boolean onResourceReady(
                Drawable resource,
                Object model,
                Target<Drawable> target,
                DataSource dataSource,
                boolean first
            ) {
                showProgress(false);
                // Returning false lets Glide set the loaded drawable into the icon view as usual.
                return false;
            }
        });
    }

    @Override
    void initViews() {
        // The parent's views are bound first, since this layout extends the image-and-drawing
        // preview.
        super.initViews();
        mAttachmentView = findViewById(R.id.attachment_linear_layout);
        mAttachmentTextView = (TextView) findViewById(R.id.attachment_description_label);
        mAttachmentIconImageView = (ImageView) findViewById(R.id.attachment_icon);
    }

    @Override
    void prepareForReuse() {
        super.prepareForReuse();
        // Clearing cancels any pending icon load, so a late result cannot land on a recycled view.
        Glide.with(mAttachmentIconImageView).clear(mAttachmentIconImageView);
        mAttachmentView.setVisibility(GONE);
        mAttachmentView.setOnClickListener(null);
    }

    @Override
    public void showProgress(boolean showProgress) {
        super.showProgress(showProgress);

        // The panel's visibility is the inverse of progress: hidden while loading, visible once it
        // is done.
        mAttachmentView.setVisibility(showProgress ? GONE : VISIBLE);
    }
}
