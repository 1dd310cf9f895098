/*
 * Implements the drawer presenter on top of a Drawer model: every setter writes into that model
 * and every getter reads from it, so the model is the one store for header name, subtitle, icon
 * URI and list rows. The signed-in person comes from the session at construction and can be
 * replaced later, which reloads the header. The header view is attached separately and is used
 * only when default values are loaded.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.model.Drawer;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class FamilyDrawerPresenterImpl implements DrawerPresenter {
    /**
     * Source of the photo URL and display name that loadDrawerHeaderWithSessionData copies into
     * the model.
     */
    private Person mAuthenticatedUser;
    private Drawer mDrawer;
    private DrawerHeader mDrawerHeader;

    public FamilyDrawerPresenterImpl(Session session, Drawer drawer) {
        this.mAuthenticatedUser = session.getPerson();
        this.mDrawer = drawer;
    }

    @Override
    public String getAuthenticatedUserName() {
        return this.mDrawer.getAuthenticatedUserName();
    }

    @Override
    public String getDrawerHeaderSubtitle() {
        return this.mDrawer.getDrawerHeaderSubTitle();
    }

    @Override
    public String getUserIconStringUri() {
        return this.mDrawer.getUserIconStringUri();
    }

    @Override
    public void loadDrawerHeaderWithDefaultValues() {
        // Requires setDrawerHeaderView to have run first; until then the header field is null.
        this.mDrawerHeader.setDrawerDefaultValues();
    }

    @Override
    public void loadDrawerHeaderWithSessionData() {
        this.mDrawer.setUserIconStringUri(this.mAuthenticatedUser.profilePhotoUrl);
        this.mDrawer.setDrawerHeaderUserName(this.mAuthenticatedUser.getDisplayName());
        setUserIconStringUri(this.mDrawer.getUserIconStringUri());
        setAuthenticatedUserDisplayName(this.mDrawer.getAuthenticatedUserName());
        setDrawerHeaderSubtitle(this.mDrawer.getDrawerHeaderSubTitle());
    }

    @Override
    public void setAuthenticatedUser(Person person) {
        this.mAuthenticatedUser = person;
        // Reloads at once so the model does not keep the previous person's name or photo.
        loadDrawerHeaderWithSessionData();
    }

    @Override
    public void setAuthenticatedUserDisplayName(String userName) {
        this.mDrawer.setDrawerHeaderUserName(userName);
    }

    @Override
    public void setDrawerHeaderSubtitle(String subtitle) {
        this.mDrawer.setDrawerHeaderSubTitle(subtitle);
    }

    @Override
    public void setDrawerHeaderView(DrawerHeader drawerHeader) {
        this.mDrawerHeader = drawerHeader;
    }

    @Override
    public void setDrawerListData(List<String> itemsList) {
        this.mDrawer.setListData(itemsList);
    }

    @Override
    public void setUserIconStringUri(String uri) {
        this.mDrawer.setUserIconStringUri(uri);
    }
}
