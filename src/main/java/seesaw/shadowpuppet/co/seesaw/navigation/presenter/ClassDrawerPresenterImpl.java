/*
 * Fills the shared drawer model with header text and an icon taken from the signed-in person, and
 * forwards the other setters to that model. The user is captured from the session at construction
 * and can be replaced through setAuthenticatedUser, which rebuilds the header at once. The header
 * view is set separately and is used only for loading default values.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

import android.content.Context;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.model.Drawer;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class ClassDrawerPresenterImpl implements DrawerPresenter {

    /**
     * Null means no signed-in person; the header then shows the classroom-session title.
     */
    private Person mAuthenticatedUser;

    private Context mContext;

    private Drawer mDrawer;

    private DrawerHeader mDrawerHeader;

    /**
     * Reads the person once here; later session changes reach this presenter only through
     * setAuthenticatedUser.
     */
    public ClassDrawerPresenterImpl(Session session, Context context, Drawer drawer) {
        mAuthenticatedUser = session.getPerson();
        mContext = context;
        mDrawer = drawer;
    }

    @Override
    public String getAuthenticatedUserName() {
        return mDrawer.getAuthenticatedUserName();
    }

    @Override
    public String getDrawerHeaderSubtitle() {
        return mDrawer.getDrawerHeaderSubTitle();
    }

    @Override
    public String getUserIconStringUri() {
        return mDrawer.getUserIconStringUri();
    }

    /**
     * Needs setDrawerHeaderView to have been called first, since the header field starts null.
     */
    @Override
    public void loadDrawerHeaderWithDefaultValues() {
        mDrawerHeader.setDrawerDefaultValues();
    }

    @Override
    public void loadDrawerHeaderWithSessionData() {
        // With a user, the icon URI comes from the profile photo URL and the name from the display
        // name. The subtitle is the teacher string in a teacher session and the student string
        // otherwise.
        if (mAuthenticatedUser != null) {
            mDrawer.setUserIconStringUri(mAuthenticatedUser.profilePhotoUrl);
            mDrawer.setDrawerHeaderUserName(mAuthenticatedUser.getDisplayName());

            if (Session.getInstance().isTeacherSession()) {
                mDrawer.setDrawerHeaderSubTitle(mContext.getString(R.string.activity_class_main_appbar_header_subtitle_teacher_session));
            } else {
                mDrawer.setDrawerHeaderSubTitle(mContext.getString(R.string.activity_class_main_appbar_header_subtitle_student_session));
            }

            setUserIconStringUri(mDrawer.getUserIconStringUri());
            setAuthenticatedUserDisplayName(mDrawer.getAuthenticatedUserName());
            setDrawerHeaderSubtitle(mDrawer.getDrawerHeaderSubTitle());
        } else {
            // With no user, the header shows the classroom-session title and the student subtitle.
            // The icon URI is cleared.
            mDrawer.setUserIconStringUri(null);
            mDrawer.setDrawerHeaderUserName(mContext.getString(R.string.activity_class_main_appbar_header_title_classroom_session));
            mDrawer.setDrawerHeaderSubTitle(mContext.getString(R.string.activity_class_main_appbar_header_subtitle_student_session));

            setAuthenticatedUserDisplayName(mDrawer.getAuthenticatedUserName());
            setDrawerHeaderSubtitle(mDrawer.getDrawerHeaderSubTitle());
        }
    }

    @Override
    public void setAuthenticatedUser(Person authenticatedUser) {
        // Setting null takes the no-user branch of loadDrawerHeaderWithSessionData, which clears
        // the icon URI.
        mAuthenticatedUser = authenticatedUser;
        loadDrawerHeaderWithSessionData();
    }

    @Override
    public void setAuthenticatedUserDisplayName(String name) {
        mDrawer.setDrawerHeaderUserName(name);
    }

    @Override
    public void setDrawerHeaderSubtitle(String headerSubtitle) {
        mDrawer.setDrawerHeaderSubTitle(headerSubtitle);
    }

    @Override
    public void setDrawerHeaderView(DrawerHeader drawerHeader) {
        mDrawerHeader = drawerHeader;
    }

    /**
     * Passes the list straight to the drawer model.
     */
    @Override
    public void setDrawerListData(List<String> drawerList) {
        mDrawer.setListData(drawerList);
    }

    @Override
    public void setUserIconStringUri(String uri) {
        mDrawer.setUserIconStringUri(uri);
    }
}
