/*
 * Shows a short text class code with a live countdown to its expiry, and an expired view with a
 * refresh button once time runs out. The shared state is the response and the time it arrived,
 * mTimestamp, in whole seconds since the epoch. reload fills them, didLoadShortCode displays them
 * and startCountdown derives the remaining time from them, so a restarted timer resumes from the
 * real elapsed time. onStop stops the request and the timer, and onStart resumes whichever one was
 * interrupted.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classCode;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassShortCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class GetClassCodeTextCodeFragment extends Fragment {

    private NetworkAdaptor.APICallback<ClassShortCodeResponse> mCallback;
    private ClassShortCodeResponse mResponse;
    private CountDownTimer mCountDownTimer;
    /**
     * Seconds since the epoch when mResponse arrived, cut to whole seconds by integer division.
     */
    private double mTimestamp;

    private View mContentView;
    private View mTextCodeView;
    private View mExpiredView;
    private View mLoadingView;
    private TextView mCountDownLabel;
    private TextView mTextCodeLabel;
    private String countdownText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Restores what onSaveInstanceState wrote; the two keys are only ever written together,
        // and only when a response exists.
        if (savedInstanceState != null) {
            mResponse = (ClassShortCodeResponse) savedInstanceState.getSerializable("mResponse");
            mTimestamp = savedInstanceState.getDouble("mTimestamp");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_class_code, container, false);
        mTextCodeLabel = (TextView) view.findViewById(R.id.text_code_label);
        mCountDownLabel = (TextView) view.findViewById(R.id.count_down_label);

        mContentView = view.findViewById(R.id.content_view);
        mTextCodeView = view.findViewById(R.id.text_code_content);
        mExpiredView = view.findViewById(R.id.expired_content);
        mLoadingView = view.findViewById(R.id.loading_progress);

        countdownText = getString(R.string.fragment_get_class_text_code_countdown_label);
        Button refreshButton = (Button) view.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored or retained response is shown without a new request.
        if (mResponse == null) {
            reload();
        } else {
            didLoadShortCode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null) {
            // A visible loading view with no pending request means onStop cancelled a request, so
            // it is sent again. A visible code with no timer means the countdown was stopped
            // there, so it restarts from mTimestamp.
            if (mCallback == null && mLoadingView.getVisibility() == View.VISIBLE) {
                reload();
            } else if (mResponse != null && mCountDownTimer == null && mTextCodeView.getVisibility() == View.VISIBLE) {
                startCountdown();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCallback != null) {
            mCallback.cancel();
            mCallback = null;
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first response, so a restored fragment in that state reloads
        // instead.
        if (mResponse != null) {
            outState.putSerializable("mResponse", mResponse);
            outState.putDouble("mTimestamp", mTimestamp);
        }
    }

    private void didLoadShortCode() {
        mExpiredView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);
        mTextCodeView.setVisibility(View.VISIBLE);
        // Show the text code
        mTextCodeLabel.setText(mResponse.shortCode);
        // Set the countdown
        updateCountDownLabel((long) (mResponse.validDuration * 1000));
        startCountdown();
    }

    /**
     * Swaps the code for the expired view and drops the timer; onStart checks that the code view
     * is visible, so it does not restart the countdown afterwards.
     */
    private void textCodeDidExpire() {
        mTextCodeView.setVisibility(View.GONE);
        mExpiredView.setVisibility(View.VISIBLE);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Divides by 1000 for Utils.formatTime and builds the label text followed by a space, the time
     * and a full stop; for example, 125000 ms is passed on as 125.
     */
    private void updateCountDownLabel(long milliseconds) {
        StringBuilder countDownLabelText = new StringBuilder(countdownText).append(" ").append(Utils.formatTime(milliseconds / 1000)).append(".");
        mCountDownLabel.setText(countDownLabelText);
    }

    /**
     * Works in seconds: elapsed time is now minus mTimestamp, and the remaining value is
     * validDuration minus that. For example, validDuration 600 with mTimestamp 1000 and now 1120
     * leaves 480, so a 480000 ms timer that ticks each second is started. A result of zero or less
     * goes straight to the expired view.
     */
    private void startCountdown() {
        // Cancels any running timer so that two timers never update the label at once.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        double currentTime = System.currentTimeMillis() / 1000;
        double timeElapsed = currentTime - mTimestamp;
        double millisecondsRemaining = mResponse.validDuration - timeElapsed;
        if (millisecondsRemaining <= 0) {
            textCodeDidExpire();
        } else {
            mCountDownTimer = new CountDownTimer((long)(millisecondsRemaining * 1000), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateCountDownLabel(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    textCodeDidExpire();
                }
            }.start();
        }
    }

    /**
     * Cancels an earlier request, shows only the loading view and asks for a new short code for
     * the session's class. On success the response and its arrival time are stored before they are
     * displayed; on failure an API error dialog is shown and the loading view stays up.
     */
    private void reload() {
        if (mCallback != null) {
            mCallback.cancel();
        }
        Session s = Session.getInstance();
        MCClass classObject = s.getClassObject();
        mLoadingView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
        mTextCodeView.setVisibility(View.GONE);
        mExpiredView.setVisibility(View.GONE);

        mCallback = new NetworkAdaptor.APICallback<ClassShortCodeResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
            }

            @Override
            public void success(ClassShortCodeResponse result) {
                mResponse = result;
                mTimestamp = System.currentTimeMillis() / 1000;
                didLoadShortCode();
            }
        };
        NetworkAdaptor.getClassShortCode(classObject.classId, mCallback);
    }
}
