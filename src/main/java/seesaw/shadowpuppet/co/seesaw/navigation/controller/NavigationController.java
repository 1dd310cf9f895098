/*
 * Keeps a stack of steps alongside the fragment manager's back stack, and each step's tag names
 * both its fragment and its back-stack entry. Subclasses move forward through initiateTransition
 * and their handleTransition hook. popFragment walks back and finishes the flow with the payload
 * once no step remains. Back-stack events refresh the toolbar through subclass hooks. The steps
 * and the payload are serialized; the activity and fragment manager are supplied again by
 * setActivity.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import java.io.Serializable;
import java.util.Stack;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;

/**
 * Navigation controller manages the steps through which user can navigate on an activity.
 */
public abstract class NavigationController<A extends NavigationActivity, S extends NavigationStep, P> implements Serializable, FragmentManager.OnBackStackChangedListener {
    /**
     * Excluded from serialization, so it stays null until setActivity runs.
     */
    protected transient A mActivity;
    protected transient FragmentManager mFragmentManager;
    protected S mCurrentStep;
    protected Stack<S> mStepsStack = new Stack<>();
    protected P mPayload;

    protected abstract void updateRightToolbarItemsAfterBackStackChange();

    protected abstract String getCenterTitleAfterBackStackChange();

    protected abstract void handleTransition(S currentStep, S nextStep, Fragment fragment);

    private int getBackStackCount() {
        return mFragmentManager.getBackStackEntryCount();
    }

    private void updateToolbarCenterTitle() {
        setToolbarCenterTitle(getCenterTitleAfterBackStackChange());
    }

    protected void finishFlow() {
        mActivity.finish(mPayload);
    }

    protected Fragment getFragmentByTag(String tag) {
        return mFragmentManager.findFragmentByTag(tag);
    }

    public abstract void start();

    protected void initiateTransition(S nextStep, Fragment nextFragment) {
        validateToFragmentTransition(nextStep, nextFragment);
        // mCurrentStep changes before handleTransition runs, so the hook gets the old step as an
        // argument while the field already holds the new one.
        S currentStep = mCurrentStep;
        mCurrentStep = nextStep;
        handleTransition(currentStep, nextStep, nextFragment);
    }

    @Override
    public void onBackStackChanged() {
        updateLeftToolbarButtonMode();
        updateToolbarCenterTitle();
        mActivity.resetToolbarRightButtons();
        updateRightToolbarItemsAfterBackStackChange();
    }

    protected void popFragment() {
        // The step is popped first; when it was the last one, the activity finishes and the
        // fragment back stack is left untouched.
        mStepsStack.pop();

        if (mStepsStack.isEmpty()) {
            finishFlow();
            return;
        }
        // popBackStack is asynchronous, so the hidden previous fragment is found by the new top
        // step's tag and shown in its own transaction.
        mFragmentManager.popBackStack();

        mCurrentStep = mStepsStack.peek();
        Fragment previousFragment = getFragmentByTag(mCurrentStep.getTag());
        mFragmentManager.beginTransaction()
                .show(previousFragment)
                .commit();
    }

    protected void popToRootAndReplace(Fragment newFragment, S rootStep, S newStep) {
        // null with POP_BACK_STACK_INCLUSIVE pops every entry at once. rootStep only picks a
        // fragment to hide and is never pushed, so newStep is left alone on the stack and the next
        // pop ends the flow.
        mStepsStack.removeAllElements();
        mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        pushFragment(newFragment, rootStep, newStep);
    }

    /**
     * The step tag serves as both the fragment tag and the back-stack name, and popFragment relies
     * on this.
     */
    protected void pushFragment(Fragment newFragment, S currentStep, S nextStep) {
        mStepsStack.push(nextStep);
        String newTag = nextStep.getTag();
        Fragment currentFragment = getFragmentByTag(currentStep.getTag());
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        transaction
                .add(R.id.navigation_container, newFragment, newTag)
                .addToBackStack(newTag)
                .commit();
    }

    /**
     * Public method called by the NavigationActivity when its state is restoring.
     * This differs from {@link #start} because it expects that fragments are already set in fragmentManager and user can see them.
     */
    public void restore() {
        updateRightToolbarItemsAfterBackStackChange();
        updateLeftToolbarButtonMode();
        updateToolbarCenterTitle();
    }

    protected void updateLeftToolbarButtonMode() {
        // One entry shows a dismiss button, more than one shows back, and zero leaves the mode
        // unchanged.
        int backStackCount = getBackStackCount();
        if (backStackCount == 1) {
            mActivity.setToolbarLeftButtonMode(ToolbarBaseActivity.ToolbarLeftButtonMode.DISMISS_BUTTON);
        } else if (backStackCount > 1) {
            mActivity.setToolbarLeftButtonMode(ToolbarBaseActivity.ToolbarLeftButtonMode.BACK);
        }
    }

    protected void setToolbarCenterTitle(String title) {
        mActivity.setCenterTitleText(title);
    }

    public void setActivity(A activity) {
        mActivity = activity;
        mFragmentManager = activity.getFragmentManager();
        mFragmentManager.addOnBackStackChangedListener(this);
    }

    private static void validateToFragmentTransition(NavigationStep nextStep, Fragment nextFragment) {
        if (!nextStep.getFragmentClass().isInstance(nextFragment)) {
            throw new AssertionError("Passed step and fragment have class mismatch");
        }
    }
}
