/*
 * Lets the user pick an app theme from a server-supplied grid, previewing the pick on the toolbar
 * and saving it when leaving through the toolbar back button. onCreate seeds mCurrentTheme from
 * the session and calls loadThemes. On success loadThemes builds a ThemePickerAdapter that reports
 * picks to onItemSelected, which records the theme and recolors the toolbar. updateTheme applies
 * the theme locally and posts a change event at once. It sends the change to account settings for
 * a parent session or to class settings otherwise, and puts the previous theme back if that
 * request fails.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseGridAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ThemePickerAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AppThemeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.CannotConnectToServerErrorView;

public class ThemePickerActivity extends ToolbarBaseActivity implements BaseGridAdapter.OnItemSelectedListener<AppTheme>{

    /**
     * Settings field name sent in both the account and the class update.
     */
    private static final String fieldName = "theme_id";

    private RecyclerView mRecyclerView;
    private ArrayList<AppTheme> mThemes;
    private NetworkAdaptor.APICallback<AppThemeResponse> mCallback;
    private CannotConnectToServerErrorView mErrorView;
    /**
     * The selected theme. It starts as the session's theme, changes with each grid pick, and is
     * sent to the server only from the toolbar back button.
     */
    private AppTheme mCurrentTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentTheme = Session.getInstance().getCurrentTheme();

        setContentView(R.layout.activity_theme_picker);
        mErrorView = (CannotConnectToServerErrorView) findViewById(R.id.error_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_theme_picker_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.picker_grid_span_count));
        mRecyclerView.setLayoutManager(layoutManager);
        // Retry reruns loadThemes, which cancels any request still pending.
        mErrorView.retryButton.setOnClickListener((v) -> {
            loadThemes();
        });
        loadThemes();

        // updateTheme runs even when the pick equals the starting theme, so every toolbar back
        // sends a settings request.
        setToolbarBackButtonListener((v) -> {
            updateTheme(mCurrentTheme);
            super.onBackPressed();
        });
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        if (Session.getInstance().isParentSession()) {
            return getString(R.string.activity_parent_title_theme);
        }

        return getString(R.string.activity_classroom_title_theme);
    }

    @Override
    protected void onDestroy() {

        if (mCallback != null)
            mCallback.cancel();

        super.onDestroy();
    }

    /**
     * Shows a progress bar and cancels any earlier request. On success it stores the list, hides
     * the error view and builds the adapter; on failure it shows the error view with its retry
     * button and an API error dialog.
     */
    private void loadThemes() {

        final View progressBar = ViewUtils.displayIndeterminateProgressBar(this);

        if (mCallback != null) mCallback.cancel();
        mCallback = new NetworkAdaptor.APICallback<AppThemeResponse>() {

            @Override
            public void success(AppThemeResponse response) {

                mThemes = response.themes;

                ViewUtils.dismissIndeterminateProgressBar(progressBar);
                mErrorView.setVisibility(View.GONE);

                setRecyclerViewAdapter(mThemes);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {

                ViewUtils.dismissIndeterminateProgressBar(progressBar);

                mErrorView.setVisibility(View.VISIBLE);

                DialogUtils.showApiError(ThemePickerActivity.this, error);
            }
        };

        NetworkAdaptor.getThemes(mCallback);
    }

    private void setRecyclerViewAdapter(ArrayList<AppTheme> themes) {
        // The activity is passed both as context and as selection listener; mCurrentTheme lets the
        // adapter start from the current theme.
        ThemePickerAdapter adapter = new ThemePickerAdapter(this, this, themes, mCurrentTheme);

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Applies the theme before any reply arrives. oldTheme is captured first, so either failure
     * callback can restore it in the session and post a change event for it.
     */
    private void updateTheme(AppTheme theme) {

        String themeId = theme.themeId;
        Session session = Session.getInstance();
        AppTheme oldTheme = session.getCurrentTheme();

        NetworkAdaptor.APICallback<EmptyResponse> parentCallback =
                new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse response) {
                        // Do nothing.
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        session.setCurrentTheme(oldTheme);
                        AppTheme.ThemeChangeEvent event = new AppTheme.ThemeChangeEvent(oldTheme);
                        AppConfig.getInstance().getEventBus().post(event);
                        DialogUtils.showApiError(ThemePickerActivity.this, error);
                    }
                };

        NetworkAdaptor.APICallback<SingleClassResponse> classCallback =
                new NetworkAdaptor.APICallback<SingleClassResponse>() {
                    @Override
                    public void success(SingleClassResponse response) {
                        // Do nothing.
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        session.setCurrentTheme(oldTheme);
                        AppTheme.ThemeChangeEvent event = new AppTheme.ThemeChangeEvent(oldTheme);
                        AppConfig.getInstance().getEventBus().post(event);
                        DialogUtils.showApiError(ThemePickerActivity.this, error);
                    }
                };

        if (session.isParentSession())
            NetworkAdaptor.updateAccountSettings(fieldName, themeId, parentCallback);
        else {

            // In a non-parent session this relies on the session holding a class object.
            NetworkAdaptor.updateClassSettings(session.getClassObject().classId, fieldName, themeId, classCallback);
        }

        // The local update happens whatever the request's outcome; only a failure callback undoes
        // it.
        session.setCurrentTheme(theme);

        AppTheme.ThemeChangeEvent event = new AppTheme.ThemeChangeEvent(theme);
        AppConfig.getInstance().getEventBus().post(event);
    }

    @Override
    public void onItemSelected(AppTheme theme) {
        mCurrentTheme = theme;
        setThemeToToolbar();
    }

    /**
     * Colors the toolbar and app bar with the picked theme so each selection previews immediately.
     * Nothing changes while the left button container is null.
     */
    @Override
    protected void setThemeToToolbar() {

        ViewGroup appBar = getToolbarLeftButtonContainer();

        if (appBar != null) {
            setCenterTitleTextColorWhite();
            setToolbarLeftIconWhite();
            setAppBarColor(mCurrentTheme.getThemeColorValue());
            appBar.setBackgroundColor(mCurrentTheme.getThemeColorValue());
        }
    }
}
