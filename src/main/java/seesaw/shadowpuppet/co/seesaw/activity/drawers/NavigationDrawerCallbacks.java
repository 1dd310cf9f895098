package seesaw.shadowpuppet.co.seesaw.activity.drawers;

/**
 * Callbacks interface that all activities using this fragment must implement.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called with the position of the drawer row the user selected.
     */
    void onNavigationDrawerItemSelected(int position);
}
