/*
 * Chooses the screen that opens for adding students to the session's current class, based on a
 * feature flag and the class's sign-in mode.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.Intent;

import seesaw.shadowpuppet.co.seesaw.activity.addStudents.AddStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classCode.GetClassCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classCode.GetJoinCodeActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

public class AddStudentsUtils {

    public static Intent getAddStudentsIntentForCurrentClass(Context context) {
        MCClass currentClass = Session.getInstance().getClassObject();
        Intent addStudentIntentToClass;

        // With the flag on, the new flow opens whatever the class. With it off, the current class
        // must be set: Google-or-email classes get the join-code screen and all other modes get
        // the class-code screen.
        if(FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("new-add-student-flow")) {
            addStudentIntentToClass = new Intent(context, AddStudentsActivity.class);
        } else {
            addStudentIntentToClass = (currentClass.getSignInMode() == MCClass.SignInMode.GOOGLE_OR_EMAIL) ?
                    new Intent(context, GetJoinCodeActivity.class) : new Intent(context, GetClassCodeActivity.class);

        }

        return addStudentIntentToClass;
    }
}
