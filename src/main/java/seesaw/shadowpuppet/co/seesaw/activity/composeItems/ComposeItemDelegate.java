/*
 * Builds MaterialDialog prompts for the compose screens and turns their button taps into calls on
 * optional listeners. The two delete dialogs act on the host activity's mDraftItem before
 * notifying anyone. On the positive button, each removes its recording and then reports the button
 * together with the next recording action the caller asked for. The video-drawing path also clears
 * the drawing-video flag and hands the drawing video folder under getFilesDir() to
 * FileUtils.deleteRecursive. It sets the draft type to Image when audio is the next action.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.DialogInterface;
import android.view.View;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

/**
 * Keeps the host activity, which serves as the dialog context, the string source and the owner of
 * the mDraftItem that the delete buttons change.
 */
public class ComposeItemDelegate {
    private static final String LOG_TAG = "ComposeItemDelegate";

    /**
     * The leading slash lets the name be appended straight to the files directory string, so
     * "/data/.../files" becomes "/data/.../files/drawing_videos".
     */
    private static final String DRAWING_VIDEO_DIRECTORY_NAME = "/drawing_videos";

    private ComposeItemBaseActivity composeItemBaseActivity;

    /**
     * Both listeners stay null until their setter runs; the publish methods check for null, so a
     * dialog with no listener still deletes but notifies no one.
     */
    private OnDeleteAudioButtonClicked deleteAudioButtonClickListener;
    private OnDeleteVideoDrawingButtonClicked deleteVideoDrawingButtonClickListener;

    /**
     * Passed into a dialog to pick its message and handed back to the listener.
     * ACTION_RECORD_NOTHING has no case in either switch, so that dialog keeps the title but gets
     * no message.
     */
    public enum DrawingRecordingActionToTake {
        ACTION_RECORD_NOTHING,
        ACTION_RECORD_AUDIO,
        ACTION_RECORD_VIDEO_DRAWING
    }

    public interface OnDeleteAudioButtonClicked {
        void deleteAudioPositiveButtonClicked (DrawingRecordingActionToTake actionToTake);
        void deleteAudioNegativeButtonClicked();
    }

    public interface OnDeleteVideoDrawingButtonClicked {
        void deleteVideoDrawingPositiveButtonClicked (DrawingRecordingActionToTake actionToTake);
        void deleteVideoDrawingNegativeButtonClicked();
    }

    public ComposeItemDelegate(ComposeItemBaseActivity composeItemBaseActivity) {
        this.composeItemBaseActivity = composeItemBaseActivity;
    }

    public void setOnDeleteAudioButtonClickListener (OnDeleteAudioButtonClicked listener) {
        this.deleteAudioButtonClickListener = listener;
    }

    public void setOnDeleteVideoDrawingButtonClickListener (OnDeleteVideoDrawingButtonClicked listener) {
        this.deleteVideoDrawingButtonClickListener = listener;
    }

