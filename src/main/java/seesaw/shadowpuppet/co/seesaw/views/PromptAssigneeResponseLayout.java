/*
 * Shows one assignee's response to a prompt: a status badge, a thumbnail of their most recent
 * item, and their display name. updateWithResponse fills all three from a
 * PromptAssigneeStatusResponse. prepareForReuse cancels and clears the image and hides the badge,
 * so a recycled instance starts blank. The child views are looked up once after inflation and kept
 * in fields.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class PromptAssigneeResponseLayout extends RelativeLayout {
	private TextView mStatusTextView;
	private ImageView mPreviewItemImageView;
	private TextView mAssigneeTextView;

	public PromptAssigneeResponseLayout(Context context) {
		super(context);
		
		View.inflate(context, R.layout.prompt_assignee_response_layout, this);
		mStatusTextView = (TextView) findViewById(R.id.response_status_text_view);
		mPreviewItemImageView = (ImageView) findViewById(R.id.item_image_view);
		mAssigneeTextView = (TextView) findViewById(R.id.assignee_text_view);
	}

	private void setResponseStatusTextViewHidden(boolean hidden) {
		mStatusTextView.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	private void updateResponseStatusTextViewForStatus(PromptAssigneeStatusResponse.ResponseStatus status) {
		Context context = getContext();

		// Awaiting-approval and drafted statuses show the badge with their own text and
		// background, and no-response hides it. Any other status leaves the badge exactly as the
		// previous bind set it.
		switch (status) {
			case AWAITING_APPROVAL:
				mStatusTextView.setText(context.getString(R.string.prompts_status_awaiting_approval));
				setResponseStatusTextViewHidden(false);

				Drawable awaitApprovalBackground = ContextCompat.getDrawable(context, R.drawable.blue_button_rounded_background);
				mStatusTextView.setBackground(awaitApprovalBackground);

				break;

			case DRAFTED:
				mStatusTextView.setText(context.getString(R.string.prompts_status_draft));
				setResponseStatusTextViewHidden(false);

				Drawable draftBackground = ContextCompat.getDrawable(context, R.drawable.rounded_corners_bg_drawable_orange);
				mStatusTextView.setBackground(draftBackground);
				break;

			case NO_RESPONSE:
				setResponseStatusTextViewHidden(true);
				break;

			default:
				break;
		}
	}
	
	public void prepareForReuse() {
		// Cancels any pending image load into this ImageView before clearing it, so an earlier
		// request cannot fill the image after the reset.
		ImageLoader.getInstance().cancelDisplayTask(mPreviewItemImageView);

		mPreviewItemImageView.setImageDrawable(null);

		setResponseStatusTextViewHidden(true);
	}

	public void updateWithResponse(PromptAssigneeStatusResponse promptAssigneeStatusResponse) {
		updateResponseStatusTextViewForStatus(promptAssigneeStatusResponse.getResponseStatus());

		Item mostRecentItem = promptAssigneeStatusResponse.getMostRecentItem();
		// Without a recent item the image is left untouched, so a recycled view shows the previous
		// assignee's thumbnail unless prepareForReuse ran first.
		if (mostRecentItem != null) {
			String mainItemImageUrl = mostRecentItem.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail);
			ImageUtils.loadImageFromUri(getContext(), mainItemImageUrl, mPreviewItemImageView);
		}

		mAssigneeTextView.setText(promptAssigneeStatusResponse.displayName);
	}
}
