/*
 * Supplies the pages of a pager with up to two tabs, one for putting an item in folders and one
 * for assigning skills, chosen by the activity's Mode. The tab count adds a folder tab, shown
 * unless the mode is SKILL_ONLY, and a skills tab, present only in a teacher session with plus
 * enabled and a mode that asks for skills. getItem and getPageTitle map position 0 to folders
 * unless the mode is SKILL_ONLY. Both fragments are created lazily once and kept, so the folder
 * and skill accessors return null until the pager has requested that page.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.SparseArray;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderFragment;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignSkillForItemFragment;
import seesaw.shadowpuppet.co.seesaw.model.AssignSkillListSectionedDataManager;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class AssignFoldersAndSkillsPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    /**
     * Fixed at construction; every tab count and position mapping reads it.
     */
    private AssignFolderAndSkillsActivity.Mode mMode;
    private Item mItem;
    /**
     * Created on the first getItem request for the folder page and kept; read by updateFolderTags
     * and getTaggedFolderTags.
     */
    private AssignFolderFragment mAssignFolderFragment;
    /**
     * Created on the first getItem request for the skills page and kept; read by
     * getAssignedSkills.
     */
    private AssignSkillForItemFragment mAssignSkillFragment;

    /**
     * Names each page by a fixed value that does not depend on its tab position, which shifts with
     * the mode: SKILLS has value 1 but sits at index 0 in SKILL_ONLY.
     */
    private enum AdapterFragment {
        FOLDERS("folders_fragment", 0),
        SKILLS("skills_fragment", 1);

        private String mTag;
        private int mValue;
        /**
         * Value-to-constant lookup filled by the static block when the enum loads; a value with no
         * constant maps to null.
         */
        private static SparseArray<AdapterFragment> mSparseArray= new SparseArray<>();
        static {
            for (AdapterFragment fragment : values()) {
                mSparseArray.put(fragment.getValue(),
                        fragment);
            }
        }

        AdapterFragment(String tag, int value) {
            mTag = tag;
            mValue = value;
        }

        private String getTag() {
            return mTag;
        }

        private int getValue() {
            return mValue;
        }

        private static AdapterFragment getFragmentByValue(int value) {
            return mSparseArray.get(value);
        }
    }

    public AssignFoldersAndSkillsPagerAdapter(FragmentManager fm,
                                              Context context,
                                              AssignFolderAndSkillsActivity.Mode mode,
                                              Item item) {
        super(fm);
        mContext = context;
        mMode = mode;
        mItem = item;
    }

    @Override
    public int getCount() {
        return getTabCountForMode(mMode);
    }

    /**
     * Example: value 0 with FOLDER_ONLY returns 0, and value 1 with FOLDERS_AND_SKILLS returns 1.
     * A value with no constant gives null, and switching on null throws NullPointerException.
     */
    public int indexForAdapterFragmentValue(int value) {
        AdapterFragment requestedFragment = AdapterFragment.getFragmentByValue(value);

        switch (requestedFragment) {
            case FOLDERS:
                if (mMode == AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS
                        || mMode == AssignFolderAndSkillsActivity.Mode.FOLDER_ONLY) {
                    return 0;
                }
                // falls through to the skills lookup
            case SKILLS:
                // Reached by SKILLS and, through the fall-through, by FOLDERS when the mode is
                // SKILL_ONLY or null, so FOLDERS with SKILL_ONLY returns 0.
                if (mMode == AssignFolderAndSkillsActivity.Mode.SKILL_ONLY) {
                    return 0;
                } else if (mMode == AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS) {
                    return 1;
                }
                break;

        }

        // Reached when the requested page has no tab in the mode, such as SKILLS with FOLDER_ONLY,
        // or when the mode is null.
        throw new AssertionError();
    }

    /**
     * Inverse of indexForAdapterFragmentValue for valid pairs. An index beyond the mode's tabs
     * throws AssertionError, and a null mode throws NullPointerException from the switch.
     */
    public int adapterFragmentValueForIndex(int index) {

        switch (mMode) {
            case FOLDER_ONLY:
                if (index == 0) {
                    return AdapterFragment.FOLDERS.getValue();
                }
                break;
            case FOLDERS_AND_SKILLS:
                if (index == 0) {
                    return AdapterFragment.FOLDERS.getValue();
                } else if (index == 1) {
                    return AdapterFragment.SKILLS.getValue();
                }
                break;
            case SKILL_ONLY:
                if (index == 0) {
                    return AdapterFragment.SKILLS.getValue();
                }
                break;
        }

        throw new AssertionError();
    }

    /**
     * Every position other than 0 returns the skills page, and with SKILL_ONLY position 0 does as
     * well.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            if (mMode == AssignFolderAndSkillsActivity.Mode.SKILL_ONLY) {
                return getSkillFragment();
            }
            return getFolderFragment();
        } else {
            return getSkillFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same position mapping as getItem, decided through
        // showsFolderTabForMode.
        if (position == 0) {
            if (showsFolderTabForMode(mMode)) {
                return mContext.getString(R.string.activity_assign_folder_and_skills_folder_tab_title);
            } else {
                return mContext.getString(R.string.activity_assign_folder_and_skills_skill_tab_title);
            }
        } else {
            return mContext.getString(R.string.activity_assign_folder_and_skills_skill_tab_title);
        }
    }

    /**
     * Does nothing until the folder page has been created.
     */
    public void updateFolderTags() {
        if (mAssignFolderFragment != null) {
            mAssignFolderFragment.updateTags();
        }
    }

    /**
     * Returns null, not an empty list, while the folder page has not been created.
     */
    public List<Tag> getTaggedFolderTags() {
        if (mAssignFolderFragment == null) {
            return null;
        }
        return mAssignFolderFragment.getTaggedTags();
    }

    public AssignSkillListSectionedDataManager.SkillAssignmentsHolder getAssignedSkills() {
        if (mAssignSkillFragment == null) {
            return null;
        }
        return mAssignSkillFragment.getAssignedSkills();
    }

    /**
     * Builds the folder page from mItem only on the first call, so repeated getItem calls return
     * the same instance.
     */
    private AssignFolderFragment getFolderFragment() {
        if (mAssignFolderFragment == null) {
            mAssignFolderFragment = AssignFolderFragment.getInstance(mItem);
        }

        return mAssignFolderFragment;
    }

    /**
     * The arguments from getBundle(mItem) are set once, before the fragment is first returned.
     */
    private AssignSkillForItemFragment getSkillFragment() {
        if (mAssignSkillFragment == null) {
            mAssignSkillFragment = new AssignSkillForItemFragment();
            mAssignSkillFragment.setArguments(AssignSkillForItemFragment.getBundle(mItem));
        }

        return mAssignSkillFragment;
    }

    /**
     * Example: FOLDERS_AND_SKILLS in a teacher session with plus enabled gives 2, the same mode
     * outside a teacher session gives 1, and SKILL_ONLY without plus gives 0.
     */
    public static int getTabCountForMode(AssignFolderAndSkillsActivity.Mode mode) {
        int u = 0;
        if (showsFolderTabForMode(mode)) {
            u += 1;
        }

        if (hasSkillsTabForMode(mode)) {
            u += 1;
        }

        return u;
    }

    /**
     * A null mode counts as showing the folder tab, since only SKILL_ONLY is excluded.
     */
    private static boolean showsFolderTabForMode(AssignFolderAndSkillsActivity.Mode mode) {
        return (mode != AssignFolderAndSkillsActivity.Mode.SKILL_ONLY);
    }

    public static boolean hasSkillsTabForMode(AssignFolderAndSkillsActivity.Mode mode) {
        Session session = Session.getInstance();
        // a missing mode counts as one with a skills tab
        boolean hasSkillsMode = (mode == null || mode == AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS ||
        mode == AssignFolderAndSkillsActivity.Mode.SKILL_ONLY);

        // Plus info is read only in a teacher session with a skills mode; every other case yields
        // false.
        return (session.isTeacherSession() && hasSkillsMode) ? session.getPlusInfo().isPlusEnabled() : false;
    }
}
