/*
 * Abstract activity that fills the navigation drawer for class-based sessions: the header shows
 * the user's photo, name and subtitle through a presenter over the shared Drawer model, and the
 * list shows one action row followed by class names chosen by session type. Dashboard data is
 * fetched on create, on pull-to-refresh and on a reload event, and event-bus handlers rebuild the
 * list, refresh badge counts and end the refresh spinner. It also builds the settings popup and
 * footer buttons, and sets the toolbar's left button title, subtitle and icon from the session.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ScanQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.debug.DebugActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassDrawerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.model.Drawer;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.ClassDrawerPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.DrawerPresenter;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.RecyclerAdapterPresenter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public abstract class ClassDrawerActivity extends DrawerBaseActivity implements DrawerHeader, RecyclerAdapterPresenter {
    private static final String LOG_TAG = "ClassDrawerActivity";
    private ClassDrawerAdapter adapter;
    /**
     * Handle of the dashboard request in flight, kept so onDestroy can cancel it.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private DrawerPresenter mDrawerPresenter;
    /**
     * Set after the session has merged a dashboard answer; it is not cleared here.
     */
    protected boolean mHasLoadedDashboardInfoFromServer;
    private ImageView mHeaderProfileImage;
    private TextView mHeaderSubLabel;
    private TextView mHeaderUserName;
    private TextView mHelpFooterButton;
    /**
     * True from just before the session merges a dashboard answer until the merge is done.
     */
    protected boolean mIgnoreSessionDidRefreshEvent;
    private PtrFrameLayout mPtrFrameLayout;
    private TextView mScanQRFooterButton;
    private ImageView mSettingsButton;

    /**
     * Builds the row labels: one action row, then class names. A teacher with classes A and B gets
     * [create-class label, A, B]; a student gets the add-class label and attended classes; any
     * other session gets a switch-student or sign-out row plus the current class name only. The
     * list is also pushed into the presenter before it is returned for the adapter.
     */
    private List<String> createItemsList() {
        List<MCClass> classList;
        List<String> mListData = new ArrayList();
        Person person = Session.getInstance().getPerson();
        if (Session.getInstance().isTeacherSession()) {
            mListData.add(getString(R.string.teacher_create_new_class));
            classList = person.getSortedTeachClassList();
        } else if (Session.getInstance().isStudentSession()) {
            mListData.add(getString(R.string.student_add_class));
            classList = person.getSortedAttendClassList();
        } else {
            // Switch-student replaces sign-out only when the feature flag is on and the session is
            // one-to-one.
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("1-to-1-sign-in-student-switcher") && Session.getInstance().isOneToOneSession()) {
                mListData.add(getString(R.string.switch_student));
            } else {
                mListData.add(getString(R.string.sign_out));
            }
            mListData.add(Session.getInstance().getClassObject().name);
            classList = null;
        }
        if (classList != null) {
            for (MCClass mCClass : classList) {
                mListData.add(mCClass.name);
            }
        }
        this.mDrawerPresenter.setDrawerListData(mListData);
        return mListData;
    }

    /**
     * Shows the error and stops the pull-to-refresh spinner; on success the spinner is stopped in
     * didLoadDashboardInfo instead.
     */
    private void didFailToLoadDashboardInfo(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
        this.mPtrFrameLayout.refreshComplete();
    }

    /**
     * Runs after a session refresh or a badge refresh event: redraws the rows and badge, asks the
     * count manager to push badge updates for the current class, then ends the spinner.
     */
    private void didLoadDashboardInfo() {
        updateDrawerWithNewData();
        String id = Session.getInstance().getClassObject().id();
        ClassNotificationCountManager.getInstance().pushOnBadgeCountUpdateEventsForClassId(id);
        this.mPtrFrameLayout.refreshComplete();
    }

    private void setHelpFooterButton() {
        this.mHelpFooterButton = (TextView) findViewById(R.id.view_family_drawer_footer_help);
        this.mHelpFooterButton.setOnClickListener(onClickEvent -> Utils.openURL(this, "https://help.example/"));
    }

    private void setScanQRFooterButton() {
        this.mScanQRFooterButton = (TextView) findViewById(R.id.view_family_drawer_footer_scan_qr);
        this.mScanQRFooterButton.setOnClickListener(onClickEvent -> {
            Intent intent = new Intent(this, ScanQRCodeActivity.class);
            startActivity(intent);
        });
    }

    /**
     * The popup is built anew on each tap, so its menu matches the session type at that moment.
     */
    private void setSettingsButtonOnClickListener() {
        this.mSettingsButton.setOnClickListener(onClickEvent -> {
            PopupMenu popupMenu = new PopupMenu(onClickEvent.getContext(), mSettingsButton);
            if (Session.getInstance().isTeacherSession()) {
                popupMenu.getMenuInflater().inflate(R.menu.teacher_menu_settings, popupMenu.getMenu());
            } else if (Session.getInstance().isStudentSession()) {
                popupMenu.getMenuInflater().inflate(R.menu.email_student_menu_settings, popupMenu.getMenu());
            } else {
                popupMenu.getMenuInflater().inflate(R.menu.qr_student_menu_settings, popupMenu.getMenu());
            }
            // findItem returns null when the inflated menu has no sign-out item; when it has one,
            // the span runs from 0 to the title's length, painting the whole title red.
            MenuItem findItem = popupMenu.getMenu().findItem(R.id.action_sign_out);
            if (findItem != null) {
                SpannableString spannableString = new SpannableString(findItem.getTitle());
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), 0);
                findItem.setTitle(spannableString);
            }
            // The debug entry is added only in non-release builds.
            if (!Utils.isReleaseBuild()) {
                popupMenu.getMenu().add(R.string.debug_settings_menu_item);
            }
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    // Items added with Menu.add(int) get item id Menu.NONE, which is 0, so this
                    // case catches the debug entry added above.
                    case 0:
                        Intent intent = new Intent(onClickEvent.getContext(), DebugActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.action_contact_support:
                        Utils.openURL(this, "https://help.example/");
                        break;
                    case R.id.action_device_info:
                        DialogUtils.showVersionDeviceDialog(this);
                        break;
                    case R.id.action_privacy_center:
                        Utils.openURL(this, "https://web.example/privacy");
                        break;
                    case R.id.action_settings:
                        Intent settingsIntent = new Intent(onClickEvent.getContext(), AccountSettingsActivity.class);
                        startActivity(settingsIntent);
                        break;
                    case R.id.action_sign_out:
                        didTapSignOut();
                        break;
                }
                // Returning true marks every click, matched or not, as handled.
                return true;
            });
            popupMenu.show();
        });
    }

    /**
     * Attaches this activity as header and hands the presenter the current session person; called
     * on each resume so changes made elsewhere show up.
     */
    private void updateDrawerPresenter() {
        this.mDrawerPresenter.setDrawerHeaderView(this);
        this.mDrawerPresenter.setAuthenticatedUser(Session.getInstance().getPerson());
        this.mDrawerPresenter.loadDrawerHeaderWithSessionData();
    }

    /**
     * Redraws the existing rows and sets the toolbar badge to the class notification count;
     * rebuilding the rows is loadDrawerRecyclerView's job.
     */
    private void updateDrawerWithNewData() {
        this.adapter.notifyDataSetChanged();
        setToolbarBadgeView(ClassNotificationCountManager.getInstance().count());
    }

    /**
     * Shared-device classroom sessions show the class icon in the header instead of a user photo;
     * name and subtitle are read back from the presenter in both cases.
     */
    private void updateUI() {
        Session session = Session.getInstance();
        if (session.isClassroomSharedDeviceSession()) {
            ImageUtils.setClassIconWithClass(this.mHeaderProfileImage, session.getClassObject());
        } else {
            displayUserProfileImage(this.mDrawerPresenter.getUserIconStringUri());
        }
        displayAuthenticatedUserName(this.mDrawerPresenter.getAuthenticatedUserName());
        displayHeaderSubtitle(this.mDrawerPresenter.getDrawerHeaderSubtitle());
        updateDrawerWithNewData();
    }

    public void didTapSignOut() {
        AppUtils.signOut(this);
    }

    @Override
    public void displayAuthenticatedUserName(String userName) {
        this.mHeaderUserName.setText(this.mDrawerPresenter.getAuthenticatedUserName());
    }

    @Override
    public void displayHeaderSubtitle(String subtitle) {
        this.mHeaderSubLabel.setText(this.mDrawerPresenter.getDrawerHeaderSubtitle());
    }

    @Override
    public void displayUserProfileImage(String uriString) {
        ImageUtils.loadCircleImage(this, uriString, this.mHeaderProfileImage);
    }

    /**
     * Starts a dashboard refresh through the session; the success path here only updates the two
     * flags, and redrawing happens in the event-bus handlers below.
     */
    protected void fetchDashboardInfo() {
        this.mApiCallback = Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                didFailToLoadDashboardInfo(error);
            }

            @Override
            public void sessionDidMergeDashboardInfo() {
                mIgnoreSessionDidRefreshEvent = false;
                mHasLoadedDashboardInfoFromServer = true;
            }

            @Override
            public void sessionWillMergeDashboardInfo() {
                mIgnoreSessionDidRefreshEvent = true;
            }
        });
    }

    /**
     * Guava's EventBus picks handlers by parameter type, so each subscribed method here, including
     * the two handleBadgeEvent overloads, runs only for its own event class.
     */
    @Subscribe
    public void handleAccountSettingsDidChangeEvent(AccountSettingsActivity.AccountSettingsDidChangeEvent accountSettingsDidChangeEvent) {
        // Refreshes the toolbar title and icon, then hands the presenter the session's updated
        // person.
        updateToolbarLeftButtonContent();
        this.mDrawerPresenter.setAuthenticatedUser(Session.getInstance().getPerson());
    }

    @Subscribe
    public void handleBadgeEvent(AbstractNotificationCountManager.NotificationCountManagerDidRefreshEvent notificationCountManagerDidRefreshEvent) {
        // A badge-count refresh takes the same path as a loaded dashboard, including ending the
        // spinner.
        didLoadDashboardInfo();
    }

    @Subscribe
    public void handleDrawerMenuShouldReloadEvent(DrawerMenuShouldReloadEvent drawerMenuShouldReloadEvent) {
        fetchDashboardInfo();
    }

    @Override
    @Subscribe
    public void handleSessionRefresh(Session.SessionDidRefreshEvent sessionDidRefreshEvent) {
        // After the base class's handler runs, rebuilds the adapter from fresh session data, then
        // refreshes counts and the toolbar.
        super.handleSessionRefresh(sessionDidRefreshEvent);
        loadDrawerRecyclerView();
        didLoadDashboardInfo();
        updateToolbarLeftButtonContent();
    }

    @Override
    public void loadDrawerRecyclerView() {
        // A new adapter is made on each load because createItemsList builds a fresh list; binding
        // replaces the previous adapter.
        this.adapter = new ClassDrawerAdapter(createItemsList());
        bindRecyclerDataAdapter(this.adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the join-class request code trigger the rebuild; other results are
        // ignored.
        if (requestCode == Constants.REQUEST_CODE_JOIN_CLASS_RESULT) {
            loadDrawerRecyclerView();
            updateToolbarLeftButtonContent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created first because the header and list steps below go through it.
        this.mDrawerPresenter = new ClassDrawerPresenterImpl(Session.getInstance(), this, Drawer.getInstance());
        this.mHeaderUserName = (TextView) findViewById(R.id.drawer_header_user_name);
        this.mHeaderSubLabel = (TextView) findViewById(R.id.drawer_header_app_name);
        this.mHeaderProfileImage = (ImageView) findViewById(R.id.drawer_header_user_icon);
        this.mSettingsButton = (ImageView) findViewById(R.id.drawer_header_settings);
        setSettingsButtonOnClickListener();
        setScanQRFooterButton();
        // The help footer is wired only for teachers; other sessions hide it.
        if (Session.getInstance().isTeacherSession()) {
            setHelpFooterButton();
        } else {
            findViewById(R.id.view_family_drawer_footer_help).setVisibility(View.GONE);
        }
        this.mDrawerPresenter.setDrawerHeaderView(this);
        this.mDrawerPresenter.loadDrawerHeaderWithDefaultValues();
        // The refresh layout must be found before the first fetch, since both fetch outcomes end
        // in refreshComplete on it.
        this.mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.drawer_material_style_ptr_frame);
        // Pulling down fetches the dashboard again; the function returns null because its result
        // type is Void.
        PullToRefreshFragmentUtils.setup(this, this.mDrawerList, this.mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout ptrFrameLayout) {
                ClassDrawerActivity.this.fetchDashboardInfo();
                return null;
            }
        });
        fetchDashboardInfo();
        // The list is built from the session data already held, without waiting for the fetch.
        loadDrawerRecyclerView();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending dashboard request, if one was started, before the activity goes
        // away.
        if (this.mApiCallback != null) {
            this.mApiCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDrawerPresenter();
        updateUI();
    }

    @Override
    public void setDrawerDefaultValues() {
        // Writes the default strings into the presenter rather than into the views; updateUI later
        // reads them back for display.
        this.mDrawerPresenter.setAuthenticatedUserDisplayName(getString(R.string.default_auth_user));
        this.mDrawerPresenter.setDrawerHeaderSubtitle(getString(R.string.drawer_header_default_subtitle));
    }

    /**
     * The title is the fixed classroom label or the person's display name. The subtitle is a
     * session label, " - " and a class-count phrase: a teacher with 3 classes gets the multi-class
     * string formatted with 3, one class or a classroom session gets the single-class string, and
     * a session of none of the three types gets count 0, no label and the plural form.
     */
    protected void updateToolbarLeftButtonContent() {
        CharSequence title;
        Session session = Session.getInstance();
        Person person = session.getPerson();
        if (session.isClassroomSession()) {
            title = new StringBuilder(getString(R.string.activity_class_main_appbar_header_title_classroom_session));
        } else {
            title = new StringBuilder(session.getPerson().getDisplayName());
        }
        StringBuilder subtitle = new StringBuilder();
        int classCount = 0;
        if (session.isStudentSession()) {
            subtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_student_session));
            classCount = person.attendClassList.size();
        } else if (session.isTeacherSession()) {
            subtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_teacher_session));
            classCount = person.teachClassList.size();
        } else if (session.isClassroomSession()) {
            subtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_student_session));
            classCount = 1;
        }
        subtitle.append(" - ");
        if (classCount == 1) {
            subtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_single_class));
        } else {
            subtitle.append(getString(R.string.activity_class_main_appbar_header_subtitle_mult_classes, classCount));
        }
        // With bottom tabs the toolbar texts are hidden, so the built title and subtitle go
        // unused.
        if (AppUtils.isBottomTabLayout(this)) {
            setToolbarLeftButtonTitlesHidden(true);
        } else {
            setToolbarLeftButtonTitle(title.toString());
            setToolbarLeftButtonSubtitle(subtitle.toString());
        }
        // Shared-device classroom sessions use the class icon, in full on tablets and as a circle
        // with a 1 dp border on phones; otherwise the person's photo is shown.
        if (session.isClassroomSharedDeviceSession()) {
            if (AppUtils.isTablet(this)) {
                ImageUtils.setClassIconWithClass(getToolbarLeftButtonIcon(), session.getClassObject());
            } else {
                ImageUtils.getCircleImageWithBorder(getToolbarLeftButtonIcon(), session.getClassObject().iconUrl, DimensionUtils.dpToPixels(this, 1.0f));
            }
        } else {
            setToolbarLeftIconUri(person.profilePhotoUrl);
        }
    }

    /**
     * Reacts to total toolbar badge changes by redrawing rows and badge only, without ending the
     * refresh.
     */
    @Subscribe
    public void handleBadgeEvent(AbstractNotificationCountManager.TotalToolbarBadgeCountChangeEvent totalToolbarBadgeCountChangeEvent) {
        updateDrawerWithNewData();
    }

    /**
     * Posting this event makes the activity fetch dashboard data again.
     */
    public static class DrawerMenuShouldReloadEvent {
    }
}
