/*
 * A two-button control for choosing between the feed and calendar views. setSwitcherType styles
 * the chosen button as selected and the other as unselected. Only the unselected button gets a
 * click listener, which records the new type and posts a FeedItemsCalendarModeSwitcherEvent on the
 * app event bus. Clicking does not restyle the buttons, so the shown selection changes only when
 * setSwitcherType is called again.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;

public class FeedItemsAndCalendarModeSwitcher extends FrameLayout {

    public FeedItemsAndCalendarModeSwitcher(Context context) {
        super(context);

        init(context);
    }

    public FeedItemsAndCalendarModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Both constructors run this, so both buttons exist before setSwitcherType styles them.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.feed_items_calendar_mode_switcher, this);

        mSwitcherFeedButton = (ImageButton) findViewById(R.id.switcher_feed_button);
        mSwitcherCalendarButton = (ImageButton) findViewById(R.id.switcher_calendar_button);
    }

    /**
     * Styles the button for its selected or unselected state.
     *
     * @param button ImageButton representing the view we desire to style.
     * @param selected Whether the button is selected.
     */
    private void updateButtonColor(ImageButton button, boolean selected) {
        Context context = getContext();
        int backgroundColour = ContextCompat.getColor(context, R.color.feed_calendar_mode_switcher);

        if (selected) {
            // Fill the background with the switcher colour
            GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.rounded_corners_bg_small);
            // The rounded background resource is cast to GradientDrawable, so it must be a shape
            // drawable; setColor then sets its fill to the switcher colour.
            background.setColor(backgroundColour);
            button.setBackground(background);

            // Turn the icon white
            button.setColorFilter(Color.WHITE);
        }
        else {
            // Clear the filled background and tint the icon with the switcher colour
            button.setBackground(null);
            button.setColorFilter(backgroundColour);
        }
    }

    private void setFeedButtonSelected(boolean selected) {
        updateButtonColor(mSwitcherFeedButton, selected);

        // A selected button has its listener cleared, so tapping the current mode posts no event.
        if(selected) {
            mSwitcherFeedButton.setOnClickListener(null);
        } else {
            mSwitcherFeedButton.setOnClickListener(v -> {
                    // The field changes before the post, but the button colours stay as they are
                    // until setSwitcherType is called.
                    mSwitcherType = SwitcherType.FEED;
                    AppConfig.getInstance().getEventBus().post(new FeedItemsCalendarModeSwitcherEvent(mSwitcherType));
                });
        }
    }

    private void setCalendarButtonSelected(boolean selected) {
        updateButtonColor(mSwitcherCalendarButton, selected);

        if(selected) {
            mSwitcherCalendarButton.setOnClickListener(null);
        } else {
            mSwitcherCalendarButton.setOnClickListener(v -> {
                    mSwitcherType = SwitcherType.CALENDAR;
                    AppConfig.getInstance().getEventBus().post(new FeedItemsCalendarModeSwitcherEvent(mSwitcherType));
                });
        }
    }

    /**
     * The prompts feed offers the calendar only while the "activity-calendar" flag is on, as
     * PromptFilterHeaderLayout does for its switcher.
     */
    public static boolean shouldShowSwitcherForPromptsFeed(Activity activity) {
        return FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("activity-calendar");
    }

    public void setSwitcherType(SwitcherType switcherType) {
        mSwitcherType = switcherType;

        // Exactly one button ends up selected: CALENDAR selects the calendar button, and FEED
        // selects the feed button.
        boolean isCalendarMode = mSwitcherType == SwitcherType.CALENDAR;

        setCalendarButtonSelected(isCalendarMode);
        setFeedButtonSelected(!isCalendarMode);
    }

    public enum SwitcherType {
        FEED,
        CALENDAR
    }

    /**
     * Posted on the app event bus when an unselected button is tapped; it carries the type that
     * was chosen.
     */
    public static class FeedItemsCalendarModeSwitcherEvent {
        private SwitcherType mType;

        public FeedItemsCalendarModeSwitcherEvent(SwitcherType type) {
            setType(type);
        }

        public SwitcherType getType() {
            return mType;
        }

        public void setType(SwitcherType type) {
            mType = type;
        }
    }

    // Variables
    private SwitcherType mSwitcherType;

    // Subviews
    private ImageButton mSwitcherFeedButton;
    private ImageButton mSwitcherCalendarButton;
}
