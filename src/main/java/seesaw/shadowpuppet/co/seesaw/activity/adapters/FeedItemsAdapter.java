/*
 * Binds a list of feed rows (posted items, date sections, unapproved comments, a blog header,
 * loading, error, plain text and end-of-section rows) to views for a pinned-section ListView.
 * getView switches on each row's type to a builder that inflates a layout or reuses the recycled
 * one, takes its view holder from the view's tag, clears it with prepareForReuse and then fills it
 * from the model and the current Session. Row buttons report taps to a FeedItemsAdaptorListener,
 * and the tapped Item is read at tap time from a tag that is reset on every bind. All translation
 * requests share the one mApiCallback field, which each item or comment bind cancels first. Skill
 * rating changes come back through didChangeSkillsRating.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import com.google.common.base.Joiner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import de.halfbit.pinnedsection.PinnedSectionListView;

import me.drakeet.materialdialog.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.SkillUtils;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Shared.RowFactory;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemAndCommentsTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPersonSummary;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAssessment;
import seesaw.shadowpuppet.co.seesaw.model.ItemPermissions;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.SingleCommentTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.CollectionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ItemPreviewPresenter;
import seesaw.shadowpuppet.co.seesaw.utils.ItemsSeemStateManager;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.TranslationUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ApprovalControlView;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;
import seesaw.shadowpuppet.co.seesaw.views.BlogItemIndicatorView;
import seesaw.shadowpuppet.co.seesaw.views.FeedActionButton;
import seesaw.shadowpuppet.co.seesaw.views.FeedItemInResponsePromptLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemAssessmentsView;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.CollectionPreviewLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.ItemPreviewBaseLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.NotePreviewLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemTagsView;
import seesaw.shadowpuppet.co.seesaw.views.PrivateItemIndicatorView;
import seesaw.shadowpuppet.co.seesaw.views.SkillRatingBar;
import seesaw.shadowpuppet.co.seesaw.views.TextViewWithImages;

/**
 * Adapter for the feed list; it also acts as the pinned-section adapter and as the callback for
 * every SkillRatingBar it creates for unapproved items.
 */
public class FeedItemsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter, SkillRatingBar.SkillRatingCallback {
    /**
     * Callbacks the host screen implements. Each one matches a tap inside a row, so the adapter
     * itself never starts navigation, dialogs or model updates for these actions.
     */
    public interface FeedItemsAdaptorListener {
        void didTapVideoPlayButtonOnCell(Item item);
        void didTapLikeButtonOnCell(View sender, Item item);
        void didTapMoreButtonOnCell(View sender, Item item);
        void didTapCommentButtonOnCell(Item item);
        void didTapViewMoreCommentsOnCell(Item item);
        void didTapPrivateNotesButtonOnCell(View sender, Item item);
        void didTapProfileLayoutsOnCell(Item item);
        void didTapAssignSkillButtonOnCell(Item item);
        void didTapAssignFolderButtonOnCell(Item item);
        void didTapBlogButtonOnCell(Item item);
        void didTapBlogTitleButtonOnCell(BlogDashboardInfo blogInfo);
        void didTapBlogGearButtonOnCell(BlogDashboardInfo blogInfo);
        void didTapInResponseToPromptLayoutOnCell(Item item);
        /**
         * Used only by comment rows, when the thumbnail of the commented item is tapped.
         */
        void didTapItemPreviewOnUnapprovedComment(Comment comment);
        /**
         * The approval callbacks receive the whole row data rather than an Item, because the same
         * control appears on item rows and on unapproved-comment rows.
         */
        void didTapApproveButtonOnCell(FeedObjectsAdaptorRowData rowData);
        void didTapRejectButtonOnCell(View sender, FeedObjectsAdaptorRowData rowData);
        void didTapSendBackButtonOnCell(FeedObjectsAdaptorRowData rowData);
        void didTapDraftToEdit(Item item);
    }
    /**
     * Holds the profile views that setupProfileViews fills, shared by item rows and comment rows.
     */
    static class ViewHolder {
        TextView usernameTextView1;
        ImageView profilePicView1;
        TextView usernameTextView2;
        ImageView profilePicView2;
        TextView userCountTextView;
        TextView untaggedTextView;
        ImageView untaggedImageView;

        /**
         * Runs on every bind, for new holders and recycled ones alike. Each field is null-checked
         * because a comment row's holder assigns only the first name and picture fields.
         */
        public void prepareForReuse() {
            if (profilePicView1 != null) {
                // Cancels any image load still pending for this view, so a slow download started
                // for the previous row cannot land in the recycled view after the new picture is
                // set.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(profilePicView1);
                profilePicView1.setImageBitmap(null);
                profilePicView1.setImageDrawable(null);
                profilePicView1.setBackground(null);
            }

            if (profilePicView2 != null) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(profilePicView2);
                profilePicView2.setImageBitmap(null);
                profilePicView2.setImageDrawable(null);
                profilePicView2.setBackground(null);
            }

            if (usernameTextView1 != null) {
                usernameTextView1.setText("");
            }

            if (usernameTextView2 != null) {
                usernameTextView2.setText("");
            }

            if (userCountTextView != null) {
                userCountTextView.setText("");
            }

            // The untagged markers start hidden; setupProfileViews shows them again only when the
            // item has no people.
            if (untaggedImageView != null) {
                untaggedImageView.setVisibility(View.GONE);
            }

