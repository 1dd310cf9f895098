/*
 * Shows a teacher-facing bar describing where a prompt is in its lifecycle, with a state-specific
 * background, status text and an optional Review or Edit button. setPrompt first asks shouldHide
 * and returns without touching the views when the bar should not appear; otherwise it picks
 * colors, text and an ActionType from the prompt's state. The StatusBarCallback can veto the
 * button through canShowActionButton, so it must be set before setPrompt for the veto to apply.
 * setActionType then wires the same tap handler to the button and to the whole bar.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Status bar layout for a prompt
 */
public class PromptStatusBarLayout extends LinearLayout
{
    /**
     * Consulted during setPrompt and at tap time; while null, buttons are not vetoed and taps do
     * nothing.
     */
    private StatusBarCallback mCallback;
    private Prompt mPrompt;
    private Button mActionButton;
    private TextView mStatusTextView;


    public PromptStatusBarLayout(Context context)
    {
        super(context);
        init(context);
    }

    public PromptStatusBarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    /**
     * Shared by both constructors; inflating with this as the root adds the layout as children so
     * the lookups below find them.
     */
    private void init(Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.prompt_status_bar_layout, this);

        mStatusTextView = (TextView) findViewById(R.id.status_text_view);
        mActionButton = (Button) findViewById(R.id.action_button);
        // Shows the button label exactly as the string resource has it rather than transformed by
        // the theme.
        mActionButton.setTransformationMethod(null);
    }

    /**
     * Each case sets visibility, label and listeners together; the same listener goes on the
     * button and on this bar, so a tap anywhere on the bar acts like the button. NONE removes both
     * listeners so the bar stops responding to taps.
     */
    private void setActionType(ActionType actionType)
    {
        switch (actionType)
        {
            case NONE:
                mActionButton.setVisibility(View.GONE);
                mActionButton.setOnClickListener(null);
                this.setOnClickListener(null);
                break;

            case REVIEW:
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setText(R.string.prompts_review);

                {
                    // The braces scope this local so the EDIT case can declare its own
                    // onClickListener.
                    OnClickListener onClickListener = view -> {
                        if (mCallback != null)
                        {
                            // Passes this bar so the receiver can read getPrompt from it.
                            mCallback.didClickReview(this);
                        }
                    };

                    mActionButton.setOnClickListener(onClickListener);
                    this.setOnClickListener(onClickListener);
                }
                break;

            case EDIT:
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setText(R.string.prompts_edit);

                {
                    OnClickListener onClickListener = view -> {
                        if (mCallback != null)
                        {
                            mCallback.didClickEdit(this);
                        }
                    };

                    mActionButton.setOnClickListener(onClickListener);
                    this.setOnClickListener(onClickListener);
                }
                break;
        }
    }

    public StatusBarCallback getCallback()
    {
        return mCallback;
    }

    public Prompt getPrompt()
    {
        return mPrompt;
    }

    public void setCallback(StatusBarCallback callback)
    {
        mCallback = callback;
    }

    public void setPrompt(Prompt prompt)
    {
        mPrompt = prompt;

        // Returns early for a null prompt, a non-teacher session, NOT_SET, or a published prompt
        // with no unapproved responses; this method does not change visibility, so the views then
        // keep what they last showed.
        if (shouldHide())
        {
            return;
        }

        // Defaults of no button and empty text, kept by any state that does not override them.
        ActionType actionType = ActionType.NONE;
        String statusText = "";

        Context context = getContext();
        Resources resources = context.getResources();

        switch (mPrompt.getState())
        {
            case NOT_SET:
                break;

            case NEW:
                setBackground(resources.getDrawable(R.drawable.orange_yellow_button_rounded_background));
                mActionButton.setBackground(resources.getDrawable(R.drawable.dark_orange_button_rounded_background));
                statusText = context.getString(R.string.prompts_saved_for_later);
                actionType = ActionType.EDIT;
                break;

            case SCHEDULED:
                // Today shows only the time; other days add a date, long form on tablets and short
                // month and day otherwise. Example: a timestamp for tomorrow on a phone formats
                // the date with DATE_FORMAT_M_d and the time with DATE_FORMAT_H_mm_aaa.
                double publishTimestamp = mPrompt.publishDate;
                String timeString = DateTimeUtils.getFormattedDate(publishTimestamp,
                        DateTimeUtils.DATE_FORMAT_H_mm_aaa);

                if (DateTimeUtils.isTimestampToday(publishTimestamp))
                {
                    statusText = context.getString(R.string.prompts_scheduled_for_today, timeString);
                }
                else
                {
                    String dateFormat;

                    if ( AppUtils.isTablet(context) )
                    {
                        dateFormat = DateTimeUtils.DATE_FORMAT_MMM_d_YYYY;
                    }
                    else
                    {
                        dateFormat = DateTimeUtils.DATE_FORMAT_M_d;
                    }

                    String dateString = DateTimeUtils.getFormattedDate(publishTimestamp,
                            dateFormat);
                    statusText = context.getString(R.string.prompts_scheduled_for,
                            dateString, timeString);
                }

                setBackground(resources.getDrawable(R.drawable.blue_filter_button_rounded_background));
                mActionButton.setBackground(resources.getDrawable(R.drawable.aqua_button_rounded_background));

                actionType = ActionType.EDIT;
                break;

            case PUBLISHED:

                // Only a count above zero changes the text: 1 uses the singular string and larger
                // counts the plural with the count, each with a phone variant for bottom-tab
                // layouts and a tablet variant otherwise.
                int unapprovedCount = mPrompt.unapprovedResponseCount;

                if (unapprovedCount > 0)
                {
                    // Modify status text when some unapproved items exists

                    if ( unapprovedCount == 1 )
                    {
                        if ( AppUtils.isBottomTabLayout(context) )
                        {
                            statusText = context.getString(R.string.prompts_waiting_for_approval_single_phone);
                        }
                        else
                        {
                            statusText = context.getString(R.string.prompts_waiting_for_approval_single_tablet);
                        }

                    }
                    else
                    {
                        if ( AppUtils.isBottomTabLayout(context) )
                        {
                            statusText = context.getString(R.string.prompts_waiting_for_approval_plural_phone, unapprovedCount);
                        }
                        else
                        {
                            statusText = context.getString(R.string.prompts_waiting_for_approval_plural_tablet, unapprovedCount);
                        }
                    }

                }

                setBackground(resources.getDrawable(R.drawable.light_blue_button_rounded_background));
                mActionButton.setBackground(resources.getDrawable(R.drawable.rounded_corners_bg_drawable_dark_blue));

                actionType = ActionType.REVIEW;
                break;

            // Archived prompts get text and a background but keep ActionType NONE, so no button
            // appears and the button's background is left as it was.
            case ARCHIVED:
                statusText = context.getString(R.string.prompts_archived);
                setBackground(resources.getDrawable(R.drawable.light_yellow_button_rounded_background));
                break;
        }

        mStatusTextView.setText(statusText);

        // should we show the button for now?
        if (mCallback != null && !mCallback.canShowActionButton(actionType))
        {
            // The callback's veto turns any chosen action into NONE, hiding the button and
            // clearing both listeners.
            actionType = ActionType.NONE;
        }

        setActionType(actionType);
    }

    /**
     * True when there is no prompt, the session is not a teacher's, the state is NOT_SET, or the
     * prompt is published with zero unapproved responses. Example: a published prompt with 2
     * unapproved responses in a teacher session returns false.
     */
    public boolean shouldHide()
    {
        if (mPrompt == null)
        {
            return true;
        }

        boolean shouldHide = false;
        Prompt.State state = mPrompt.getState();

        if (mPrompt.unapprovedResponseCount == 0 && state == Prompt.State.PUBLISHED)
        {
            // Hide when published and there are no unapproved items
            shouldHide = true;
        }
        else if (state == Prompt.State.NOT_SET || !Session.getInstance().isTeacherSession())
        {
            shouldHide = true;
        }

        return shouldHide;
    }

    /**
     * NONE hides the button; REVIEW and EDIT choose its label and which callback method a tap
     * calls.
     */
    public enum ActionType
    {
        NONE, REVIEW, EDIT
    }

    /**
     * canShowActionButton is asked once per setPrompt that is not hidden; the click methods
     * receive the bar that was tapped.
     */
    public interface StatusBarCallback
    {
        boolean canShowActionButton(ActionType actionType);

        void didClickReview(PromptStatusBarLayout promptStatusBarLayout);

        void didClickEdit(PromptStatusBarLayout promptStatusBarLayout);
    }
}
