/*
 * Lets the user pick folders, skills or both for an item, using tabs supplied by
 * AssignFoldersAndSkillsPagerAdapter for the chosen Mode. getIntent packs the item and the mode,
 * and onCreate reads both before building the tabs, because the adapter, tab count and title all
 * depend on them. The selected tab is saved as the adapter's fragment value and mapped back to a
 * position on restore. The toolbar confirm button either uploads the draft with the chosen folders
 * and skills, or, when an item was passed in, asks the adapter to update its folder tags.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.tabs.TabLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.common.SwipeControlViewPager;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.AssignFoldersAndSkillsPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;

public class AssignFolderAndSkillsActivity extends ComposeItemBaseActivity {

    private static String ITEM_KEY = "mItem";
    private static String ACTIVITY_MODE_KEY = "mActivityMode", PREVIOUSLY_SELECTED_FRAGMENT_TAG_KEY = "mPreviouslySelectedTabFragmentTag";

    private Item mItem;
    private Mode mMode;
    private SwipeControlViewPager mViewPager;
    private TabLayout mTabLayout;
    private AssignFoldersAndSkillsPagerAdapter mTabPagerAdapter;

    /**
     * The extras keys written here must match the ones onCreate reads. The item may be null, which
     * marks a new item that will be uploaded.
     */
    public static Intent getIntent(Context context, Mode activityMode, Item item) {
        Intent intent = new Intent(context, AssignFolderAndSkillsActivity.class);
        Bundle args = new Bundle();
        args.putSerializable(ITEM_KEY, item);
        args.putSerializable(ACTIVITY_MODE_KEY, activityMode);
        intent.putExtras(args);
        return intent;
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(getToolbarCenterTitleResId());
    }

    private int getToolbarCenterTitleResId() {
        // FOLDERS_AND_SKILLS gets the all-tabs title only when the adapter reports a skills tab
        // for it. Otherwise it falls through to the folders-only title.
        if (mMode == Mode.FOLDERS_AND_SKILLS && AssignFoldersAndSkillsPagerAdapter.hasSkillsTabForMode(mMode)) {
            return R.string.title_activity_assign_folder_and_skills_all_tabs;
        } else if (mMode == Mode.SKILL_ONLY) {
            return R.string.title_activity_assign_folder_and_skills_skills_only;
        } else {
            return R.string.title_activity_assign_folder_and_skills_folders_only;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_folder_and_skill);

        mItem = (Item) getIntent().getSerializableExtra(ITEM_KEY);
        mMode = (Mode) getIntent().getSerializableExtra(ACTIVITY_MODE_KEY);

        setupTabs();
        // Restoring the tab has to follow setupTabs, since it needs both the adapter and the
        // pager.
        if (savedInstanceState != null) {
            selectDefaultTab(savedInstanceState);
        }
        refreshCenterTitleText();
        setupRightToolBarButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int currentTab = mViewPager.getCurrentItem();
        // The adapter's fragment value is saved instead of the raw position, and selectDefaultTab
        // turns it back into an index.
        int selectedFragmentIndex = mTabPagerAdapter.adapterFragmentValueForIndex(currentTab);
        outState.putInt(PREVIOUSLY_SELECTED_FRAGMENT_TAG_KEY, selectedFragmentIndex);
    }

    private void selectDefaultTab(Bundle savedInstanceState) {
        // With no saved value, fragment value 0 is looked up.
        int selectedTabFragment = savedInstanceState.getInt(PREVIOUSLY_SELECTED_FRAGMENT_TAG_KEY, 0);
        int index = mTabPagerAdapter.indexForAdapterFragmentValue(selectedTabFragment);
        mViewPager.setCurrentItem(index);
    }

    private void setupTabs() {
        mTabPagerAdapter = new AssignFoldersAndSkillsPagerAdapter(getFragmentManager(), this, mMode, mItem);
        mViewPager = (SwipeControlViewPager) findViewById(R.id.tablayout_viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        int numberOfTabs = AssignFoldersAndSkillsPagerAdapter.getTabCountForMode(mMode);
        // The limit is the tab count minus one, so every tab page stays alive. For example, two
        // tabs give a limit of 1.
        mViewPager.setOffscreenPageLimit(numberOfTabs - 1);
        // Swiping is turned off, so tabs change only through the TabLayout.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mTabPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // Set each tab title
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        // The tab titles are set explicitly from the adapter's page titles after linking the
        // TabLayout to the pager.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            tab.setText(mTabPagerAdapter.getPageTitle(i));
        }
    }

    private void setupRightToolBarButtons() {
        // mDraftItem comes from the base class. Drafts get the draft button, and other items get
        // the green check. Both run the same action.
        if (mDraftItem.isDraft) {
            setToolbarRightButtonWithHolder(DraftUtils.createDraftButtonHolder(this, view -> updateFolderTagsAndFinish()));
        } else {
            setGreenCheckToolbarRightButton(view -> updateFolderTagsAndFinish());
        }
    }

    private void updateFolderTagsAndFinish() {
        // A null item means a new item is being composed, so the selections are uploaded with the
        // draft instead of being applied to an existing item.
        if (mItem == null) {
            uploadItem();
        } else {
            mTabPagerAdapter.updateFolderTags();
        }
    }

    private void uploadItem() {
        // The adapter's current selections are copied onto the draft before it is handed to
        // ComposeItemSession.
        mDraftItem.folders = mTabPagerAdapter.getTaggedFolderTags();
        mDraftItem.taggedSkills = mTabPagerAdapter.getAssignedSkills();
        ComposeItemSession.uploadItem(mDraftItem, this);
    }

    public enum Mode {
        FOLDER_ONLY,
        SKILL_ONLY,
        FOLDERS_AND_SKILLS
    }
}
