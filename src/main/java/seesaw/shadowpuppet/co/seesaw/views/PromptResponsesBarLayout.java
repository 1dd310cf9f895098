/*
 * Shows, beneath a prompt, either a summary of the current user's response state or a button to
 * respond or to finish a draft. setPromptAndViewMode stores the prompt and calls updateUI, which
 * reads the user's response state once and hands it first to updateStatusTextForResponseState and
 * then to updateRespondButtonsForResponseState. The large and small respond buttons share the bar:
 * toggleRespondButtonVisibility shows exactly one of them and aligns the status text to the
 * opposite side, while hideRespondButtons hides both. Taps go out through RespondButtonCallback,
 * which can be set at any time because the handlers check it for null only when clicked.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Layout to show either a prompt's status for the current user
 * or a button to initiate a response, if allowed. Also allows completion of a draft
 */

public class PromptResponsesBarLayout extends LinearLayout
{
    /**
     * Prompt being displayed; null after prepareForReuse, in which case updateUI returns early and
     * leaves every view as it was.
     */
    private Prompt mPrompt;
    private Button mLargeRespondButton;
    private Button mSmallRespondButton;
    private TextView mResponseStatusTextView;
    private PromptViewLayout.ViewMode mViewMode;
    /**
     * Receiver for taps; may be null, in which case taps do nothing.
     */
    private RespondButtonCallback mRespondButtonCallback;


    public PromptResponsesBarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflates the children into this layout, so the findViewById lookups below find them; the
        // button setup calls must run after this.
        inflate(context, R.layout.prompt_responses_bar_layout, this);

        mResponseStatusTextView = (TextView) findViewById(R.id.response_status_text);