            if (untaggedTextView != null) {
                untaggedTextView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Holder for a posted-item row. Most setup methods only switch views on, so this holder's
     * prepareForReuse is what hides them again when a recycled row shows a different item.
     */
    static class ItemViewHolder extends ViewHolder {
        TextView likeByNamesTextView;
        View likeByNamesView;
        FeedActionButton commentButton;
        FeedActionButton likeButton;
        FeedActionButton overflowButton;
        View commentsView;
        TextViewWithImages commentsTextView;
        TextView viewAllCommentsLabel;
        FeedActionButton privateNotesButton;
        ItemTagsView tagsTextView;
        View tagsLayout;
        ItemAssessmentsView assessmentsTextView;
        View assessmentsLayout;
        FeedItemInResponsePromptLayout inResponseToPromptLayout;
        TextView waitingForApprovalTextView;
        TextView publishToBlogTextView;
        LinearLayout draftItemBannerLayout;
        ConstraintLayout draftItemOverlayLayout;
        Button showDraftButton;
        ApprovalControlView approvalControlView;
        View commentsLoadingView;
        Button translationButton;

        FeedActionButton folderButton;
        FeedActionButton skillsButton;
        FeedActionButton blogButton;
        LinearLayout skillsRatingContainer;
        FrameLayout previewContainer;
        BlogItemIndicatorView blogItemIndicator;
        PrivateItemIndicatorView privateItemIndicator;
        TextView seenStateLabel;
        Button editDraftButton;
        TextView draftBannerTextView;
        /**
         * The original button labels, captured once so adjustViewsToFitDevice can put them back
         * after blanking them.
         */
        CharSequence commentButtonLabel;
        CharSequence likeButtonLabel;

        /**
         * A view counts as visible only when it exists in this layout and is VISIBLE; GONE and
         * INVISIBLE both count as hidden.
         */
        private boolean isVisible(View v) {
            return (v != null && v.getVisibility() == View.VISIBLE);
        }

        /**
         * On narrow devices (smallest width 600dp or less) with all six action buttons showing,
         * the like and comment labels are blanked so the row fits. With five or fewer buttons, or
         * on wider screens, the labels show their original text.
         */
        public void adjustViewsToFitDevice(Context context) {
            // Counts the action buttons left showing after setupButtons, which is why getItemView
            // calls this method last.
            int numActionButtons = 0;
            if (isVisible(commentButton)) numActionButtons++;
            if (isVisible(likeButton)) numActionButtons++;
            if (isVisible(privateNotesButton)) numActionButtons++;
            if (isVisible(skillsButton)) numActionButtons++;
            if (isVisible(folderButton)) numActionButtons++;
            if (isVisible(blogButton)) numActionButtons++;

            // Captured lazily on the first call, while the labels still hold their text from the
            // layout; later calls may find them blank, so capturing them later would lose the
            // text.
            if (commentButtonLabel == null) commentButtonLabel = commentButton.getTextView().getText();
            if (likeButtonLabel == null) likeButtonLabel = likeButton.getTextView().getText();

            int smallestScreenWidth = DimensionUtils.getSmallestScreenWidthDp(context);
            // Example: on a device whose smallest width is 360dp with all six buttons visible, 6
            // >= 6 and 360 <= 600, so both labels are blanked; when the same view is later bound
            // to an item without the folder button, the count drops to 5 and the labels come back.
            if (numActionButtons >= 6 && smallestScreenWidth <= 600) {
                commentButton.getTextView().setText("");
                likeButton.getTextView().setText("");
            } else {
                commentButton.getTextView().setText(commentButtonLabel);
                likeButton.getTextView().setText(likeButtonLabel);
            }
        }

        /**
         * A liked item gets the filled heart with the like colour; otherwise the outline heart in
         * gray, which is also the reset state.
         */
        public void configureLikeButton(boolean liked) {
            if (liked) {
                likeButton.setImageViewResource(R.drawable.ic_heart_fill);
                likeButton.setImageTint(R.color.like_button_fill);
            }
            else {
                likeButton.setImageViewResource(R.drawable.ic_heart);
                likeButton.setImageTint(R.color.text_gray);
            }
        }

        @Override
        public void prepareForReuse() {
            super.prepareForReuse();

            // Resets every view that the setup methods show only under some condition, so nothing
            // from the previous item stays on screen.
            inResponseToPromptLayout.setVisibility(View.GONE);
            likeByNamesTextView.setText("");
            tagsTextView.prepareForReuse();
            assessmentsTextView.prepareForReuse();

            likeByNamesView.setVisibility(View.GONE);
            commentsView.setVisibility(View.GONE);
            commentsTextView.setText("");
            viewAllCommentsLabel.setVisibility(View.GONE);

            // The like button is reset to its unliked look; getItemView sets the real state near
            // the end of the bind.
            configureLikeButton(false);
            waitingForApprovalTextView.setVisibility(View.GONE);
            publishToBlogTextView.setVisibility(View.GONE);

            // In the family app the approval control is removed from the layout (GONE); elsewhere
            // it is made INVISIBLE, so it keeps its space, and its send-back button is hidden
            // until setupApprovalControl shows it again.
            if (AppConfig.getInstance().isFamilyApp()) {
                approvalControlView.setVisibility(View.GONE);
            } else {
                if (approvalControlView.sendBackButton != null) {
                    approvalControlView.sendBackButton.setVisibility(View.GONE);
                }
                approvalControlView.setVisibility(View.INVISIBLE);
            }

            blogItemIndicator.setVisibility(View.GONE);
            privateItemIndicator.setVisibility(View.GONE);

            if (folderButton != null) folderButton.setVisibility(View.GONE);
            if (privateNotesButton != null) privateNotesButton.setVisibility(View.GONE);
            if (skillsButton != null) skillsButton.setVisibility(View.GONE);
            // configureSkillRatings adds a new rating bar for each assessment on every bind, so
            // the container has to be emptied here or the bars would pile up on recycled rows.
            if (skillsRatingContainer != null) skillsRatingContainer.removeAllViews();
            if (draftItemBannerLayout != null) draftItemBannerLayout.setVisibility(View.GONE);
            if (draftItemOverlayLayout != null) draftItemOverlayLayout.setVisibility(View.GONE);
            if (editDraftButton != null) editDraftButton.setVisibility(View.GONE);

            // The preview container's tag holds its current preview layout and is null until a
            // preview has been installed. The same tag is read again for collections and for
            // translation updates.
            ItemPreviewBaseLayout previewLayout = (ItemPreviewBaseLayout)(previewContainer.getTag());
            if (previewLayout != null) {
                previewLayout.preparePreviewForReuse();
            }
        }
    }

    /**
     * Holder for an unapproved-comment row. Of the base fields only the first name and picture are
     * assigned, so the other base fields stay null.
     */
    static class CommentViewHolder extends ViewHolder {
        ImageView itemImageButton;
        TextView commentAuthorLabel;
        TextView commentTextLabel;
        ApprovalControlView approvalControlView;
        AudioPlayerView audioPlayerView;
        TextView itemAuthorLabel;
        Button translationButton;
        View loadingView;

        @Override
        public void prepareForReuse() {
            super.prepareForReuse();
            // Clears the audio player and cancels the pending thumbnail load of the commented
            // item; the author line is hidden until getCommentView decides to show it.
            audioPlayerView.prepareForReuse();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(itemImageButton);
            itemAuthorLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The rows being shown. The list passed in is kept as given, not copied, and updateRowData
     * swaps it without notifying the ListView, so the caller has to trigger the refresh.
     */
    private List<FeedObjectsAdaptorRowData> mRowData;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Blog mode skips the profile header for items without people tags, hides the
     * published-to-blog indicator and is passed on to collection previews.
     */
    private boolean mIsBlogMode = false;
    private FeedItemsAdaptorListener mButtonsListener;
    private ItemPreviewPresenter mPreviewPresenter;
    private DisplayImageOptions mProfilePicOptions;
    private DisplayImageOptions mCommentItemImageOptions;
    private DisplayImageOptions mBlogHeaderOptions;
    private SimpleDateFormat mDateFormat;
    /**
     * The single pending translation request. Only one can be outstanding: starting a new
     * translation replaces it, and binding any item or comment row cancels it.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * Handed to the preview presenter only for albums and collections, whose previews page
     * horizontally.
     */
    private ItemPreviewPresenter.ViewPagerListener mViewPagerListener;

    /**
     * Builds the three image option sets up front so each bind reuses them instead of building new
     * options for every row.
     */
    public FeedItemsAdapter(Context context, List<FeedObjectsAdaptorRowData> rowData, FeedItemsAdaptorListener buttonsListener, boolean isBlogMode, ItemPreviewPresenter.ViewPagerListener viewPagerListener) {
        mContext = context;
        mRowData = rowData;
        mLayoutInflater = LayoutInflater.from(context);
        mButtonsListener = buttonsListener;
        mIsBlogMode = isBlogMode;

        // Profile pictures are cached in memory and on disk, shown unscaled and drawn as circles.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.NONE);
        builder.displayer(new CircleBitmapDisplayer());
        mProfilePicOptions = builder.build();

        builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // Thumbnails of commented items are stretched to fill their view exactly.
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        mCommentItemImageOptions = builder.build();

        // Blog header images use the loader's defaults apart from caching.
        builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        mBlogHeaderOptions = builder.build();

        // Section dates show an abbreviated weekday, the full month name, a two-digit day and a
        // four-digit year, in the device's default locale.
        mDateFormat = new SimpleDateFormat("EE, MMMM dd, yyyy");
        mPreviewPresenter = new ItemPreviewPresenter(mContext);
        mViewPagerListener = viewPagerListener;
    }

    /**
     * Pauses whichever audio comment is playing, through the player view's static method,
     * whichever row it belongs to.
     */
    public void pauseAudio() {
        AudioPlayerView.pauseActiveAudio();
    }

    public void updateRowData(List<FeedObjectsAdaptorRowData> rowData) {
        mRowData = rowData;
    }

    @Override
    public FeedObjectsAdaptorRowData getItem(int position) {
        return mRowData.get(position);
    }

    /**
     * The id is just the position, so ids do not follow a row when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each case hands convertView to its builder. Because getItemViewType returns the row type,
     * the ListView only passes back a view that was built for the same type, so each builder can
     * cast the tag to its own holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        FeedObjectsAdaptorRowData rowData = getItem(position);
        switch (rowData.type) {
            case ITEM: {
                rowView = getItemView(convertView, rowData.item, rowData);
                // Marks the item as read every time its row is bound, which includes re-binds
                // while the user scrolls back.
                ItemsSeemStateManager.getInstance().markItemAsRead(rowData.item);
            }
            break;
            case SECTION: {
                rowView = getSectionView(convertView, rowData.sectionData);
            }
            break;
            case COMMENT: {
                rowView = getCommentView(convertView, rowData.comment, rowData);
            }
            break;
            case BLOG_HEADER: {
                rowView = getBlogHeaderView(convertView, rowData.blogDashboardInfo);
            }
            break;
            case LOADING: {
                rowView = RowFactory.getLoadingView(mLayoutInflater, convertView);
                // Gives the loading row the standard view background colour.
                rowView.setBackground(new ColorDrawable(mContext.getResources().getColor(R.color.view_background_color)));
            }
            break;
            case ERROR: {
                rowView = RowFactory.getErrorView(mLayoutInflater, convertView, rowData.errorSummary);
            }
            break;
            case TEXT: {
                rowView = getTextItemView(convertView, rowData.text);
            }
            break;
            case SECTION_END: {
                // The end-of-section row offers a button to the journals tab. The tap does
                // something only when the adapter's context is the family main activity, because
                // it switches that activity's tab pager.
                rowView = RowFactory.getAllCaughtUpView(parent.getContext(), convertView, parent);

                TextView textView = (TextView) rowView.findViewById(R.id.empty_state_button_text);
                textView.setText(R.string.btn_go_to_journals);
                textView.setOnClickListener(v -> {
                    if (mContext instanceof FamilyMainActivity) {
                        FamilyMainActivity activity = (FamilyMainActivity) mContext;
                        activity.getTabViewPager().setCurrentItem(FamilyTabPagerAdapter.AdapterFragment.JOURNALS.getValue(), true);
                    }
                });
            }
            break;
            // Any other row type returns convertView unchanged.
            default:
                break;
        }

        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns values from 0 up to the number of row types minus one, which matches
        // getViewTypeCount as BaseAdapter requires.
        return getItem(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return FeedObjectsAdaptorRowData.Type.values().length;
    }

    @Override
    public int getCount() {
        return mRowData.size();
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        return (position == FeedObjectsAdaptorRowData.Type.SECTION.ordinal());
    }

    /**
     * Cancels the pending translation, if there is one, and clears the field, so a second call
     * does nothing.
     */
    public void cancelNetworkRequests() {
        if (mApiCallback != null) {
            mApiCallback.cancel();
            mApiCallback = null;
        }
    }

    //
    // Helpers
    //

    private View getBlogHeaderView(View rowView, BlogDashboardInfo blogDashboardInfo) {
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.items_feed_blog_header, null);
        }

        ImageView headerImageView = (ImageView) rowView.findViewById(R.id.blog_header_image_view);
        Button blogTitleButton = (Button) rowView.findViewById(R.id.blog_header_title_button);

        TextView numPostsTextView = (TextView) rowView.findViewById(R.id.post_count_label);
        TextView visitCountTextView = (TextView) rowView.findViewById(R.id.visit_count_label);
        View blogGearButton = rowView.findViewById(R.id.blog_header_gear_button);
        TextView customizeHeaderHintLabel = (TextView) rowView.findViewById(R.id.customize_blog_hint_label);

        // The header image is loaded only when the blog has a header URL.
        if (blogDashboardInfo.blog.headerImageUrl != null) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(blogDashboardInfo.blog.headerImageUrl, headerImageView, mBlogHeaderOptions);
        }

        blogTitleButton.setText(blogDashboardInfo.blog.name);

        if (numPostsTextView != null) {
            // The post and visit counters are optional in the layout. Each is formatted from a
            // count together with a singular and a plural pattern.
            numPostsTextView.setText(StringUtils.getString(blogDashboardInfo.itemCount, "%d Post", "%d Posts"));
        }
        if (visitCountTextView != null) {
            // The visit count is cast to int before it is formatted.
            visitCountTextView.setText(StringUtils.getString((int) blogDashboardInfo.blog.numVisits, "%d Visit", "%d Visits"));
        }

        // The listener captures this bind's dashboard info, and it is replaced on every bind, so
        // taps always report the blog currently shown.
        blogTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonsListener.didTapBlogTitleButtonOnCell(blogDashboardInfo);
            }
        });

        // The customise hint starts hidden and comes back only for a teacher in the class-blog
        // feed whose blog has no header image yet.
        customizeHeaderHintLabel.setVisibility(View.GONE);
        Session session = Session.getInstance();
        // The gear button is shown and wired only for a teacher session viewing the class-blog
        // feed; in every other case it is hidden when the layout has one.
        if (session.isTeacherSession() && session.getFeedFilters().isClassBlogFeed()) {
            blogGearButton.setVisibility(View.VISIBLE);
            blogGearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mButtonsListener.didTapBlogGearButtonOnCell(blogDashboardInfo);
                }
            });

            if (blogDashboardInfo.blog.headerImageUrl == null) {
                customizeHeaderHintLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (blogGearButton != null) {
                blogGearButton.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    /**
     * A date header row: the section's date is formatted with mDateFormat into the single label.
     */
    private View getSectionView(View rowView, FeedObjectsAdaptorRowData.SectionData sectionData) {
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.items_feed_section, null);
        }

        TextView dateLabel = (TextView) rowView.findViewById(R.id.date_label);
        String text = mDateFormat.format(sectionData.date);
        dateLabel.setText(text);

        return rowView;
    }

    /**
     * A row that shows a single string in its label.
     */
    private View getTextItemView(View rowView, String text) {
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.items_feed_text_row_layout, null);
        }

        TextView textLabel = (TextView) rowView.findViewById(R.id.text_label);
        textLabel.setText(text);

        return rowView;
    }

    /**
     * Called once, when the row is inflated. The listeners read the item from the tapped view's
     * tag at tap time, so they stay correct after recycling only because getItemView sets those
     * tags again on every bind.
     */
    private void configureViewButtons(View rowView, ItemViewHolder holder) {
        rowView.findViewById(R.id.profile_layout).setOnClickListener(view -> {
            mButtonsListener.didTapProfileLayoutsOnCell((Item) view.getTag());
        });

        holder.likeButton.setOnClickListener(view -> {
            mButtonsListener.didTapLikeButtonOnCell(view, (Item) view.getTag());
        });

        holder.commentButton.setOnClickListener(view -> {
            mButtonsListener.didTapCommentButtonOnCell((Item) view.getTag());
        });

        rowView.findViewById(R.id.more_button).setOnClickListener(view -> {
            mButtonsListener.didTapMoreButtonOnCell(view, (Item) view.getTag());
        });

        // Tapping the likes line, the comment preview or the "view more" label all open the item's
        // comments through the same listener.
        View.OnClickListener viewCommentsListener = view -> {
            mButtonsListener.didTapViewMoreCommentsOnCell((Item) view.getTag());
        };

        rowView.findViewById(R.id.likes_by_layout).setOnClickListener(viewCommentsListener);
        rowView.findViewById(R.id.comments_layout).setOnClickListener(viewCommentsListener);
        rowView.findViewById(R.id.view_all_comments_label).setOnClickListener(viewCommentsListener);

        // The optional buttons are wired only when the layout contains them, and the same null
        // checks guard their tags and visibility later.
        if (holder.privateNotesButton != null) {
            holder.privateNotesButton.setOnClickListener(view -> {
                mButtonsListener.didTapPrivateNotesButtonOnCell(view, (Item) view.getTag());
            });
        }

        if (holder.skillsButton != null) {
            holder.skillsButton.setOnClickListener(view -> {
                mButtonsListener.didTapAssignSkillButtonOnCell((Item) view.getTag());
            });
        }

        if (holder.folderButton != null) {
            holder.folderButton.setOnClickListener(view -> {
                mButtonsListener.didTapAssignFolderButtonOnCell((Item) view.getTag());
            });
        }

        if (holder.blogButton != null) {
            holder.blogButton.setOnClickListener(view -> {
                mButtonsListener.didTapBlogButtonOnCell((Item) view.getTag());
            });
        }
        if (holder.editDraftButton != null) {
            holder.editDraftButton.setOnClickListener(view -> {
                mButtonsListener.didTapDraftToEdit((Item) view.getTag());
            });
        }
    }

    /**
     * The bind runs in a fixed order: get or create the holder, reset it, install the preview,
     * cancel any pending translation, tag the buttons with the item, apply draft or approval
     * state, fill the content sections, set the buttons, and finally fit the labels to the screen.
     */
    private View getItemView(View rowView, Item item, FeedObjectsAdaptorRowData rowData) {
        ItemViewHolder holder = null;

        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.feed_item_row_layout, null);
            // On first inflation every child view is looked up once and kept in the holder, which
            // is stored as the row's tag for later reuse.
            holder = new ItemViewHolder();

            holder.usernameTextView1 = (TextView) rowView.findViewById(R.id.username_text_view1);
            holder.profilePicView1 = (ImageView) rowView.findViewById(R.id.profile_pic_image_view1);
            holder.usernameTextView2 = (TextView) rowView.findViewById(R.id.username_text_view2);
            holder.profilePicView2 = (ImageView) rowView.findViewById(R.id.profile_pic_image_view2);
            holder.userCountTextView = (TextView) rowView.findViewById(R.id.extra_user_count_text_view);
            holder.inResponseToPromptLayout = (FeedItemInResponsePromptLayout) rowView.findViewById(R.id.item_prompt_in_response_layout);
            holder.likeByNamesTextView = (TextView) rowView.findViewById(R.id.like_by_names);
            holder.likeByNamesView = rowView.findViewById(R.id.likes_by_layout);
            holder.commentsTextView = (TextViewWithImages) rowView.findViewById(R.id.comments_text_view);
            holder.commentsTextView.setEmbeddedImageDetectorType(TextViewWithImages.EmbeddedImageDetectorType.FEED_COMMENTS);
            holder.commentsView = rowView.findViewById(R.id.comments_layout);
            holder.viewAllCommentsLabel = (TextView) rowView.findViewById(R.id.view_all_comments_label);
            holder.overflowButton = (FeedActionButton) rowView.findViewById(R.id.more_button);
            holder.commentButton = (FeedActionButton) rowView.findViewById(R.id.comment_button);
            holder.likeButton = (FeedActionButton) rowView.findViewById(R.id.like_button);
            holder.tagsTextView = (ItemTagsView) rowView.findViewById(R.id.tags_names);
            holder.tagsLayout = rowView.findViewById(R.id.tags_layout);
            holder.waitingForApprovalTextView = (TextView) rowView.findViewById(R.id.feed_waiting_approval_label);
            holder.draftItemBannerLayout = (LinearLayout) rowView.findViewById(R.id.item_draft_banner);
            // The edit-draft button and banner text are looked up inside the draft banner, and the
            // show-draft button inside the draft overlay, rather than across the whole row.
            holder.editDraftButton = holder.draftItemBannerLayout.findViewById(R.id.edit_draft_button);
            holder.draftBannerTextView = holder.draftItemBannerLayout.findViewById(R.id.draft_banner_textview);
            holder.draftItemOverlayLayout = (ConstraintLayout) rowView.findViewById(R.id.draft_overlay);
            holder.showDraftButton = holder.draftItemOverlayLayout.findViewById(R.id.show_draft_button);
            holder.publishToBlogTextView = (TextView)rowView.findViewById(R.id.feed_publish_to_blog_label);
            holder.untaggedTextView = (TextView) rowView.findViewById(R.id.untagged_text_view);
            holder.untaggedImageView = (ImageView)rowView.findViewById(R.id.profile_pic_untagged);

            holder.folderButton = (FeedActionButton) rowView.findViewById(R.id.folder_button);
            holder.skillsButton = (FeedActionButton)rowView.findViewById(R.id.skills_button);
            holder.privateNotesButton = (FeedActionButton)rowView.findViewById(R.id.private_notes_button);
            holder.approvalControlView = (ApprovalControlView) rowView.findViewById(R.id.approval_control);
            holder.seenStateLabel = (TextView)rowView.findViewById(R.id.seen_state_label);
            holder.blogButton = (FeedActionButton) rowView.findViewById(R.id.blog_button);
            holder.blogItemIndicator = (BlogItemIndicatorView)rowView.findViewById(R.id.blog_item_indicator);
            holder.privateItemIndicator = (PrivateItemIndicatorView)rowView.findViewById(R.id.private_item_indicator);
            holder.translationButton = (Button) rowView.findViewById(R.id.translate_button);
            holder.commentsLoadingView = rowView.findViewById(R.id.loading_comments_view);
            holder.assessmentsLayout = rowView.findViewById(R.id.assessments_layout);
            holder.assessmentsTextView = (ItemAssessmentsView) rowView.findViewById(R.id.item_assessments_view);
            holder.previewContainer = (FrameLayout) (rowView.findViewById(R.id.item_preview_container));
            holder.skillsRatingContainer = (LinearLayout)rowView.findViewById(R.id.skills_ratings_container);

            // The holder goes into the tag before the listeners are wired; the listeners
            // themselves read the item from each button's own tag.
            rowView.setTag(holder);
            configureViewButtons(rowView, holder);
        } else {
            holder = (ItemViewHolder) rowView.getTag();
        }

        // Reset runs before any setup, so each setup method can assume hidden defaults and only
        // turn views on.
        holder.prepareForReuse();

        // Only albums and collections are given the view pager listener before their preview is
        // shown.
        if ((item.getItemType() == Item.ItemType.Album) || (item.getItemType() == Item.ItemType.Collection)) {
            mPreviewPresenter.setViewPagerListener(mViewPagerListener);
        }
        mPreviewPresenter.displayItemPreview(holder.previewContainer, item);

        // Any translation still running for a previously bound row is cancelled here, so its
        // result never writes into this recycled holder.
        if (mApiCallback != null) mApiCallback.cancel();

        // Every tappable view is re-tagged with the current item. Without this, a recycled row
        // would report taps for the item it showed before.
        rowView.findViewById(R.id.like_button).setTag(item);
        rowView.findViewById(R.id.comment_button).setTag(item);
        rowView.findViewById(R.id.more_button).setTag(item);
        rowView.findViewById(R.id.view_all_comments_label).setTag(item);
        rowView.findViewById(R.id.profile_layout).setTag(item);
        rowView.findViewById(R.id.comments_layout).setTag(item);
        rowView.findViewById(R.id.likes_by_layout).setTag(item);

        if (holder.privateNotesButton != null) {
            holder.privateNotesButton.setTag(item);
        }
        if (holder.skillsButton != null) {
            holder.skillsButton.setTag(item);
        }

        if (holder.blogButton != null) {
            holder.blogButton.setTag(item);
        }

        if (holder.folderButton != null) {
            holder.folderButton.setTag(item);
        }

        // The comment and overflow icons are reset to the gray outline; setupButtons may then
        // switch the comment icon to its filled form.
        if (holder.commentButton != null) {
            holder.commentButton.setImageViewResource(R.drawable.ic_comment);
            holder.commentButton.setImageTint(R.color.text_gray);
        }

        if (holder.overflowButton != null) {
            holder.overflowButton.setImageViewResource(R.drawable.ic_three_dots);
            holder.overflowButton.setImageTint(R.color.text_gray);
        }

        // A draft always shows its banner. For a teacher it is also covered by the overlay until
        // the teacher has revealed its contents. Unapproved items that are not drafts show the
        // waiting label to classroom and student sessions, and the approval control with skill
        // rating bars to teachers.
        if (item.isDraft()) {
            Session session = Session.getInstance();
            boolean isTeacherSession = session.isTeacherSession();
            if (isTeacherSession && !item.shouldShowDraftContentsInFeed()) {
                setupDraftOverlay(holder, item);
            }
            setupDraftBanner(item, holder, isTeacherSession);
        } else if (!item.isApproved()) {
            if (Session.getInstance().isClassroomSession() || Session.getInstance().isStudentSession()) {
                holder.waitingForApprovalTextView.setVisibility(View.VISIBLE);
            } else if (Session.getInstance().isTeacherSession()) {
                holder.approvalControlView.setVisibility(View.VISIBLE);
                configureSkillRatings(holder, item);
            }
        }

        setupProfiles(holder, item);

        // The published-to-blog indicator appears only outside blog mode. When the item is still
        // unapproved, a teacher also sees the label about publishing to the blog.
        if (item.publishedToBlog && !mIsBlogMode) {
            holder.blogItemIndicator.setVisibility(View.VISIBLE);
            holder.blogItemIndicator.setIsApproved(item.isApproved());
            if (!item.isApproved() && Session.getInstance().isTeacherSession()) {
                holder.publishToBlogTextView.setVisibility(View.VISIBLE);
            }
        }

        if (item.isTeacherPrivate) {
            holder.privateItemIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.privateItemIndicator.setVisibility(View.GONE);
        }

        // For a collection, the preview installed just above is read back from the container's tag
        // as a collection layout. Its callback re-checks whether the translate button can show
        // each time a page loads or the visible page changes.
        if (item.getItemType() == Item.ItemType.Collection) {
            CollectionPreviewLayout previewLayout = (CollectionPreviewLayout)holder.previewContainer.getTag();
            previewLayout.setIsBlogMode(mIsBlogMode);

            // A final copy of the holder, so the anonymous callback can capture it.
            ItemViewHolder finalHolder = holder;
            previewLayout.setCollectionLayoutCallback(new CollectionPreviewLayout.CollectionLayoutCallback() {
                @Override
                public void onItemLoaded(CollectionItemPage collectionItemPage) {
                    setupItemTranslationButton(item, finalHolder, canShowTranslateButtonForItemPage(collectionItemPage));
                }

                @Override
                public void onCollectionPageChanged(int position, CollectionItemPage collectionItemPage) {
                    if (collectionItemPage != null) {
                        setupItemTranslationButton(item, finalHolder, canShowTranslateButtonForItemPage(collectionItemPage));
                    }
                }
            });
        }

        // The first decision on the translate button looks at the whole item and its comments; for
        // collections the page callbacks above may later override it per page.
        setupItemTranslationButton(item, holder, canShowTranslateButtonForItem(item));
        setupInResponseToPromptButton(item, holder);
        setupLikesByNames(item, holder);
        // Comments are first rendered as original text; setupItemTranslationButton above may
        // already have rendered them translated when the item is flagged as translated.
        setupCommentsView(item, holder, false);
        setupTagsView(item, holder);
        setupAssessmentsView(item, holder);
        setupSeenLabel(item, holder);
        holder.configureLikeButton(item.isLikedBy(Session.getInstance().getPerson()));
        setupButtons(holder, rowView, item);
        setupApprovalControl(holder.approvalControlView, rowData);
        // This must stay last, because it counts the buttons that setupButtons has just made
        // visible.
        holder.adjustViewsToFitDevice(mContext);

        return rowView;
    }

    /**
     * Liker names are shown only when the display-name helper returns text; otherwise the line
     * stays hidden from the reset. The like button follows the canLike permission here and again
     * in setupButtons.
     */
    private void setupLikesByNames(Item item, ItemViewHolder holder) {
        String likeByNames = PersonController.getDisplayNames(item.likeBy);
        if (likeByNames != null) {
            holder.likeByNamesView.setVisibility(View.VISIBLE);
            holder.likeByNamesTextView.setText(likeByNames);
        }

        if (item.getPermissions().canLike) {
            holder.likeButton.setVisibility( View.VISIBLE);
        }
        else {
            holder.likeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Audio comments never offer translation. The button's label doubles as its state: while it
     * reads "see translation" a tap requests one, and any other label makes the tap go back to the
     * original text. It always starts in the original state.
     */
    private void setupCommentTranslationButton(final Comment comment, final CommentViewHolder holder) {
        boolean canTranslate = comment.getCommentType() != Comment.CommentType.Audio && TranslationUtils.canShowTranslateOption(comment);
        if (canTranslate) {
            updateCommentTranslationState(false, comment, holder);
            holder.translationButton.setVisibility(View.VISIBLE);
            holder.translationButton.setOnClickListener(new View.OnClickListener() {
                // The label to compare against is read once, when the listener is created.
                final String seeTranslationTxt = mContext.getString(R.string.adapter_feed_items_see_translation);
                @Override
                public void onClick(View v) {
                    if (holder.translationButton.getText().toString().equals(seeTranslationTxt)) {
                        translateComment(comment, holder);
                    } else {
                        updateCommentTranslationState(false, comment, holder);
                    }
                }
            });
        } else {
            holder.translationButton.setVisibility(View.GONE);
        }
    }

    /**
     * The item model's isTranslated flag decides whether the comments render translated and which
     * label the button shows; because the flag lives on the item, a re-bound row comes back in the
     * same state.
     */
    private void setupCommentsAndTranslationButton(Item item, ItemViewHolder holder) {
        boolean isItemTranslated = item.isTranslated;
        setupCommentsView(item, holder, isItemTranslated);
        String buttonLabel = isItemTranslated ?
                mContext.getString(R.string.adapter_feed_items_show_original) : mContext.getString(R.string.adapter_feed_items_see_translation);
        holder.translationButton.setText(buttonLabel);
        holder.translationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows and wires the translate button when canTranslate is true, and hides it otherwise. Like
     * the comment button, the current label decides whether a tap fetches a translation or
     * switches back to the original.
     */
    private void setupItemTranslationButton(final Item item, final ItemViewHolder holder, boolean canTranslate) {
        if (canTranslate) {
            setupCommentsAndTranslationButton(item, holder);
            holder.translationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String seeTranslationTxt = mContext.getString(R.string.adapter_feed_items_see_translation);
                    if (holder.translationButton.getText().toString().equals(seeTranslationTxt)) {
                        translateItem(item, holder);
                    } else {
                        updateItemTranslationState(false, item, holder);
                    }
                }
            });
        } else {
            holder.translationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the chosen state on the item, gives the updated item to the current preview layout,
     * then redraws the note text for notes or the caption for other types, and finally re-renders
     * the comments and the button label.
     */
    private void updateItemTranslationState(boolean showTranslation, final Item item, final ItemViewHolder holder) {
        ItemPreviewBaseLayout itemPreviewBaseLayout = (ItemPreviewBaseLayout)holder.previewContainer.getTag();
        item.isTranslated = showTranslation;
        itemPreviewBaseLayout.setItem(item);
        if (item.getItemType() == Item.ItemType.Note) {
            ((NotePreviewLayout)itemPreviewBaseLayout).updateNotebookItemText();
        } else {
            itemPreviewBaseLayout.updateCaptionText();
        }
        setupCommentsAndTranslationButton(item, holder);
    }

    /**
     * Shows the translated text only when it is asked for and the comment holds a translation, and
     * otherwise the original text. No flag is kept on the comment, so a re-bound comment row
     * always starts in the original state.
     */
    private void updateCommentTranslationState(boolean showTranslation, Comment comment, CommentViewHolder holder) {
        Translation translation = comment.translation;
        String text = (showTranslation && translation != null) ? translation.text : comment.text;
        holder.commentTextLabel.setText(text);
        String buttonLabel = showTranslation ?
                mContext.getString(R.string.adapter_feed_items_show_original) : mContext.getString(R.string.adapter_feed_items_see_translation);
        holder.translationButton.setText(buttonLabel);
    }

    /**
     * Shows a loading dialog, stores the callback in the shared field so that rebinding or
     * cancelNetworkRequests can cancel it, then asks for the comment translated into the device's
     * language.
     */
    private void translateComment(final Comment comment, final CommentViewHolder holder) {
        final MaterialDialog loadingDialog = TranslationUtils.showLoadingDialog(mContext);
        mApiCallback = new NetworkAdaptor.APICallback<SingleCommentTranslationResponse>() {
            @Override
            public void success(SingleCommentTranslationResponse result) {
                comment.translation = result.singleTranslation;
                updateCommentTranslationState(true, comment, holder);
                loadingDialog.dismiss();
            }
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure the dialog is dismissed, the API error is shown and the row goes back
                // to the original text and label.
                loadingDialog.dismiss();
                DialogUtils.showApiError(mContext, error);
                updateCommentTranslationState(false, comment, holder);
            }
        };
        String deviceLocale = TranslationUtils.getDeviceLanguageCode();
        NetworkAdaptor.translateSingleComment(comment.commentId, deviceLocale, mApiCallback);
    }

    /**
     * Requests translations of the item and of every comment already loaded on it, in the device's
     * language. On success the item, comment and page translations are stored on the model before
     * the row switches to its translated view.
     */
    private void translateItem(final Item item, final ItemViewHolder holder) {
        final MaterialDialog loadingDialog = TranslationUtils.showLoadingDialog(mContext);
        mApiCallback = new NetworkAdaptor.APICallback<ItemAndCommentsTranslationResponse>() {
            @Override
            public void success(ItemAndCommentsTranslationResponse result) {
                item.itemTranslation = result.itemTranslation;
                item.commentIdToTranslationMap = result.commentTranslationMap;
                item.pagesIdToTranslationMap = result.pagesTranslatedData;

                // Each collection page takes its own translation from the page map. A page without
                // one takes the item's translation only if it is the first page. Example: with
                // pages A and B and a map that holds only B, page A gets the item translation and
                // B gets its own.
                if (item.collectionPages != null) {
                    for (CollectionItemPage itemPage: item.collectionPages.objects) {
                        Translation translation = null;
                        if (result.pagesTranslatedData != null) {
                            translation = result.pagesTranslatedData.get(itemPage.itemPageId);
                        }
                        if (translation != null) {
                            itemPage.itemTranslation = translation;
                        } else if ((item.collectionPages.objects.indexOf(itemPage) == 0) && (item.itemTranslation != null)) {
                            itemPage.itemTranslation = result.itemTranslation;
                        }
                    }
                }
                updateItemTranslationState(true, item, holder);
                loadingDialog.dismiss();
            }
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure the dialog is dismissed, the row is put back to the original view and
                // then the API error is shown.
                loadingDialog.dismiss();
                updateItemTranslationState(false, item, holder);
                DialogUtils.showApiError(mContext, error);
            }
        };
        String deviceLanguageCode = TranslationUtils.getDeviceLanguageCode();
        // Only the comments currently loaded on the item are sent; when the item has no comment
        // list, the id list is empty.
        List<String> commentIds = new ArrayList<>();
        if (item.comments != null && item.comments.objects != null) {
            for (Comment comment: item.comments.objects) {
                commentIds.add(comment.commentId);
            }
        }
        NetworkAdaptor.translateItemAndComments(item.itemId, deviceLanguageCode, commentIds, mApiCallback);
    }

    /**
     * The tags row is hidden when the tags are missing, empty or all predefined. As soon as one
     * tag was added by a user, the whole list, predefined tags included, is shown on a single
     * line.
     */
    private void setupTagsView(Item item, ItemViewHolder holder) {
        List<Tag> tags = ItemController.getTags(item);
        if (!hasUserTags(tags)) {
            holder.tagsLayout.setVisibility(View.GONE);
            return;
        }

        if (tags.size() > 0) {
            holder.tagsTextView.setMaxLines(1);
            holder.tagsTextView.setTags(tags);
            holder.tagsLayout.setVisibility(View.VISIBLE);
        }
        else {
            holder.tagsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A single collection page can offer translation based on that page's own content.
     */
    private boolean canShowTranslateButtonForItemPage(CollectionItemPage itemPage) {
        return TranslationUtils.canShowTranslateOption(itemPage);
    }

    /**
     * The item offers translation when its own content qualifies, or failing that when its loaded
     * comments do.
     */
    private boolean canShowTranslateButtonForItem(Item item) {
        boolean canShowButton = TranslationUtils.canShowTranslateOption(item);
        if (!canShowButton) {
            if (item.comments != null) {
                canShowButton = TranslationUtils.canShowTranslateOption(item.comments.objects);
            }
        }
        return canShowButton;
    }

    /**
     * Returns true on the first tag that is not predefined; a null or empty list gives false.
     */
    private boolean hasUserTags(List<Tag> tags) {
        if (tags != null && !tags.isEmpty()) {
            for (Tag tag : tags) {
                if (!tag.isPredefinedTag()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Builds one HTML block with one line per comment, as a bold author name followed by the text,
     * joined with line breaks. Author and text are HTML-encoded before any markup is added, so
     * markup typed into a comment is shown as text. Example: author Ana with text "a<b" gives
     * "<b>Ana</b> a&lt;b".
     */
    private void setupCommentsView(Item item, ItemViewHolder holder, boolean isTranslatedView) {
        APIObjectList<Comment> comments = item.comments;
        // With no loaded comments the method returns early, so the comments view stays hidden and
        // the comment button is left for setupButtons to handle.
        if (comments == null || comments.isEmpty()) return;
        List<Comment> commentsList = item.comments.objects;
        List<String> strings = new LinkedList<>();
        Map<String, Translation> commentTranslationMap = item.commentIdToTranslationMap;
        for (Comment comment: commentsList) {
            String commentText;
            Translation translation = null;
            if (commentTranslationMap != null) {
                translation = commentTranslationMap.get(comment.commentId);
            }

            // A translation is used only in the translated view and only when the comment has one;
            // an empty translated text falls back to the original.
            commentText = ((translation != null) && isTranslatedView) ? translation.text : comment.text;
            if (StringUtils.isEmpty(commentText)) commentText = comment.text;
            commentText = htmlEncodeText(commentText);
            // An audio comment's text is replaced after encoding, so its image token stays literal
            // for the comments view to render as a play icon.
            if (comment.getCommentType() == Comment.CommentType.Audio) {
                commentText = "recorded an audio comment. [img src=feed_comment_play/]";
            }

            // Unapproved comments get the pending-approval note in italics after their text.
            if (!comment.isApproved) {
                commentText = String.format("%s <i>(%s)</i>", commentText, mContext.getResources().getString(R.string.feed_activity_pending_approval));
            }
            commentText = String.format("<b>%s</b> %s", htmlEncodeText(comment.getAuthorDisplayName()), commentText);
            strings.add(commentText);
        }

        String textWithLineBreaks = Joiner.on("<br>").join(strings);
        holder.commentsTextView.setText(Html.fromHtml(textWithLineBreaks));
        holder.commentsView.setVisibility(View.VISIBLE);

        // The "view more" label appears when fewer comments are loaded than the item reports, for
        // example 3 loaded out of 5.
        if (item.comments.objects.size() < item.numComments) {
            holder.viewAllCommentsLabel.setVisibility(View.VISIBLE);
            holder.viewAllCommentsLabel.setText("View More Comments");
        }

        if (item.getPermissions().canComment) {
            holder.commentButton.setVisibility( View.VISIBLE);
        }
        else {
            holder.commentButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null passes through unchanged; anything else is escaped for HTML.
     */
    private static String htmlEncodeText(String text) {
        return (text == null) ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Assessments are shown only while a skill filter is active in the feed filters and the item
     * has at least one assessment.
     */
    private void setupAssessmentsView(Item item, ItemViewHolder holder) {
        boolean showAssessments = false;

        Session session = Session.getInstance();
        if ((session.getFeedFilters().getSkillFilter() != null) && CollectionUtils.isNotNullAndNotEmpty(item.assessments)) {
            showAssessments = true;
        }

        if (showAssessments) {
            holder.assessmentsLayout.setVisibility(View.VISIBLE);
            holder.assessmentsTextView.setAssessments(item.assessments);
        } else {
            holder.assessmentsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * In blog mode an item with no people tags shows no profile header at all. An item tagged with
     * everyone but without person summaries shows the "everyone" label and the bundled everyone
     * icon.
     */
    private void setupProfiles(ViewHolder holder, Item item) {
        if (mIsBlogMode && item.peopleTags.isEmpty()) {
            return;
        }

        List<? extends AbstractPersonSummary> summaries = item.getPeopleSummaries();
        if (item.isTaggedWithEveryone && !item.hasPeopleSummaries()) {
            holder.usernameTextView1.setText(R.string.everyone);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("drawable://2131230958", holder.profilePicView1, mProfilePicOptions);
        } else {
            setupProfileViews(summaries, holder);
        }
    }

    /**
     * With no people, the untagged icon shows, and the untagged text is added only for teacher
     * sessions on item rows. Otherwise the first person and, if present, the second are filled in,
     * and any more become a count. Example: 5 people show two names and a count of 5 - 2 = 3.
     */
    private void setupProfileViews(List<? extends AbstractPersonSummary> summaries, ViewHolder holder) {
        if (summaries.isEmpty()) {
            holder.untaggedImageView.setVisibility(View.VISIBLE);
            if (Session.getInstance().isTeacherSession() && holder instanceof ItemViewHolder) {
                holder.untaggedTextView.setVisibility(View.VISIBLE);
            } else {
                holder.untaggedTextView.setVisibility(View.GONE);
            }
        } else {
            AbstractPersonSummary firstPerson = summaries.get(0);
            populateViewHolderWithPersonSummary(firstPerson, holder.usernameTextView1, holder.profilePicView1);

            if (summaries.size() > 1) {
                AbstractPersonSummary secondPerson = summaries.get(1);
                populateViewHolderWithPersonSummary(secondPerson, holder.usernameTextView2, holder.profilePicView2);
            }

            if (summaries.size() > 2) {
                holder.userCountTextView.setText(mContext.getString(R.string.feed_item_more_people, (summaries.size() - 2)));
            }
        }
    }

    /**
     * When the person's picture URL points at the shared everyone icon, it is swapped for the
     * bundled drawable; every other URL is loaded as given, with circular cropping.
     */
    private void populateViewHolderWithPersonSummary(AbstractPersonSummary person, TextView usernameLabel, ImageView profileImageView) {
        String name = person.ap_getName();
        String profileImageUrl = person.ap_getImageUrl();
        boolean isEveryone = profileImageUrl.contains("files.classfeed.example/Icons/everyone_icon");

        usernameLabel.setText(name);

        if (isEveryone) {
            profileImageUrl = "drawable://2131230958";
        }

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(profileImageUrl, profileImageView, mProfilePicOptions);
    }

    /**
     * A filled blue blog icon marks an item already published to the blog, and a gray outline one
     * that is not.
     */
    private void setBlogButtonFilled(ItemViewHolder holder, boolean isFilled) {
        if (isFilled) {
            holder.blogButton.setImageViewResource(R.drawable.ic_blog_fill);
            holder.blogButton.setImageTint(R.color.blue_icon_fill);
        } else {
            holder.blogButton.setImageViewResource(R.drawable.ic_blog);
            holder.blogButton.setImageTint(R.color.text_gray);
        }
    }

    /**
     * A filled blue comment icon marks an item that has comments, and a gray outline one that has
     * none.
     */
    private void setCommentButtonFilled(ItemViewHolder holder, boolean isCommentFilled) {
        if (isCommentFilled) {
            holder.commentButton.setImageViewResource(R.drawable.ic_comment_fill);
            holder.commentButton.setImageTint(R.color.blue_icon_fill);
        } else {
            holder.commentButton.setImageViewResource(R.drawable.ic_comment);
            holder.commentButton.setImageTint(R.color.text_gray);
        }
    }

    /**
     * Each action button follows its permission on ItemPermissions, and its filled or outline icon
     * shows existing activity: comments, private notes, assessments, or publication to the blog.
     */
    private void setupButtons(ItemViewHolder holder, View rowView, Item item) {
        ItemPermissions itemPermissions = item.getPermissions();

        if (itemPermissions.canComment) {
            holder.commentButton.setVisibility(View.VISIBLE);
            setCommentButtonFilled(holder, (item.numComments > 0));
        } else {
            holder.commentButton.setVisibility(View.GONE);
        }

        if (itemPermissions.canLike) {
            holder.likeButton.setVisibility(View.VISIBLE);
        } else {
            holder.likeButton.setVisibility(View.GONE);
        }

        // The overflow button's visibility comes from ItemController rather than from
        // ItemPermissions.
        if (ItemController.canShowOptionsButton(item)) {
            rowView.findViewById(R.id.more_button).setVisibility(View.VISIBLE);
        } else {
            rowView.findViewById(R.id.more_button).setVisibility(View.GONE);
        }

        if (holder.privateNotesButton != null) {
            if (itemPermissions.isPrivateNoteButtonVisible) {
                holder.privateNotesButton.setVisibility(View.VISIBLE);
                setPrivateNoteButtonFilled(holder, (item.numPrivateNotes > 0));
            } else {
                holder.privateNotesButton.setVisibility(View.GONE);
            }
        }

        // The skills button is only ever turned on here, never hidden; prepareForReuse has already
        // hidden it, so items without skill permission keep it hidden.
        if (holder.skillsButton != null && itemPermissions.canTagSkill) {
            holder.skillsButton.setVisibility(View.VISIBLE);
            setSkillsButtonFilled(holder, item);
        }

        if (holder.folderButton != null) {
            if (itemPermissions.canEditFolder) {
                // The folder icon is always the gray outline, whatever folders the item is in.
                holder.folderButton.setImageViewResource(R.drawable.ic_folder);
                holder.folderButton.setImageTint(R.color.text_gray);
                holder.folderButton.setVisibility(View.VISIBLE);
            } else {
                holder.folderButton.setVisibility(View.GONE);
            }
        }

        if (holder.blogButton != null) {
            if (itemPermissions.canBlog) {
                holder.blogButton.setVisibility(View.VISIBLE);
                setBlogButtonFilled(holder, item.publishedToBlog);
            } else {
                holder.blogButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With assessments, the hat icon is filled and the count is shown beside it, for example "2";
     * with none, the outline hat is shown and the count is hidden.
     */
    private void setSkillsButtonFilled(ItemViewHolder holder, Item item) {
        if (item.numAssessments > 0) {
            holder.skillsButton.setImageViewResource(R.drawable.ic_hat_fill);
            holder.skillsButton.setImageTint(R.color.blue_icon_fill);
            holder.skillsButton.getTextView().setText(String.valueOf(item.numAssessments));
            holder.skillsButton.getTextView().setVisibility(View.VISIBLE);
        } else {
            holder.skillsButton.setImageViewResource(R.drawable.ic_hat);
            holder.skillsButton.setImageTint(R.color.text_gray);
            holder.skillsButton.getTextView().setVisibility(View.GONE);
        }
    }

    /**
     * A filled note icon marks an item that already has private notes.
     */
    private void setPrivateNoteButtonFilled(ItemViewHolder holder, boolean isFilled) {
        if (isFilled) {
            holder.privateNotesButton.setImageViewResource(R.drawable.ic_private_notes_selected);
            holder.privateNotesButton.setImageTint(R.color.blue_icon_fill);
        } else {
            holder.privateNotesButton.setImageViewResource(R.drawable.ic_private_notes_unselected);
            holder.privateNotesButton.setImageTint(R.color.text_gray);
        }
    }

    /**
     * Lists up to N viewers by name, where N comes from an integer resource, and summarises the
     * rest. Example: with N = 2 and 5 viewers, the first two names are joined with a comma and
     * then "and 3 others." is appended.
     */
    private void setupSeenLabel(Item item, ItemViewHolder holder) {
        if (item.hasSeenByAnyone()) {
            holder.seenStateLabel.setVisibility(View.VISIBLE);

            int numNamedToDisplay = mContext.getResources().getInteger(R.integer.feed_seen_by_name_count);

            StringBuilder seenByString = new StringBuilder("Seen by: ");
            // Math.min keeps the sublist in range when fewer people saw the item than N.
            List<Person> seenByPeople = item.seenBy.objects.subList(0, Math.min(numNamedToDisplay, item.seenBy.size()));
            String seenByName = Joiner.on(", ").join(Lists.transform(seenByPeople, new Function<Person, String>() {
                @Override
                public String apply(Person input) {
                    return input.getDisplayName();
                }
            }));
            seenByString.append(seenByName);

            // The remainder is computed as size minus N. This is only correct because the branch
            // runs only when the named list was cut short, which means N is smaller than the
            // total.
            if (seenByPeople.size() < item.seenBy.size()) {
                seenByString.append(StringUtils.getString(item.seenBy.size() - numNamedToDisplay, " and %d other.", " and %d others."));
            }

            holder.seenStateLabel.setText(seenByString);
        } else {
            holder.seenStateLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an unapproved-comment row: the comment's author, its text or audio player, a
     * thumbnail of the commented item, the approval control and a line naming the item's people.
     * Unlike item rows, it wires its tap listeners again on every bind.
     */
    public View getCommentView(View rowView, Comment comment, FeedObjectsAdaptorRowData rowData) {
        CommentViewHolder holder = null;
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.unapproved_comment_row_layout, null);
            holder = new CommentViewHolder();

            holder.usernameTextView1 = (TextView) rowView.findViewById(R.id.username_text_view1);
            holder.profilePicView1 = (ImageView) rowView.findViewById(R.id.profile_pic_image_view1);
            holder.itemImageButton = (ImageView) rowView.findViewById(R.id.item_preview);
            holder.commentAuthorLabel = (TextView) rowView.findViewById(R.id.comment_author_label);
            holder.commentTextLabel = (TextView) rowView.findViewById(R.id.comment_text);
            holder.approvalControlView = (ApprovalControlView) rowView.findViewById(R.id.approval_control);
            holder.audioPlayerView = (AudioPlayerView) rowView.findViewById(R.id.audio_player);
            holder.itemAuthorLabel = (TextView) rowView.findViewById(R.id.item_author_label);
            holder.translationButton = (Button) rowView.findViewById(R.id.translate_button);
            holder.loadingView = rowView.findViewById(R.id.loading_view);

            rowView.setTag(holder);
        } else {
            holder = (CommentViewHolder) rowView.getTag();
        }

        holder.prepareForReuse();

        // Cancels any translation still running before this row is reused.
        if (mApiCallback != null) mApiCallback.cancel();

        // The author is wrapped in a one-element list so the shared profile code can be reused;
        // with exactly one entry, only the first name and picture are filled.
        List<Person> singleAuthor = Lists.newArrayList(comment.person);
        setupProfileViews(singleAuthor, holder);

        if (holder.commentAuthorLabel != null)  {
            holder.commentAuthorLabel.setText(String.format("%s commented:", comment.getAuthorDisplayName()));
        }

        holder.commentTextLabel.setText(comment.text);

        // The commented item must be attached to the comment; its thumbnail is loaded at the size
        // meant for unapproved-comment previews.
        Item item = comment.item;
        String mainImageUrl = item.getMainImageUrlWithSize(Item.ItemImageSize.UnapprovedCommentPreview);

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mainImageUrl, holder.itemImageButton, mCommentItemImageOptions);

        setupApprovalControl(holder.approvalControlView, rowData);

        holder.itemImageButton.setOnClickListener(view -> {
            mButtonsListener.didTapItemPreviewOnUnapprovedComment(comment);
        });

        // Audio comments replace the text label with a player that is set up from the comment's
        // duration, URL and id.
        if (comment.getCommentType() == Comment.CommentType.Audio) {
            holder.commentTextLabel.setVisibility(View.GONE);
            holder.audioPlayerView.setVisibility(View.VISIBLE);
            holder.audioPlayerView.setup(comment.audioDuration, comment.audioUrl, comment.commentId);
            holder.audioPlayerView.setBackgroundColor(Color.parseColor("#D0707c89"));
        } else {
            holder.commentTextLabel.setVisibility(View.VISIBLE);
            holder.audioPlayerView.setVisibility(View.GONE);
        }

        setupCommentTranslationButton(comment, holder);

        // The item line is shown only when the item has people tags. Example: three tags give the
        // first person's name and "2 others"; a single tag gives just the name.
        if (!item.peopleTags.isEmpty()) {
            holder.itemAuthorLabel.setVisibility(View.VISIBLE);

            if (item.isTaggedWithEveryone) {
                holder.itemAuthorLabel.setText("Item by Everyone");
            }
            else {
                Person person = item.peopleTags.objects.get(0);

                int numOthers = (item.peopleTags.size() - 1);
                if (numOthers > 0) {
                    String othersText = StringUtils.getString(numOthers, "%d other", "%d others");
                    holder.itemAuthorLabel.setText(String.format("Item by %s and %s", person.getDisplayName(), othersText));
                }
                else {
                    holder.itemAuthorLabel.setText(String.format("Item by %s", person.getDisplayName()));
                }
            }
        }

        return rowView;
    }

    /**
     * Approve and reject are wired on every row that has the control. The send-back button is
     * shown and wired only for item rows, and only while the revise-and-resubmit feature flag is
     * on; otherwise it keeps whatever visibility it had before.
     */
    private void setupApprovalControl(ApprovalControlView approvalControlView, FeedObjectsAdaptorRowData rowData) {
        approvalControlView.approveButton.setOnClickListener(view -> mButtonsListener.didTapApproveButtonOnCell(rowData));
        approvalControlView.rejectButton.setOnClickListener(view -> mButtonsListener.didTapRejectButtonOnCell(approvalControlView.rejectButton, rowData));

        boolean isReviseAndResubmitEnabled = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("revise-and-resubmit-flow");
        if (!isReviseAndResubmitEnabled || rowData.type != FeedObjectsAdaptorRowData.Type.ITEM) {
            return;
        }

        approvalControlView.sendBackButton.setVisibility(View.VISIBLE);
        approvalControlView.sendBackButton.setOnClickListener(view -> mButtonsListener.didTapSendBackButtonOnCell(rowData));
    }

    /**
     * Shows and wires the prompt layout only when the item answers a prompt; otherwise it stays
     * hidden from the reset.
     */
    private void setupInResponseToPromptButton(Item item, ItemViewHolder holder) {
        if (item.inResponsePrompt != null) {
            holder.inResponseToPromptLayout.setVisibility(View.VISIBLE);
            holder.inResponseToPromptLayout.updateWithPrompt(item.inResponsePrompt);
            holder.inResponseToPromptLayout.setOnClickListener(view -> {
                mButtonsListener.didTapInResponseToPromptLayoutOnCell(item);
            });
        }
    }

    /**
     * Sets the banner text and wires the edit button. The button shows for non-teacher sessions,
     * and for teachers only once the draft's contents have been revealed.
     */
    private void setupDraftBanner(Item item, ItemViewHolder holder, boolean isTeacherSession) {
        DraftUtils.setDraftBannerText(mContext, holder.draftBannerTextView);
        holder.editDraftButton.setOnClickListener(view -> {
            mButtonsListener.didTapDraftToEdit(item);
        });

        if (!isTeacherSession || item.shouldShowDraftContentsInFeed()) {
            holder.editDraftButton.setVisibility(View.VISIBLE);
        }

        holder.draftItemBannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping show-draft hides the overlay, shows the edit button and records the choice on the
     * item, so later binds of the same item skip the overlay.
     */
    private void setupDraftOverlay(ItemViewHolder holder, Item item) {
        holder.draftItemOverlayLayout.setVisibility(View.VISIBLE);
        holder.showDraftButton.setOnClickListener(view -> {
            holder.draftItemOverlayLayout.setVisibility(View.GONE);
            holder.editDraftButton.setVisibility(View.VISIBLE);
            item.setShouldShowDraftContentsInFeed(true);
        });
    }

    /**
     * Adds one rating bar per assessment, each reporting changes back to this adapter. The
     * container was emptied in prepareForReuse, so bars never accumulate across binds.
     */
    private void configureSkillRatings(ItemViewHolder holder, Item item) {
        LinearLayout ratingsContainer = holder.skillsRatingContainer;

        for (ItemAssessment ia : item.assessments) {
            SkillRatingBar bar = new SkillRatingBar(mContext, false, false);
            bar.setSkill(item, ia, this);
            ratingsContainer.addView(bar);
        }
    }

    /**
     * Passes every rating change straight to SkillUtils, along with the item and the changed
     * assessment.
     */
    @Override
    public void didChangeSkillsRating(Item item, ItemAssessment itemAssessment) {
        SkillUtils.updateSkillAssessment(item, itemAssessment);
    }
}
