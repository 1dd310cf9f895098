/*
 * Lets a teacher pick one of three video quality levels for the class, each shown as a checkbox.
 * onCreate checks the box matching the session class's current setting. A toggle handler checks
 * only its own box, then updateVideoQuality sends the new setting to the server. It then writes
 * the setting into the class object, synchronizes the session and sets RESULT_OK without waiting
 * for the reply. A failed request restores the earlier string, re-checks the matching box, shows
 * the error and synchronizes again.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Activity available to Teachers to change the quality of the Class's shared Student Videos.
 */
public class VideoQualitySettingsActivity extends PushActivity {

    /**
     * Box-to-level mapping: HD is HIGH, HQ is MEDIUM and MD is LOW, used both in onCreate and in
     * the failure revert.
     */
    private CheckBox mHDCheckBox;
    private CheckBox mHQCheckBox;
    private CheckBox mMDCheckBox;

    /**
     * Checks only the given box and clears the other two by comparing references; passing null
     * clears all three.
     */
    private void updateUI(CheckBox toggleSettings) {
        mHDCheckBox.setChecked(toggleSettings == mHDCheckBox);
        mHQCheckBox.setChecked(toggleSettings == mHQCheckBox);
        mMDCheckBox.setChecked(toggleSettings == mMDCheckBox);
    }

    private void updateVideoQuality(MCClass.VideoSettings videoSettings) {
        final MCClass mclass = Session.getInstance().getClassObject();
        // The previous raw server string is captured before the local write so a failed request
        // can put it back.
        final String oldSignInMode = mclass.videoSettings;

        NetworkAdaptor.updateClassSettings(mclass.classId,
                "video_settings",
                MCClass.getVideoSettingsServerString(videoSettings),
                new NetworkAdaptor.APICallback<SingleClassResponse>() {
                    @Override
                    public void success(SingleClassResponse singleClassResponse) { }
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        // Revert the locally stored setting
                        mclass.videoSettings = oldSignInMode;
                        // The box is chosen from the restored string, so the UI returns to the
                        // level stored before the tap.
                        switch (mclass.getVideoSettings()) {
                            case HIGH:
                                updateUI(mHDCheckBox);
                                break;
                            case MEDIUM:
                                updateUI(mHQCheckBox);
                                break;
                            case LOW:
                                updateUI(mMDCheckBox);
                                break;
                        }
                        DialogUtils.showApiError(VideoQualitySettingsActivity.this, error);
                        Session.getInstance().synchronize();
                    }
                });
        // The local value changes right after the request is issued, so the session and the result
        // report the new level before the server answers.
        mclass.videoSettings = MCClass.getVideoSettingsServerString(videoSettings);
        Session.getInstance().synchronize();
        setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_quality_settings);

        super.setTitle(R.string.title_activity_video_quality_settings);

        mHDCheckBox = (CheckBox) findViewById(R.id.video_quality_hd_toggle);
        mHQCheckBox = (CheckBox) findViewById(R.id.video_quality_hq_toggle);
        mMDCheckBox = (CheckBox) findViewById(R.id.video_quality_md_toggle);

        MCClass mclass = Session.getInstance().getClassObject();
        MCClass.VideoSettings videoSettings = mclass.getVideoSettings();
        // Only the matching box is checked here; the other two are not touched.
        switch (videoSettings) {
            case HIGH:
                mHDCheckBox.setChecked(true);
                break;
            case MEDIUM:
                mHQCheckBox.setChecked(true);
                break;
            case LOW:
                mMDCheckBox.setChecked(true);
                break;
        }
    }

    //region UI Events
    public void onHDToggleChanged(View view) {
        // Checks this box at once, then sends HIGH; the other two handlers follow the same order
        // with MEDIUM and LOW.
        updateUI(mHDCheckBox);
        updateVideoQuality(MCClass.VideoSettings.HIGH);
    }

    public void onHQToggleChanged(View view) {
        updateUI(mHQCheckBox);
        updateVideoQuality(MCClass.VideoSettings.MEDIUM);
    }

    public void onMDToggleChanged(View view) {
        updateUI(mMDCheckBox);
        updateVideoQuality(MCClass.VideoSettings.LOW);
    }
    //endregion
}
