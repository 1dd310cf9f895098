/*
 * Shows a class join code with a live countdown until it expires, using the loading and failed
 * states of StudentCodeLayout. updateWithParams either resumes a countdown from code details it is
 * given or calls requestContent to fetch a new short code for the session's class. Loaded details
 * and expiry are reported through ClassCodeCallback, and prepareForDestroy cancels the pending
 * request and the timer.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassShortCodeResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.LoadingViewLayout;

public class ClassCodeLayout extends StudentCodeLayout {
    public interface ClassCodeCallback {
        void handleClassJoinCodeInfoDidExpire();
        void handleDidLoadClassJoinCodeInfo(String shortCode, Long issuedAt, Double validDuration);
        void handleDidSelectCopyClassJoinCode(String code);
    }

    //Properties
    private CountDownTimer mCountDownTimer;
    /**
     * Kept so prepareForDestroy can cancel the request.
     */
    private NetworkAdaptor.APICallback<ClassShortCodeResponse> mShortCodeCallback;
    /**
     * Set by updateWithParams before requestContent or the countdown runs, since both report to
     * it.
     */
    private ClassCodeCallback mViewCallback;

    public ClassCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Private
    private void handleTextCodeDidExpire() {
        // Clearing the timer stops further ticks and lets prepareForDestroy skip it; the failed
        // state then shows reload text.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        setFailedStateWithReloadText(getContext().getString(R.string.qr_code_expired));
        mViewCallback.handleClassJoinCodeInfoDidExpire();
    }

    /**
     * issuedAt, validDuration and the current time share the same epoch units, and the time left
     * is validDuration minus the time since issue.
     */
    private void startCountdownWithClassCodeInfo(final String code, long issuedAt, double validDuration) {
        this.setLoadingState(LoadingViewLayout.LoadingState.LOADED);
        // Calculate the time left
        long now = DateTimeUtils.convertTimeInMillisToEpoch(System.currentTimeMillis());
        // For issuedAt 100, validDuration 300 and now 160, 240 units remain; at now 400 or later
        // the result is zero or less and the code is marked expired at once without a timer.
        validDuration = validDuration - (now - issuedAt);
        if (validDuration <= 0) {
            handleTextCodeDidExpire();
        } else {
            // Start counting down
            mCountDownTimer = new CountDownTimer(DateTimeUtils.convertTimeInEpochToMillis((long) validDuration), 1000L) {
                @Override
                public void onFinish() {
                    handleTextCodeDidExpire();
                }

                // Each tick redraws the code with the time left converted to epoch units and
                // formatted by Utils.formatTime.
                @Override
                public void onTick(long millisUntilFinished) {
                    // Update timer
                    updateWithJoinCodeInfo(code, Utils.formatTime(DateTimeUtils.convertTimeInMillisToEpoch(millisUntilFinished)));
                }
            }.start();
        }
    }

    // Overridden
    @Override
    protected void handleDidTapCopyCode(String code) {
        // Send callback
        mViewCallback.handleDidSelectCopyClassJoinCode(code);
    }

    @Override
    protected void requestContent() {
        // Shows the loading state until the request succeeds or fails.
        this.setLoadingState(LoadingViewLayout.LoadingState.REQUESTING);
        // Get short code
        mShortCodeCallback = new NetworkAdaptor.APICallback<ClassShortCodeResponse>() {
            @Override
            public void success(ClassShortCodeResponse result) {
                // issuedAt is the local time when the response arrives, so the countdown starts
                // with the full validDuration; the same three values go to the callback, matching
                // the parameters updateWithParams accepts.
                final String shortCode = result.shortCode;
                final double validDuration = result.validDuration;
                final long issuedAt = DateTimeUtils.convertTimeInMillisToEpoch(System.currentTimeMillis());
                // Start counting down
                startCountdownWithClassCodeInfo(result.shortCode, issuedAt, validDuration);
                // Send a callback
                mViewCallback.handleDidLoadClassJoinCodeInfo(shortCode, issuedAt, validDuration);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Failure shows reload text and sends no callback.
                setFailedStateWithReloadText(getContext().getString(R.string.add_students_join_code_failed));
            }
        };
        NetworkAdaptor.getClassShortCode(Session.getInstance().getClassObject().classId, mShortCodeCallback);
    }

    // Public
    @Override
    public void prepareForDestroy() {
        // Cancels the pending short code request and the countdown.
        if(mShortCodeCallback != null) {
            mShortCodeCallback.cancel();
            mShortCodeCallback = null;
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * A null in any of the three values discards the others and fetches a new code; when all three
     * are present the countdown resumes without a request.
     */
    public void updateWithParams(String code, Long issuedAt, Double validDuration, ClassCodeCallback callback) {
        mViewCallback = callback;
        if(code == null || issuedAt == null || validDuration == null) {
            // Request text code
            requestContent();
        }
        else {
            // Start the countdown with the supplied info
            startCountdownWithClassCodeInfo(code, issuedAt, validDuration);
        }
    }
}