    /**
     * Maps a DialogInterface button constant to the matching listener method; any other constant
     * is ignored. The dialogs use View click listeners, so these constants only label which button
     * was pressed.
     */
    private void publishDeleteAudioButtonClicked (int which, DrawingRecordingActionToTake actionToTake) {
        if (this.deleteAudioButtonClickListener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.deleteAudioButtonClickListener.deleteAudioPositiveButtonClicked(actionToTake);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                this.deleteAudioButtonClickListener.deleteAudioNegativeButtonClicked();
            }
        }
    }

    private void publishDeleteVideoDrawingButtonClicked (int which, DrawingRecordingActionToTake actionToTake) {
        if (this.deleteVideoDrawingButtonClickListener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.deleteVideoDrawingButtonClickListener.deleteVideoDrawingPositiveButtonClicked(actionToTake);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                this.deleteVideoDrawingButtonClickListener.deleteVideoDrawingNegativeButtonClicked();
            }
        }
    }

    /**
     * Informational only: the OK button just dismisses, with no listener call and no change to the
     * draft.
     */
    public void showAlertUserAboutUnrecordedDrawingsDialog() {

        final MaterialDialog dialog = new MaterialDialog(composeItemBaseActivity);
        dialog.setTitle(composeItemBaseActivity.getString(R.string.title_unrecorded_elements_detected));
        dialog.setMessage(composeItemBaseActivity.getString(R.string.unrecorded_elements_detected));
        dialog.setPositiveButton(composeItemBaseActivity.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Switching on a null action throws NullPointerException, so callers must pass a value.
     */
    public void showDeleteAudioRecordingDialog(final DrawingRecordingActionToTake recordingActionToTake) {
        final MaterialDialog dialog = new MaterialDialog(composeItemBaseActivity);
        dialog.setTitle(composeItemBaseActivity.getString(R.string.title_delete_recording_audio));
        switch (recordingActionToTake) {
            case ACTION_RECORD_AUDIO:
                dialog.setMessage(composeItemBaseActivity.getString(R.string.delete_and_re_record_audio));
                break;
            case ACTION_RECORD_VIDEO_DRAWING:
                dialog.setMessage(composeItemBaseActivity.getString(R.string.delete_audio_and_record_video_drawing));
                break;
        }
        dialog.setPositiveButton(composeItemBaseActivity.getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss, then delete, then notify, so the listener already sees a draft without
                // audio.
                dialog.dismiss();
                composeItemBaseActivity.mDraftItem.deleteAudioRecording();
                publishDeleteAudioButtonClicked(DialogInterface.BUTTON_POSITIVE, recordingActionToTake);
            }
        });
        dialog.setNegativeButton(composeItemBaseActivity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                publishDeleteAudioButtonClicked(DialogInterface.BUTTON_NEGATIVE, recordingActionToTake);
            }
        });
        dialog.show();
    }

    public void showDeleteVideoDrawingDialog(final DrawingRecordingActionToTake recordingActionToTake) {
        final MaterialDialog dialog = new MaterialDialog(composeItemBaseActivity);
        dialog.setTitle(composeItemBaseActivity.getString(R.string.title_delete_recording_video_drawing));
        switch (recordingActionToTake) {
            case ACTION_RECORD_AUDIO:
                dialog.setMessage(composeItemBaseActivity.getString(R.string.delete_video_drawing_and_record_audio));
                break;
            case ACTION_RECORD_VIDEO_DRAWING:
                dialog.setMessage(composeItemBaseActivity.getString(R.string.delete_and_re_record_video_drawing));
                break;
        }
        dialog.setPositiveButton(composeItemBaseActivity.getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The draft is fully updated (recording deleted, flag cleared, files removed, type
                // set) before the listener is told, so it acts on the final state.
                composeItemBaseActivity.mDraftItem.deleteVideoDrawingRecording();
                composeItemBaseActivity.mDraftItem.setIsDrawingVideo(false);
                /**
                 * delete old drawing videos
                 */
                cleanupDrawingVideos();
                updateDraftItemType(recordingActionToTake);
                publishDeleteVideoDrawingButtonClicked(DialogInterface.BUTTON_POSITIVE, recordingActionToTake);
            }
        });
        dialog.setNegativeButton(composeItemBaseActivity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                publishDeleteVideoDrawingButtonClicked(DialogInterface.BUTTON_NEGATIVE, recordingActionToTake);
            }
        });
        dialog.show();
    }

    /**
     * Only the audio action changes the type. For example, ACTION_RECORD_AUDIO becomes Image,
     * while ACTION_RECORD_VIDEO_DRAWING leaves whatever type the draft had.
     */
    private void updateDraftItemType (DrawingRecordingActionToTake actionToTake) {
        if (actionToTake == DrawingRecordingActionToTake.ACTION_RECORD_AUDIO) {
            composeItemBaseActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Image;
        }
    }

    /**
     * Static, so the relative folder name can be read without a delegate instance; the full path
     * needs the activity.
     */
    public static String getDrawingVideoDirectoryName() {
        return DRAWING_VIDEO_DIRECTORY_NAME;
    }

    public String getDrawingVideoDirectoryPath () {
        return composeItemBaseActivity.getFilesDir() + getDrawingVideoDirectoryName();
    }

    /**
     * The existence check skips the delete call when no drawing videos were ever written.
     */
    public void cleanupDrawingVideos () {
        File externalFilesDir = new File(getDrawingVideoDirectoryPath());
        if (externalFilesDir.exists()) {
            FileUtils.deleteRecursive(externalFilesDir);
        }
    }
}