        setupLargeRespondButton();
        setupSmallRespondButton();
    }

    /**
     * Decides whether response counts are shown to someone who cannot respond: teachers and
     * classroom sessions always, students only when their class makes approved items visible to
     * the class, and any other session gets false.
     */
    private boolean canSeeAllResponses()
    {
        Session session = Session.getInstance();

        return (session.isTeacherSession() ||
                session.isClassroomSession() ||
                (session.isStudentSession() && session.getClassObject().approvedItemsVisibleToClass));
    }

    /**
     * Builds a square icon sized to the status text's line height so the check matches the text;
     * ImageSpan draws the drawable at its bounds, so they are fixed here to size by size.
     */
    private ImageSpan createGreenCheckImageSpan()
    {

        Drawable d = getResources().getDrawable(R.drawable.green_check_toolbar);
        int size = mResponseStatusTextView.getLineHeight();
        d.setBounds(0, 0, size, size);
        return new ImageSpan(d);
    }

    /**
     * Returns the summary for a user who cannot respond, or an empty string when
     * canSeeAllResponses is false. The approved count always comes first; on layouts that are not
     * bottom-tab, the unapproved, draft and without-response counts follow, and all parts are
     * joined with ", ". Example: 1 approved on a bottom-tab layout yields only the singular
     * string, while 0 or 4 use the plural format with the count.
     */
    private
    String getResponseStatusTextForIneligible(Context context)
    {
        String responseStatusText = "";

        if (canSeeAllResponses())
        {
            List<String> responses = new ArrayList<>();
            int publishedResponses = mPrompt.approvedResponseCount;

            if ( publishedResponses == 1 )
            {
                 responses.add(context.getString(R.string.prompts_response_status_1_response));
            }
            else
            {
                responses.add(context.getString(R.string.prompts_response_status_responses, publishedResponses));
            }

            // for tabs layout only
            if (!AppUtils.isBottomTabLayout(context))
            {
                responses.add(
                        context.getString(R.string.prompts_response_status_unapproved_responses,
                                mPrompt.unapprovedResponseCount)
                );

                int draftResponses = mPrompt.draftResponseCount;
                // Drafts use the same singular or plural choice as approved responses, so a count
                // of 0 takes the plural form.
                String draftText = draftResponses == 1 ? context.getString(R.string.prompts_response_status_1_draft) :
                        context.getString(R.string.prompts_response_status_drafts, draftResponses);
                responses.add(draftText);

                responses.add(context.getString(R.string.prompts_response_status_without_response,
                        mPrompt.assigneesWithoutResponseCount));
            }

            responseStatusText = TextUtils.join(", ", responses);
        }
        return responseStatusText;
    }

    /**
     * Handler for the large button while it is in the finish-draft state, wired in the DRAFTED
     * case; without a callback the tap is ignored.
     */
    private void handleDidTapFinishDraftResponseForPrompt()
    {
        if (mRespondButtonCallback != null)
        {
            // send this prompt and what item should be displayed for editing
            mRespondButtonCallback.didTapFinishDraftResponseForPrompt(mPrompt, mPrompt.getMostRecentDraftItemId());
        }
    }

    /**
     * Handler for starting a new response; the small button always uses it, and the large one uses
     * it in every state except DRAFTED.
     */
    private void handleOnRespondButtonClick()
    {
        if (mRespondButtonCallback != null)
        {
            mRespondButtonCallback.didTapRespondButtonWithPrompt(mPrompt);
        }
    }

    private void hideRespondButtons()
    {
        mSmallRespondButton.setVisibility(GONE);
        mLargeRespondButton.setVisibility(GONE);
    }

    private void setupLargeRespondButton()
    {
        mLargeRespondButton = (Button) findViewById(R.id.large_respond_button);
        // A null transformation method shows the button text exactly as the string resource has it
        // instead of the theme's transformation.
        mLargeRespondButton.setTransformationMethod(null);
        // add "+" icon
        Resources res = getResources();
        // The plus icon is tinted white and placed left of the text; no click listener is set here
        // because updateRespondButtonsForResponseState sets one for each state.
        Drawable plusIcon = res.getDrawable(R.drawable.ic_add_linear);
        DrawableCompat.setTint(plusIcon, res.getColor(R.color.text_white));
        ImageUtils.setSingleButtonDrawableForSide(mLargeRespondButton, plusIcon, ImageUtils.Side.LEFT);
    }

    private void setupSmallRespondButton()
    {
        mSmallRespondButton = (Button) findViewById(R.id.small_respond_button);
        mSmallRespondButton.setTransformationMethod(null);
        // The small button only ever starts a new response, so its listener is set once here.
        mSmallRespondButton.setOnClickListener(view -> handleOnRespondButtonClick());
    }

    /**
     * Shows one of the two buttons; with the small one the status text moves to the end side, with
     * the large one it sits at the start.
     */
    private void toggleRespondButtonVisibility(boolean shouldShowSmallVersion)
    {
        if (shouldShowSmallVersion)
        {
            mSmallRespondButton.setVisibility(VISIBLE);
            mLargeRespondButton.setVisibility(GONE);
            mResponseStatusTextView.setGravity(Gravity.END);
        }
        else
        {
            mSmallRespondButton.setVisibility(GONE);
            mLargeRespondButton.setVisibility(VISIBLE);
            mResponseStatusTextView.setGravity(Gravity.START);
        }
    }

    private void updateRespondButtonsForResponseState(Prompt.PersonResponseState state)
    {

        Session session = Session.getInstance();

        // consider draft item state if there's already a non-draft
        if (state == Prompt.PersonResponseState.RESPONDED && mPrompt.hasDraftItem())
        {
            state = Prompt.PersonResponseState.DRAFTED;
        }


        switch (state)
        {
            // Only a teacher gets an add button here, and only while the prompt accepts new
            // responses.
            case NOT_ELIGIBLE:
                // Show "Add Response" button for teacher only
                if (session.isTeacherSession() && mPrompt.getAcceptsNewResponses())
                {
                    // Text, color and listener are all set again because the large button's
                    // listener and color differ between states and the bar may be showing a
                    // different prompt from before.
                    mLargeRespondButton.setText(R.string.prompts_response_status_add_response);
                    mLargeRespondButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_color));
                    mLargeRespondButton.setOnClickListener(view -> handleOnRespondButtonClick());
                    toggleRespondButtonVisibility(false);
                }
                else
                {
                    hideRespondButtons();
                }
                break;

            case NO_RESPONSE:
            case SHARED_DEVICE:
                if (mPrompt.getAcceptsNewResponses())
                {
                    mLargeRespondButton.setText(R.string.prompts_response_status_add_response);
                    mLargeRespondButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_color));
                    mLargeRespondButton.setOnClickListener(view -> handleOnRespondButtonClick());
                    toggleRespondButtonVisibility(false);
                }
                else
                {
                    hideRespondButtons();
                }
                break;

            // Uses the small button, whose text is set here and whose listener was fixed in
            // setupSmallRespondButton.
            case RESPONDED:
                // Student can respond again
                if (mPrompt.getAcceptsNewResponses())
                {
                    // Allow respond again
                    mSmallRespondButton.setText(R.string.prompts_response_status_student_respond_again);
                    toggleRespondButtonVisibility(true);
                }
                else
                {
                    hideRespondButtons();
                }
                break;

            // Shown regardless of getAcceptsNewResponses; the large button is rewired to the
            // finish-draft handler and colored dark orange-yellow.
            case DRAFTED:
                // Redirect response to edit draft
                mLargeRespondButton.setText(R.string.prompts_response_status_finish_response);
                mLargeRespondButton.setOnClickListener(view -> handleDidTapFinishDraftResponseForPrompt());
                mLargeRespondButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_orange_yellow_color));
                toggleRespondButtonVisibility(false);
                break;
        }
    }

    /**
     * Sets the status text from the state as read, before any RESPONDED-to-DRAFTED adjustment;
     * SHARED_DEVICE clears the text.
     */
    private void updateStatusTextForResponseState(Prompt.PersonResponseState state)
    {
        Context context = getContext();

        switch (state)
        {
            case NOT_ELIGIBLE:
                String statusText = getResponseStatusTextForIneligible(context);
                mResponseStatusTextView.setText(statusText);
                break;

            case SHARED_DEVICE:
                String blankStatus = "";
                mResponseStatusTextView.setText(blankStatus);
                break;

            case NO_RESPONSE:
                // The text tells an open prompt from one closed to responses, the same condition
                // that decides whether the add button appears.
                if (mPrompt.getAcceptsNewResponses())
                {
                    mResponseStatusTextView.setText(context.getString(R.string.prompts_response_status_waiting_for_response));
                }
                else
                {
                    mResponseStatusTextView.setText(context.getString(R.string.prompts_response_status_not_accepting_responses));
                }
                break;

            case RESPONDED:
                // "<space><green check mark/> Response submitted"
                String alteredStatusText = "  " + context.getString(R.string.prompts_response_status_response_submitted);
                SpannableString greenCheckStatusText = new SpannableString(alteredStatusText);
                greenCheckStatusText.setSpan(createGreenCheckImageSpan(), 0, 1, 0);

                mResponseStatusTextView.setText(greenCheckStatusText);
                break;

            case DRAFTED:
                mResponseStatusTextView.setText(context.getString(R.string.prompts_response_status_response_in_draft));
                break;
        }
    }

    private void updateUI()
    {
        // nothing to show once the prompt has been cleared for reuse
        if (mPrompt == null)
        {
            return;
        }

        // The state is read once so the text and buttons are derived from the same value.
        Prompt.PersonResponseState state = mPrompt.getResponseStateForCurrentUser();

        updateStatusTextForResponseState(state);

        updateRespondButtonsForResponseState(state);
    }

    public Prompt getPrompt()
    {
        return mPrompt;
    }

    public PromptViewLayout.ViewMode getViewMode()
    {
        return mViewMode;
    }

    /**
     * Clears the prompt but keeps the current view mode.
     */
    public void prepareForReuse()
    {
        setPromptAndViewMode(null, mViewMode);
    }

    public void setActionButtonCallback(RespondButtonCallback callback)
    {
        mRespondButtonCallback = callback;
    }

    /**
     * Both fields are assigned before updateUI so the refresh sees the new values; passing a null
     * prompt only clears the stored state.
     */
    public void setPromptAndViewMode(Prompt prompt, PromptViewLayout.ViewMode viewMode)
    {
        mViewMode = viewMode;
        mPrompt = prompt;

        updateUI();
    }

    /**
     * Implemented by the host to act on taps; the draft item id passed comes from
     * getMostRecentDraftItemId.
     */
    public interface RespondButtonCallback
    {
        void didTapRespondButtonWithPrompt(Prompt prompt);

        void didTapFinishDraftResponseForPrompt(Prompt prompt, String draftItemId);
    }
}
