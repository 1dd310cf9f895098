/*
 * Hosts the signed-in home screen. It wraps the activity content in a navigation drawer and shows
 * one of five content fragments in a single container, chosen from the session's current menu
 * type. Drawer taps, toolbar buttons and event-bus events (menu, filter, badge, settings and
 * session-expiry changes) all end up changing the Session singleton's menu type or feed filters.
 * The activity then swaps fragments in updateMenuContent and rebuilds the options menu and custom
 * action bar from that shared session state. onCreate must check the session first, then set the
 * content view, wrap it in the drawer, set up the drawer fragment and the action bar, and only
 * then register on the bus.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.readystatesoftware.viewbadger.BadgeView;

import hotchemi.android.rate.AppRate;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassFilterActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ScanQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity.AccountSettingsDidChangeEvent;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ClassMenuListAdapter.ClassMenuData;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.ParentDrawerListAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classCode.GetClassCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classCode.GetJoinCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity.ClassSettingsDidChangeEvent;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.NoClassesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassBaseActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassCreateClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.debug.DebugActivity;
import seesaw.shadowpuppet.co.seesaw.activity.drawers.ClassroomNavigationDrawerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.drawers.NavigationDrawerCallbacks;
import seesaw.shadowpuppet.co.seesaw.activity.drawers.NavigationDrawerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.drawers.ParentNavigationDrawerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.AbstractActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.ParentActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.StudentActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.TeacherActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ConnectedBlogsCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.FeatureButton;
import seesaw.shadowpuppet.co.seesaw.model.API.VersionCheckResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.VersionCheckResponse.VersionCheckResult;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.MCClass.ClassBlogStatus;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AlertDialogBuilder;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters.FeedFiltersApprovalStatusDidChangeEvent;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters.FeedFiltersBlogIdDidChangeEvent;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters.FeedFiltersClassDidChangeEvent;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters.FeedFiltersDidAddItemEvent;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters.FeedFiltersDidChangeEvent;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.NotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.NotificationCountManager.NotificationCountManagerDidRefreshEvent;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Session.MenuType;
import seesaw.shadowpuppet.co.seesaw.utils.Session.SessionDidExpireEvent;
import seesaw.shadowpuppet.co.seesaw.utils.Session.SessionMenuViewDidChangeEvent;
import seesaw.shadowpuppet.co.seesaw.utils.Session.SessionType;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.GCMNotificationsManager;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.GCMUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor.APICallback;
import seesaw.shadowpuppet.co.seesaw.views.HomeActivityTitleView;

/**
 * Implements NavigationDrawerCallbacks so the drawer fragment can report row taps to
 * onNavigationDrawerItemSelected.
 */
public class HomeActivity extends BaseActivity implements NavigationDrawerCallbacks {

    /**
     * Intent extra key for a boolean that onCreate passes to the push-notification setup; a
     * missing extra reads as false.
     */
    public static final String IS_NEW_ACCOUNT = "IS_NEW_ACCOUNT";

    /**
     * Either the parent or the classroom drawer fragment; its concrete type decides how
     * onNavigationDrawerItemSelected reads the tapped row. It stays null when onCreate exits
     * early, and onDestroy relies on that.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * These five content fragments share one container. After each updateMenuContent call at most
     * one of them is non-null, and a null field means that fragment is not attached.
     */
    private HomeItemsFragment mHomeItemsFragment = null;
    private AddItemsFragment mAddItemsFragment = null;
    private CalendarItemsFragment mCalendarItemsFragment = null;
    private SkillsGridFragment mSkillsGridFragment = null;
    private AbstractActivityCenterFragment mActivityCenterFragment = null;
    /**
     * Kept so onStop and onDestroy can cancel the pending version check; each onResume replaces it
     * with a new callback.
     */
    private APICallback<VersionCheckResponse> mVersionCheckAPICallback = null;

    /**
     * The tags are used both when the fragments are added and when restoreFragments finds them
     * after recreation, so each tag must match in both places.
     */
    private static final String HOME_ITEMS_FRAGMENT_TAG = "HomeItemsFragment";
    private static final String ADD_ITEMS_FRAGMENT_TAG = "AddItemsFragment";
    private static final String CALENDAR_ITEMS_FRAGMENT_TAG = "CalendarItemsFragment";
    private static final String SKILLS_GRID_FRAGMENT_TAG = "SkillsGridFragment";
    private static final String ACTIVITY_CENTER_FRAGMENT_TAG = "ActivityCenterFragment";

