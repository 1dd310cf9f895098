/*
 * Joins a class by join code over the network and reports the result to the sign-in screen through
 * StudentSignInPresenterCallback. On success the returned class is appended to the student's
 * attendClassList before the callback runs. An already-a-member API error is reported as success
 * with a null class, and all other failures go to joinClassDidFail. If getCallback returns null
 * when the response arrives, the result is dropped.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import seesaw.shadowpuppet.co.seesaw.model.API.JoinedClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ErrorCodes;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class StudentSignInPresenter extends BaseSignInPresenter<StudentSignInPresenter.StudentSignInPresenterCallback> {

    //region Types

    public interface StudentSignInPresenterCallback extends BaseSignInPresenterCallback {

        /**
         * classObject is null when the student was already a member of the class.
         */
        void joinClassDidSucceed(Person student, MCClass classObject);

        void joinClassDidFail(NetworkAdaptor.Error error);
    }

    //endregion

    public StudentSignInPresenter(StudentSignInPresenterCallback callback) {
        super(callback);
    }

    /**
     * Sends the join request with the user's token. The Person passed in is changed in place on
     * success.
     */
    public void joinClass(final Person student, final String userToken, final String joinCode) {
        NetworkAdaptor.APICallback<JoinedClassResponse> apiCallback = new NetworkAdaptor.APICallback<JoinedClassResponse>() {
            @Override
            public void success(JoinedClassResponse object) {
                // Creates the list lazily so addObject has a target for a student who attends no
                // class yet.
                if (student.attendClassList == null) {
                    student.attendClassList = new APIObjectList<>();
                }

                MCClass classObject = object.classObject;

                // The activity passes loginResponse.person here, so its stored response sees the
                // added class too.
                student.attendClassList.addObject(classObject);

                // Create the session
                StudentSignInPresenterCallback callback = getCallback();
                // The callback can be gone by the time the response arrives, and then nothing is
                // reported.
                if (callback != null) {
                    callback.joinClassDidSucceed(student, classObject);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                final StudentSignInPresenterCallback callback = getCallback();
                if (callback != null) {
                    // The error code is read only when the error is an API error; network and
                    // other errors always go to joinClassDidFail.
                    if (error.isAPIError() && error.apiError.errorCode.intValue() == ErrorCodes.CREATE_ACCOUNT_ALREADY_CLASS_MEMBER) {
                        // API error 690 is treated as success without a new class, so the user
                        // signs in with the classes already in attendClassList.
                        callback.joinClassDidSucceed(student, null);

                    } else {
                        callback.joinClassDidFail(error);
                    }
                }
            }
        };

        setNetworkAdapterCallback(apiCallback);

        NetworkAdaptor.joinClassByJoinCode(joinCode, userToken, apiCallback);
    }
}
