/*
 * Fills the class navigation drawer from the current Session and routes taps on its rows and
 * sub-menu buttons. createMenuItems picks the class list by session kind (teacher, classroom or
 * student), installs a ClassMenuListAdapter and attaches at most one footer button; both footer
 * views are built in onActivityCreated. Most sub-menu taps switch the Session menu type and close
 * the drawer, while invite, sign-in code and class-settings taps open other activities or a
 * dialog. fetchDashboardInfo asks the Session to refresh and, once the merge is done, redraws the
 * selected row. A FeedFilters class-change event moves the checked row to the current class's
 * index.
 */
package seesaw.shadowpuppet.co.seesaw.activity.drawers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import java.util.LinkedList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.JoinClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ClassMenuListAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classCode.GetClassCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classCode.GetJoinCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.InviteParentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentAccessInfoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassBaseActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassCreateClassActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class ClassroomNavigationDrawerFragment extends NavigationDrawerFragment implements ClassMenuListAdapter.ClassMenuListAdapterButtonsListener {

    /**
     * Footer row added only in teacher sessions; inflated once so createMenuItems can remove and
     * re-add the same instance.
     */
    private View mAddClassFooterView;
    /**
     * Footer row added only in student sessions, reused the same way as the add-class row.
     */
    private View mJoinClassFooterView;
    /**
     * Pending API callback, cancelled in onDetach when non-null.
     */
    private NetworkAdaptor.APICallback mPreviousCallback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Footers are inflated with a null root because the ListView attaches them itself through
        // addFooterView.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mAddClassFooterView = inflater.inflate(R.layout.button_row_layout, null);
        TextView textView = (TextView) mAddClassFooterView.findViewById(R.id.button_title);
        textView.setText("+ NEW CLASS");
        mAddClassFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-class flow starts only when promptIfDisallowClassCreation returns true.
                if (PersonController.promptIfDisallowClassCreation(getActivity()))
                {
                    Intent intent = new Intent(getActivity(), NewClassCreateClassActivity.class);
                    // The creation activity receives the current person and session token through
                    // the intent.
                    NewClassBaseActivity.configureIntent(intent, Session.getInstance().getPerson(), Session.getInstance().getSessionToken());
                    startActivity(intent);
                    // closeDrawer is called only when the drawer is actually open.
                    if (isDrawerOpen()) {
                        closeDrawer();
                    }
                }
            }
        });


        // Same layout as the add-class row; only the title and the target activity differ.
        mJoinClassFooterView = inflater.inflate(R.layout.button_row_layout, null);
        textView = (TextView) mJoinClassFooterView.findViewById(R.id.button_title);
        textView.setText("+ Join Class");
        mJoinClassFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JoinClassActivity.class);
                startActivity(intent);
                if (isDrawerOpen()) {
                    closeDrawer();
                }
            }
        });
    }

    @Override
    protected boolean hasCachedMenuData() {
        // Teacher sessions count as cached once the person's teach class list is non-null;
        // classroom sessions always count, and student or any other session never does.
        boolean hasCachedData = false;
        if (Session.getInstance().isTeacherSession()) {
            if (Session.getInstance().getPerson().teachClassList != null) { //if you are a teacher, are you in a class yet
                hasCachedData = true;
            }
        } else if (Session.getInstance().isClassroomSession()) {
            hasCachedData = true;
        }
        return hasCachedData;
    }

    /**
     * Returns the row data at mCurrentSelectedPosition, or null when no class adapter is installed
     * yet.
     */
    public ClassMenuListAdapter.ClassMenuData getSelectedRow() {
        ClassMenuListAdapter adapter = getAdapter();
        if (adapter == null) {
            return null;
        } else {
            return (ClassMenuListAdapter.ClassMenuData) adapter.getItem(mCurrentSelectedPosition);
        }
    }

    @Override
    protected void selectItem(int position, boolean triggerCallback) {
        ClassMenuListAdapter adapter = getAdapter();
        // Positions at or beyond the class count are ignored; e.g. with 3 classes, position 3,
        // where the footer row sits, selects nothing.
        if (adapter != null && position < adapter.getCount()) {
            super.selectItem(position, triggerCallback);
        }
    }


    @Override
    protected void createMenuItems() {
        // classes stays null for a session that is none of the three kinds, and the drawer is then
        // left untouched.
        List<MCClass> classes = null;
        if (Session.getInstance().isTeacherSession()) {
            classes = Session.getInstance().getPerson().getSortedTeachClassList();
        } else if (Session.getInstance().isClassroomSession()) {
            //Create a list with just this class
            classes = new LinkedList<MCClass>();
            // A classroom session gets a one-row drawer holding only the session's class.
            classes.add(Session.getInstance().getClassObject());
        } else if (Session.getInstance().isStudentSession()) {
            classes = Session.getInstance().getPerson().getSortedAttendClassList();
        }

        if (classes != null) {
            ListView drawerListView = getListView();
            // The adapter takes the activity as its context, so it is replaced only while the
            // fragment is added.
            if (isAdded()) {
                drawerListView.setAdapter(new ClassMenuListAdapter(getActivity(), classes, this));
            }

            // Both footers are removed before re-adding, since createMenuItems can run more than
            // once and a second addFooterView would add a duplicate row; removing a footer that
            // isn't present returns false without effect.
            if (drawerListView.getFooterViewsCount() > 0) {
                drawerListView.removeFooterView(mAddClassFooterView);
                drawerListView.removeFooterView(mJoinClassFooterView);
            }

            if (Session.getInstance().isTeacherSession()) {
                // Passing isSelectable false keeps the footer out of list item selection; its own
                // click listener still handles taps.
                drawerListView.addFooterView(mAddClassFooterView, null, false);
            } else if (Session.getInstance().isStudentSession()) {
                drawerListView.addFooterView(mJoinClassFooterView, null, false);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPreviousCallback != null) {
            mPreviousCallback.cancel();
        }
    }

    @Override
    public void fetchDashboardInfo(boolean shouldShowLoader) {
        // Progress is shown only when the caller asks for it.
        if (shouldShowLoader) {
            showProgress(true);
        }

        Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void sessionWillMergeDashboardInfo() {
                // The base-class flag is raised for the span of the merge and lowered again before
                // didLoadDashboardInfo runs.
                mIgnoreSessionDidRefreshEvent = true;
            }

            @Override
            public void sessionDidMergeDashboardInfo() {
                mIgnoreSessionDidRefreshEvent = false;
                didLoadDashboardInfo();
                // Set only after didLoadDashboardInfo, so that call still sees the earlier value.
                mHasLoadedDashboardInfoFromServer = true;
            }

            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                didFailToLoadDashboardInfo(error);
            }
        });

    }

    @Override
    protected void didLoadDashboardInfo() {
        super.didLoadDashboardInfo();

        //Update the selection
        ClassMenuListAdapter adapter = getAdapter();
        if (adapter != null) {
            // The selected row is redrawn only when the adapter has data at the selected position.
            ClassMenuListAdapter.ClassMenuData selectedMenu = (ClassMenuListAdapter.ClassMenuData) adapter.getItem(getSelectedPosition());
            if (selectedMenu != null) {
                updateMenuSelection();
            }
        }
    }

    @Override
    protected int getDefaultSelectedPosition() {
        // Falls back to row 0 when the current class is not in the sorted list, and for classroom
        // or any other session.
        int selectedPosition = 0;
        if (Session.getInstance().isTeacherSession()) {
            MCClass currentClass = Session.getInstance().getClassObject();
            List<MCClass> sortedClass = Session.getInstance().getPerson().getSortedTeachClassList();

            // indexOf gives -1 when the class is absent; e.g. a current class at index 2 of the
            // sorted teach list selects row 2, matching the order createMenuItems uses to build
            // the rows.
            Integer index = sortedClass.indexOf(currentClass);
            if (index >= 0) {
                selectedPosition = index.intValue();
            }
        } else if (Session.getInstance().isStudentSession()) {
            MCClass currentClass = Session.getInstance().getClassObject();
            List<MCClass> sortedClass = Session.getInstance().getPerson().getSortedAttendClassList();

            Integer index = sortedClass.indexOf(currentClass);
            if (index >= 0) {
                selectedPosition = index.intValue();
            }
        }
        return  selectedPosition;
    }

    @Override
    public void didTapSubMenuAddItem() {
        // Each sub-menu tap sets the Session menu type, passing true as the second argument, then
        // closes the drawer.
        Session.getInstance().setMenuType(Session.MenuType.ADD_ITEM, true);
        closeDrawer();
    }

    @Override
    public void didTapSubMenuFeedView() {
        Session.getInstance().setMenuType(Session.MenuType.FEED, true);
        closeDrawer();
}

    @Override
    public void didTapSubMenuCalendarView() {
        Session.getInstance().setMenuType(Session.MenuType.FEED_CALENDAR, true);
        closeDrawer();
    }


    @Override
    public void didTapSkillsView(){
        Session.getInstance().setMenuType(Session.MenuType.SKILLS_GRID, true);
        closeDrawer();
    }


    @Override
    public void didTapSubMenuUnapprovedItems() {
        Session.getInstance().setMenuType(Session.MenuType.UNAPPROVED_ITEMS, true);
        closeDrawer();
    }

    @Override
    public void didTapSubMenuBlogItems() {
        Session.getInstance().setMenuType(Session.MenuType.BLOG_ITEMS, true);
        closeDrawer();
    }

    @Override
    public void didTapSubMenuNotificationCenter() {

        Session.getInstance().setMenuType(Session.MenuType.ACTIVITY_CENTER, true);
        closeDrawer();
    }

    @Override
    public void didTapSubMenuInviteParents() {

        // The drawer closes first, whichever screen opens next.
        closeDrawer();

        MCClass cls = Session.getInstance().getClassObject();
        // With parent access off, the info activity opens for a result; onActivityResult goes on
        // to the invite screen when it returns RESULT_OK.
        if (cls.enableParentAccess) {
            Intent intent = new Intent(getActivity(), InviteParentsActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), ParentAccessInfoActivity.class);
            startActivityForResult(intent, Constants.REQUEST_CODE_PARENT_ACCESS_INFO_RESULT);
        }
    }

    @Override
    public void didTapSubMenuStudentSignInCode() {

        //Get the current class
        MCClass currentClass = Session.getInstance().getClassObject();
        // Google-or-email classes go straight to the join-code screen; every other sign-in mode
        // gets a two-choice dialog.
        if (currentClass.getSignInMode() == MCClass.SignInMode.GOOGLE_OR_EMAIL) {

            //Google class let's bring up a join activity
            Intent intent = new Intent(getActivity(), GetJoinCodeActivity.class);
            startActivity(intent);

            //Close the drawer
            closeDrawer();

        } else {
            //Show options
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setTitle("Get Class Code");
            CharSequence optionArray[] = new CharSequence[] {"Show Class Code", "Get Class Code Poster"};
            builder.setItems(optionArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into optionArray: 0 opens the class code screen, 1
                    // requests the emailed poster.
                    if (which == 0) {
                        showStudentCode();
                    } else if (which == 1) {
                        getClassroomHandout();
                    }
                }
            });
            builder.show();

            //Close the drawer
            closeDrawer();
        }
    }

    @Override
    public void didTapSubMenuManageClass() {
        Intent intent = new Intent(getActivity(), ClassSettingsActivity.class);
        startActivity(intent);

        //Close the drawer
        closeDrawer();
    }

    @Override
    protected void onDrawerStateChanged() {
        // Redraws the selected row whenever the base class reports a drawer state change.
        updateMenuSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the parent-access request is handled here, and the invite screen opens only when
        // that activity finished with RESULT_OK.
        if (requestCode == Constants.REQUEST_CODE_PARENT_ACCESS_INFO_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(getActivity(), InviteParentsActivity.class);
                startActivity(intent);
            }
        }
    }

    //Refreshes the view of the selected row if it is currently visible
    private void updateMenuSelection() {
        ClassMenuListAdapter adapter = getAdapter();
        if (adapter != null) {
            // Only rows on screen have child views, and child indexes count from the first visible
            // row, so row i is child i - from; e.g. with rows 4 to 9 visible and row 6 selected,
            // child 2 is rebound.
            int from = mDrawerListView.getFirstVisiblePosition();
            int to = mDrawerListView.getLastVisiblePosition();

            for (int i = from; i <= to; i++) {
                if (i == getSelectedPosition() && adapter.getItem(i) != null) {
                    View v = mDrawerListView.getChildAt(i - from);
                    // Passing the existing child as convertView lets the adapter rebind it in
                    // place; the returned view is not used.
                    adapter.getView(i, v, mDrawerListView);
                    break;
                }
            }
        }
    }

    private void showStudentCode() {
        Intent intent = new Intent(getActivity(), GetClassCodeActivity.class);
        startActivity(intent);
    }

    private void getClassroomHandout() {
        //Like an activity indicator in iOS
        final MaterialDialog progressDialog = DialogUtils.showLoadingDialog(getActivity(),"Processing...", null);
        progressDialog.setCancellable(false);
        // Both callbacks dismiss the dialog before showing their message, so the alert never sits
        // under the spinner.
        NetworkAdaptor.getClassroomPrintableInvitation(Session.getInstance().getClassObject().classId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse result) {

                progressDialog.dismiss();

                DialogUtils.showAlert(getActivity(), "Check Your Email", "The classroom handout PDF has been sent to your email address.");
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                progressDialog.dismiss();

                DialogUtils.showApiError(getActivity(), error);
            }
        });
    }

    //gets the drawer list adapter
    private ClassMenuListAdapter getAdapter() {
        // Once a footer is added, ListView wraps the adapter in a HeaderViewListAdapter, so the
        // class adapter is unwrapped from it.
        ListAdapter adapter = mDrawerListView.getAdapter();
        if (adapter instanceof ClassMenuListAdapter) {
            adapter = (ClassMenuListAdapter) adapter;
        } else if (adapter instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
            adapter = (ClassMenuListAdapter) headerViewListAdapter.getWrappedAdapter();
        } else {
            adapter = null;
        }
        return (ClassMenuListAdapter) adapter;
    }

    @Subscribe
    public void handleEvent(FeedFilters.FeedFiltersClassDidChangeEvent event) {
        // Recomputes the row for the session's current class and checks it only when it differs
        // from the stored selection.
        int position = getDefaultSelectedPosition();
        if (position != mCurrentSelectedPosition) {
            if (position >= 0) {
                mCurrentSelectedPosition = position;
            }
            //Update to what we want the selected position to be
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }
    }

    /**
     * Same flow as getClassroomHandout, but it requests the parents' printable invitation for the
     * current class.
     */
    private void getParentHandout() {
        //Like an activity indicator in iOS
        final MaterialDialog progressDialog = DialogUtils.showLoadingDialog(getActivity(), "Processing...", null);
        progressDialog.setCancellable(false);

        NetworkAdaptor.getParentsPrintableInvitation(Session.getInstance().getClassObject().classId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse result) {

                progressDialog.dismiss();

                DialogUtils.showAlert(getActivity(), "Check Your Email", "The parent handout PDF has been sent to your email address.");
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                progressDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }
        });
    }
}
