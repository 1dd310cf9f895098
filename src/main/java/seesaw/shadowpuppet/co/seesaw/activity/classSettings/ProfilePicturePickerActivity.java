/*
 * Shows a grid of predefined icons for a student and returns the tapped icon to the caller with
 * RESULT_OK, under RESULT_KEY_ICON_OBJ. When the activity is recreated, the icons come from the
 * saved instance state. Otherwise they come from a network fetch that uses the student id from the
 * intent and the session's class id. The fetch callback is cancelled before a new fetch, on back
 * and on destroy.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PredefinedIconsAdapter;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PredefinedIconsResponse;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ProfilePicturePickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Bundle key for the icon list kept across recreation.
     */
    private static final String ICONS_KEY = "icons";
    public static final String RESULT_KEY_ICON_OBJ = "icon";
    public static final String INTENT_KEY_STUDENT_ID = "studentId";

    private GridView mGridView;
    private NetworkAdaptor.APICallback mApiCallback;
    private ArrayList<PredefinedIcon> mIcons;
    private String mStudentId;

    /**************************************************
     **                  Private                     **
     **************************************************/
    private void loadPredefinedIcons() {
        // Only one fetch callback is held; an older one is cancelled before it is replaced.
        if (mApiCallback !=  null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<PredefinedIconsResponse>() {
            @Override
            public void success(PredefinedIconsResponse response) {
                mIcons = response.icons;
                refreshIcons();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(ProfilePicturePickerActivity.this, error);
            }
        };

        String classId = Session.getInstance().getClassObject().classId;
        NetworkAdaptor.getPredefinedIcons(mStudentId, classId, mApiCallback);
    }

    private void refreshIcons() {
        // Used on both the fetch path and the restore path, so after a restore the progress view
        // is hidden without any fetch.
        findViewById(R.id.progress_view).setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);
        mGridView.setAdapter(new PredefinedIconsAdapter(this, mIcons));
    }

    /**************************************************
     **                   Protected                  **
     **************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture_picker);
        setTitle(R.string.title_activity_profile_picture_picker);

        mGridView = (GridView)findViewById(R.id.icon_grid_view);
        mGridView.setOnItemClickListener(this);

        // After recreation the saved list avoids a second fetch; with no saved list mIcons stays
        // null and a fetch follows.
        if (savedInstanceState != null) {
            mIcons = (ArrayList<PredefinedIcon>)savedInstanceState.getSerializable(ICONS_KEY);
        }

        // Must be read before loading because the fetch sends the student id; a missing extra
        // gives null.
        mStudentId = getIntent().getStringExtra(INTENT_KEY_STUDENT_ID);

        if (mIcons == null) {
            loadPredefinedIcons();
        } else {
            refreshIcons();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the grid's adapter supplying PredefinedIcon items.
        PredefinedIcon clickedIcon = (PredefinedIcon)parent.getItemAtPosition(position);

        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_KEY_ICON_OBJ, clickedIcon);

        setResult(Activity.RESULT_OK, returnIntent);

        // Finishing through onBackPressed also cancels any fetch callback still held.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only once loaded, so a screen recreated mid-fetch starts the fetch again.
        if (mIcons != null)
        savedInstanceState.putSerializable(ICONS_KEY, mIcons);
    }

    @Override
    protected void onDestroy() {
        // Cancelled here too because the activity can be destroyed without a back press.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        super.onDestroy();
    }

}
