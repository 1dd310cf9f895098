/*
 * A base fragment that switches between two lazily created child fragments under a two-sided
 * toggle view. onCreateView inflates the layout and, on a fresh start, picks the default side;
 * otherwise it restores both children and the selected side from saved state. It then configures
 * the toggle and calls onToggled, which shows the child for the selected side and hides the other.
 * Each setXFragmentHidden creates and adds its child on first use, so both children live in the
 * child fragment manager after the first onToggled. Subclasses supply the two children and the
 * labels, and may override the default side.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.widget.BadgedDoubleSidedToggleImageView;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;

public abstract class ToggleContainerFragment<LF extends Fragment, RF extends Fragment>
  extends BaseFragment
  implements BadgedDoubleSidedToggleImageView.DoubleSidedOnToggledListener {
  protected static final String SAVED_KEY_LEFT_FRAGMENT = "SAVED_KEY_LEFT_FRAGMENT";
  protected static final String SAVED_KEY_RIGHT_FRAGMENT = "SAVED_KEY_RIGHT_FRAGMENT";
  private static final String SAVED_KEY_SELECTED_SIDE = "SAVED_KEY_SELECTED_SIDE";
  /**
   * Side values shared with the toggle view; onToggled compares only against the left value, so
   * any other value shows the right child.
   */
  private static final int TOGGLE_LEFT_SIDE = 1;
  private static final int TOGGLE_RIGHT_SIDE = 2;
  /**
   * Transient because the children are saved through FragmentManager.putFragment and getFragment,
   * not serialized with this object.
   */
  private transient LF mLeftFragment;
  private transient RF mRightFragment;
  /**
   * Boxed so it can be null before onCreateView runs, which onSaveInstanceState handles by falling
   * back to the default side.
   */
  private Integer mSelectedSide;
  private transient BadgedDoubleSidedToggleImageView mToggleView;

  public abstract LF createLeftFragment();

  public abstract RF createRightFragment();

  protected LF getLeftFragment() {
    return mLeftFragment;
  }

  public abstract String getLeftToggleText();

  protected RF getRightFragment() {
    return mRightFragment;
  }

  public abstract String getRightToggleText();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_toggle_container, container, false);

    if (savedInstanceState == null) {
      mSelectedSide = getDefaultSelectedSide();
    } else {
      FragmentManager fm = getChildFragmentManager();
      mLeftFragment = (LF) fm.getFragment(savedInstanceState, SAVED_KEY_LEFT_FRAGMENT);
      mRightFragment = (RF) fm.getFragment(savedInstanceState, SAVED_KEY_RIGHT_FRAGMENT);
      mSelectedSide = savedInstanceState.getInt(SAVED_KEY_SELECTED_SIDE);
    }

    mToggleView = (BadgedDoubleSidedToggleImageView) rootView.findViewById(R.id.toggle_view);
    mToggleView.setOnToggleClickListener(this);
    // The side must be set on the view before onToggled runs below, because onToggled reads the
    // side back from the view.
    mToggleView.setSelectedSide(mSelectedSide);
    mToggleView.setText(getLeftToggleText(), TOGGLE_LEFT_SIDE);
    mToggleView.setText(getRightToggleText(), TOGGLE_RIGHT_SIDE);

    // Applies the initial visibility; on a fresh start this is also what creates and adds both
    // children.
    onToggled();

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    FragmentManager fm = getChildFragmentManager();
    if (mLeftFragment != null) {
      fm.putFragment(outState, SAVED_KEY_LEFT_FRAGMENT, mLeftFragment);
    }
    if (mRightFragment != null) {
      fm.putFragment(outState, SAVED_KEY_RIGHT_FRAGMENT, mRightFragment);
    }
    // Fall back to the default side if no side has been selected yet
    outState.putInt(SAVED_KEY_SELECTED_SIDE, mSelectedSide != null ? mSelectedSide : getDefaultSelectedSide());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onToggled() {
    // The view is the source of truth, so the field is refreshed from it on every toggle.
    mSelectedSide = mToggleView.getSelectedSide();
    // For example, with side 2 the left child is hidden and the right child is shown; with side 1
    // it is the reverse.
    setLeftFragmentHidden(mSelectedSide != TOGGLE_LEFT_SIDE);
    setRightFragmentHidden(mSelectedSide == TOGGLE_LEFT_SIDE);
  }

  protected int getDefaultSelectedSide() {
    return TOGGLE_LEFT_SIDE;
  }

  private void setLeftFragmentHidden(boolean isHidden) {
    FragmentManager fm = getChildFragmentManager();
    // The child is created only when first needed; after restore the field is already set and no
    // second copy is added.
    if (mLeftFragment == null) {
      mLeftFragment = createLeftFragment();
      // Adding and the following show or hide are separate commits, which the manager runs in the
      // order they were committed.
      fm.beginTransaction().add(R.id.toggle_container_view, mLeftFragment).commit();
    }
    FragmentTransaction transaction = fm.beginTransaction();
    if (isHidden) {
      transaction.hide(mLeftFragment).commit();
    } else {
      transaction.show(mLeftFragment).commit();
    }
  }

  private void setRightFragmentHidden(boolean isHidden) {
    FragmentManager fm = getChildFragmentManager();
    if (mRightFragment == null) {
      mRightFragment = createRightFragment();
      fm.beginTransaction().add(R.id.toggle_container_view, mRightFragment).commit();
    }
    FragmentTransaction transaction = fm.beginTransaction();
    if (isHidden) {
      transaction.hide(mRightFragment).commit();
    } else {
      transaction.show(mRightFragment).commit();
    }
  }

}
