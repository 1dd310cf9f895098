/*
 * Shows one walkthrough page. WalkthroughDialogFragment passes the type, text, optional subtext
 * and image resource id in the argument Bundle, and onCreate copies them into fields. onCreateView
 * inflates the layout, fills the text views and loads the image with Glide. For the new-user type
 * the subtext view is hidden, and for the upgrade type it shows the subtext.
 */
package seesaw.shadowpuppet.co.seesaw.walkthroughs.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.Walkthrough;

public class WalkthroughFamilyFragment extends Fragment {

    private String mText;
    private String mSubtext;
    private int mImageResourceId;
    private TextView mBodyTextView;
    private ImageView mMainImageView;
    private TextView mBodySubTextView;
    private String mType;

    private void findViews(View inflate) {
        mBodyTextView = inflate.findViewById(R.id.walkthrough_screen_family_body_text);
        mBodySubTextView = inflate.findViewById(R.id.walkthrough_screen_family_body_subtext);
        mMainImageView = inflate.findViewById(R.id.walkthrough_screen_family_image);
    }

    /**
     * The bundle is expected to use WalkthroughDialogFragment's keys, as built in its
     * addAdapterPages.
     */
    static WalkthroughFamilyFragment newInstance(Bundle bundle) {
        WalkthroughFamilyFragment frag = new WalkthroughFamilyFragment();
        frag.setArguments(bundle);
        return frag;
    }

    private void populateValues() {

        // The type is compared by enum name; for any other type the subtext view is left as the
        // layout defines it.
        if (mType.equals(Walkthrough.WalkthroughType.FAMILY_NEW_USER.name())) {
            mBodySubTextView.setVisibility(View.GONE);
        } else if (mType.equals(Walkthrough.WalkthroughType.FAMILY_UPGRADE.name())) {
            mBodySubTextView.setText(mSubtext);
        }
        mBodyTextView.setText(mText);
        setImageView();
    }

    private void setImageView() {
        // Boxing to Integer makes Glide load the value as a resource id; an id of 0 comes from an
        // image entry getResourceId could not resolve.
        Glide.with(this).load(Integer.valueOf(mImageResourceId)).into(mMainImageView);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getString(WalkthroughDialogFragment.BUNDLE_KEY_WALKTHROUGH_TYPE);
            // Missing text or subtext defaults to an empty string, which is what new-user pages
            // get for subtext because the dialog never adds it for them.
            mText = getArguments().getString(WalkthroughDialogFragment.BUNDLE_KEY_PAGE_TEXT, "");
            mSubtext = getArguments().getString(WalkthroughDialogFragment.BUNDLE_KEY_PAGE_SUBTEXT,
                    "");
            // A missing image key reads as 0.
            mImageResourceId = getArguments().getInt(WalkthroughDialogFragment
                    .BUNDLE_KEY_IMAGE_RESOURCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.walkthrough_screen_family, container, false);
        findViews(inflate);
        populateValues();
        return inflate;
    }
}
