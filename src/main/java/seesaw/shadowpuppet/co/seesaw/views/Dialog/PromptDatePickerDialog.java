/*
 * Lets the user choose between sharing a prompt now or at a picked date and time. The choice is
 * kept in mShareImmediate and the chosen moment in mCalendar. The constructor seeds both from the
 * prompt: a scheduled prompt starts at its publish date, and any other prompt starts at the
 * current time with immediate sharing on. Views exist only after show() inflates the layout, so
 * the tap handlers and label updaters can run only from there on. The nested date and time pickers
 * write straight into mCalendar and refresh the button labels, and callers read the result through
 * getShareDateInMillis() or isShareImmediate().
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Calendar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;

public class PromptDatePickerDialog extends AlertDialog {

    private Button mShareNowButton;
    private Button mShareLater;
    private LinearLayout mDateTimeContainer;
    private Button mDateButton;
    private Button mTimeButton;
    /**
     * True means share now; the two option handlers flip it and getShareDateInMillis() reads it,
     * and it lasts across repeated show() calls.
     */
    private boolean mShareImmediate;
    /**
     * Single source for the chosen moment; both pickers open at its current values and write their
     * results back into it.
     */
    private Calendar mCalendar;
    private Resources mResources;
    private ImageButton mSaveButton;

    public PromptDatePickerDialog(Context context, Prompt prompt) {
        super(context);
        mResources = context.getResources();
        mCalendar = Calendar.getInstance();
        long initialTime;
        if (prompt.isScheduledForLater()) {
            // The publish date goes through DateTimeUtils.convertTimeInEpochToMillis before
            // seeding the calendar, and mShareImmediate keeps its default false on this branch.
            initialTime = DateTimeUtils.convertTimeInEpochToMillis(prompt.publishDate.longValue());
        } else {
            initialTime = System.currentTimeMillis();
            mShareImmediate = true;
        }
        mCalendar.setTimeInMillis(initialTime);
    }

    /**
     * Switches to the scheduled option: the checkmark moves to the later button and the date and
     * time row appears, showing mCalendar's current value.
     */
    private void didTapChooseShareDate() {
        setCheckmarkVisibleForButton(true, mShareLater);
        setCheckmarkVisibleForButton(false, mShareNowButton);
        mDateTimeContainer.setVisibility(View.VISIBLE);
        // Populate the default values for the date times.
        updateDateText();
        updateTimeText();
        mShareImmediate = false;
    }

    private void didTapShareImmediate() {
        setCheckmarkVisibleForButton(true, mShareNowButton);
        setCheckmarkVisibleForButton(false, mShareLater);
        // Even though we check for shareImmediate when retrieving the date. We still want
        // the share date to be prepopulated to the same time as sharing immediately.
        // In case teachers change their mind. Hide the date picker view.
        mDateTimeContainer.setVisibility(View.INVISIBLE);
        updateDateText();
        updateTimeText();
        mShareImmediate = true;
    }

    private void openDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), (datePicker, year, month, day) -> {
            // Only year, month and day change here, so an hour and minute picked earlier are kept.
            mCalendar.set(year, month, day);
            updateDateText();
        },
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH)
        );

        // The current time could be ahead of the picker's own clock by a millisecond
        // when setting the minDate, so leave a buffer of a second.
        long minPickerDate = System.currentTimeMillis() - 1000;
        // Dates before now cannot be picked, but today stays selectable because of the one-second
        // buffer.
        datePickerDialog.getDatePicker().setMinDate(minPickerDate);
        datePickerDialog.show();
    }

    private void openTimePicker() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), (timePicker, hourOfDay, minute) -> {
            // Only hour and minute change, so the picked day is kept; the false argument below
            // shows a 12-hour clock, matching the hh:mm a label.
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            updateTimeText();
        },
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE),
                false);
        timePickerDialog.show();
    }

    /**
     * Shows or clears the trailing compound drawable. mutate() gives this drawable its own state,
     * so tinting it gray does not recolor other uses of the same resource.
     */
    private void setCheckmarkVisibleForButton(boolean visible, Button button) {
        if (visible) {
            Drawable checkmark = mResources.getDrawable(R.drawable.ic_checkmark);
            checkmark.mutate();
            DrawableCompat.setTint(checkmark, mResources.getColor(R.color.text_gray));
            button.setCompoundDrawablesWithIntrinsicBounds( null, null, checkmark, null);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void updateDateText() {
        String text = DateTimeUtils.formatTimestamp(mCalendar.getTimeInMillis(), DateTimeUtils.DATE_FORMAT_EEE_d_MMM_yyyy);
        mDateButton.setText(text);
    }

    private void updateTimeText() {
        String text = DateTimeUtils.formatTimestamp(mCalendar.getTimeInMillis(), DateTimeUtils.DATE_FORMAT_hh_mm_a);
        mTimeButton.setText(text);
    }

    /**
     * When scheduling, returns mCalendar's instant in milliseconds, which combines the picked day
     * with the picked hour and minute.
     */
    public Long getShareDateInMillis() {
        if (mShareImmediate) {
            // A null date means "share immediately".
            return null;
        } else {
            return mCalendar.getTimeInMillis();
        }
    }

    public boolean isShareImmediate() {
        return mShareImmediate;
    }

    /**
     * mSaveButton is only looked up in show(), so this works only after show(), and it replaces
     * the dismiss listener that show() installs.
     */
    public void setSaveButtonListener(View.OnClickListener listener) {
        mSaveButton.setOnClickListener(listener);
    }


    @Override
    public void show() {
        // The content is set after super.show(), and the views are looked up again on every call;
        // because mShareImmediate survives between calls, reopening restores the last option.
        super.show();
        setContentView(R.layout.dialog_prompts_date_time_picker);
        mShareNowButton = findViewById(R.id.dialog_prompts_date_time_share_immediate_button);
        mShareLater = findViewById(R.id.dialog_prompts_date_time_choose_date_button);
        mDateTimeContainer = findViewById(R.id.dialog_prompts_date_and_time_picker_container);
        mDateButton = findViewById(R.id.create_prompt_open_date_picker_button);
        mTimeButton = findViewById(R.id.create_prompt_open_time_picker_button);
        mSaveButton = findViewById(R.id.dialog_header_right_button);
        ImageButton cancelButton = findViewById(R.id.dialog_header_left_button);
        TextView dialogTitle = findViewById(R.id.dialog_header_title);

        // Replays the matching tap handler to set the checkmarks, container visibility and labels
        // from the current state.
        if (mShareImmediate) {
            didTapShareImmediate();
        } else {
            didTapChooseShareDate();
        }

        // Set Listeners.
        mShareNowButton.setOnClickListener(view -> didTapShareImmediate());
        mShareLater.setOnClickListener(view -> didTapChooseShareDate());
        mDateButton.setOnClickListener(view -> openDatePicker());
        mTimeButton.setOnClickListener(view -> openTimePicker());
        mSaveButton.setOnClickListener(view -> dismiss());
        cancelButton.setOnClickListener(view -> dismiss());

        dialogTitle.setText(R.string.create_prompt_share_on);
        setCanceledOnTouchOutside(true);
    }
}
