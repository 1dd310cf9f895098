package seesaw.shadowpuppet.co.seesaw.navigation.view;

/**
 * Display callbacks for the drawer header. setDrawerDefaultValues seeds the default text.
 */
public interface DrawerHeader {
    void displayAuthenticatedUserName(String str);

    void displayHeaderSubtitle(String str);

    void displayUserProfileImage(String str);

    void setDrawerDefaultValues();
}
