/*
 * Teacher settings menu with four buttons, each of which only launches another screen. The buttons
 * open class settings, the add-students screen for the current class (intent built by
 * AddStudentsUtils), a family-invitation flow, and a QR code scanner. The invitation button reads
 * the session's current class. If parent access is enabled it opens the invite screen; otherwise
 * it opens the parent access info screen for a result under a fixed request code. No button keeps
 * state.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.InviteParentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentAccessInfoActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AddStudentsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class TeacherMenuMobileSettingsActivity
        extends BaseActivity
{
    //
    // Overrides
    //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teacher_menu_settings);

        final LinearLayout classSettingsButton;

        classSettingsButton = (LinearLayout) findViewById(R.id.class_settings_button);
        // Opens class settings with a plain intent and no extras.
        classSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final Intent intent;

                intent = new Intent(TeacherMenuMobileSettingsActivity.this, ClassSettingsActivity.class);
                startActivity(intent);
            }
        });

        final LinearLayout studentCodeButton;
        studentCodeButton = (LinearLayout) findViewById(R.id.student_code_button);
        // In the lambda, this is the activity, so the helper gets it as its context.
        studentCodeButton.setOnClickListener(v -> {
            // The target screen and its extras are decided entirely by AddStudentsUtils for the
            // current class.
            Intent intent = AddStudentsUtils.getAddStudentsIntentForCurrentClass(this);
            startActivity(intent);
        });

        final LinearLayout inviteFamiliesButton;
        inviteFamiliesButton = (LinearLayout) findViewById(R.id.invite_families_button);
        inviteFamiliesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final Session session;
                final Intent someIntent;

                // The session must hold a current class object, because its enableParentAccess
                // flag is read directly.
                session = Session.getInstance();
                // Depending on whether the class has parent access enabled or not, we show the
                // appropriate screen.
                if (session.getClassObject().enableParentAccess)
                {
                    someIntent = new Intent(TeacherMenuMobileSettingsActivity.this, InviteParentsActivity.class);
                    startActivity(someIntent);
                }
                else
                {
                    someIntent = new Intent(TeacherMenuMobileSettingsActivity.this, ParentAccessInfoActivity.class);
                    // Started for a result, so its outcome comes back to onActivityResult under
                    // REQUEST_CODE_PARENT_ACCESS_INFO_RESULT.
                    startActivityForResult(someIntent, Constants.REQUEST_CODE_PARENT_ACCESS_INFO_RESULT);
                }
            }
        });

        final LinearLayout scanQrCodeButton;
        scanQrCodeButton = (LinearLayout) findViewById(R.id.scan_qr_code_button);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Intent intent;
                // Opens the QR code scanner; no result is requested.
                intent = new Intent(TeacherMenuMobileSettingsActivity.this, ScanQRCodeActivity.class);
                startActivity(intent);
            }
        });
    }
}
