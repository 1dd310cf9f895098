package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.google.common.base.Joiner;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.EmailResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.UpdateProfilePictureResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.PlusLimit;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * These static helpers perform person-related actions: removing a student, inviting parents,
 * updating a profile picture and checking whether a new class may be created.
 */
public class PersonController {

    /**
     * Display names joined with ", ", e.g. "Ann Lee, Bo Kim". Returns null for a missing or empty
     * list, so callers can tell "nobody" apart.
     */
    public static String getDisplayNames(APIObjectList<Person> people) {
        if (people == null || people.isEmpty()) {
            return null;
        }

        List<String> names = new LinkedList<>();
        for (Person person : people.objects) {
            names.add(person.getDisplayName());
        }
        return Joiner.on(", ").useForNull("").join(names);
    }

    /**
     * Returns true when the teacher may create another class. When the Plus limit on active
     * classes is already reached, the limit's error is shown instead and false is returned. With
     * no plus info or no limit, creation is allowed.
     */
    public static boolean promptIfDisallowClassCreation(Activity activity) {
        PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        PlusLimit activeClassesPlusLimit = (plusInfo != null && plusInfo.plusLimits != null) ? plusInfo.plusLimits.activeClassesPlusLimit : null;
        if (activeClassesPlusLimit == null) {
            return true;
        }

        // Reaching the maximum already counts as exceeded, e.g. 5 classes with a max of 5.
        Person person = Session.getInstance().getPerson();
        int currentClassCount = person != null && person.teachClassList != null ? person.teachClassList.size() : 0;
        if (currentClassCount < activeClassesPlusLimit.maxCount) {
            return true;
        }

        DialogUtils.showAlert(activity, activeClassesPlusLimit.errorInfo.errorTitle, activeClassesPlusLimit.errorInfo.errorMessage);
        return false;
    }

    /**
     * Gets the server-built invitation email for the class and opens the email composer with it.
     * The loading dialog cannot be cancelled and stays up until the request returns.
     */
    public static void inviteParentByEmail(final Activity activity, MCClass mcClass) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(activity, "Processing...", null);
        if (loadingDialog != null) {
            loadingDialog.setCancellable(false);
        }

        NetworkAdaptor.getInviteParentEmail(mcClass.classId, new NetworkAdaptor.APICallback<EmailResponse>() {
            @Override
            public void success(EmailResponse response) {
                dismissLoadingDialog(loadingDialog);
                // The server may leave the recipients out, so the teacher fills them in.
                List<String> recipients = response.toEmailAddress != null ? response.toEmailAddress : new LinkedList<String>();
                EmailUtils.sendEmail(activity, activity.getString(R.string.invite_parents_invite_families), recipients,
                        response.subject, response.body, true, false);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismissLoadingDialog(loadingDialog);
                DialogUtils.showApiError(activity, error);
            }
        });
    }

    /**
     * Asks for confirmation first. After the server removes the student, the student is removed
     * from mcClass and the callback runs. Cancel only closes the dialog.
     */
    public static void deleteStudent(final Activity activity, final MCClass mcClass, final Person student,
                                     final PersonControllerDeleteStudentCallback callback) {
        final MaterialDialog dialog = new MaterialDialog(activity);
        dialog.setTitle("Delete Student");
        dialog.setMessage("Are you sure you want to remove " + student.getDisplayName() + " from the class?");
        dialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                performDeleteStudent(activity, mcClass, student, callback);
            }
        });
        dialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Uploads the bitmap as the person's profile picture. JPEG compression and Base64 encoding run
     * off the calling thread. On success the person's photo URL is replaced and the callback runs.
     */
    public static void updateProfilePicture(final Activity activity, final Person person, final Bitmap bitmap,
                                            final PersonControllerProfilePictureUpdateCallback callback) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(activity, "Uploading...", null);

        Thread thread = new Thread() {
            @Override
            public void run() {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                String base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

                NetworkAdaptor.uploadProfilePicture(person.personId, base64Image, new NetworkAdaptor.APICallback<UpdateProfilePictureResponse>() {
                    @Override
                    public void success(UpdateProfilePictureResponse response) {
                        dismissLoadingDialog(loadingDialog);
                        person.profilePhotoUrl = response.url;
                        Session.getInstance().synchronize();
                        callback.onPersonControllerProfilePictureDidUpdate(person);
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        dismissLoadingDialog(loadingDialog);
                        DialogUtils.showApiError(activity, error);
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Sets one of the predefined icons as the person's profile picture. On success the person's
     * photo URL becomes iconUrl and the callback runs.
     */
    public static void updateProfilePicture(final Activity activity, final Person person, String iconId, final String iconUrl,
                                            final PersonControllerProfilePictureUpdateCallback callback) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(activity, "Updating...", null);

        NetworkAdaptor.setProfilePicture(person.personId, iconId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                dismissLoadingDialog(loadingDialog);
                person.profilePhotoUrl = iconUrl;
                Session.getInstance().synchronize();
                callback.onPersonControllerProfilePictureDidUpdate(person);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismissLoadingDialog(loadingDialog);
                DialogUtils.showApiError(activity, error);
            }
        });
    }

    /**************
     *
     * Helpers
     *
     **************/
    private static void performDeleteStudent(final Activity activity, final MCClass mcClass, final Person student,
                                             final PersonControllerDeleteStudentCallback callback) {
        // The loading dialog cannot be cancelled and is dismissed on both success and failure. The
        // callback is invoked only on success.
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(activity, "Deleting Student...", null);
        if (loadingDialog != null) {
            loadingDialog.setCancellable(false);
        }

        NetworkAdaptor.deleteStudent(mcClass.classId, student.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                dismissLoadingDialog(loadingDialog);
                mcClass.removeStudent(student);
                Toast.makeText(activity, student.getDisplayName() + " has been removed from the class.",
                        Toast.LENGTH_SHORT).show();
                callback.onPersonControllerDidDeleteStudent(student);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismissLoadingDialog(loadingDialog);
                DialogUtils.showApiError(activity, error);
            }
        });
    }

    /**
     * showLoadingDialog returns null for a finishing activity, so there may be nothing to dismiss.
     */
    private static void dismissLoadingDialog(MaterialDialog loadingDialog) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**************
     *
     * Interfaces
     *
     **************/
    public interface PersonControllerProfilePictureUpdateCallback {
        void onPersonControllerProfilePictureDidUpdate(Person person);
    }

    public interface PersonControllerDeleteStudentCallback {
        void onPersonControllerDidDeleteStudent(Person student);
    }
}
