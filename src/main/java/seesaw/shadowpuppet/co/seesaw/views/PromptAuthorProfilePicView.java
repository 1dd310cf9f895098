/*
 * Shows a person's name next to a circular profile image loaded through ImageUtils.
 * updateWithPerson and updateWithPublicProfile both set the name and start the image load, keeping
 * the returned Glide request. prepareForReuse uses that request to clear the load and blank the
 * image before the view is rebound.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class PromptAuthorProfilePicView extends LinearLayout {
	private ImageView mProfileImageView;
	private TextView mNameTextView;
	/**
	 * Holds the latest image request: null until a load starts, and null again after
	 * prepareForReuse.
	 */
	private Request mProfileImageRequest;

	public PromptAuthorProfilePicView(Context context) {
		super(context);
		init(context);
	}

	@SuppressWarnings("unused")
	public PromptAuthorProfilePicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View.inflate(context, R.layout.prompt_author_profile_pic_view, this);

		mProfileImageView = (ImageView) findViewById(R.id.profile_image_view);
		mNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
	}

	public void prepareForReuse() {
		if (mProfileImageRequest != null) {
			mProfileImageRequest.clear();
			mProfileImageRequest = null;
		}

		mProfileImageView.setImageDrawable(null);
	}

	public void setNameTextViewLayoutGravity(int gravity) {
		mNameTextView.setGravity(gravity);
	}

	public void updateWithPerson(Person person) {
		mNameTextView.setText(person.getDisplayName());

		mProfileImageRequest = ImageUtils.loadCircleImage(getContext(), person.profilePhotoUrl, mProfileImageView);
	}

	public void updateWithPublicProfile(String name, String profilePictureUrl) {
		mNameTextView.setText(name);

        // Only this path changes the name color, and updateWithPerson never resets it, so a reused
        // view keeps this color.
        mNameTextView.setTextColor(getContext().getResources().getColor(R.color.lite_blue));

		mProfileImageRequest = ImageUtils.loadCircleImage(getContext(), profilePictureUrl, mProfileImageView);
	}
}
