package seesaw.shadowpuppet.co.seesaw.family.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * <p>
 * This Activity class is used for Activity Classes that use
 * the Toolbar. Please do not use this Class if you do not
 * plan on using the Toolbar.
 * </p>
 *
 * It listens for theme, class and session changes and updates
 * the Toolbar accordingly, so that subclasses do not have to.
 */
public abstract class ToolbarBaseActivity extends AppCompatActivity {

    /**
     * Indicates if the Activity is in the Foreground or not.
     */
    private boolean mIsInForeground;

    /**
     * This lets us handle Networking Events correctly.
     */
    private BroadcastReceiver mNetworkReceiver;

    /**
     * This is a Loading Dialog that can be set up to show.
     */
    protected me.drakeet.materialdialog.MaterialDialog mLoadingDialog;

    /**
     * A floating message, shows on the bottom
     * of the screen when there is not an
     * internet connection.
     */
    private Snackbar mNetworkSnackbar;

    /*
    ==================================================================
    ======================  TOOLBAR ELEMENTS =========================
    ==================================================================
    */

    /**
     * The Toolbar element of this Activity.
     */
    private Toolbar mToolbar;

    /**
     * The AppBar element of this Activity.
     */
    private AppBarLayout mAppBar;

    /**
     * The layout for the center title view.
     * Contains the TextView and the imageView
     */
    private LinearLayout mTitleViewLayout;

    /**
     * The TextView component for the center title view.
     */
    private TextView mTitleViewText;

    /**
     * The ImageView component for the center
     * title view.
     */
    private ImageView mTitleViewImageView;

    /**
     * This is the drawee icon button on the
     * top left of the screen.
     */
    private ImageView mLeftToolbarButtonIcon;

    /**
     * This is the ConstraintLayout that contains the badge.
     */
    private ConstraintLayout mLeftToolbarButtonContainer;

    /**
     * This is the TextView for the Top Title Text on the
     * top left of the screen.
     */
    private TextView mLeftToolbarButtonTitleText;

    /**
     * This is the TextView for the Top Subtitle Text on the
     * top left of the screen.
     */
    private TextView mLeftToolbarButtonSubtitleText;

    /**
     * This is the TextView for the Badge View on the
     * top left of the screen.
     */
    private BadgeView mLeftToolbarButtonBadgeView;

    /*
    ==========================================================================
    ================================= ENUMS ==================================
    ==========================================================================
    */

    /**
     * <p>
     * These are the Toolbar Left Button Modes:
     *
     *      1. Back
     *          - Displays the backwards arrow <--
     *      2. Profile Button
     *          - Displays the profile button.
     *      3. Dismiss Button
     *          - Displays the collapse icon.
     *      4. None
     *          - Hides the left button.
     * </p>
     */
    public enum ToolbarLeftButtonMode {
        BACK, PROFILE_BUTTON, DISMISS_BUTTON, NONE;
    }

    /**
     * This holds the toolbar left button mode.
     */
    private ToolbarLeftButtonMode mLeftToolbarButtonMode;

    /*
    ==========================================================================
    ======================== VARS AND CONSTANTS FOR TOOLBAR RIGHT BUTTONS ====
    ==========================================================================
     */
    public static class RightToolbarButtonHolder {
        private Drawable mDrawable;
        private String mText;
        private Integer mTintColor;
        private View.OnClickListener mListener;

        public RightToolbarButtonHolder(Drawable drawable, String text, Integer tintColor, View.OnClickListener listener) {
            mDrawable = drawable;
            mText = text;
            mTintColor = tintColor;
            mListener = listener;
        }

        /**
         * White text in the bottom tab layout, blue otherwise.
         */
        public static int getDefaultTextColor(Context context) {
            if(AppUtils.isBottomTabLayout(context)) {
                return Color.WHITE;
            } else {
                return ContextCompat.getColor(context, R.color.blue_color);
            }
        }

        public View.OnClickListener getClickListener() {
            return mListener;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }

