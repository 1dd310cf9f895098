/*
 * Offers three choices: create a class, restore an archived class, or sign out. It also keeps the
 * user from backing out: the toolbar back button is hidden, and the back key opens the home
 * screen. Each action method is a view click handler that starts the matching activity or signs
 * out.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.ManageArchivedClassesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.CreateClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassBaseActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class NoClassesActivity extends BaseActivity {

    // ***** ACTIONS

    public void didTapCreateNewClass(View view) {
        // Stops here whenever promptIfDisallowClassCreation returns false.
        if (!PersonController.promptIfDisallowClassCreation(this)) {
            return;
        }

        Session session = Session.getInstance();
        Intent intent = new Intent(this, CreateClassActivity.class);
        // configureIntent passes the session's person and session token to CreateClassActivity.
        NewClassBaseActivity.configureIntent(intent, session.getPerson(), session.getSessionToken());
        startActivity(intent);
    }

    public void didTapRestoreArchivedClass(View view) {
        final Intent i = new Intent(this, ManageArchivedClassesActivity.class);
        // The boolean extra marks this launch as coming from this screen.
        i.putExtra("IS_IN_NO_CLASSES_MODE", true);
        startActivity(i);
    }

    public void didTapSignOut(View view) {
        AppUtils.signOut(this);
        // Sets up the back transition after sign-out has been started.
        configBackAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_classes);
        setBackButtonVisible(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the home launcher instead of finishing this activity. Every other key goes
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
