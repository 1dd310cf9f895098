/*
 * Holds the text, icon and flag values that a navigation drawer and toolbar display, as one
 * process-wide instance shared through getInstance. Presenters write values through the setters
 * and readers fetch them back through the getters. Nothing is computed, so each getter returns
 * whatever was last set, or null, false or zero before any set.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.model;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.List;

public class Drawer {

    /**
     * Lazily created shared instance; every caller of getInstance sees and changes the same
     * fields.
     */
    private static Drawer sDrawer;

    private String mDrawerHeaderUserName;

    private String mDrawerHeaderSubTitle;

    private String mToolbarTitle;

    private String mDrawerTitle;

    private VectorDrawableCompat mToolbarIconDrawable;

    /**
     * Stays zero until setToolbarIconResourceId is called.
     */
    private int mToolbarIconResourceId;

    private String mUserIconStringUri;

    private boolean mIsHomeAsUpEnabled;

    private List<String> mListItem;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Drawer getInstance() {
        if (sDrawer == null) {
            sDrawer = new Drawer();
        }
        return sDrawer;
    }

    /**
     * Returns the header user name field written by setDrawerHeaderUserName.
     */
    public String getAuthenticatedUserName() {
        return mDrawerHeaderUserName;
    }

    public String getDrawerHeaderSubTitle() {
        return mDrawerHeaderSubTitle;
    }

    public String getDrawerTitle() {
        return mDrawerTitle;
    }

    public VectorDrawableCompat getToolbarIconDrawable() {
        return mToolbarIconDrawable;
    }

    public int getToolbarIconResourceId() {
        return mToolbarIconResourceId;
    }

    public String getToolbarTitle() {
        return mToolbarTitle;
    }

    public String getUserIconStringUri() {
        return mUserIconStringUri;
    }

    public boolean isHomeAsUpEnabled() {
        return mIsHomeAsUpEnabled;
    }

    public void setDrawerHeaderSubTitle(String headerSubTitle) {
        mDrawerHeaderSubTitle = headerSubTitle;
    }

    public void setDrawerHeaderUserName(String headerUserName) {
        mDrawerHeaderUserName = headerUserName;
    }

    public void setDrawerTitle(String drawerTitle) {
        mDrawerTitle = drawerTitle;
    }

    public void setHomeAsUpEnabled(boolean isHomeAsUpEnabled) {
        mIsHomeAsUpEnabled = isHomeAsUpEnabled;
    }

    /**
     * Keeps the passed list object itself, so later changes made by the caller show through here.
     */
    public void setListData(List<String> list) {
        mListItem = list;
    }

    public void setToolbarIconDrawable(VectorDrawableCompat toolbarIconDrawable) {
        mToolbarIconDrawable = toolbarIconDrawable;
    }

    public void setToolbarIconResourceId(int resId) {
        mToolbarIconResourceId = resId;
    }

    public void setToolbarTitle(String toolbarTitle) {
        mToolbarTitle = toolbarTitle;
    }

    public void setUserIconStringUri(String stringUri) {
        mUserIconStringUri = stringUri;
    }
}