        public String getText() {
            return mText;
        }

        public Integer getTintColor() {
            return mTintColor;
        }
    }

    private class RightToolbarButtonContainer {
        View mView;
        ImageButton mRightToolbarButton;
        TextView mRightToolbarTextView;

        RightToolbarButtonContainer(RightToolbarButtonHolder rightButtonHolder, LinearLayout rightButtonContainer) {
            // Inflated against the container for its layout params but not attached; the caller
            // adds the view.
            mView = getLayoutInflater().inflate(R.layout.toolbar_right_button, rightButtonContainer, false);
            mRightToolbarButton = mView.findViewById(R.id.right_button);
            mRightToolbarTextView = mView.findViewById(R.id.right_button_text);
            // The listener goes on the whole item view, not on the image button.
            mView.setOnClickListener(rightButtonHolder.getClickListener());
            mRightToolbarTextView.setText(rightButtonHolder.getText());
            Drawable drawable = rightButtonHolder.getDrawable();
            Integer tintColor = rightButtonHolder.getTintColor();
            // A null tint keeps the layout's default image and text colors.
            if(tintColor != null) {
                if(drawable != null) {
                    // Tints the drawable object passed in, not a copy.
                    DrawableCompat.setTint(drawable, tintColor);
                }
                mRightToolbarTextView.setTextColor(tintColor);
            }
            mRightToolbarButton.setImageDrawable(drawable);
        }
    }

    private ArrayList<RightToolbarButtonContainer> mRightButtons = new ArrayList<>();

    private LinearLayout mRightToolbarButtonContainer;

/*
    ===============================================================================
    ======================== OVERRIDE METHODS FOR ACTIVITY ========================
    ===============================================================================
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().getEventBus().register(this);

        setupNetworkReceiver();
    }

    @Override
    protected void onDestroy() {
        AppConfig.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so isInForeground is already false during the rest of the
        // pause.
        mIsInForeground = false;
        // Unregistering a receiver that is not registered throws IllegalArgumentException. This
        // stays balanced only because every onPause follows an onResume that registered the same
        // receiver, created once in onCreate.
        unregisterReceiver(mNetworkReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForeground = true;
        // Registration lives only between onResume and onPause, so the no-connection message never
        // reacts to changes while the Activity is in the background.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    /*
    =====================================================================================
    ====================================== HELPER METHODS ==============================
    =====================================================================================
     */

    protected void addViewBelowToolbarBar(View view) {
        // The view is added as the last child of the app bar, below the toolbar.
        mAppBar.addView(view);
    }

    private void addToolbarRightButtonWithHolder(RightToolbarButtonHolder rightButtonHolder) {
        RightToolbarButtonContainer rightButtonContainer = new RightToolbarButtonContainer(rightButtonHolder, mRightToolbarButtonContainer);
        mRightButtons.add(rightButtonContainer);
        mRightToolbarButtonContainer.addView(rightButtonContainer.mView);
    }

    public RightToolbarButtonHolder createGreenCheckButtonHolder(View.OnClickListener listener) {
        // No text and no tint, so the check keeps its own colors.
        return new RightToolbarButtonHolder(ContextCompat.getDrawable(this, R.drawable.green_check_toolbar), null, null, listener);
    }

    /**
     * Sets the Default Behaviour that the back and dismiss button states share.
     *
     * @param listener the click listener for the icon; if null, the icon calls onBackPressed.
     */
    private void setDefaultDismissAndBackBehaviour(View.OnClickListener listener) {
        // Clears the container listener that PROFILE_BUTTON mode may have set, so only the icon
        // reacts in these modes.
        mLeftToolbarButtonContainer.setOnClickListener(null);
        if(listener == null) {
            mLeftToolbarButtonIcon.setOnClickListener(view -> onBackPressed());
        } else {
            mLeftToolbarButtonIcon.setOnClickListener(listener);
        }
    }

