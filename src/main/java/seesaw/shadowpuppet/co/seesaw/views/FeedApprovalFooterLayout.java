/*
 * Shows up to two footer banners in a feed: one about families awaiting approval and one about
 * posts. Each banner is an inflated sub-layout whose visibility, wording and colours depend on an
 * unapproved count and on the posts feed approval status. The configure methods reveal or hide a
 * banner from that status. The boolean setters and getters let a caller toggle and query each
 * banner directly. getSingleApprovalViewVerticalSpace gives the height one banner takes, so the
 * caller can size the footer for however many banners are showing.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class FeedApprovalFooterLayout extends LinearLayout {
    private LinearLayout mFamiliesLayout;
    private TextView mFamiliesDescriptionTextView;

    private LinearLayout mPostsLayout;
    private TextView mPostsDescriptionTextView;
    private TextView mPostsActionTextView;

    private Context mContext;

    public FeedApprovalFooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as the root, so the ids below are looked up among
        // its own children; each findViewById must run after this line or it returns null.
        inflater.inflate(R.layout.feed_approval_footer_layout, this);

        mFamiliesLayout = (LinearLayout) findViewById(R.id.approval_parents_layout);
        mFamiliesDescriptionTextView = (TextView) findViewById(R.id.approval_parents_description);

        mPostsLayout = (LinearLayout) findViewById(R.id.approval_posts_layout);
        mPostsDescriptionTextView = (TextView) findViewById(R.id.approval_posts_description);
        mPostsActionTextView = (TextView) findViewById(R.id.approval_posts_action);
    }

    public void configureUnapprovedFamiliesLayout(
            int unapprovedFamiliesCount,
            FeedObjectsController.FeedApprovalStatus postsFeedStatus
    ) {
        // APPROVED with a positive count shows the banner; APPROVED with zero or a negative count
        // leaves its visibility as it was; UNAPPROVED hides it; any other status changes nothing.
        if (postsFeedStatus == FeedObjectsController.FeedApprovalStatus.APPROVED) {
            // Family approval
            if (unapprovedFamiliesCount > 0) {
                mFamiliesLayout.setVisibility(View.VISIBLE);

                // Parent approval description format
                String approvalDescription = StringUtils.getString(
                        unapprovedFamiliesCount,
                        mContext.getString(R.string.feed_notifications_footer_unapproved_families_description_singular),
                        mContext.getString(R.string.feed_notifications_footer_unapproved_families_description_plural, unapprovedFamiliesCount)
                );
                // The count and both wordings are handed to StringUtils.getString; only the plural
                // resource is formatted with the count, so only it can embed the number.
                mFamiliesDescriptionTextView.setText(approvalDescription);
            }
        } else if (postsFeedStatus == FeedObjectsController.FeedApprovalStatus.UNAPPROVED) {
            // Hide family layout
            mFamiliesLayout.setVisibility(View.GONE);
        }
    }

    public void configureUnapprovedPostsLayout(
            int unapprovedInstanceCount,
            FeedObjectsController.FeedApprovalStatus postsFeedStatus
    ) {
        // Unlike the families banner, this method never hides the posts banner: UNAPPROVED also
        // shows it when the count is positive, and a count of zero leaves visibility unchanged
        // under either status, so hiding goes through setPostsViewHidden.
        if (postsFeedStatus == FeedObjectsController.FeedApprovalStatus.APPROVED) {
            // Posts awaiting approval
            if (unapprovedInstanceCount > 0) {
                // APPROVED status gives the red-toned banner and action, e.g. 3 unapproved posts
                // under an approved feed show the red banner with the plural wording.
                mPostsLayout.setVisibility(View.VISIBLE);

                // Posts approval description format
                String approvalDescription = StringUtils.getString(
                        unapprovedInstanceCount,
                        mContext.getString(R.string.feed_notifications_footer_unapproved_posts_description_singlular),
                        mContext.getString(R.string.feed_notifications_footer_unapproved_posts_description_plural)
                );

                // Set text and styles
                mPostsLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_corners_bg_drawable_light_red));
                mPostsDescriptionTextView.setText(approvalDescription);

                mPostsActionTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_corners_bg_drawable_red));
                mPostsActionTextView.setText(mContext.getString(R.string.feed_notifications_footer_unapproved_families_action));
            }
        } else if (postsFeedStatus == FeedObjectsController.FeedApprovalStatus.UNAPPROVED) {
            if (unapprovedInstanceCount > 0) {
                // UNAPPROVED status gives the same banner in green, with approve-posts wording and
                // action text.
                mPostsLayout.setVisibility(View.VISIBLE);

                // Posts approval description format
                String approvalDescription = StringUtils.getString(
                        unapprovedInstanceCount,
                        mContext.getString(R.string.feed_notifications_footer_approve_posts_description_singular),
                        mContext.getString(R.string.feed_notifications_footer_approve_posts_description_plural)
                );

                // Set text and styles
                mPostsLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_corners_bg_drawable_light_green));
                mPostsDescriptionTextView.setText(approvalDescription);

                mPostsActionTextView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_corners_bg_drawable_green));
                mPostsActionTextView.setText(mContext.getString(R.string.feed_notifications_footer_approve_posts_action));
            }
        }
    }

    public int getSingleApprovalViewVerticalSpace() {
        // Both dimensions are read in pixels and summed before the cast truncates, e.g. 8.5 +
        // 40.25 = 48.75 gives 48.
        return (int) (this.getResources().getDimension(R.dimen.feed_approval_vertical_spacing) +
                this.getResources().getDimension(R.dimen.feed_approval_view_height));
    }

    public boolean isFamiliesViewHidden() {
        int visibility = mFamiliesLayout.getVisibility();
        // INVISIBLE counts as hidden too, although this class itself only ever sets GONE or
        // VISIBLE.
        return visibility == View.GONE || visibility == View.INVISIBLE;
    }

    public boolean isPostsViewHidden() {
        int visibility = mPostsLayout.getVisibility();
        return visibility == View.GONE || visibility == View.INVISIBLE;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden banner takes no space in the footer.
     */
    public void setFamiliesViewHidden(boolean hide) {
        if (hide)
            mFamiliesLayout.setVisibility(View.GONE);
        else
            mFamiliesLayout.setVisibility(View.VISIBLE);
    }

    public void setPostsViewHidden(boolean hide) {
        if (hide)
            mPostsLayout.setVisibility(View.GONE);
        else
            mPostsLayout.setVisibility(View.VISIBLE);
    }
}
