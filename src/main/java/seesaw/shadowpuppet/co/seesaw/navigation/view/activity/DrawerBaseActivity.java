/*
 * Base activity that owns the navigation drawer layout and its list: onCreate inflates the layout,
 * sets up the list with a linear layout manager, and makes the toolbar's profile button toggle the
 * drawer. Subclasses bind an adapter, switch between bottom-tab and right-panel layouts, build tab
 * views with badges, and can run a version check that may show an update dialog.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.view.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.readystatesoftware.viewbadger.BadgeView;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.VersionCheckResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public abstract class DrawerBaseActivity extends ToolbarBaseActivity implements DrawerLayout.DrawerListener, View.OnClickListener {
    private DrawerLayout mDrawerLayout;
    /**
     * Protected so subclasses can use the list view directly, as for pull-to-refresh setup.
     */
    protected RecyclerView mDrawerList;

    /**
     * Replaces whatever adapter the list had; called each time a subclass rebuilds its rows.
     */
    public void bindRecyclerDataAdapter(RecyclerView.Adapter adapter) {
        this.mDrawerList.setAdapter(adapter);
    }

    /**
     * Closes with animation; does nothing when the drawer is already closed.
     */
    public void closeDrawer() {
        closeDrawer(true);
    }

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.PROFILE_BUTTON;
    }

    /**
     * Runs when the toolbar profile button is tapped: toggles the start-side drawer with
     * animation, then hides the soft keyboard.
     */
    @Override
    public void onClick(View view) {
        if (this.mDrawerLayout.isDrawerOpen(Gravity.START)) {
            this.mDrawerLayout.closeDrawer(Gravity.START, true);
        } else {
            this.mDrawerLayout.openDrawer(Gravity.START, true);
        }
        ViewUtils.dismissSoftKeyboard(this.mDrawerList);
    }

    /**
     * These callbacks are required by DrawerLayout.DrawerListener; this class registers itself but
     * reacts to none of them.
     */
    @Override
    public void onDrawerClosed(View view) {
    }

    @Override
    public void onDrawerOpened(View view) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_drawer_base);
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mDrawerLayout.addDrawerListener(this);
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mDrawerList = (RecyclerView) findViewById(R.id.navigation_drawer_list);
        this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Tells the list its own size does not depend on adapter contents, so adapter changes need
        // not remeasure it.
        this.mDrawerList.setHasFixedSize(true);
        this.mDrawerList.setLayoutManager(new LinearLayoutManager(this));
        // Registers this activity as the profile button's click handler, which is onClick above.
        setToolbarProfileButtonListener(this);
    }

    /**
     * Shows one of the right-panel pager and the tab bar and hides the other.
     */
    protected void updateLayoutWithConfiguration(ContentDisplayConfiguration configuration) {
        View rightPanelPager = findViewById(R.id.right_panel_layout_view_pager);
        View tabLayout = findViewById(R.id.view_tablayout);
        switch (configuration) {
            case BOTTOM_TABS:
                rightPanelPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                return;
            case RIGHT_PANEL:
                rightPanelPager.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    /**
     * Checks first so closing a drawer that is already closed does nothing; animate controls the
     * slide.
     */
    public void closeDrawer(boolean animate) {
        if (this.mDrawerLayout.isDrawerOpen(Gravity.START)) {
            this.mDrawerLayout.closeDrawer(Gravity.START, animate);
        }
    }

    public enum ContentDisplayConfiguration {
        BOTTOM_TABS,
        RIGHT_PANEL
    }

    /**
     * Each tab gets a title and a badge, kept in badgeViews by position. The tab layout writes the
     * tab text into the view with the text1 id.
     */
    protected void setupTabViews(TabLayout tabLayout, SparseArray<BadgeView> badgeViews) {
        // Clearing first keeps badges from an earlier tab setup out of the map.
        badgeViews.clear();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            LinearLayout tabView = new LinearLayout(this);
            tabView.setOrientation(LinearLayout.HORIZONTAL);
            tabView.setGravity(Gravity.CENTER);

            TextView titleView = new TextView(this);
            titleView.setId(android.R.id.text1);
            titleView.setMaxLines(1);
            // Tab text colours are copied only when the tab layout has them set.
            if (tabLayout.getTabTextColors() != null) {
                titleView.setTextColor(tabLayout.getTabTextColors());
            }
            tabView.addView(titleView);

            BadgeView badgeView = new BadgeView(this);
            // Badges start hidden; callers show them through badgeViews by tab position.
            badgeView.setVisibility(View.GONE);
            LinearLayout.LayoutParams badgeLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 4 dp gap between title and badge, converted to pixels for this screen.
            badgeLayoutParams.setMarginStart(DimensionUtils.dpToPixels(this, 4));
            tabView.addView(badgeView, badgeLayoutParams);

            tab.setCustomView(tabView);
            badgeViews.put(i, badgeView);
        }
    }

    /**
     * Held so cancelVersionCheck can cancel the request started in versionCheck.
     */
    private NetworkAdaptor.APICallback<VersionCheckResponse> mVersionCheckAPICallback;

    /**
     * A soft update can be dismissed; a hard update keeps its dialog open until the app is
     * updated. A failed check is ignored.
     */
    protected void versionCheck() {
        // The check runs only when the perform_verison_check string resource is exactly "true".
        if (getResources().getString(R.string.perform_verison_check).equals("true")) {
            mVersionCheckAPICallback = new NetworkAdaptor.APICallback<VersionCheckResponse>() {
                @Override
                public void success(final VersionCheckResponse versionCheckResponse) {
                    // Results other than soft or hard update show nothing.
                    switch (versionCheckResponse.getResult()) {
                        case SOFT_UPDATE:
                        case HARD_UPDATE:
                            final MaterialDialog materialDialog = new MaterialDialog(DrawerBaseActivity.this);
                            materialDialog.setTitle(versionCheckResponse.alertTitle);
                            materialDialog.setMessage(versionCheckResponse.alertMessage);
                            // Back presses and outside taps cannot close it, so its buttons are
                            // the only way out.
                            materialDialog.setCancellable(false);
                            materialDialog.setCanceledOnTouchOutside(false);

                            // The OK button is added for soft updates only.
                            if (versionCheckResponse.getResult() == VersionCheckResponse.VersionCheckResult.SOFT_UPDATE) {
                                materialDialog.setNegativeButton("OK", v -> materialDialog.dismiss());
                            }

                            // The update button opens the response URL in both cases but dismisses
                            // the dialog only for a soft update.
                            materialDialog.setPositiveButton(versionCheckResponse.alertUpdateButtonTitle, v -> {
                                Utils.openURL(DrawerBaseActivity.this, versionCheckResponse.url);
                                if (versionCheckResponse.getResult() == VersionCheckResponse.VersionCheckResult.SOFT_UPDATE) {
                                    materialDialog.dismiss();
                                }
                            });
                            materialDialog.show();
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                }
            };

            // The callback is stored before the request starts, so cancelVersionCheck can reach it
            // at once.
            NetworkAdaptor.versionCheck(mVersionCheckAPICallback);
        }
    }

    /** A late answer must not open a dialog over a stopped or closed screen. */
    protected void cancelVersionCheck() {
        if (mVersionCheckAPICallback != null) {
            mVersionCheckAPICallback.cancel();
        }
    }
}
