/*
 * Shows the email join code for the current class with its expiration date, either from values
 * passed in or fetched from the API. updateWithParams must be called first because it stores the
 * callback used by the success and copy paths. With both values present it displays them directly.
 * Otherwise requestContent shows a loading state and asks for the code, sending the formatted date
 * to the view and the raw values back to the callback. prepareForDestroy cancels a pending
 * request.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.util.AttributeSet;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassJoinCodeResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.LoadingViewLayout;

public class EmailCodeLayout extends StudentCodeLayout {
    private EmailCodeCallback mViewCallback;
    private NetworkAdaptor.APICallback<ClassJoinCodeResponse> mJoinCodeCallback;

    public interface EmailCodeCallback {
        void handleDidLoadEmailJoinCodeInfo(String classCode, Long expirationSeconds);
        void handleDidSelectCopyEmailJoinCode(String classCode);
    }

    public EmailCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Formats the expiration seconds with DATE_FORMAT_M_d, giving a month and day for display.
     */
    private String getExpirationTimeString(long expirationSeconds) {
        return DateTimeUtils.getFormattedDate(expirationSeconds, DateTimeUtils.DATE_FORMAT_M_d);
    }

    @Override
    protected void handleDidTapCopyCode(String classJoinCode) {
        mViewCallback.handleDidSelectCopyEmailJoinCode(classJoinCode);
    }

    @Override
    public void prepareForDestroy() {
        if (mJoinCodeCallback != null) {
            mJoinCodeCallback.cancel();
            mJoinCodeCallback = null;
        }
    }

    @Override
    protected void requestContent() {
        setLoadingState(LoadingViewLayout.LoadingState.REQUESTING);
        // Kept in a field so prepareForDestroy can cancel it while the request is pending.
        mJoinCodeCallback = new NetworkAdaptor.APICallback<ClassJoinCodeResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                setFailedStateWithReloadText(getContext().getString(R.string.add_students_join_code_failed));
            }

            @Override
            public void success(ClassJoinCodeResponse res) {
                String joinCode = res.joinCode;
                Long expirationTimeValue = res.joinCodeExpDateSeconds;
                // getExpirationTimeString takes a primitive long, so a null joinCodeExpDateSeconds
                // would throw on unboxing here.
                updateWithJoinCodeInfo(joinCode, getExpirationTimeString(expirationTimeValue));
                mViewCallback.handleDidLoadEmailJoinCodeInfo(joinCode, expirationTimeValue);
            }
        };

        NetworkAdaptor.getClassJoinCode(Session.getInstance().getClassObject().classId, mJoinCodeCallback);
    }

    public void updateWithParams(String classCode, Long expirationTimeValue, EmailCodeCallback callback) {
        mViewCallback = callback;

        // Both values must be non-null to skip the network; if either is missing, a fresh request
        // replaces them.
        if (classCode != null && expirationTimeValue != null) {
            updateWithJoinCodeInfo(classCode, getExpirationTimeString(expirationTimeValue));
        } else {
            requestContent();
        }
    }
}