    /**
     * Profile photo settings shared by both branches of configureActionBar: no scaling, corners
     * rounded with radius 10, and caching in memory and on disk.
     */
    private DisplayImageOptions mProfilePicOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.NONE)
            .displayer(new RoundedBitmapDisplayer(10))
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a valid session, the activity finishes before any view, drawer or bus
        // registration is set up. This leaves mNavigationDrawerFragment null.
        if (!Session.getInstance().hasValidSession()) {
            Toast.makeText(this, "Sorry, you have to sign in first.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The content view must be set first, because setupDrawer moves the decor's first child,
        // which holds this content, into the drawer layout.
        setContentView(R.layout.activity_home_holder);

        // The drawer layout inflated here holds R.id.navigation_drawer, so setupDrawer must run
        // before the fragment lookup below.
        setupDrawer();

        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);

        // Binds the drawer fragment to the DrawerLayout that setupDrawer has just added to the
        // window decor.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        setupActionBar();
        // Registration comes after setupActionBar because subscribers such as handleBadgeEvent and
        // configureActionBar read the custom action bar view.
        AppConfig.getInstance().getEventBus().register(this);

    	if (GCMUtils.isGCMServiceEnabled()) {
            // Only the intent that created the activity is read, so the flag affects only this
            // first setup call.
            boolean isNewAccount = getIntent().getBooleanExtra(IS_NEW_ACCOUNT, false);
            GCMUtils.setupGCMService(this, isNewAccount);
    	}

        // Re-links the fragment fields to fragments the FragmentManager brought back from saved
        // state. Without this, updateMenuContent in onResume would add a second copy of the
        // current fragment.
        restoreFragments();

        // Runs once per creation, so each creation counts as one launch for the rating prompt
        // thresholds.
        promotRatingIfNecessary();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels any version check started in onResume; the next resume starts a new one.
        if (mVersionCheckAPICallback != null) {
            mVersionCheckAPICallback.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing extra is saved. Content fragments come back through the framework and are found
        // again by tag in restoreFragments.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The session is checked again on every resume, not only at creation, and the activity
        // closes if the session has become invalid.
        if (!Session.getInstance().hasValidSession()) {
            finish();
        } else {
        	if (GCMUtils.isGCMServiceEnabled()) {
            	//Check device for Play Services APK.
            	GCMNotificationsManager.getInstance().initialPlayServices(this);
        	}
            
            if (Session.getInstance().getPerson() != null) {
                // Crash reports are tagged with the person id only when a person exists. Class
                // accounts have no person, which configureActionBar shows as "Class Account".
                Crashlytics.setUserIdentifier(Session.getInstance().getPerson().personId);
            }

            configureActionBar();
            // Called with null because the handler ignores its argument and reads the count
            // straight from NotificationCountManager, so this just refreshes the badge.
            handleBadgeEvent(null);
            // Rebuilds the content for the stored menu type. When restoreFragments has already
            // found that fragment, nothing new is added; any other attached fragments are removed.
            updateMenuContent(Session.getInstance().getMenuType());

            // A version check is started on every resume, replacing the stored callback.
            versionCheck();

            if (Session.getInstance().isTeacherSession()) {
                // Runs on every resume, so a teacher with no classes is sent to NoClassesActivity
                // each time they return here.
                checkEmptyClass();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering here pairs with the register call in onCreate. Events must stop reaching a
        // destroyed activity. onCreate returns before the drawer is set and before registering
        // when there is no valid session.
        if (mNavigationDrawerFragment != null) {
            AppConfig.getInstance().getEventBus().unregister(this);
        }

        if (mVersionCheckAPICallback != null) {
            mVersionCheckAPICallback.cancel();
        }
    }

    /**
     * Turns a drawer row tap into session changes. Parent drawer: a person row switches to FEED
     * and filters by that child, and the activity-center row switches to ACTIVITY_CENTER.
     * Classroom drawer: a class row resets the filters to that class.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();

        if (mNavigationDrawerFragment instanceof ParentNavigationDrawerFragment) {
            ParentNavigationDrawerFragment pFragment = (ParentNavigationDrawerFragment) mNavigationDrawerFragment;
            ParentDrawerListAdapterRowData row = pFragment.getSelectedRow();

            // A null row means there is no current selection to act on, so nothing changes.
            if (row == null) {
                return;
            }

            if (row.type == ParentDrawerListAdapterRowData.Type.PERSON) {
                // The menu type is switched before the filters are reset, so any filter-change
                // handling already sees FEED as the current menu.
                Session.getInstance().setMenuType(MenuType.FEED, true);

                Person child = row.person;
                feedFilters.reset(child, true);
            } else if (row.type == ParentDrawerListAdapterRowData.Type.ACTIVITY_CENTER) {
                Session.getInstance().setMenuType(MenuType.ACTIVITY_CENTER, true);
            }

        } else if (mNavigationDrawerFragment instanceof ClassroomNavigationDrawerFragment) {

            ClassroomNavigationDrawerFragment cFragment = (ClassroomNavigationDrawerFragment) mNavigationDrawerFragment;
            ClassMenuData menuData = cFragment.getSelectedRow();

            // Only CLASS rows change anything here. A CLASS row with a null class object is
            // ignored.
            switch (menuData.type) {
            case CLASS: {
                MCClass classObject = menuData.classObject;
                if (classObject != null) {
                    feedFilters.reset(classObject);
                }
                break;
            }
            default:
                // none of these possibilities involve a session change
                break;
            }

        }
    }

    @Subscribe
    public void handleMenuDidChangeEvent(SessionMenuViewDidChangeEvent event) {

        MenuType fromMenuType = event.fromMenuType;
        MenuType toMenuType = event.toMenuType;

        // Update menu content
        if (!isFeedMenuType(fromMenuType) || !isFeedMenuType(toMenuType)) {
            updateMenuContent(toMenuType);
        }

        // Update feed approval
        if (toMenuType == MenuType.UNAPPROVED_ITEMS) {
            // The filter update follows the fragment swap above, so a newly added fragment is
            // already in the transaction when the filters change.
            Session.getInstance().getFeedFilters().setApprovalStatus(FeedObjectsController.FeedApprovalStatus.UNAPPROVED);
        } else if (toMenuType == MenuType.BLOG_ITEMS) {
            Session.getInstance().getFeedFilters().setClassBlogFeed();
        	// Entering the blog feed also re-fetches the connected blog count, which can change
        	// the counter shown in the options menu.
        	refreshConnectedBlogCountIfNecessary();
        } else if (toMenuType == MenuType.FEED) {
            Session.getInstance().getFeedFilters().setApprovalStatus(FeedFilters.getDefaultApprovalStatus());
        } else if (toMenuType == MenuType.FEED_CALENDAR) {
            Session.getInstance().getFeedFilters().setToJournalCalendarView();

            // The calendar is reloaded only when both the fragment and its inner calendar exist.
            // Just after the fragment is added, the inner one may not exist yet.
            if (mCalendarItemsFragment != null && mCalendarItemsFragment.getCalendarFragment() != null) {
                mCalendarItemsFragment.getCalendarFragment().reloadCalendar();
            }
        } else if (toMenuType == MenuType.ACTIVITY_CENTER) {
             // ACTIVITY_CENTER is not a feed type, so updateMenuContent ran above and set this
             // field before reload is called.
             mActivityCenterFragment.reload();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the device home screen instead of leaving this activity. All other keys go to
        // super, and its result is returned.
        boolean needSystem = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);

            needSystem = false;
        } else {
            needSystem = super.onKeyDown(keyCode, event);
        }

        return needSystem;
    }

    /**
     * Takes a View so it can act as a click handler; it toggles the drawer between open and
     * closed.
     */
    public void didTapTitleView(View view) {
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            mNavigationDrawerFragment.openDrawer();
        }
    }

    /**
     * Does the same toggle as didTapTitleView, but for the menu button.
     */
    public void didTapMenuButton(View view) {
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            mNavigationDrawerFragment.openDrawer();
        }
    }

    public void didTapDrawerFooterButton(View view) {
        // Opens the help page, then closes the drawer only if it is open.
        Utils.openURL(this, "http://help.classfolio.example");

        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        }
    }

    public void didTapDrawerSignOutButton(View view) {
        // Sign-out needs confirmation: only "Yes" calls didTapSignOut, and both buttons dismiss
        // the dialog.
        final MaterialDialog materialDialog = new MaterialDialog(this);
        materialDialog.setTitle("Sign Out");
        materialDialog.setMessage("Are you sure you want to sign out?");
        materialDialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapSignOut();
                materialDialog.dismiss();
            }
        });
        
        materialDialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    public void didTapDrawerGearButton(View view) {
        // The drawer closes first, then a "More" dialog is built whose buttons depend on the
        // session type, in the order they are added. A parent gets Add Journal, Account Settings
        // if authenticated, Help & FAQ, then the shared buttons. A teacher gets New Class, Account
        // Settings, the shared buttons, then Help.
        mNavigationDrawerFragment.closeDrawer();
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle("More");

        if (Session.getInstance().isParentSession()) {
            builder.addButton("Add Journal", new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeActivity.this, CreateParentAccountBarcodeScannerActivity.class);

                    CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
                    wrapper.mIsInAddChildMode = true;
                    // The wrapper is put in add-child mode. The result comes back to
                    // onActivityResult under the request code below, with the new child in the
                    // ADDED_CHILD extra.
                    intent.putExtra("CreateParentAccountWrapperKey", wrapper);

                    startActivityForResult(intent, HomeActivity.CREATE_PARENT_ACCOUNT_EMAIL_FOR_NEW_PROFILE_REQUEST_CODE);
                }
            });
        }

        if (Session.getInstance().isTeacherSession()) {
            builder.addButton("New Class", new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    // The class-creation screen opens only when this check returns true; it gets
                    // the session's person and token through the intent.
                    if (PersonController.promptIfDisallowClassCreation(HomeActivity.this)) {
                        Intent intent = new Intent(HomeActivity.this, NewClassCreateClassActivity.class);
                        NewClassBaseActivity.configureIntent(intent, Session.getInstance().getPerson(), Session.getInstance().getSessionToken());
                        startActivity(intent);
                    }
                }
            });
        }

        // Account settings are offered to authenticated users and also to single-student classroom
        // mode.
        if (Session.getInstance().hasAuthenticatedUser() || Session.getInstance().isClassroomSingleStudentMode()) {
            builder.addButton("Account Settings", new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    Intent activity = new Intent(HomeActivity.this, AccountSettingsActivity.class);
                    startActivity(activity);
                }
            });
        }

        if (Session.getInstance().isParentSession()) {
            builder.addButton("Help & FAQ", new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    Utils.openURL(HomeActivity.this, "http://help.classfolio.example/hc/en-us/sections/200751715-Classfolio-Parent-Account-FAQ");

                    mNavigationDrawerFragment.closeDrawer();
                }
            });

        }

        // Everybody gets these buttons
        builder.addButton("Scan QR Code", new View.OnClickListener () {
            @Override public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, ScanQRCodeActivity.class);
                startActivity(intent);
            }
        });
        builder.addButton("Contact Classfolio Support", new View.OnClickListener () {
            @Override public void onClick(View v) { didTapSendFeedback(); }
        });
        builder.addButton("Device Information", new View.OnClickListener () {
            @Override public void onClick(View v) { ShowDeviceInfo(); }
        });
        
        if (Session.getInstance().isTeacherSession()) {
            builder.addButton("Help", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String helpUrl = "http://help.classfolio.example";
                    Utils.openURL(HomeActivity.this, helpUrl);
                    
                    mNavigationDrawerFragment.closeDrawer();
                };
            });
        }

        builder.show();
    }

    /**
     * One footer button with two jobs: in FEED it switches to the unapproved list, and in
     * UNAPPROVED_ITEMS it approves every listed item. Any other menu type does nothing.
     */
    public void didTapFeedFooterButton(View view) {
        Session session = Session.getInstance();

        if (session.getMenuType() == MenuType.FEED) {
            // Go to unapproved items.
            session.setMenuType(MenuType.UNAPPROVED_ITEMS, true);
        } else if (session.getMenuType() == MenuType.UNAPPROVED_ITEMS) {
            // In UNAPPROVED_ITEMS, updateMenuContent keeps HomeItemsFragment attached, which is
            // why this field is set at this point.
            mHomeItemsFragment.getFeedItemsFragment().approveAllItems();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        // While the drawer is open only the default menu is built. Otherwise the app flavor picks
        // the builder, and returning true makes the menu show.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            result = super.onCreateOptionsMenu(menu);
        } else {
            if (AppConfig.getInstance().isFamilyApp()) {
                onCreateParentOptionsMenu(menu);
            } else {
                onCreateClassroomOptionsMenu(menu);
            }

            result = true;
        }

        return result;
    }

    private void onCreateParentOptionsMenu(Menu menu) {
        MenuType menuType = Session.getInstance().getMenuType();

        // In the parent app only the activity center has actions. Its notification item opens
        // account settings with the flag to scroll to notification settings.
        if (menuType == MenuType.ACTIVITY_CENTER) {
            getMenuInflater().inflate(R.menu.home_activty_activty_center_menu, menu);

            MenuItem notificationSettings = menu.findItem(R.id.notification_settings);
            notificationSettings.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeActivity.this, AccountSettingsActivity.class);
                    intent.putExtra("SCROLL_TO_NOTIFICATIONS_SETTINGS", true);
                    startActivity(intent);
                }
            });

        }
    }

    private void onCreateClassroomOptionsMenu(Menu menu) {
        MenuType menuType = Session.getInstance().getMenuType();

        // One menu resource per menu type. ADD_ITEM and ACTIVITY_CENTER inflate nothing, so the
        // findItem calls below can return null, and each item is null-checked before use.
        if (menuType == MenuType.FEED || menuType == MenuType.UNAPPROVED_ITEMS || menuType == MenuType.FEED_CALENDAR) {
            getMenuInflater().inflate(R.menu.home_activity_menu, menu);
        } else if (menuType == MenuType.BLOG_ITEMS) {
            getMenuInflater().inflate(R.menu.home_activity_blog_menu, menu);
        } else if (menuType == MenuType.SKILLS_GRID) {
            getMenuInflater().inflate(R.menu.menu_reload_action_bar, menu);
        }

        MenuItem codeShortcutItem = menu.findItem(R.id.code_shortcut_button);
        MenuItem simpleBlogCountItem = menu.findItem(R.id.simple_connected_blog_count_button);
        MenuItem blogCountItem = menu.findItem(R.id.connected_blog_count_button);

        // The class is read once here for the visibility rules. The click listener reads it again
        // at tap time, so it uses whatever class is current then.
        final MCClass classObject = Session.getInstance().getClassObject();

        final View.OnClickListener connectedBlogOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCClass classObject = Session.getInstance().getClassObject();
                BlogController.showConnectedBlogDialog(classObject, HomeActivity.this);
            }
        };

        boolean isBlogEnabled = (classObject.getClassBlogStatus() == ClassBlogStatus.ENABLED);

        // Blog counters show only when the blog feature is visible, the class has at least one
        // connected blog, and its blog is ENABLED. Example: a count of 3 shows "Connected Blogs
        // (3)" on the full item and "3" on the compact one. Failing any condition hides both.
        if (Session.getInstance().isBlogFeatureVisible() && classObject.connectedBlogCount > 0 && isBlogEnabled) {
            if (blogCountItem != null) {
                TextView textView = (TextView) blogCountItem.getActionView().findViewById(R.id.button_title);
                textView.setText(String.format("Connected Blogs (%d)", classObject.connectedBlogCount));
                blogCountItem.setVisible(true);

                blogCountItem.getActionView().setOnClickListener(connectedBlogOnClickListener);
            }

            if (simpleBlogCountItem != null) {
                TextView textView = (TextView) simpleBlogCountItem.getActionView().findViewById(R.id.button_title);
                textView.setText(String.format("%d", classObject.connectedBlogCount));
                simpleBlogCountItem.setVisible(true);

                simpleBlogCountItem.getActionView().setOnClickListener(connectedBlogOnClickListener);
            }
        } else {
            if (blogCountItem != null) {
                blogCountItem.setVisible(false);
            }

            if (simpleBlogCountItem != null) {
                simpleBlogCountItem.setVisible(false);
            }
        }

        // The class-code shortcut is for teachers only. Its label uses the same sign-in-mode test
        // as didTapClassShortcutMenuItem, so the label matches the screen it opens.
        if (codeShortcutItem != null) {
            if (Session.getInstance().isTeacherSession()) {
                TextView textView = (TextView) codeShortcutItem.getActionView().findViewById(R.id.button_title);

                if (classObject.getSignInMode() == MCClass.SignInMode.GOOGLE_OR_EMAIL) {
                    textView.setText("Get Join Code");
                } else {
                    textView.setText("Get Class Code");
                }
                codeShortcutItem.setVisible(true);

                codeShortcutItem.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        didTapClassShortcutMenuItem();
                    }
                });
            } else {
                codeShortcutItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Filter opens the filter screen and add-item switches the session to ADD_ITEM. Any other
        // item goes to super, and its result is returned.
        switch (item.getItemId()) {
            case R.id.filter_feed_button:
                Intent intent = new Intent(this, ClassFilterActivity.class);
                startActivity(intent);
                break;
            case R.id.add_item_button:
                Session.getInstance().setMenuType(MenuType.ADD_ITEM, true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void didTapSendFeedback() {
        String requestAccountURL = "http://help.classfolio.example/hc/en-us/requests/new";
        Utils.openURL(this, requestAccountURL);
    }

    public void didTapFeatureButton(View view) {
        Session currSession = Session.getInstance();
        // Only the QR_CODE feature type does anything; any other type falls through the switch
        // without effect.
        FeatureButton.Type featureType = currSession.getFeatureButton().getFeatureButtonType();

        switch (featureType) {
            case QR_CODE:
                Intent intent = new Intent(this, ScanQRCodeActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void ShowDeviceInfo() {
        DialogUtils.showVersionDeviceDialog(this);
    }

    private void didTapDebug() {
        Intent intent = new Intent(this, DebugActivity.class);
        startActivity(intent);
    }

    private void didTapSignOut() {
    	// Push unregistration runs before logout, while the session is still in place. Finishing
    	// afterwards closes the home screen.
    	if (GCMUtils.isGCMServiceEnabled()) {
    		//unregister device for GCM push notifications.
        	GCMNotificationsManager.getInstance().unregisterFromServer();
    	}
        
        Session.getInstance().logout();
        finish();
    }

    /**
     * Request code used for the add-child flow; onActivityResult matches on it.
     */
    private static final int CREATE_PARENT_ACCOUNT_EMAIL_FOR_NEW_PROFILE_REQUEST_CODE = 104;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result that carries data is handled; cancels and empty results are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == CREATE_PARENT_ACCOUNT_EMAIL_FOR_NEW_PROFILE_REQUEST_CODE && data.hasExtra("ADDED_CHILD")) {
                // Update parent account.
                Person newChild = (Person) data.getSerializableExtra("ADDED_CHILD");

                // The new child is added to the session person's children. The feed then switches
                // to FEED, is filtered to that child, and the session is synchronized with the new
                // list.
                APIObjectList<Person> children = Session.getInstance().getPerson().childrenList;
                children.addObject(newChild);

                // Passes false where the drawer paths pass true, so this switch differs from a
                // drawer tap in that argument.
                Session.getInstance().setMenuType(MenuType.FEED, false);
                Session.getInstance().getFeedFilters().reset(newChild, true);
                Session.getInstance().synchronize();
            }
        }
    }

    private void setupDrawer() {
        // Builds the drawer around the whole window. The decor's first child, which holds the
        // action bar and the content, is moved to index 0 of the drawer's container, and the
        // drawer is added to the decor, so the drawer opens over the action bar too.
        // setContentView must have run first.
        DrawerLayout drawer = (DrawerLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_home, null);

        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View actionBarOverlay = decor.getChildAt(0);
        decor.removeView(actionBarOverlay);
        LinearLayout container = (LinearLayout) drawer.findViewById(R.id.navigation_drawer_container);
        container.addView(actionBarOverlay, 0);

        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View drawerContainer = drawer.findViewById(R.id.navigation_drawer);
        // Top padding equal to the status bar height keeps the drawer list from starting under the
        // status bar.
        drawerContainer.setPadding(0, statusBarHeight,0,0);

        decor.addView(drawer);
    }

    private void setupActionBar() {
        // The title area comes from a custom view; the home icon, default title and home button
        // are turned off. Without an action bar nothing is set up.
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customActionBarView = inflater.inflate(R.layout.home_action_bar_layout, null);

            actionBar.setCustomView(customActionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
            setBackButtonVisible(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    /**
     * Fills the custom action bar from the current session, menu type and feed filters. The title
     * view is updated for the menu type, and the menu button shows the user's name, a count
     * subtitle and a profile photo. It is called again after every fragment swap, filter change
     * and account-settings change.
     */
    public void configureActionBar() {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();

        // Set the menu title (if one exists).
        View view = getActionBar().getCustomView();

        View menuButton = view.findViewById(R.id.menu_button);
        HomeActivityTitleView titleView = (HomeActivityTitleView) view.findViewById(R.id.action_bar_title);
        TextView menuTitleView = (TextView) view.findViewById(R.id.menu_button_title);
        TextView menuSubtitleView = (TextView) view.findViewById(R.id.menu_button_subtitle);
        ImageView menuImageView = (ImageView) view.findViewById(R.id.menu_button_icon);

        Person person = Session.getInstance().getPerson();

        menuButton.setVisibility(View.VISIBLE);

        MenuType menuType = Session.getInstance().getMenuType();

        if (AppConfig.getInstance().isFamilyApp()) {
            // In the family app only FEED, which needs a selected child, and ACTIVITY_CENTER
            // update the title; other menu types leave it as it was.
            if (menuType == MenuType.FEED) {
                Person child = feedFilters.getChild();
                if (child != null) {
                    titleView.updateParentTitle(child);
                }
            } else if (menuType == MenuType.ACTIVITY_CENTER) {
                titleView.updateToActivityCenter();
            }

            if (menuTitleView != null) {
                menuTitleView.setText(person.getDisplayName());
            }

            if (menuSubtitleView != null) {
                // Singular or plural text chosen by the child count: 1 gives "1 child" and 2 gives
                // "2 children".
                menuSubtitleView.setText(StringUtils.getString(person.childrenList.size(), "%d child", "%d children"));
            }

            // The default icon is set first so it shows while the photo loads or if loading fails.
            menuImageView.setImageResource(R.drawable.menu_default_icon);

            menuImageView.setVisibility(View.VISIBLE);
            // Cancels any earlier load aimed at this view, so an older photo cannot replace the
            // one requested next.
            ImageLoader.getInstance().cancelDisplayTask(menuImageView);
            ImageLoader.getInstance().displayImage(person.profilePhotoUrl, menuImageView, mProfilePicOptions);
        } else if (AppConfig.getInstance().isClassroomApp()) {
            MCClass classObject = feedFilters.getClassObject();

            // Add-item mode shows the class title without the student filter or tag; any menu type
            // not named below falls back to the normal feed title.
            if (menuType == MenuType.ADD_ITEM) {
                titleView.updateFeedTitle(classObject, null, null);
            } else if (menuType == MenuType.ACTIVITY_CENTER) {
                titleView.updateToActivityCenter();
            } else if (menuType == MenuType.BLOG_ITEMS) {
                // Shows "Your Blog" for the class's own blog feed and the connected blog's name
                // when a connected blog is selected.
                String blogName = "Your Blog";
                if (feedFilters.isConnectedBlogFeed()) {
                    blogName = feedFilters.getActiveConnectedBlog().name;
                }
                titleView.updateToClassBlogTitle(classObject, blogName, feedFilters.getStudentFilter(), feedFilters.getJournalFeedTag());
            } else if (menuType == MenuType.UNAPPROVED_ITEMS) {
                titleView.updateUnapprovedTitle(feedFilters.getStudentFilter(), feedFilters.getJournalFeedTag());
            } else if (menuType == MenuType.SKILLS_GRID) {
                titleView.updateSkillGridTitle();
            } else {
                titleView.updateFeedTitle(classObject, feedFilters.getStudentFilter(), feedFilters.getJournalFeedTag());
            }

            // A null person means a class account: it gets a fixed title, no subtitle and the
            // shared class icon, and no photo is loaded.
            if (person == null) {
                if (menuTitleView != null) {
                    menuTitleView.setText("Class Account");
                }

                if (menuSubtitleView != null) {
                    menuSubtitleView.setVisibility(View.GONE);
                }

                menuImageView.setImageResource(R.drawable.everyone_icon);
            } else {
                if (menuTitleView != null) {
                    menuTitleView.setText(person.getDisplayName());
                }

                if (menuSubtitleView != null) {
                    menuSubtitleView.setVisibility(View.VISIBLE);

                    // Single-student mode always shows "1 class". Otherwise teachers count classes
                    // they teach and others count classes they attend, so a count of 3 reads "3
                    // classes".
                    if (Session.getInstance().isClassroomSingleStudentMode()) {
                        menuSubtitleView.setText("1 class");
                    } else {
                        int count = 0;

                        if (Session.getInstance().isTeacherSession()) {
                            count = person.teachClassList.size();
                        } else {
                            count = person.attendClassList.size();
                        }

                        menuSubtitleView.setText(StringUtils.getString(count, "%d class", "%d classes"));
                    }
                }

                menuImageView.setImageResource(R.drawable.menu_default_icon);

                menuImageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().cancelDisplayTask(menuImageView);
                ImageLoader.getInstance().displayImage(person.profilePhotoUrl, menuImageView, mProfilePicOptions);
            }
        }
    }

    @Subscribe
    public void handleBadgeEvent(NotificationCountManagerDidRefreshEvent event) {
        BadgeView badgeView = (BadgeView) getActionBar().getCustomView().findViewById(R.id.badge_view);
        badgeView.setBadgeBackgroundColor(Color.RED);

        int badgeCount = NotificationCountManager.getInstance().count();

        if (badgeCount > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(badgeCount));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void handleAccountInfoDidChangeEvent(AccountSettingsDidChangeEvent event) {
        configureActionBar();
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFiltersDidChangeEvent event) {
        // Guava's EventBus also delivers an event to subscribers of its supertypes, so add-item
        // events reach this method too. They are skipped here so only their own handler acts on
        // them.
        if (event instanceof FeedFiltersDidAddItemEvent) {
            // Handled below in it's own handler. Do nothing for now.
        } else {
            Session session = Session.getInstance();

            // A class change resets the menu to the session's default type, but only if it differs
            // from the current one.
            if (event instanceof FeedFiltersClassDidChangeEvent) {
                MenuType defaultMenuType = Session.getInstance().getDefaultMenuType();
                if (session.getMenuType() != defaultMenuType) {
                    session.setMenuType(defaultMenuType, true);
                }
            }

            if (event instanceof FeedFiltersApprovalStatusDidChangeEvent) {
                // The approval status maps to the menu type: APPROVED gives FEED and UNAPPROVED
                // gives UNAPPROVED_ITEMS. Other statuses leave the menu type unchanged.
                if (event.getFilters().getApprovalStatus() == FeedObjectsController.FeedApprovalStatus.APPROVED) {
                    session.setMenuType(MenuType.FEED, false);
                } else if (event.getFilters().getApprovalStatus() == FeedObjectsController.FeedApprovalStatus.UNAPPROVED) {
                    session.setMenuType(MenuType.UNAPPROVED_ITEMS, false);
                }
            }
            if (event instanceof FeedFiltersBlogIdDidChangeEvent) {
                if (event.getFilters().isBlogFeed()) {
                    session.setMenuType(MenuType.BLOG_ITEMS, false);
                }
            }

            // Read after the possible changes above. A fetch runs only for the three feed types,
            // because only they show HomeItemsFragment.
            MenuType menuType = session.getMenuType();

            if (menuType == MenuType.FEED || menuType == MenuType.UNAPPROVED_ITEMS || menuType == MenuType.BLOG_ITEMS) {
                showItems(event.getFilters());
            }

            // The options menu and action bar are refreshed for every filter change except
            // add-item events.
            invalidateOptionsMenu();
            configureActionBar();
        }
    }

    @Subscribe
    public void handleEvent(ClassSettingsDidChangeEvent event) {
        // Only a change to connected blogs triggers a count refresh; other class-setting changes
        // are ignored here.
        if (event.connectedBlogsHaveChanged) {
            refreshConnectedBlogCountIfNecessary();
        }
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFiltersDidAddItemEvent event) {
        // After an item is added, the screen returns to the main feed, and the menu and title are
        // rebuilt for it.
        Session.getInstance().setMenuType(MenuType.FEED, false);
        invalidateOptionsMenu();
        configureActionBar();
    }

    @Subscribe
    public void handleSessionDidLogoutEvent(SessionDidExpireEvent event) {
        // Shows the expiry error, then opens the welcome screen with CLEAR_TOP so activities above
        // an existing welcome screen are cleared.
        Toast.makeText(this, event.error.getErrorMessage(), Toast.LENGTH_LONG).show();
        // Send user to welcome page.
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showItems(FeedFilters feedFilters) {
        // The fetch is skipped when the inner feed fragment does not exist yet; the true argument
        // is passed through to fetchItems.
        if (mHomeItemsFragment.getFeedItemsFragment() != null) {
            mHomeItemsFragment.getFeedItemsFragment().fetchItems(feedFilters, true);
        }
    }

    private void restoreFragments() {
        // Each lookup returns null when that fragment was not restored, which updateMenuContent
        // reads as "not attached".
        mHomeItemsFragment = (HomeItemsFragment) getFragmentManager().findFragmentByTag(HOME_ITEMS_FRAGMENT_TAG);
        mActivityCenterFragment = (AbstractActivityCenterFragment) getFragmentManager().findFragmentByTag(ACTIVITY_CENTER_FRAGMENT_TAG);
        mAddItemsFragment = (AddItemsFragment) getFragmentManager().findFragmentByTag(ADD_ITEMS_FRAGMENT_TAG);
        mSkillsGridFragment = (SkillsGridFragment) getFragmentManager().findFragmentByTag(SKILLS_GRID_FRAGMENT_TAG);
        mCalendarItemsFragment = (CalendarItemsFragment) getFragmentManager().findFragmentByTag(CALENDAR_ITEMS_FRAGMENT_TAG);
    }

    protected void updateMenuContent(MenuType menuType) {
        // Each case removes the four other fragments and adds the target one only if it is
        // missing, all in one transaction. The fields are nulled as the fragments are removed, so
        // at most one stays set. commitAllowingStateLoss lets this run after state has been saved,
        // for example from an event handler.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        switch (menuType) {
            case BLOG_ITEMS:
            case UNAPPROVED_ITEMS:
            case FEED:
                if (mAddItemsFragment != null) {
                    transaction.remove(mAddItemsFragment);
                    mAddItemsFragment = null;
                }

                if (mCalendarItemsFragment != null) {
                    transaction.remove(mCalendarItemsFragment);
                    mCalendarItemsFragment = null;
                }

                if (mActivityCenterFragment != null) {
                    transaction.remove(mActivityCenterFragment);
                    mActivityCenterFragment = null;
                }

                if (mSkillsGridFragment != null) {
                    transaction.remove(mSkillsGridFragment);
                    mSkillsGridFragment = null;
                }

                if (mHomeItemsFragment == null) {
                    mHomeItemsFragment = new HomeItemsFragment();
                    transaction.add(R.id.fragment_container, mHomeItemsFragment, HOME_ITEMS_FRAGMENT_TAG);
                }

                break;
            case ADD_ITEM:
                if (mHomeItemsFragment != null) {
                    transaction.remove(mHomeItemsFragment);
                    mHomeItemsFragment = null;
                }

                if (mCalendarItemsFragment != null) {
                    transaction.remove(mCalendarItemsFragment);
                    mCalendarItemsFragment = null;
                }

                if (mActivityCenterFragment != null) {
                    transaction.remove(mActivityCenterFragment);
                    mActivityCenterFragment = null;
                }

                if (mSkillsGridFragment != null) {
                    transaction.remove(mSkillsGridFragment);
                    mSkillsGridFragment = null;
                }

                if (mAddItemsFragment == null) {
                    mAddItemsFragment = new AddItemsFragment();
                    transaction.add(R.id.fragment_container, mAddItemsFragment, ADD_ITEMS_FRAGMENT_TAG);
                }

                break;
            case SKILLS_GRID:
                if (mHomeItemsFragment != null) {
                    transaction.remove(mHomeItemsFragment);
                    mHomeItemsFragment = null;
                }

                if (mCalendarItemsFragment != null) {
                    transaction.remove(mCalendarItemsFragment);
                    mCalendarItemsFragment = null;
                }

                if (mActivityCenterFragment != null) {
                    transaction.remove(mActivityCenterFragment);
                    mActivityCenterFragment = null;
                }

                if (mAddItemsFragment != null) {
                    transaction.remove(mAddItemsFragment);
                    mAddItemsFragment = null;
                }

                if (mSkillsGridFragment == null) {
                    mSkillsGridFragment = new SkillsGridFragment();
                    transaction.add(R.id.fragment_container, mSkillsGridFragment, SKILLS_GRID_FRAGMENT_TAG);
                }
                break;
            case FEED_CALENDAR:
                if (mHomeItemsFragment != null) {
                    transaction.remove(mHomeItemsFragment);
                    mHomeItemsFragment = null;
                }

                if (mAddItemsFragment != null) {
                    transaction.remove(mAddItemsFragment);
                    mAddItemsFragment = null;
                }

                if (mActivityCenterFragment != null) {
                    transaction.remove(mActivityCenterFragment);
                    mActivityCenterFragment = null;
                }

                if (mSkillsGridFragment != null) {
                    transaction.remove(mSkillsGridFragment);
                    mSkillsGridFragment = null;
                }

                if (mCalendarItemsFragment == null) {
                    mCalendarItemsFragment = new CalendarItemsFragment();
                    transaction.add(R.id.fragment_container, mCalendarItemsFragment, CALENDAR_ITEMS_FRAGMENT_TAG);
                }
                break;
            case ACTIVITY_CENTER:
                if (mHomeItemsFragment != null) {
                    transaction.remove(mHomeItemsFragment);
                    mHomeItemsFragment = null;
                }

                if (mAddItemsFragment != null) {
                    transaction.remove(mAddItemsFragment);
                    mAddItemsFragment = null;
                }

                if (mCalendarItemsFragment != null) {
                    transaction.remove(mCalendarItemsFragment);
                    mCalendarItemsFragment = null;
                }

                if (mSkillsGridFragment != null) {
                    transaction.remove(mSkillsGridFragment);
                    mSkillsGridFragment = null;
                }

                if (mActivityCenterFragment == null) {
                    // The activity-center variant follows the session type, checked in this order:
                    // parent, then teacher, then student or single-student mode.
                    Session session = Session.getInstance();

                    if (session.isParentSession()) {
                        mActivityCenterFragment = new ParentActivityCenterFragment();
                    } else if (session.isTeacherSession()) {
                        mActivityCenterFragment = new TeacherActivityCenterFragment();
                    } else if (session.isStudentSession() || session.isClassroomSingleStudentMode()) {
                        mActivityCenterFragment = new StudentActivityCenterFragment();
                    } else {
                        // A session matching none of the types throws IllegalStateException here,
                        // before anything is added.
                        Preconditions.checkState(false);
                    }

                    transaction.add(R.id.fragment_container, mActivityCenterFragment, ACTIVITY_CENTER_FRAGMENT_TAG);
                }
                break;
            case UNKNOWN:
                // UNKNOWN throws before any commit, so the transaction for it is never applied.
                throw new RuntimeException();
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.commitAllowingStateLoss();

        // After each swap the menu and action bar are rebuilt, because both depend on the menu
        // type.
        invalidateOptionsMenu();
        configureActionBar();
    }

    private boolean isFeedMenuType(MenuType menuType) {
        // The feed group is BLOG_ITEMS, FEED and UNAPPROVED_ITEMS; every other type returns false.
        boolean isFeed = false;

        switch (menuType) {
            case BLOG_ITEMS:
            case FEED:
            case UNAPPROVED_ITEMS:
                isFeed = true;
                break;
        }

        return isFeed;
    }

    private void checkEmptyClass() {
        // Reads the teacher's class list from the session person. An empty list opens the
        // no-classes screen on top of this one.
        if (Session.getInstance().getPerson().teachClassList.isEmpty()) {
            Intent intent = new Intent(this, NoClassesActivity.class);
            startActivity(intent);
        }
    }

    private void promotRatingIfNecessary() {
        // Only teacher and parent sessions are tracked. The dialog may appear after 10 days
        // installed and 10 launches, with reminders 1 day apart; monitor records the launch before
        // the conditions are checked.
        SessionType sessionType = Session.getInstance().getSessionType();
        boolean isValidSession = sessionType == Session.SessionType.TEACHER || sessionType == Session.SessionType.PARENT;

        if (isValidSession) {
            AppRate.with(this)
                    .setInstallDays(10)
                    .setLaunchTimes(10)
                    .setRemindInterval(1)
                    .setShowLaterButton(true)
                    .setDebug(false)
                    .setTitle(R.string.rating_dialog_title)
                    .monitor();

            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    private void versionCheck() {
        // Gated by a string resource; the check runs only when that resource reads exactly "true".
        if (getResources().getString(R.string.perform_verison_check).equals("true")) {
            mVersionCheckAPICallback = new APICallback<VersionCheckResponse>() {
                @Override
                public void success(final VersionCheckResponse versionCheckResponse) {
                    // Soft and hard updates both show a dialog that cannot be cancelled by back or
                    // outside taps. A soft update adds an "OK" button, and its update button also
                    // dismisses. A hard update has only the update button, which opens the URL and
                    // leaves the dialog up. Other results do nothing.
                    switch (versionCheckResponse.getResult()) {
                        case SOFT_UPDATE:
                        case HARD_UPDATE:
                            final MaterialDialog materialDialog = new MaterialDialog(HomeActivity.this);
                            materialDialog.setTitle(versionCheckResponse.alertTitle);
                            materialDialog.setMessage(versionCheckResponse.alertMessage);
                            materialDialog.setCancellable(false);
                            materialDialog.setCanceledOnTouchOutside(false);
                            
                            if (versionCheckResponse.getResult() == VersionCheckResponse.VersionCheckResult.SOFT_UPDATE) {
                                materialDialog.setNegativeButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        materialDialog.dismiss();
                                    }
                                });
                            }

                            materialDialog.setPositiveButton(versionCheckResponse.alertUpdateButtonTitle, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.openURL(HomeActivity.this, versionCheckResponse.url);

                                    if (versionCheckResponse.getResult() == VersionCheckResult.SOFT_UPDATE) {
                                        materialDialog.dismiss();
                                    }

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

            // The callback is stored before the call so lifecycle methods can cancel it while the
            // request is pending.
            NetworkAdaptor.versionCheck(mVersionCheckAPICallback);
        }
    }

    private void didTapClassShortcutMenuItem() {
        // GOOGLE_OR_EMAIL classes open the join-code screen; every other sign-in mode opens the
        // class-code screen.
        if (Session.getInstance().getClassObject().getSignInMode() == MCClass.SignInMode.GOOGLE_OR_EMAIL) {
            Intent intent = new Intent(this, GetJoinCodeActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, GetClassCodeActivity.class);
            startActivity(intent);
        }
    }

    private void refreshConnectedBlogCountIfNecessary() {
        // Gated by a boolean resource. The class is captured at request time, so the result
        // updates that class even if the session has moved on.
        if (this.getResources().getBoolean(R.bool.show_connected_blog_count_in_home_activity)) {
            final MCClass classObject = Session.getInstance().getClassObject();
            NetworkAdaptor.getConnectedBlogsCount(classObject.classId, new APICallback<ConnectedBlogsCountResponse>() {
                @Override
                public void success(ConnectedBlogsCountResponse connectedBlogsCountResponse) {
                    // The session is updated only when the count differs. Example: stored 2 and
                    // fetched 3 updates, synchronizes and rebuilds the menu, while 3 and 3 changes
                    // nothing.
                    if (classObject.connectedBlogCount != connectedBlogsCountResponse.count) {
                        classObject.connectedBlogCount = connectedBlogsCountResponse.count;
                        Session.getInstance().synchronize();
                        invalidateOptionsMenu();
                    }
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    // Nothing to do
                }
            });
        }
    }
    
}