    /**
     * Sets the title of the current LoadingDialog.
     *
     * @param title the title, or null for the generic loading text
     */
    private void setLoadingDialogTitle(String title) {
        // A null title falls back to the generic loading string on every call, so a titled dialog
        // shown again without a title reverts.
        final String titleOrGeneric = (title == null) ? getString(R.string.dialog_loading) : title;
        mLoadingDialog.setTitle(titleOrGeneric);
    }

    /**
     * Sets the visibility of the Toolbar Left Button.
     * @param hidden true to hide the button
     */
    private void setToolbarLeftButtonHidden(boolean hidden) {
        mLeftToolbarButtonContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * This creates the Network Receiver, which shows or hides
     * the no connection message on Network Changes.
     */
    private void setupNetworkReceiver() {
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectiviyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectiviyManager.getActiveNetworkInfo();
                // No active network counts as disconnected. A network still connecting counts as
                // connected.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if(isConnected) {
                    handleNetworkConnected();
                } else {
                    handleNetworkLoss();
                }
            }
        };
    }

    /**
     * This will handle whenever the user gains an internet connection
     * while in our Activity.
     */
    protected void handleNetworkConnected() {
        // No-op when no loss has been seen yet.
        if(mNetworkSnackbar != null) {
            mNetworkSnackbar.dismiss();
        }
    }

    /**
     * This will handle whenever the user loses an internet connection.
     */
    protected void handleNetworkLoss() {
        // Created lazily on the first loss and reused afterward, so repeated losses never stack
        // messages.
        if(mNetworkSnackbar == null) {
            View rootView = this.findViewById(android.R.id.content);
            mNetworkSnackbar = Snackbar.make(rootView, getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE);
        }
        mNetworkSnackbar.show();
    }

    /**
     * This sets the theme to the toolbar. We require the toolbar mode.
     * ( A toolbar Mode of BACK or DISMISS_BUTTON gets a tinted icon,
     * where the other modes get no color filter.)
     */
    protected void setThemeToToolbar() {
        // Every mode change and every theme, class or session event reaches this, so a layout
        // without app_bar fails at the first setupToolbar.
        if(mAppBar == null ) {
            throw new AssertionError("mAppBar should never be null. AppBar id is probably not " +
                    "set to 'app_bar' somewhere in xml");
        }

        // Only the arrow and collapse icons are tinted. Other modes clear the filter so profile
        // images keep their own colors.
        boolean isBackButtonMode = (mLeftToolbarButtonMode == ToolbarLeftButtonMode.BACK ||
                                    mLeftToolbarButtonMode == ToolbarLeftButtonMode.DISMISS_BUTTON);
        // Themed colors apply only in the bottom tab layout with a valid session. Every other case
        // gets a white bar with gray text.
        if(AppUtils.isBottomTabLayout(this) && Session.getInstance().hasValidSession()) {
            AppTheme.setThemeToViews(mAppBar);
            mTitleViewText.setTextColor(Color.WHITE);

            // if we are in backButtonMode, set white tint else null
            if(isBackButtonMode) {
                mLeftToolbarButtonIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                mLeftToolbarButtonIcon.setColorFilter(null);
            }
        } else {
            mAppBar.setBackgroundColor(Color.WHITE);
            mTitleViewText.setTextColor(ContextCompat.getColor(this, R.color.text_gray));

            if(isBackButtonMode) {
                mLeftToolbarButtonIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_gray), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                mLeftToolbarButtonIcon.setColorFilter(null);
            }
        }
    }

    protected void setThemeToUi() {}

    public ImageView getToolbarLeftButtonIcon() {
        return mLeftToolbarButtonIcon;
    }

    public void setToolbarBackButtonListener(View.OnClickListener listener) {
        // The wrapper plays the back transition after either the caller's listener or
        // onBackPressed. A null listener therefore still gets the animation.
        final View.OnClickListener backOrDefaultListener = view -> {
            if(listener != null) {
                listener.onClick(view);
            } else {
                onBackPressed();
            }
            overridePendingTransition(R.anim.push_out_right, R.anim.pull_in_left);
        };

        // Throws unless the mode is BACK, so this must follow setToolbarLeftButtonMode(BACK). A
        // null mode throws a NullPointerException from equals.
        if(!mLeftToolbarButtonMode.equals(ToolbarLeftButtonMode.BACK)) {
            throw new RuntimeException("Toolbar is not in the BACK mode");
        }

        setDefaultDismissAndBackBehaviour(backOrDefaultListener);
    }

    protected void setToolbarDismissButtonListener(View.OnClickListener listener) {
        if(!mLeftToolbarButtonMode.equals(ToolbarLeftButtonMode.DISMISS_BUTTON)) {
            throw new RuntimeException("Toolbar is not in the DISMISS mode");
        }

        // With a null listener the icon calls onBackPressed without the back transition, unlike
        // BACK mode.
        setDefaultDismissAndBackBehaviour(listener);
    }

    @com.google.common.eventbus.Subscribe
    public void handleThemeChange(AppTheme.ThemeChangeEvent event) {
        setThemeToToolbar();
        setThemeToUi();
    }

    @com.google.common.eventbus.Subscribe
    public void handleClassChange(FeedFilters.FeedFiltersClassDidChangeEvent event) {
        setThemeToToolbar();
        setThemeToUi();
    }

    @com.google.common.eventbus.Subscribe
    public void handleSessionRefresh(Session.SessionDidRefreshEvent event) {
        setThemeToToolbar();
        setThemeToUi();
        // Unlike theme and class changes, a session refresh also stores the feature flag variant
        // id.
        FeatureFlagManager.getInstance().saveVarIdToSharedPrefs();
    }

    public void setToolbarLeftButtonMode(ToolbarLeftButtonMode mode) {
        // Assigned before the update so the mode checks in setToolbarBackButtonListener and
        // setToolbarDismissButtonListener, reached from the switch, see the new mode.
        mLeftToolbarButtonMode = mode;
        updateToolbarLeftButtonFromMode();
    }

    private void updateToolbarLeftButtonFromMode() {
        // Unhides first, so every mode except NONE ends visible even after a previous NONE.
        setToolbarLeftButtonHidden(false);
        switch(mLeftToolbarButtonMode) {
            case NONE:
                setToolbarLeftButtonHidden(true);
                break;
            case BACK:
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                mLeftToolbarButtonContainer.setBackgroundColor(Color.TRANSPARENT);
                mLeftToolbarButtonIcon.setImageResource(R.drawable.ic_arrow_back);
                setToolbarBackButtonListener(null);
                // Hiding the titles also clears the container background, replacing the
                // transparent color set above.
                setToolbarBadgeViewHidden(true);
                setToolbarLeftButtonTitlesHidden(true);
                break;
            // Leaves the click listeners, titles and badge as the previous mode set them. Callers
            // set them with setToolbarProfileButtonListener and the title setters.
            case PROFILE_BUTTON:
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.grey_button_background);

                Drawable drawee = ContextCompat.getDrawable(this, R.drawable.ic_everyone_sm);
                mLeftToolbarButtonIcon.setImageDrawable(drawee);
                mLeftToolbarButtonContainer.setBackground(drawable);
                break;
            case DISMISS_BUTTON:
                mLeftToolbarButtonContainer.setBackgroundColor(Color.TRANSPARENT);
                Drawable buttonDrawee = ContextCompat.getDrawable(this, R.drawable.ic_collapse_m);
                mLeftToolbarButtonIcon.setImageDrawable(buttonDrawee);
                setToolbarDismissButtonListener(null);
                setToolbarLeftButtonTitlesHidden(true);
                setToolbarBadgeViewHidden(true);
                break;
        }
        mLeftToolbarButtonIcon.forceLayout();
        // Run last, because the icon tint depends on the mode just applied.
        setThemeToToolbar();
    }

    public void setToolbarLeftButtonTitle(String title) {
        // Throws in the bottom tab layout. Outside it, this shows only the title text and leaves
        // the container background unchanged.
        if(AppUtils.isBottomTabLayout(this)) {
            throw new RuntimeException("You can not set a toolbar left button title in the Bottom Tab Layout");
        }
        mLeftToolbarButtonTitleText.setVisibility(View.VISIBLE);
        mLeftToolbarButtonTitleText.setText(title);
    }

    public void setToolbarLeftButtonSubtitle(String subtitle) {
        if(AppUtils.isBottomTabLayout(this)) {
            throw new RuntimeException("You can not set a toolbar left button subtitle in the Bottom Tab Layout");
        }
        mLeftToolbarButtonSubtitleText.setVisibility(View.VISIBLE);
        mLeftToolbarButtonSubtitleText.setText(subtitle);
    }

    public void setToolbarLeftButtonTitlesHidden(boolean hidden) {

        if(hidden) {
            mLeftToolbarButtonTitleText.setVisibility(View.GONE);
            mLeftToolbarButtonSubtitleText.setVisibility(View.GONE);
            mLeftToolbarButtonContainer.setBackground(null);
        } else {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.grey_button_background);

            mLeftToolbarButtonContainer.setBackground(drawable);
            mLeftToolbarButtonTitleText.setVisibility(View.VISIBLE);
            mLeftToolbarButtonSubtitleText.setVisibility(View.VISIBLE);
        }
    }

    public void refreshCenterTitleText() {
        final String toolbarCenterTitle = getToolbarCenterTitle();
        setCenterTitleText(toolbarCenterTitle);
    }

    /**
     * This sets the Center Title Text of the Toolbar.
     * This Text always appears in the middle of the
     * Toolbar.
     * <br/>
     * This is initially set in setupToolbar after calls to
     * {@link ToolbarBaseActivity#getToolbarCenterTitle} by calling
     * {@link ToolbarBaseActivity#refreshCenterTitleText}
     * @param text the title text
     */
    public void setCenterTitleText(String text) {
        mTitleViewText.setText(text);
        // Makes the title area visible even when the text is null or empty.
        mTitleViewLayout.setVisibility(View.VISIBLE);
    }

    protected void setCenterTitleImage(int drawableRes) {
        // Unhides first, so setting an image always shows it.
        setCenterTitleImageHidden(false);
        mTitleViewImageView.setImageResource(drawableRes);
    }

    protected void setCenterTitleImageHidden(boolean value) {
        if(value) {
            mTitleViewImageView.setVisibility(View.GONE);
        } else {
            mTitleViewImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setToolbarLeftButtonColor(int color) {
        // The one-argument setColorFilter uses SRC_ATOP blending, unlike the SRC_IN used
        // elsewhere. The next setThemeToToolbar call replaces it.
        mLeftToolbarButtonIcon.setColorFilter(color);
    }

    public void setToolbarBadgeViewHidden(boolean hidden) {
        if(hidden) {
            mLeftToolbarButtonBadgeView.setVisibility(View.GONE);
        } else {
            mLeftToolbarButtonBadgeView.setVisibility(View.VISIBLE);
        }
    }

    public void setToolbarBadgeView(int count) {
        // Only zero hides. Any other count, negative included, is shown as text; for example 12
        // shows "12".
        if(count == 0) {
            setToolbarBadgeViewHidden(true);
        } else {
            setToolbarBadgeViewHidden(false);
            mLeftToolbarButtonBadgeView.setText(String.valueOf(count));
            mLeftToolbarButtonBadgeView.setVisibility(View.VISIBLE);
        }
    }

    public void setTextOnlyToolbarRightButton(String text, View.OnClickListener listener) {
        setTextOnlyToolbarRightButton(text, RightToolbarButtonHolder.getDefaultTextColor(this), listener);
    }

    public void setTextOnlyToolbarRightButton(String text, int color, View.OnClickListener listener) {
        RightToolbarButtonHolder rightButtonHolder = new RightToolbarButtonHolder(null, text, color, listener);
        setToolbarRightButtonWithHolder(rightButtonHolder);
    }

    public void setGreenCheckToolbarRightButton(View.OnClickListener listener) {
        RightToolbarButtonHolder rightButtonHolder = createGreenCheckButtonHolder(listener);
        setToolbarRightButtonWithHolder(rightButtonHolder);
    }

    public void resetToolbarRightButtons() {
        mRightButtons.clear();
        mRightToolbarButtonContainer.removeAllViews();
    }

    public void setToolbarRightButtonWithHolder(RightToolbarButtonHolder rightButtonHolder) {
        setToolbarRightButtonsWithHolders(Arrays.asList(rightButtonHolder));
    }

    /**
     * Replaces all right buttons. An empty list leaves none, and a null list throws after the old
     * buttons are cleared.
     */
    public void setToolbarRightButtonsWithHolders(List<RightToolbarButtonHolder> rightButtonHolders) {
        resetToolbarRightButtons();
        for(RightToolbarButtonHolder rightButtonHolder : rightButtonHolders) {
            addToolbarRightButtonWithHolder(rightButtonHolder);
        }
    }

    /**
     * Affects only buttons present now. Buttons added later start enabled at full alpha. Only the
     * image is dimmed, to 0.5; the text is not.
     */
    public void setRightToolbarButtonDisabled(boolean disabled) {
        if(disabled) {
            for(RightToolbarButtonContainer rightButtonContainer : mRightButtons) {
                rightButtonContainer.mView.setEnabled(false);
                rightButtonContainer.mRightToolbarButton.setEnabled(false);
                rightButtonContainer.mRightToolbarButton.setAlpha(0.5f);
            }
        } else {
            for(RightToolbarButtonContainer rightButtonContainer : mRightButtons) {
                rightButtonContainer.mView.setEnabled(true);
                rightButtonContainer.mRightToolbarButton.setEnabled(true);
                rightButtonContainer.mRightToolbarButton.setAlpha(1f);
            }
        }
    }

    protected void setToolbarProfileButtonListener(View.OnClickListener listener) {
        mLeftToolbarButtonIcon.setOnClickListener(listener);
        mLeftToolbarButtonContainer.setOnClickListener(listener);
    }

    public void setCenterTitleColor(int color) {
        mTitleViewText.setTextColor(color);
    }

    public void setCenterTitleClickListener(View.OnClickListener listener) {
        // Enables the title layout so it can receive the click.
        mTitleViewLayout.setEnabled(true);
        mTitleViewLayout.setOnClickListener(listener);
    }

    protected void setToolbarLeftIconUri(String logoUri) {
        ImageUtils.loadCircleImage(this, logoUri, mLeftToolbarButtonIcon);
    }

    protected void setToolbarLeftIconDrawable(Drawable drawable) {
        mLeftToolbarButtonIcon.setImageDrawable(drawable);
    }

    /**
     * This gets the Center Title Text of the Toolbar.
     * <br/>
     * This is initially set in setupToolbar.
     * @return the center title text
     */
    protected abstract String getToolbarCenterTitle();

    /**
     * This method returns the initial Toolbar Left
     * Button Mode to set our toolbar to.
     * @return the initial mode
     */
    protected abstract ToolbarLeftButtonMode getInitialToolbarLeftButtonMode();

    /**
     * This sets the left margin of the title view to the max width of the
     * left button container and adds the given offset as right margin.
     * @param pixels right offset in dp, converted to pixels
     */
    protected void setBadgedCenteredTitleViewRightOffset(float pixels) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) mTitleViewLayout.getLayoutParams();
        // Left margin equals the left container's maximum width. The parameter is treated as dp
        // and converted to pixels for the right margin.
        layoutParams.setMargins(mLeftToolbarButtonContainer.getMaxWidth(), 0, DimensionUtils.dpToPixels(this, pixels), 0);
    }

    protected void resetTitleViewAlignment() {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) mTitleViewLayout.getLayoutParams();
        // Undoes the margins set by setBadgedCenteredTitleViewRightOffset.
        layoutParams.setMargins(0, 0, 0, 0);
    }

    /**
     * These colors last only until setThemeToToolbar runs again. It resets the title color and
     * icon filter on any mode change or theme, class or session event.
     */
    protected void setBlueToolbarMode() {
        setAppBarColor(ContextCompat.getColor(this, R.color.blue_button_color));
        setCenterTitleTextColorWhite();
        setToolbarLeftIconWhite();
    }

    public void setCenterTitleTextColorWhite() {
        mTitleViewText.setTextColor(Color.WHITE);
    }

    protected void setToolbarLeftIconWhite() {
        // Null-checked so it can run before setupToolbar. The other setters here assume setup has
        // run.
        if(mLeftToolbarButtonIcon != null) {
            mLeftToolbarButtonIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    protected void setAppBarColor(int color) {
        mAppBar.setBackgroundColor(color);
    }

    public void setupToolbar() {
        // Guard makes setup run once. A second setContentView keeps the view references from the
        // first layout and does not re-read the initial mode or title.
        if (mToolbar != null) {
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar == null) {
            throw new RuntimeException("This Activity does not have a Toolbar. Did you mean to" +
                    " extend ToolbarBaseActivity?");
        }

        // Every view must be looked up before updateToolbarLeftButtonFromMode and
        // refreshCenterTitleText run below, since both dereference these fields without null
        // checks.
        mLeftToolbarButtonIcon = (ImageView) findViewById(R.id.toolbarIconDrawee);
        mLeftToolbarButtonTitleText = (TextView) findViewById(R.id.toolbarTitle);
        mLeftToolbarButtonSubtitleText = (TextView) findViewById(R.id.toolbarSubtitle);
        mLeftToolbarButtonBadgeView = (BadgeView) findViewById(R.id.badge_view);
        mLeftToolbarButtonContainer = (ConstraintLayout) findViewById(R.id.badgeContainer);
        mAppBar = (AppBarLayout) findViewById(R.id.app_bar);
        mTitleViewLayout = (LinearLayout) findViewById(R.id.titleContainerLayout);
        mTitleViewText = (TextView) findViewById(R.id.titleViewText);
        mTitleViewImageView = (ImageView) findViewById(R.id.titleViewImage);
        mRightToolbarButtonContainer = findViewById(R.id.right_container);
        setSupportActionBar(mToolbar);

        // The mode must be assigned before the update call. A null mode from the subclass makes
        // the switch throw a NullPointerException, and the BACK and DISMISS_BUTTON branches
        // re-check this field.
        mLeftToolbarButtonMode = getInitialToolbarLeftButtonMode();
        updateToolbarLeftButtonFromMode();
        refreshCenterTitleText();
        // getSupportActionBar is non-null only after setSupportActionBar above, so this call must
        // stay after it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /*
    ==========================================================================
    ================================= GETTERS ================================
    ==========================================================================
     */
    protected boolean isInForeground() {
        return mIsInForeground;
    }

    protected void showLoadingDialog(boolean cancellable) {
        showLoadingDialog(null, cancellable);
    }

    protected void showLoadingDialog(String title, boolean cancellable) {
        // The first call creates the dialog and later calls reuse it. Title and cancellable state
        // are applied after showing.
        if(mLoadingDialog == null) {
            mLoadingDialog = DialogUtils.showLoadingDialog(this);
        } else {
            mLoadingDialog.show();
        }
        setLoadingDialogTitle(title);
        mLoadingDialog.setCancellable(cancellable);
    }

    protected void dismissLoadingDialog() {
        // Safe to call before any dialog was shown.
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    protected ToolbarLeftButtonMode getLeftToolbarButtonMode() {
        return mLeftToolbarButtonMode;
    }

    protected ConstraintLayout getToolbarLeftButtonContainer() {
        return mLeftToolbarButtonContainer;
    }
}
