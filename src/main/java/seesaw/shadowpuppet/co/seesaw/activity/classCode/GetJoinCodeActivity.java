/*
 * Shows the join code for the class currently held in the Session, along with its expiration date
 * and a text describing how long the code lasts. On resume it either fetches the code from the
 * network or redraws a response it already holds; a loaded response survives recreation through
 * the saved-instance Bundle. reload() and didLoadShortCode() switch between a loading state and a
 * content state by toggling four views. The single pending request callback is cancelled when the
 * activity stops and before each new request.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classCode;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassJoinCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class GetJoinCodeActivity extends BaseActivity {

    /**
     * The loading view is shown only while a request is pending; the content and text-code views
     * are shown only after a response arrives. The expired view is hidden in both states.
     */
    private View mContentView, mTextCodeView, mExpiredView, mLoadingView;
    private TextView mTextCodeLabel, mExpirationDateLabel, mJoinCodeNumDaysRemainingLabel;
    /**
     * Holds the last successful response. When it is non-null, onResume redraws from it instead of
     * fetching, and onSaveInstanceState stores it as a Serializable.
     */
    private ClassJoinCodeResponse mResponse;
    /**
     * Keeps the callback of the pending request so that onStop and the next reload() can cancel
     * it.
     */
    private NetworkAdaptor.APICallback<ClassJoinCodeResponse> mCallback;
    /**
     * Saved and restored under the key "mTimestamp", together with mResponse.
     */
    private double mTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_join_code);

        mTextCodeLabel = (TextView) findViewById(R.id.code_label);
        mExpirationDateLabel = (TextView) findViewById(R.id.count_down_label);
        mJoinCodeNumDaysRemainingLabel = (TextView) findViewById(R.id.join_code_length_label);
        mContentView = findViewById(R.id.content_view);
        mTextCodeView = findViewById(R.id.text_code_content);
        mExpiredView = findViewById(R.id.expired_content);
        mLoadingView = findViewById(R.id.loading_progress);

        Button refreshButton = (Button)findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        // The keys read here must match the ones written in onSaveInstanceState. A response
        // restored here lets onResume skip the network call, for example after a rotation.
        if(savedInstanceState != null){
            mResponse = (ClassJoinCodeResponse) savedInstanceState.getSerializable("mResponse");
            mTimestamp = savedInstanceState.getDouble("mTimestamp");
        }
    }

    /**
     * Requests a fresh code for the Session's current class. On success the response is stored and
     * rendered; on failure an API error dialog is shown.
     */
    private void reload(){
        // Clear any existing join code call
        if (mCallback != null) {
            mCallback.cancel();
        }
        // classId is read from this object, so a class must be selected in the Session before this
        // runs.
        MCClass classObject = Session.getInstance().getClassObject();
        mLoadingView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
        mTextCodeView.setVisibility(View.GONE);
        mExpiredView.setVisibility(View.GONE);
        // Each call creates a fresh callback, so cancelling the old request cannot silence the new
        // one.
        mCallback = new NetworkAdaptor.APICallback<ClassJoinCodeResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(GetJoinCodeActivity.this, error);
            }

            @Override
            public void success(ClassJoinCodeResponse responseObject) {
                mResponse = responseObject;
                didLoadShortCode();
            }
        };

        NetworkAdaptor.getClassJoinCode(classObject.classId, mCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mResponse == null) {
            reload();
        } else {
            didLoadShortCode();
        }
    }

    /**
     * Renders mResponse, which must be non-null at this point; reload's success path sets it
     * first.
     */
    private void didLoadShortCode(){
        mExpiredView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);
        mTextCodeView.setVisibility(View.VISIBLE);
        mTextCodeLabel.setText(mResponse.joinCode);

        setExpirationDateText(mResponse.joinCodeExpDateSeconds);
        mJoinCodeNumDaysRemainingLabel.setText(mResponse.joinCodeLengthText);
    }

    /**
     * Formats the expiry, given in seconds since the epoch, with the MMM d YYYY pattern constant.
     * The result is the security label, a newline, the date, and a period.
     */
    private void setExpirationDateText(long secondsSince1970){
        String date = DateTimeUtils.getFormattedDate((secondsSince1970), DateTimeUtils.DATE_FORMAT_MMM_d_YYYY);
        mExpirationDateLabel.setText(String.format(getString(R.string.activity_class_join_code_security_label) + "\n%s.", date));
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // The response is saved only after a load. Otherwise nothing is stored, mResponse stays
        // null on restore, and onResume fetches again.
        if (mResponse != null) {
            outState.putSerializable("mResponse", mResponse);
            outState.putDouble("mTimestamp", mTimestamp);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending request while the screen is not visible. If no response arrived, the
        // next onResume sees a null response and calls reload().
        if (mCallback != null) {
            mCallback.cancel();
        }
    }
}
