/*
 * A white RadioGroup that builds one PromptLibraryTab per tab object and reports choices through
 * PromptLibraryTabsCallback. setTabsWithObjects must run before any click or selectTab, because
 * both use the callback it stores. Each tab's view id is its list index, while lookups by name use
 * the tab object's server id. Because tabs are not RadioButtons, RadioGroup does not toggle them.
 * The checked-change listener and the click and select paths therefore set and clear each tab's
 * checked look by hand, and keep mCurrentTab in step.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryTabObject;

public class PromptLibraryTabsGroup extends RadioGroup {

    // Inner Interfaces
    public interface PromptLibraryTabsCallback {
        void didSelectTab(PromptLibraryTab tab);
        /**
         * Fired from setTabsWithObjects for the tab whose server id matches currentTabId;
         * didSelectTab covers clicks and selectTab.
         */
        void didInitialTabLoad(PromptLibraryTab tab);
    }

    // Fields
    private PromptLibraryTab mCurrentTab;
    private List<PromptLibraryTabObject> mTabObjects;
    private PromptLibraryTabsCallback mCallback;
    /**
     * When false, a click on another tab still updates mCurrentTab and fires didSelectTab but
     * leaves the checked tab unchanged; the caller can then move it with setSelectedTab.
     */
    private boolean mUpdatesCheckAutomatically = true;

    // Constructors
    public PromptLibraryTabsGroup(Context context) {
        super(context);
        init();
    }

    public PromptLibraryTabsGroup(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init() {
        // Runs on every change of the checked id, including the check calls in this class, and
        // marks the newly checked tab.
        setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            mCurrentTab = group.findViewById(checkedId);
            mCurrentTab.setChecked(true);
        });
        this.setBackgroundColor(Color.WHITE);
    }

    // Getters
    public PromptLibraryTab getCurrentTab() {
        return mCurrentTab;
    }

    public List<PromptLibraryTabObject> getTabObjects() {
        return mTabObjects;
    }

    public void selectTab(String tabId) {
        // Reports the tab through didSelectTab; setSelectedTab moves the check silently.
        selectTab(tabId, true);
    }

    public void setSelectedTab(String tabId) {
        selectTab(tabId, false);
    }

    // Setters
    public void setTabsWithObjects(List<PromptLibraryTabObject> tabObjects, String currentTabId, PromptLibraryTabsCallback callback) {
        // Old tabs are dropped first, so view ids restart at 0 for the new list.
        this.removeAllViews();
        mTabObjects = tabObjects;
        mCallback = callback;

        Context context = getContext();

        for (int i = 0; i < mTabObjects.size(); i++) {
            PromptLibraryTabObject tabObject = mTabObjects.get(i);
            // The index becomes the view id: the third object gets id 2.
            PromptLibraryTab tab = new PromptLibraryTab(context, tabObject, i);
            tab.setOnClickListener((View view) -> {
                int checkedId = getCheckedRadioButtonId();
                // Clicking the tab that is already checked only reports mCurrentTab again.
                if (checkedId == view.getId()) {

                    // If the clicked button is already checked fire the callback.
                    mCallback.didSelectTab(mCurrentTab);
                } else {

                    // Otherwise update the current tab and fire the callback
                    mCurrentTab = (PromptLibraryTab) view;
                    // The callback fires before the check moves, so during it
                    // getCheckedRadioButtonId still names the previous tab.
                    mCallback.didSelectTab(mCurrentTab);

                    if (mUpdatesCheckAutomatically) {
                        // The previous tab is found by the old checked id and unchecked by hand.
                        PromptLibraryTab currentView = (PromptLibraryTab) findViewById(checkedId);
                        if (currentView != null) {
                            currentView.setChecked(false);
                        }
                        check(view.getId());
                    }
                }
            });
            addView(tab);

            // if current ID matches tab ID, set the current tab to this and the RadioGroup checkedId to this
            if (tabObject.id.equals(currentTabId)) {
                mCurrentTab = tab;
                check(mCurrentTab.getId());
                mCurrentTab.setChecked(true);
                mCallback.didInitialTabLoad(mCurrentTab);
            }
        }
    }

    // Accessors
    public void setUpdatesCheckAutomatically(boolean updatesCheckAutomatically) {
        mUpdatesCheckAutomatically = updatesCheckAutomatically;
    }

    public boolean updatesCheckAutomatically() {
        return mUpdatesCheckAutomatically;
    }

    private PromptLibraryTab getTabWithId(String tabId) {
        // Linear scan by server id over the children; returns null when none matches.
        for (int index = 0; index < getChildCount(); index++) {
            View tabCandidate = getChildAt(index);
            if (tabCandidate instanceof PromptLibraryTab) {
                PromptLibraryTab tab = (PromptLibraryTab) tabCandidate;
                if (tab.getServerId().equals(tabId)) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * An unknown tabId does nothing. Otherwise the checked tab is unchecked unless it is the same
     * server id, the callback fires if asked, and check makes the listener set mCurrentTab.
     */
    private void selectTab(String tabId, boolean updates) {
        PromptLibraryTab tab = getTabWithId(tabId);
        if (tab != null) {
            // With nothing checked the id is -1, and findViewById returns null for it, so the
            // unchecking step is skipped.
            PromptLibraryTab checkedTab = (PromptLibraryTab) findViewById(getCheckedRadioButtonId());
            if (checkedTab != null && !checkedTab.getServerId().equals(tabId)) {
                checkedTab.setChecked(false);
            }
            if (updates) {
                mCallback.didSelectTab(tab);
            }
            check(tab.getId());
        }
    }
}
