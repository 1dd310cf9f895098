/*
 * Callbacks a drawer header view offers for showing user name, subtitle, photo and defaults.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.view;

public interface DrawerHeader {
    void displayAuthenticatedUserName(String userName);

    void displayHeaderSubtitle(String subtitle);

    void displayUserProfileImage(String uriString);

    void setDrawerDefaultValues();
}
