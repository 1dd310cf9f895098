/*
 * Contract between a drawer screen and its presenter: getters read back the header's user name,
 * subtitle and icon URI, setters write them, and two load methods fill the header from defaults or
 * from session data.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.view.DrawerHeader;

public interface DrawerPresenter {
    String getAuthenticatedUserName();

    String getDrawerHeaderSubtitle();

    String getUserIconStringUri();

    void loadDrawerHeaderWithDefaultValues();

    void loadDrawerHeaderWithSessionData();

    void setAuthenticatedUser(Person person);

    void setAuthenticatedUserDisplayName(String name);

    void setDrawerHeaderSubtitle(String subtitle);

    void setDrawerHeaderView(DrawerHeader drawerHeader);

    void setDrawerListData(List<String> list);

    void setUserIconStringUri(String uri);
}
