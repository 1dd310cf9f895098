/*
 * Hosts a step-based flow whose state lives in a serializable NavigationController. On first
 * creation the subclass builds the controller from the launch intent. On recreation it is read
 * back from the saved bundle instead. In both cases setActivity must run before start or restore,
 * because the controller's activity and fragment manager fields are transient.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.controller;

import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;

public abstract class NavigationActivity<N extends NavigationController, P> extends ToolbarBaseActivity {
    private static final String SAVED_KEY_NAVIGATION_CONTROLLER = "SAVED_KEY_NAVIGATION_CONTROLLER";

    protected NavigationController mNavigationController;

    public abstract void finish(P payload);

    @Override
    public void onBackPressed() {
        // Back goes through the controller so the step stack and the fragment back stack stay
        // matched; popping the last step finishes the flow.
        mNavigationController.popFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_controller);

        if (savedInstanceState == null) {
            initializeNavigationController(getIntent());
            mNavigationController.setActivity(this);
            mNavigationController.start();
        } else {
            mNavigationController = (NavigationController) savedInstanceState.getSerializable(SAVED_KEY_NAVIGATION_CONTROLLER);
            mNavigationController.setActivity(this);
            mNavigationController.restore();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(SAVED_KEY_NAVIGATION_CONTROLLER, mNavigationController);
        super.onSaveInstanceState(savedInstanceState);
    }

    protected abstract void initializeNavigationController(Intent getIntent);
}
