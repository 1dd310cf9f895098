/*
 * Renders one Prompt inside a RelativeLayout by inflating a fixed set of child views and showing
 * or hiding each one according to the current ViewMode, the prompt's data, the session type and
 * whether the device is a tablet. A caller binds data with setPromptAndViewMode, which stores the
 * prompt, mode and unsaved-changes flag and then runs updateUI. updateUI asks the shouldHide
 * helpers and the child layouts' own shouldHide methods what to show. The child layouts report
 * taps back through the callback interfaces this class implements, and those taps are forwarded to
 * the single PromptViewCallback together with the bound prompt. prepareForReuse hides everything
 * again so the same instance can be bound to another prompt.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AudioURLObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ChooserUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class PromptViewLayout extends RelativeLayout implements PromptStatusBarLayout.StatusBarCallback,
        PromptResponsesBarLayout.RespondButtonCallback, PromptMetadataLayout.MetadataCallback,
        PromptBookmarkShareLayout.PromptBookmarkShareCallback, AttachmentThumbnailView.ThumbnailCallback {

    /**
     * Receiver for every user action on this view; each handler is invoked only when a callback
     * has been set, and shouldHideMoreOptionsButtonForPrompt is also consulted when deciding
     * button visibility.
     */
    public interface PromptViewCallback {
        void handleDidTapRespondForPrompt(@NonNull Prompt prompt);
        void handleDidTapFinishDraftResponseForPrompt(@NonNull Prompt prompt, @NonNull String responseText);
        void handleDidTapMoreOptionsForPrompt(@NonNull Prompt prompt, View moreOptionsButton);
        void handleDidTapReviewForPrompt(@NonNull Prompt prompt);
        void handleDidTapEditForPrompt(@NonNull Prompt prompt);
        void handleDidTapProfileIconForPrompt(@NonNull Prompt prompt);
        void handleDidTapBookmarkForPrompt(@NonNull Prompt prompt, boolean didBookmark, View bookmarkIcon);
        void handleDidTapShareButtonForPrompt(@NonNull Prompt prompt, View shareButton);
        void handleDidTapThumbnailForPrompt(@NonNull Prompt prompt);
        void handleDidTapBackgroundView(@NonNull Prompt prompt);
        void handleDidTapTemplateItemForPrompt(@NonNull Prompt prompt);
        boolean shouldHideMoreOptionsButtonForPrompt(@NonNull Prompt prompt);
    }

    //changes how prompt is presented
    public enum ViewMode {
        /**
         * Every FEED variant is treated identically by each switch in this class; the variant is
         * passed on to the responses bar, which can use it.
         */
        FEED,//prompt appearance differs depending on state
        FEED_IN_PROGRESS,
        FEED_DONE,
        FEED_TO_DO,
        DETAIL_VIEW_ONLY,
        DETAIL_EDIT_RESPOND, //prompt has edit + respond buttons
        LIBRARY_VIEW //prompt is shown with skills, tags, template item and teacher notes
    }

    //member variables
    private Prompt mPrompt;
    /**
     * Null until setCallback is called; every forwarding method checks it, so taps before then are
     * silently dropped.
     */
    private PromptViewCallback mCallback;

    private PromptStatusBarLayout mStatusBarLayout;

    private PromptItemThumbnailLayout mPromptItemThumbnailLayout;
    //for library attachments
    private PromptTemplateItemAttachmentThumbnailView mTemplateItemAttachmentThumbnailLayout;
    private PromptTagsViewGroup mPromptTagsViewGroup;
    private PromptTeacherNotesLayout mPromptTeacherNotesLayout;

    private PromptAuthorProfilePicView mPromptAuthorProfilePicView;
    private PromptBookmarkShareLayout mPromptBookmarkShareLayout;

    private TextView mPromptNameTextView;
    private TextViewWithImages mPromptInstructionsTextView;
    private PromptAudioInstructionsLayout mPromptAudioInstructionsLayout;

    private PromptResponsesBarLayout mPromptResponseBarLayout;

    private PromptMetadataLayout mPromptMetadataLayout;

    private ImageButton mMoreOptionsButton;
    private TextView mDateTextView;

    private View mStudentInstructionsHeader;
    /**
     * Set only by setPromptAndViewMode; the switches below dereference it, so binding must happen
     * before any of them run.
     */
    private ViewMode mViewMode;
    /**
     * When true, updateUI replaces the instruction links with CustomUnsavedChangesUrlSpan
     * instances.
     */
    private boolean mHasUnsavedChanges;
    private PromptsUtils.FilterType mFilterType;

    public PromptViewLayout(Context context) {
        super(context);
        init(context);
    }

    public PromptViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    //replace the link spans with spans that open links through the chooser
    private void customLinkifyInstructionsTextView() {
        // The cast requires the instructions text view to hold a SpannableString after setText;
        // any other CharSequence type would throw ClassCastException.
        SpannableString spannableString = (SpannableString) mPromptInstructionsTextView.getText();
        URLSpan[] urlSpans = spannableString.getSpans(0,spannableString.length(), URLSpan.class);
        for (URLSpan span : urlSpans) {
            // Start and end are read before removeSpan because a detached span no longer has a
            // position in the text.
            int spanStart = spannableString.getSpanStart(span);
            int spanEnd = spannableString.getSpanEnd(span);
            spannableString.removeSpan(span);
            CustomUnsavedChangesUrlSpan customUnsavedChangesUrlSpan = new CustomUnsavedChangesUrlSpan(span.getURL(), getContext());
            // The replacement covers exactly the same character range as the removed URLSpan and
            // uses no span flags.
            spannableString.setSpan(customUnsavedChangesUrlSpan, spanStart, spanEnd, 0);
        }
    }

    private void init(Context context) {
        // Inflating into this must come first, because every findViewById below looks up children
        // of the inflated layout.
        inflate(context, R.layout.prompt_view_layout, this);

        // forward taps on the background to the callback
        setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.handleDidTapBackgroundView(mPrompt);
            }
        });

        mStatusBarLayout = this.findViewById(R.id.prompt_status_bar);
        // The status bar, bookmark/share layout, responses bar and metadata layout all report back
        // to this instance, which is why the class implements their callback interfaces.
        mStatusBarLayout.setCallback(this);

        mPromptItemThumbnailLayout = this.findViewById(R.id.prompt_thumbnail);
        mPromptItemThumbnailLayout.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.handleDidTapThumbnailForPrompt(mPrompt);
            }
        });

        // for library attachments
        mTemplateItemAttachmentThumbnailLayout = this.findViewById(R.id.template_item_view);
        mPromptTagsViewGroup = this.findViewById(R.id.prompt_tags_view);
        mPromptTeacherNotesLayout = this.findViewById(R.id.prompt_teacher_notes_layout);

        mPromptAuthorProfilePicView = this.findViewById(R.id.author_profile_view);
        mPromptBookmarkShareLayout = this.findViewById(R.id.bookmark_share_layout);
        mPromptBookmarkShareLayout.setCallback(this);

        mPromptNameTextView = this.findViewById(R.id.name_text_view);
        mPromptInstructionsTextView = this.findViewById(R.id.instructions_text_view);
        // Instruction text is scanned for embedded emoji images rather than other image kinds.
        mPromptInstructionsTextView.setEmbeddedImageDetectorType(TextViewWithImages.EmbeddedImageDetectorType.EMOJI);

        mPromptAudioInstructionsLayout = this.findViewById(R.id.audio_instructions_layout);


        // this holds the action button
        mPromptResponseBarLayout = this.findViewById(R.id.responses_bar_layout);
        mPromptResponseBarLayout.setActionButtonCallback(this);

        mPromptMetadataLayout = this.findViewById(R.id.metadata_layout);
        mPromptMetadataLayout.setCallback(this);

        mMoreOptionsButton = this.findViewById(R.id.more_options_button);
        mMoreOptionsButton.setOnClickListener(view -> handleDidTapMoreOptions(view));

        mDateTextView = this.findViewById(R.id.date_text_view);

        mStudentInstructionsHeader = findViewById(R.id.student_instructions_header);
    }

    /**
     * GONE, not INVISIBLE, is used throughout so hidden sections also give up their layout space.
     */
    private void setAuthorProfileAndBookmarkShareLayoutsHidden(boolean hidden) {
        mPromptAuthorProfilePicView.setVisibility(hidden ? GONE : VISIBLE);
        mPromptBookmarkShareLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setDateTextViewHidden(boolean hidden) {
        mDateTextView.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setInstructionsTextViewHidden(boolean hidden) {
        mPromptInstructionsTextView.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setMoreOptionsButtonHidden(boolean hidden) {
        mMoreOptionsButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setPromptAudioInstructionsLayoutHidden(boolean hidden) {
        mPromptAudioInstructionsLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setPromptTagsViewHidden(boolean hidden) {
        mPromptTagsViewGroup.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setResponseBarHidden(boolean hidden) {
        mPromptResponseBarLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setStatusBarHidden(boolean hidden) {
        mStatusBarLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setStudentInstructionsHeaderHidden(boolean hidden) {
        mStudentInstructionsHeader.setVisibility(hidden ? GONE : VISIBLE);
    }

    private boolean shouldHideAuthorProfileAndBookmarkShareLayouts() {
        // The author profile and bookmark/share row appear only in LIBRARY_VIEW.
        return getViewMode() != ViewMode.LIBRARY_VIEW;
    }

    private void updateLayoutForVisibleProfileLayout() {
        // On tablets only the gravity of the name text changes; margins and constraints are left
        // to the layout file.
        if (AppUtils.isTablet(getContext())) {
            mPromptAuthorProfilePicView.setNameTextViewLayoutGravity(Gravity.CENTER_VERTICAL);
        } else {
            float promptAuthorProfilePicViewTopMargin;

            // The cast assumes the profile view's parent is a ConstraintLayout; other parent types
            // would throw ClassCastException.
            ViewGroup.MarginLayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) mPromptAuthorProfilePicView.getLayoutParams();

            // With no thumbnail URL, the profile view gets the default spacing and a vertically
            // centred name. With a thumbnail, it uses the offset margin and bottom-aligns the
            // name.
            if (mPromptItemThumbnailLayout.getThumbnailUrl() == null) {
                promptAuthorProfilePicViewTopMargin =
                        getResources().getDimension(R.dimen.prompt_element_default_spacing);
                mPromptAuthorProfilePicView.setNameTextViewLayoutGravity(Gravity.CENTER_VERTICAL);
            } else {
                promptAuthorProfilePicViewTopMargin =
                        getResources().getDimension(R.dimen.prompt_view_profile_pic_top_margin_offset);
                mPromptAuthorProfilePicView.setNameTextViewLayoutGravity(Gravity.BOTTOM);
            }

            // The margin is written before the ConstraintSet is cloned, so the clone captures the
            // new top margin and applyTo does not restore the old one.
            layoutParams.setMargins(layoutParams.leftMargin, (int) promptAuthorProfilePicViewTopMargin,
                    layoutParams.rightMargin, layoutParams.bottomMargin);

            ConstraintSet set = new ConstraintSet();
            ConstraintLayout constraintLayout = findViewById(R.id.base_constraint_layout);
            // Cloning copies the current constraints, so applyTo changes only the one connection
            // added below and keeps all other children as they were.
            set.clone(constraintLayout);
            // connect the top of the name/instructions layout to the bottom of the profile view
            set.connect(R.id.name_instructions_layout,
                    3,
                    R.id.author_profile_view,
                    4
            );
            set.applyTo(constraintLayout);
        }
    }

    private boolean shouldHideStatusBar() {
        // Only LIBRARY_VIEW forces the status bar hidden. In other modes, updateUI still hides it
        // when the status bar's own shouldHide returns true.
        switch (mViewMode) {
            case FEED:
            case FEED_TO_DO:
            case FEED_IN_PROGRESS:
            case FEED_DONE:
                return false;
            case DETAIL_VIEW_ONLY:
                return false;
            case DETAIL_EDIT_RESPOND:
                return false;
            case LIBRARY_VIEW:
                return true;
            default:
                // Reached only if a ViewMode constant is added without updating this switch.
                throw new AssertionError();
        }
    }

    private boolean shouldHideResponsesBar() {
        switch (getViewMode()) {
            case FEED:
            case FEED_TO_DO:
            case FEED_DONE:
            case FEED_IN_PROGRESS:
                // In feed modes and DETAIL_EDIT_RESPOND, the bar shows only for PUBLISHED or
                // ARCHIVED prompts; a prompt in any other state hides it.
                Prompt.State promptState = mPrompt.getState();
                return promptState != Prompt.State.PUBLISHED && promptState != Prompt.State.ARCHIVED;
            case DETAIL_EDIT_RESPOND:
                Prompt.State promptState2 = mPrompt.getState();
                return promptState2 != Prompt.State.PUBLISHED && promptState2 != Prompt.State.ARCHIVED;
            case DETAIL_VIEW_ONLY:
                return true;
            case LIBRARY_VIEW:
                return true;
            default:
                throw new AssertionError();
        }
    }

    private boolean shouldHidePromptTagsViewLayout() {
        return getViewMode() != ViewMode.LIBRARY_VIEW;
    }

    private boolean shouldHideTeacherNotesLayout() {
        // Notes are shown only in LIBRARY_VIEW and only when the prompt's teacherNotes string is
        // non-empty.
        return getViewMode() != ViewMode.LIBRARY_VIEW || StringUtils.isEmpty(this.mPrompt.teacherNotes);
    }

    private boolean shouldHideTemplateItemAttachmentThumbnailLayout() {
        // The template item view needs both LIBRARY_VIEW and a non-null templateItem.
        return getViewMode() != ViewMode.LIBRARY_VIEW || this.mPrompt.templateItem == null;
    }

    private void setTemplateItemAttachmentThumbnailLayoutHidden(boolean hidden) {
        mTemplateItemAttachmentThumbnailLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setTeacherNotesLayoutHidden(boolean hidden) {
        mPromptTeacherNotesLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setThumbnailLayoutHidden(boolean hidden) {
        mPromptItemThumbnailLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void updateLayoutParamsForTablet() {
        // On tablets, the thumbnail, template item and teacher notes share this container, so its
        // visibility and width depend on all three.
        View containerView = this.findViewById(R.id.template_thumbnail_instructions_notes_container);

        //hide container view if possible
        boolean shouldHideAllTabletElements =
                this.mPromptItemThumbnailLayout.shouldHide() &&
                        this.shouldHideTemplateItemAttachmentThumbnailLayout() &&
                        this.shouldHideTeacherNotesLayout();

        boolean shouldShowAny = !shouldHideAllTabletElements;
        containerView.setVisibility(shouldShowAny ? VISIBLE : GONE);
        if (shouldShowAny) {
            ViewGroup.LayoutParams containerViewLayoutParams = containerView.getLayoutParams();
            Resources resources = getResources();

            // The default width is used unless a visible thumbnail is shown in LIBRARY_VIEW.
            if (this.mPromptItemThumbnailLayout.shouldHide() || this.mViewMode != ViewMode.LIBRARY_VIEW) {
                containerViewLayoutParams.width = (int) resources.getDimension(R.dimen.prompt_view_tablet_template_attachment_notes_default_width);
            } else {
                int libraryThumbnailHeight = (int) resources.getDimension(R.dimen.prompt_view_item_library_view_thumbnail_height);
                // In LIBRARY_VIEW the container is 1.25 times the library thumbnail height. For
                // example, a 200px height gives a 250px-wide container, and the thumbnail itself
                // is fixed at 200px tall.
                containerViewLayoutParams.width = (int) (libraryThumbnailHeight * 1.25);
                this.mPromptItemThumbnailLayout.getLayoutParams().height = libraryThumbnailHeight;
            }
        }
    }

    private boolean shouldHideMoreOptionsButton() {
        switch (getViewMode()) {
            case FEED:
            case FEED_DONE:
            case FEED_TO_DO:
            case FEED_IN_PROGRESS:
            case DETAIL_EDIT_RESPOND:
            case LIBRARY_VIEW:
                // In every mode except DETAIL_VIEW_ONLY, the callback decides; with no callback
                // set, the button stays hidden.
                if (mCallback != null) {
                    return mCallback.shouldHideMoreOptionsButtonForPrompt(mPrompt);
                }
                return true;
            case DETAIL_VIEW_ONLY:
                // In DETAIL_VIEW_ONLY, only a parent session consults the callback; all other
                // sessions hide the button.
                if (Session.getInstance().isParentSession()) {
                    if (mCallback != null) {
                        return mCallback.shouldHideMoreOptionsButtonForPrompt(mPrompt);
                    }
                }
                return true;
            default:
                throw new AssertionError();
        }
    }

    private void updateBottomRightView() {
        Session session = Session.getInstance();
        // The more-options button and the date text share the bottom-right slot, so at most one of
        // them is visible.
        boolean shouldHideMoreOptions = this.shouldHideMoreOptionsButton();
        this.setMoreOptionsButtonHidden(shouldHideMoreOptions);

        if (!shouldHideMoreOptions) {
            // show more options instead of dateTextView
            this.setDateTextViewHidden(true);
        } else {
            Double promptPublishDate = mPrompt.publishDate;
            // For example, a non-teacher session with a non-null publishDate and a hidden
            // more-options button shows the formatted date. A teacher session never sees the date
            // here.
            if (session.isTeacherSession() || promptPublishDate == null) {
                // no date for teachers or for prompts without a publish date
                this.setDateTextViewHidden(true);
            } else {
                this.setDateTextViewHidden(false);

                // publishDate is unboxed only after the null check above.
                String dateStr = DateTimeUtils.getFormattedDate(
                        promptPublishDate.doubleValue(),
                        DateTimeUtils.DATE_FORMAT_MMM_d_YYYY);
                this.mDateTextView.setText(dateStr);
            }
        }
    }

    private void updateUI() {
        // The prompt is given to the status bar before its shouldHide is queried, so that answer
        // reflects this prompt.
        this.mStatusBarLayout.setPrompt(this.mPrompt);
        this.setStatusBarHidden(this.mStatusBarLayout.shouldHide() || this.shouldHideStatusBar());

        this.mPromptItemThumbnailLayout.setItem(this.mPrompt.getPreviewItem());
        // The thumbnail's visibility comes from its own shouldHide after setItem, which is the
        // same order updateLayoutParamsForTablet relies on.
        this.setThumbnailLayoutHidden(this.mPromptItemThumbnailLayout.shouldHide());

        // update template item
        if (!this.shouldHideTemplateItemAttachmentThumbnailLayout()) {
            this.setTemplateItemAttachmentThumbnailLayoutHidden(false);
            // Passing this as the thumbnail callback routes taps on the template item to
            // didTapThumbnail.
            this.mTemplateItemAttachmentThumbnailLayout.loadFromItem(this.mPrompt.templateItem, this);
        }

        // update tags
        if (!this.shouldHidePromptTagsViewLayout()) {
            this.setPromptTagsViewHidden(false);
            this.mPromptTagsViewGroup.setPrompt(this.mPrompt);
        }

        if (!this.shouldHideTeacherNotesLayout()) {
            this.setTeacherNotesLayoutHidden(false);
            this.mPromptTeacherNotesLayout.updateWithPrompt(this.mPrompt);
        }

        // update for tablet
        if (AppUtils.isTablet(getContext())) {
            this.updateLayoutParamsForTablet();
        }

        if (!this.shouldHideAuthorProfileAndBookmarkShareLayouts()) {
            this.setAuthorProfileAndBookmarkShareLayoutsHidden(false);
            // Margins and constraints are adjusted only while the profile row is visible, which is
            // only in LIBRARY_VIEW.
            this.updateLayoutForVisibleProfileLayout();

            // Profile source priority: a public profile, then the author for an original prompt,
            // otherwise the person the prompt was received from. Only the public-profile case
            // installs a tap listener.
            if (this.mPrompt.hasPublicProfile()) {
                this.mPromptAuthorProfilePicView.updateWithPublicProfile(this.mPrompt.publicDisplayName, this.mPrompt.publicProfilePhotoUrl);
                mPromptAuthorProfilePicView.setOnClickListener(view -> {
                    if (this.mCallback != null) {
                        this.mCallback.handleDidTapProfileIconForPrompt(this.mPrompt);
                    }
                });
            } else if (this.mPrompt.isOriginalPrompt()) {
                this.mPromptAuthorProfilePicView.updateWithPerson(this.mPrompt.author);
            } else {
                this.mPromptAuthorProfilePicView.updateWithPerson(this.mPrompt.receivedFromPerson);
            }

            this.mPromptBookmarkShareLayout.setPrompt(this.mPrompt);

            // On phones, the thumbnail's canvas contents metadata layout is aligned to the right
            // while the profile row is shown.
            if ((!AppUtils.isTablet(getContext()))) {
                this.mPromptItemThumbnailLayout.alignCanvasContentsMetadataLayoutToRight();
            }
        }

        this.mPromptNameTextView.setText(this.mPrompt.name);
        // A null text leaves the instructions view in whatever state prepareForReuse left it,
        // which is hidden.
        if (this.mPrompt.text != null) {
            this.setInstructionsTextViewHidden(false);

            this.mPromptInstructionsTextView.setText(this.mPrompt.text);
            if (this.mHasUnsavedChanges) {
                // Must run after setText, because it rewrites the link spans of the text just set.
                customLinkifyInstructionsTextView();
            }
        }

        AudioURLObject audioURLObject = this.mPrompt.getAudioURLObject();
        if (audioURLObject != null) {
            // Audio instructions appear only when the prompt supplies an AudioURLObject.
            this.mPromptAudioInstructionsLayout.setVisibility(VISIBLE);
            this.mPromptAudioInstructionsLayout.setAudioURLObject(audioURLObject);
        }

        boolean shouldHideResponseBarLayout = this.shouldHideResponsesBar();
        this.setResponseBarHidden(shouldHideResponseBarLayout);

        if (!shouldHideResponseBarLayout) {
            // The bar receives the view mode as well, so its buttons can differ between the feed
            // modes and DETAIL_EDIT_RESPOND.
            this.mPromptResponseBarLayout.setPromptAndViewMode(this.mPrompt, this.getViewMode());
        }

        if (this.getViewMode() == ViewMode.LIBRARY_VIEW) {
            this.setStudentInstructionsHeaderHidden(false);
        }

        this.mPromptMetadataLayout.updateWithPrompt(this.mPrompt);

        // This runs last because it reads session state, the callback and publishDate after all
        // other sections are settled.
        this.updateBottomRightView();
    }

    @Override
    public boolean canShowActionButton(PromptStatusBarLayout.ActionType actionType) {
        // Answers the status bar's question about which action button it may display in the
        // current mode.
        switch (actionType) {
            case NONE:
                return false;
            case EDIT:
                // EDIT is allowed in every mode except DETAIL_VIEW_ONLY.
                return this.mViewMode != ViewMode.DETAIL_VIEW_ONLY;
            case REVIEW:
                // REVIEW is allowed only in the feed modes and LIBRARY_VIEW.
                return this.mViewMode != ViewMode.DETAIL_VIEW_ONLY && this.mViewMode != ViewMode.DETAIL_EDIT_RESPOND;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void didClickEdit(PromptStatusBarLayout promptStatusBarLayout) {
        if (this.mCallback != null) {
            this.mCallback.handleDidTapEditForPrompt(this.mPrompt);
        }
    }

    @Override
    public void didClickReview(PromptStatusBarLayout promptStatusBarLayout) {
        if (this.mCallback != null) {
            this.mCallback.handleDidTapReviewForPrompt(this.mPrompt);
        }
    }

    @Override
    public void didTapFinishDraftResponseForPrompt(@NonNull Prompt prompt, @NonNull String response) {
        if (this.mCallback != null) {
            this.mCallback.handleDidTapFinishDraftResponseForPrompt(prompt, response);
        }
    }

    @Override
    public void didTapRespondButtonWithPrompt(@NonNull Prompt prompt) {
        if (this.mCallback != null) {
            this.mCallback.handleDidTapRespondForPrompt(prompt);
        }
    }

    private void handleDidTapMoreOptions(View thisView) {
        if (this.mCallback != null) {
            this.mCallback.handleDidTapMoreOptionsForPrompt(
                    this.mPrompt,
                    thisView
            );
        }
    }

    @Override
    public PromptMetadataRowLayout.OptionType[] getValidOptionTypes() {
        // default get all options
        PromptMetadataRowLayout.OptionType[] allOptionsArray = new PromptMetadataRowLayout.OptionType[]{
                PromptMetadataRowLayout.OptionType.SHARE_WHEN,
                PromptMetadataRowLayout.OptionType.SHARE_WITH,
                PromptMetadataRowLayout.OptionType.FOLDERS,
                PromptMetadataRowLayout.OptionType.SKILLS,
                PromptMetadataRowLayout.OptionType.TEMPLATE_ITEM
        };
        // non-teacher sessions get folders only
        PromptMetadataRowLayout.OptionType[] foldersOnlyOptionsArray = new PromptMetadataRowLayout.OptionType[]{
                PromptMetadataRowLayout.OptionType.FOLDERS
        };
        switch (this.mViewMode) {
            case FEED:
            case FEED_DONE:
            case FEED_TO_DO:
            case FEED_IN_PROGRESS:
            case DETAIL_VIEW_ONLY:
            case DETAIL_EDIT_RESPOND:
                Session session = Session.getInstance();
                boolean isTeacherSession = session.isTeacherSession();
                // A teacher session gets all five option types; every other session sees only
                // folders.
                return isTeacherSession ? allOptionsArray : foldersOnlyOptionsArray;
            case LIBRARY_VIEW:
                // LIBRARY_VIEW shows only the skills row, regardless of session type.
                return new PromptMetadataRowLayout.OptionType[]{
                        PromptMetadataRowLayout.OptionType.SKILLS
                };
            default:
                throw new AssertionError();
        }
    }

    @Override
    public void handleDidTapBookmarkForPrompt(@NonNull Prompt prompt, boolean didBookmark, View bookmarkIcon) {
        if (this.mCallback != null) {
            this.mCallback.handleDidTapBookmarkForPrompt(prompt, didBookmark, bookmarkIcon);
        }
    }

    @Override
    public void handleDidTapShareButtonForPrompt(@NonNull Prompt prompt, View shareButton) {
        if (this.mCallback != null) {
            this.mCallback.handleDidTapShareButtonForPrompt(prompt, shareButton);
        }
    }

    public void pauseAudio() {
        // Delegates to the audio instructions layout, for example when the hosting screen stops or
        // the view is recycled.
        this.mPromptAudioInstructionsLayout.pauseAudio();
    }

    /**
     * Returns every optional section to hidden and clears the text and child views. It leaves
     * mPrompt, mViewMode and mCallback untouched, so the next setPromptAndViewMode supplies fresh
     * data.
     */
    public void prepareForReuse() {
        this.setStatusBarHidden(true);
        this.mPromptItemThumbnailLayout.prepareForReuse();
        this.mTemplateItemAttachmentThumbnailLayout.resetView();
        this.setTemplateItemAttachmentThumbnailLayoutHidden(true);
        this.mPromptTagsViewGroup.prepareForReuse();
        this.setPromptTagsViewHidden(true);
        this.setTeacherNotesLayoutHidden(true);
        this.mPromptAuthorProfilePicView.prepareForReuse();
        this.setAuthorProfileAndBookmarkShareLayoutsHidden(true);
        this.mPromptNameTextView.setText("");
        this.setInstructionsTextViewHidden(true);
        this.mPromptInstructionsTextView.setText("");
        this.mPromptAudioInstructionsLayout.prepareForReuse();
        this.setPromptAudioInstructionsLayoutHidden(true);
        this.setResponseBarHidden(true);
        this.setMoreOptionsButtonHidden(true);
        this.setDateTextViewHidden(true);
        this.setStudentInstructionsHeaderHidden(true);
    }

    public PromptViewLayout.PromptViewCallback getCallack() {
        return mCallback;
    }

    public void setCallback(PromptViewCallback callback) {
        this.mCallback = callback;
    }

    public ViewMode getViewMode() {
        return mViewMode;
    }

    public Prompt getPrompt() { return mPrompt; }

    public void setPromptAndViewMode(@NonNull Prompt prompt, @NonNull ViewMode viewMode) {
        this.setPromptAndViewMode(prompt, viewMode, false);
    }

    /**
     * The fields are assigned before updateUI because every shouldHide helper reads them. A null
     * hasUnsavedChanges would throw NullPointerException when unboxed.
     */
    public void setPromptAndViewMode(@NonNull Prompt prompt, @NonNull ViewMode viewMode, Boolean hasUnsavedChanges) {
        this.mViewMode = viewMode;
        this.mPrompt = prompt;
        this.mHasUnsavedChanges = hasUnsavedChanges;

        updateUI();
    }

    @Override
    public void didTapThumbnail(Item item, @NonNull AttachmentThumbnailView containerView) {
        if (this.mCallback != null) {
            this.mCallback.handleDidTapTemplateItemForPrompt(this.mPrompt);
        }
    }

    @Override
    public void didTapRemoveThumbnail(String itemId, @NonNull AttachmentThumbnailView containerView) {
        // No-op
    }

    /**
     * Replaces URLSpan's default click handling so instruction links open through
     * ChooserUtils.openLinkAtUri, using the Context captured when the span was created.
     */
    private static class CustomUnsavedChangesUrlSpan extends URLSpan {

        private Context mContext;

        public CustomUnsavedChangesUrlSpan(String url, Context context) {
            super(url);
            mContext = context;
        }

        @Override
        public void onClick(View view) {
            // The URL string given to the constructor is parsed again on every click.
            Uri uri = Uri.parse(getURL());
            Boolean didChooseExternalBrowser = true;
            ChooserUtils.openLinkAtUri(mContext, uri, didChooseExternalBrowser);
        }
    }
}
