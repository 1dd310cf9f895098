/*
 * Sends the three network requests of student sign-up and reports each result to the view through
 * CreateStudentAccountCallback: creating the account, logging in as a student and joining a class
 * by code. Each method builds an APICallback, hands it to the NetworkPresenterImpl base with
 * setNetworkAdapterCallback and then fires the NetworkAdaptor request. Replies are forwarded only
 * while getCallback() returns non-null, so once that happens they are dropped. The presenter never
 * chains the steps itself; the view decides which method to call next.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateStudentResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinedClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ErrorCodes;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class CreateStudentAccountInfoPresenter
        extends NetworkPresenterImpl<CreateStudentAccountInfoPresenter.CreateStudentAccountCallback>  {

    public CreateStudentAccountInfoPresenter(CreateStudentAccountCallback callback) {
        super(callback);
    }

    public void createStudentAccount(String joinCode,
                                     String firstName,
                                     String lastName,
                                     final String email,
                                     final String password) {
        // The email and password are captured so that on either outcome the view can log in with
        // the same credentials.
        NetworkAdaptor.APICallback createStudentCallback = new NetworkAdaptor.APICallback<CreateStudentResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                CreateStudentAccountCallback callback = getCallback();
                if(callback != null){
                    callback.createAccountDidFail(email, password, error);
                }
            }

            @Override
            public void success(CreateStudentResponse returnObject) {
                CreateStudentAccountCallback callback = getCallback();
                if(callback != null){
                    callback.createAccountDidSucceed(email, password);
                }
            }
        };
        // Registered with the base presenter before the request is sent, so the base class holds
        // the in-flight callback.
        setNetworkAdapterCallback(createStudentCallback);
        NetworkAdaptor.createStudent(email, password, firstName, lastName, joinCode, createStudentCallback);
    }

    public void loginStudent(final String email, final String password) {
        NetworkAdaptor.APICallback loginCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                CreateStudentAccountCallback callback = getCallback();
                if(callback != null){
                    callback.loginDidFail(email, error);
                }
            }

            @Override
            public void success(AccountLoginResponse loginResult) {
                CreateStudentAccountCallback callback = getCallback();
                if(callback != null){
                    callback.loginDidSucceed(loginResult.person, loginResult.userToken);
                }
            }
        };
        setNetworkAdapterCallback(loginCallback);
        // The "student" role makes this a student login, matching the account just created.
        NetworkAdaptor.logIn(email, password, "student", loginCallback);
    }

    public void joinClass(String joinCode, final Person student, final String userToken) {
        // Decided before the request: a null class list counts as new, while an empty but present
        // list does not, so a fresh account gives true and an existing student with no classes
        // gives false.
        final boolean isNewUser = (student.attendClassList == null);
        NetworkAdaptor.APICallback joinClassCallback = new NetworkAdaptor.APICallback<JoinedClassResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                CreateStudentAccountCallback callback = getCallback();
                if(callback != null) {
                    if (error.isAPIError() && error.apiError.errorCode != null && error.apiError.errorCode == ErrorCodes.CREATE_ACCOUNT_ALREADY_CLASS_MEMBER) {
                        // API error 690 is treated as success without a joined class
                        callback.joinClassDidSucceed(student, userToken, null, isNewUser);
                    } else {
                        callback.joinClassDidFail(error);
                    }
                }
            }

            @Override
            public void success(JoinedClassResponse returnObject) {
                // Only a null list needs creating, which isNewUser captured, so addObject is never
                // called on null; the caller's Person object is changed in place.
                if (isNewUser) {
                    student.attendClassList = new APIObjectList<>();
                }
                MCClass classObject = returnObject.classObject;
                student.attendClassList.addObject(classObject);
                CreateStudentAccountCallback callback = getCallback();
                if(callback != null){
                    callback.joinClassDidSucceed(student, userToken, classObject, isNewUser);
                }
            }
        };
        setNetworkAdapterCallback(joinClassCallback);
        NetworkAdaptor.joinClassByJoinCode(joinCode, userToken, joinClassCallback);
    }

    /**
     * Each sign-up step reports one succeed or fail method, and the implementer calls the next
     * presenter method from its succeed handler.
     */
    public interface CreateStudentAccountCallback {
        void createAccountDidFail(String email, String password, NetworkAdaptor.Error error);
        void createAccountDidSucceed(String email, String password);
        void joinClassDidFail(NetworkAdaptor.Error error);
        void joinClassDidSucceed(Person student, String userToken, MCClass joinedClass, boolean isNewAccount);
        void loginDidFail(String email, NetworkAdaptor.Error error);
        void loginDidSucceed(Person student, String userToken);
    }
}
