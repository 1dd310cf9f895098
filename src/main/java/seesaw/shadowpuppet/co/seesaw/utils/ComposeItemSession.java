/*
 * Holds the state of one item being composed in a single eagerly created instance: the drawing
 * paths and an in-progress audio recording with its output file. Static helpers drive the compose
 * flow. findNextStep picks the next screen from the draft's mode, the current step and the
 * session's role, and asks showAssignFolderScreen whether the class's folder mode calls for a
 * Folder step. uploadItem fixes who the item belongs to, hands it to ItemUploader, then sets the
 * activity result and finishes the activity. The recording fields are set by startAudioRecording
 * and cleared by cancelAudioRecording or reset.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AudioRecording.AudioRecordingThread;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.ItemUploader;

public class ComposeItemSession {

    /**
     * Created once when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static ComposeItemSession ourInstance = new ComposeItemSession();

    /**
     * getNormalizedDrawingPaths returns this live list, so a caller's changes show up here;
     * setNormalizedDrawingPaths swaps in a copy and reset empties it.
     */
    private ArrayList<Pair<Path, Paint>> mNormalizedDrawingPaths;
    private AudioRecordingThread mRecordingThread;
    private File mAudioOutputFile;
    private Person mUser;

    private ComposeItemSession() {
        mNormalizedDrawingPaths = new ArrayList<>();
    }

    /**
     * For example, a new non-attachment item from a session that is neither student nor
     * single-student classroom, with no prompt, goes Compose to Tagging, then to Folder if
     * showAssignFolderScreen is true, otherwise to Upload.
     */
    public static ComposeItemStep findNextStep(DraftItem item, ComposeItemStep currentStep) {
        // Upload is the fallback for a current step of Upload, and for any branch that picks
        // nothing else.
        ComposeItemStep nextStep = ComposeItemStep.Upload;

        // Editing an existing item skips every other screen, whatever the current step.
        if (item.mode == DraftItem.DraftItemMode.EDIT) {
            nextStep = ComposeItemStep.Upload;
        } else if (currentStep == ComposeItemStep.Compose) {
            if (item.isAttachment()) {
                nextStep = ComposeItemStep.Upload;
            }
            else if (item.mode == DraftItem.DraftItemMode.DUPLICATION) {
                if (Session.getInstance().isTeacherSession()) {
                    nextStep = ComposeItemStep.Tagging;
                }
                else {
                    nextStep = ComposeItemStep.Upload;
                }
            }
            else if (Session.getInstance().isClassroomSingleStudentMode() ||
                     Session.getInstance().isStudentSession()) {
                if (showAssignFolderScreen(item)) {
                    nextStep = ComposeItemStep.Folder;
                }
                else {
                    nextStep = ComposeItemStep.Upload;
                }
            } else if (item.inResponseToPrompt != null && item.taggedStudents != null) {
                nextStep = ComposeItemStep.Upload;
            } else {
                nextStep = ComposeItemStep.Tagging;
            }
        } else if (currentStep == ComposeItemStep.Tagging) {
            // Duplicates never reach the Folder screen, even from Tagging.
            if (item.mode == DraftItem.DraftItemMode.DUPLICATION) {
                nextStep = ComposeItemStep.Upload;
            }
            else if (showAssignFolderScreen(item)) {
                nextStep = ComposeItemStep.Folder;
            }
            else {
                nextStep = ComposeItemStep.Upload;
            }
        } else if (currentStep == ComposeItemStep.Folder) {
            nextStep = ComposeItemStep.Upload;
        }

        return nextStep;
    }

    public static ComposeItemSession getInstance() {
        return ourInstance;
    }

    /**
     * Folder mode NEVER gives false, and so does any mode not listed. TEACHER gives true only for
     * a teacher session that is not answering a prompt. TEACHERSTUDENT extends this to student and
     * classroom sessions. The session must have a class object, because it is dereferenced here.
     */
    public static boolean showAssignFolderScreen(DraftItem draftItem) {
        boolean showAssignFolderScreen = false;

        MCClass classObject = Session.getInstance().getClassObject();
        switch (classObject.getFolderSelectionMode()) {
            case NEVER:
                break;
            case TEACHER:
                if (draftItem.inResponseToPrompt == null && Session.getInstance().isTeacherSession()) {
                    showAssignFolderScreen = true;
                }
                break;
            case TEACHERSTUDENT:
                if (draftItem.inResponseToPrompt == null && (
                        Session.getInstance().isTeacherSession() || Session.getInstance().isStudentSession() || Session.getInstance().isClassroomSession())) {
                    showAssignFolderScreen = true;
                }
                break;
        }
        return showAssignFolderScreen;
    }

    public static void uploadItem(DraftItem item, Activity activity) {
        uploadItem(item, activity, null);
    }

    /**
     * doOnComplete runs inside the upload callback, before the result is set and the activity
     * finishes.
     */
    public static void uploadItem(DraftItem item, Activity activity, Runnable doOnComplete) {
        Session session = Session.getInstance();

        // If we are uploading an item that is in the context of a specific child & we are sure about who that child is
        // Then set the tagged student as that child and also set the userId of the item as that child
        if (session.isLoggedInAsSpecificStudent()) {
            Person student = session.getPerson();
            // This replaces any students chosen on the Tagging screen with this one student.
            item.taggedStudents = Lists.newArrayList(student);
            item.userId = student.personId;
        } else {
            // If we are in a shared device mode, and the SharedDeviceUser is set
            // Then set the tagged student and the userId of the item as that student
            if (item.sharedDeviceUser != null) {
                item.taggedStudents = Lists.newArrayList(item.sharedDeviceUser);
                item.userId = item.sharedDeviceUser.personId;
            }
        }

        ItemUploader.getInstance().uploadItem(activity, item, (success, updatedItem) -> {
            Intent intent = new Intent();
            intent.putExtra(Constants.UPDATED_ITEM_KEY, updatedItem);

            if (item.inResponseToPrompt != null) {
                // This is read from the draft's prompt when the upload callback runs.
                boolean isFirstResponseToPrompt = !item.inResponseToPrompt.hasCurrentUserResponded();
                intent.putExtra(Constants.IS_FIRST_RESPONSE_TO_PROMPT, isFirstResponseToPrompt);
            }

            // override the classroom student filter on the home screen if you are a teacher, so you can see the item
            // you uploaded in case no one is selected in the current filter on the home screen
            intent.putExtra("RESULT_OVERRIDDEN_STUDENT_FILTER", ItemUtils.getPersonFilterFromItem(updatedItem));

            if (doOnComplete != null) {
                doOnComplete.run();
            }
            // The result must be set before finish() so the calling activity gets this intent in
            // its result.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        });
    }

    /**
     * Stops the thread, then deletes the partial file. Both fields end up null, so
     * isRecordingAudio turns false and a second call does nothing.
     */
    public void cancelAudioRecording() {
        if (mRecordingThread != null) {
            mRecordingThread.cancelRecording();
            mRecordingThread = null;
        }
        if (mAudioOutputFile != null) {
            mAudioOutputFile.delete();
            mAudioOutputFile = null;
        }
    }

    public String getAudioRecordingFilePath() {
        return mAudioOutputFile == null ? null : mAudioOutputFile.getPath();
    }

    public ArrayList<Pair<Path, Paint>> getNormalizedDrawingPaths() {
        return mNormalizedDrawingPaths;
    }

    public AudioRecordingThread getRecordingThread() {
        return this.mRecordingThread;
    }

    public boolean isRecordingAudio() {
        // True only while both the thread and the output file are set.
        return mRecordingThread != null && mAudioOutputFile != null;
    }

    /**
     * Unlike cancelAudioRecording, this drops the references without stopping the thread or
     * deleting the file.
     */
    public void reset() {
        mRecordingThread = null;
        mAudioOutputFile = null;
        mNormalizedDrawingPaths.clear();
    }

    public void setNormalizedDrawingPaths(ArrayList<Pair<Path, Paint>> paths) {
        // Copying keeps the caller's later changes to its own list out of the session.
        mNormalizedDrawingPaths = new ArrayList<>(paths);
    }

    /**
     * Any earlier thread and file are replaced without being cancelled. The thread starts at once.
     */
    public void startAudioRecording(File audioOutputFile, AudioRecordingThread.AudioRecordingHandler audioRecordingHandler) {
        mAudioOutputFile = audioOutputFile;
        mRecordingThread = new AudioRecordingThread(mAudioOutputFile, audioRecordingHandler);
        mRecordingThread.start();
    }

    /**
     * The flow runs in declaration order, though findNextStep can skip Tagging and Folder.
     */
    public enum ComposeItemStep {Compose, Tagging, Folder, Upload}

}
