/*
 * Base fragment that shows one of three child fragments at a time under a three-segment control. A
 * subclass supplies the segment titles and builds each child on demand. Selecting a segment
 * creates and adds that child on its first selection, then hides the other two and shows it in one
 * transaction, so hidden children keep their state. On save the existing children and the selected
 * index go into the bundle, and on recreation the child references are looked up again before the
 * saved segment is reselected.
 */
package seesaw.shadowpuppet.co.classroom;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.widget.SegmentedControl;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;

public abstract class TriToggleContainerFragment<SF extends Fragment, MF extends Fragment, EF extends Fragment>
        extends BaseFragment implements SegmentedControl.SegmentedControlCallback {

    protected SegmentedControl segmentedControl;

    /**
     * Null until its segment is first selected or a saved instance is restored.
     */
    private SF startFragment;
    private MF middleFragment;
    private EF endFragment;

    private void setupSegments() {
        String[] titles = getSegmentTitles();
        // Titles map to indices 0, 1 and 2 in didSelectSegment, so any other count is rejected
        // with an AssertionError.
        if (titles.length != 3) {
            throw new AssertionError("Length of title list must be 3 for TriToggleContainerFragment.");
        }
        segmentedControl.setElementTitles(titles);
    }

    public abstract String[] getSegmentTitles();

    @Override
    public void didSelectSegment(int index) {
        // Uses the child fragment manager, so the children are owned by this fragment and restored
        // with it.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (index) {
            case 0: {
                if (startFragment == null) {
                    startFragment = createStartFragment();
                    // Added only once; later selections reuse the same instance and only change
                    // its visibility.
                    transaction.add(R.id.toggle_container_view, startFragment);
                }
                // Only children that already exist are hidden; for example, selecting 0 first
                // leaves middle and end null and untouched.
                if (middleFragment != null) {
                    transaction.hide(middleFragment);
                }
                if (endFragment != null) {
                    transaction.hide(endFragment);
                }
                transaction.show(startFragment);
                break;
            }
            case 1: {
                if (middleFragment == null) {
                    middleFragment = createMiddleFragment();
                    transaction.add(R.id.toggle_container_view, middleFragment);
                }
                if (startFragment != null) {
                    transaction.hide(startFragment);
                }
                if (endFragment != null) {
                    transaction.hide(endFragment);
                }
                transaction.show(middleFragment);
                break;
            }
            case 2: {
                if (endFragment == null) {
                    endFragment = createEndFragment();
                    transaction.add(R.id.toggle_container_view, endFragment);
                }
                if (startFragment != null) {
                    transaction.hide(startFragment);
                }
                if (middleFragment != null) {
                    transaction.hide(middleFragment);
                }
                transaction.show(endFragment);
                break;
            }
        }
        // An index other than 0, 1 or 2 matches no case, and this commits an empty transaction.
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tri_toggle_container, container, false);
        segmentedControl = (SegmentedControl) rootView.findViewById(R.id.tri_toggle_segmented_control);
        segmentedControl.setCallback(this);
        setupSegments();
        // A fresh start selects the first segment; a recreated one restores the last selection
        // instead.
        if (savedInstanceState == null) {
            segmentedControl.check(0);
        } else {
            FragmentManager fragmentManager = getChildFragmentManager();
            // The fields are restored before the saved segment is selected, so a later selection
            // reuses the restored children instead of adding a duplicate of each.
            startFragment = (SF) fragmentManager.getFragment(savedInstanceState, "SAVED_KEY_START_FRAGMENT");
            middleFragment = (MF) fragmentManager.getFragment(savedInstanceState, "SAVED_KEY_MIDDLE_FRAGMENT");
            endFragment = (EF) fragmentManager.getFragment(savedInstanceState, "SAVED_KEY_END_FRAGMENT");
            // Reads 0 if the index was never saved.
            int selectedIndex = savedInstanceState.getInt("SAVED_KEY_SELECTED_INDEX");
            segmentedControl.setSelectedSegment(selectedIndex);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Only children that were created are saved, which matches the null checks when they are
        // read back.
        if (startFragment != null) {
            fragmentManager.putFragment(outState, "SAVED_KEY_START_FRAGMENT", startFragment);
        }
        if (middleFragment != null) {
            fragmentManager.putFragment(outState, "SAVED_KEY_MIDDLE_FRAGMENT", middleFragment);
        }
        if (endFragment != null) {
            fragmentManager.putFragment(outState, "SAVED_KEY_END_FRAGMENT", endFragment);
        }
        // Read back by onCreateView to reselect the same segment after recreation.
        outState.putInt("SAVED_KEY_SELECTED_INDEX", segmentedControl.getSelectedIndex());
        super.onSaveInstanceState(outState);
    }

    public abstract SF createStartFragment();

    public abstract MF createMiddleFragment();

    public abstract EF createEndFragment();
}
