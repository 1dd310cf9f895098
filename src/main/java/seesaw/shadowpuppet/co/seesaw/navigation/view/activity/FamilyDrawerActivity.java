/*
 * Abstract drawer activity that builds a navigation drawer's header, item list, footer buttons and
 * settings popup, and feeds the header through a DrawerPresenter. onCreate creates the presenter
 * from the Session and Drawer singletons, looks up the header and footer views, attaches click
 * listeners, loads default header values and then the drawer list. onResume points the presenter
 * back at this activity, reloads session data and pushes the image, name and subtitle into the
 * header views. An account-settings event refreshes the toolbar's left button and gives the
 * presenter the session's current person.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ScanQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.debug.DebugActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyDrawerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.model.Drawer;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.DrawerPresenter;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.FamilyDrawerPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.RecyclerAdapterPresenter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

/**
 * This abstract class view executes all the behaviours necessary by a FamilyDrawerActivity
 */
public abstract class FamilyDrawerActivity extends DrawerBaseActivity implements
        DrawerHeader,
        RecyclerAdapterPresenter {
    /**
     * Created in onCreate; every display and update method below reads from it, so none of them
     * may run before onCreate.
     */
    private DrawerPresenter mDrawerPresenter;
    private TextView mHelpFooterButton;
    private TextView mHeaderSubLabel;
    private TextView mHeaderUserName;
    private ImageView mHeaderProfileImage;
    private ImageView mSettingsButton;
    private TextView mScanQRFooterButton;
    private static final String LOG_TAG = "FamilyDrawerActivity";

    /**
     * Builds a fixed two-entry list from string resources and passes the same list object to the
     * presenter and back to the caller. Arrays.asList gives a fixed-size list, so entries can be
     * replaced but not added or removed.
     */
    private List<String> createItemsList() {
        final List<String> itemList = Arrays.asList(getString(R.string.add_child), getString(R.string.account_settings));
        mDrawerPresenter.setDrawerListData(itemList);
        return itemList;
    }

    private void setHelpFooterButton() {
        mHelpFooterButton = (TextView) findViewById(R.id.view_family_drawer_footer_help);
        mHelpFooterButton.setOnClickListener(v -> Utils.openURL(this, "https://help.app.example/"));
    }

    private void setScanQRFooterButton() {
        mScanQRFooterButton = (TextView) findViewById(R.id.view_family_drawer_footer_scan_qr);
        mScanQRFooterButton.setOnClickListener(v -> startActivity(new Intent(FamilyDrawerActivity.this, ScanQRCodeActivity.class)));
    }

    /**
     * Builds a new PopupMenu on every tap, anchored to the settings icon, so the red title and the
     * debug entry are set up fresh each time.
     */
    private void setSettingsButtonOnClickListener() {
        mSettingsButton.setOnClickListener(v -> {
            final PopupMenu popup = new PopupMenu(v.getContext(), mSettingsButton);

            MenuInflater inflate = popup.getMenuInflater();

            inflate.inflate(R.menu.parent_menu_settings, popup.getMenu());

            MenuItem item = popup.getMenu().findItem(R.id.action_sign_out);
            SpannableString spannableString = new SpannableString(item.getTitle());
            // The span covers the whole title, from 0 to its length, so the entire sign-out label
            // is drawn in red.
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), 0);
            item.setTitle(spannableString);

            if (!Utils.isReleaseBuild()) {
                // Menu.add with only a title resource gives the item id 0 (Menu.NONE), which is
                // what the case 0 branch below matches.
                popup.getMenu().add(R.string.debug_settings_menu_item);
            }

            popup.setOnMenuItemClickListener(item1 -> {
                switch (item1.getItemId()) {
                    case R.id.action_privacy_center: {
                        Utils.openURL(FamilyDrawerActivity.this, "https://web.app.example/privacy");
                        break;
                    }
                    case R.id.action_device_info: {
                        DialogUtils.showVersionDeviceDialog(FamilyDrawerActivity.this);
                        break;
                    }
                    case R.id.action_settings: {
                        startActivity(new Intent(v.getContext(), AccountSettingsActivity.class));
                        break;
                    }
                    case 0: { // debug
                        startActivity(new Intent(v.getContext(), DebugActivity.class));
                        break;
                    }
                    case R.id.action_sign_out: {
                        didTapSignOut();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Returns true for every item, the default branch included, so each click counts
                // as handled.
                return true;
            });

            popup.show();
        });
    }

    public void didTapSignOut() {
        AppUtils.signOut(FamilyDrawerActivity.this);
    }

    @Override
    public void displayAuthenticatedUserName(final String name) {
        // The shown text is read back from the presenter's current value.
        mHeaderUserName.setText(mDrawerPresenter.getAuthenticatedUserName());
    }

    @Override
    public void displayHeaderSubtitle(final String subtitle) {
        // Like the user name, the subtitle text comes from the presenter.
        mHeaderSubLabel.setText(mDrawerPresenter.getDrawerHeaderSubtitle());
    }

    @Override
    public void displayUserProfileImage(String uri) {
        ImageUtils.loadCircleImage(this, uri, mHeaderProfileImage);
    }

    /**
     * Guava EventBus calls this for each posted AccountSettingsDidChangeEvent while this object is
     * registered with the bus.
     */
    @Subscribe
    public void handleAccountSettingsDidChangeEvent(AccountSettingsActivity.AccountSettingsDidChangeEvent event) {

        updateToolbarLeftButtonContent();
        // Runs after the toolbar update, so the toolbar shows the session person before the
        // presenter gets it.
        mDrawerPresenter.setAuthenticatedUser(Session.getInstance().getPerson());
    }

    @Override
    public void loadDrawerRecyclerView() {
        // The list built here also goes to the presenter inside createItemsList, so the adapter
        // and the presenter get the same list object.
        final List<String> items = createItemsList();
        final FamilyDrawerAdapter adapter = new FamilyDrawerAdapter(items);
        bindRecyclerDataAdapter(adapter);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views below must be found before the listener setters run, because each setter
        // dereferences its view field.
        mDrawerPresenter = new FamilyDrawerPresenterImpl(Session.getInstance(), Drawer.getInstance());

        mHeaderUserName = (TextView) findViewById(R.id.drawer_header_user_name);
        mHeaderSubLabel = (TextView) findViewById(R.id.drawer_header_app_name);
        mHeaderProfileImage = (ImageView) findViewById(R.id.drawer_header_user_icon);
        mSettingsButton = (ImageView) findViewById(R.id.drawer_header_settings);
        setSettingsButtonOnClickListener();
        setScanQRFooterButton();
        setHelpFooterButton();

        // The header view is attached before the defaults are loaded, so the presenter has a view
        // to report to.
        mDrawerPresenter.setDrawerHeaderView(this);
        mDrawerPresenter.loadDrawerHeaderWithDefaultValues();

        loadDrawerRecyclerView();

        // when they tap the new button, and open the left drawer, for parent mode
        setToolbarProfileButtonListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattached on every resume, then filled from session data, so edits made in other
        // screens appear when the user comes back.
        mDrawerPresenter.setDrawerHeaderView(this);
        mDrawerPresenter.loadDrawerHeaderWithSessionData();
        displayUserProfileImage(mDrawerPresenter.getUserIconStringUri());
        displayAuthenticatedUserName(mDrawerPresenter.getAuthenticatedUserName());
        displayHeaderSubtitle(mDrawerPresenter.getDrawerHeaderSubtitle());
    }

    @Override
    public void setDrawerDefaultValues() {
        // Takes the placeholder name and subtitle from string resources and stores them in the
        // presenter, not directly in the views.
        final String defaultAuthUser = getString(R.string.default_auth_user);
        mDrawerPresenter.setAuthenticatedUserDisplayName(defaultAuthUser);

        final String defaultHeaderSubtitle = getString(R.string.drawer_header_default_subtitle);
        mDrawerPresenter.setDrawerHeaderSubtitle(defaultHeaderSubtitle);

    }

    /**
     * Switches the left toolbar button into profile mode and fills it from the session's current
     * person.
     */
    public void updateToolbarLeftButtonContent() {

        setToolbarLeftButtonMode(ToolbarBaseActivity.ToolbarLeftButtonMode.PROFILE_BUTTON);
        // when they tap the new button, and open the left drawer, for parent mode
        setToolbarProfileButtonListener(this);
        final Person person = Session.getInstance().getPerson();

        setToolbarLeftIconUri(person.profilePhotoUrl);
        // With the bottom tab layout only the icon is shown. Otherwise the button's title is the
        // person's display name and its subtitle is the presenter's header subtitle.
        if (AppUtils.isBottomTabLayout(this)) {
            setToolbarLeftButtonTitlesHidden(true);
        } else {
            setToolbarLeftButtonTitle(person.getDisplayName());
            setToolbarLeftButtonSubtitle(mDrawerPresenter.getDrawerHeaderSubtitle());
        }
    }

}
