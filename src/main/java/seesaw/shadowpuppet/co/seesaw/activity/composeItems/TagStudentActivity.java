/*
 * Lets the user choose which students are tagged on an item, in one of two modes picked by whether
 * the launching intent carries an "item" extra. With an existing item, the done button compares
 * the fragment's selection with the item's current people tags. It sends only the additions and
 * removals through NetworkAdaptor and returns the server's updated item as the result. Without an
 * item, the selection is written into the draft item and the compose flow moves on to the folder
 * step or straight to upload, as ComposeItemSession decides. Both done paths read the selection
 * from the fragment that onStart looks up.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EditPeopleTagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class TagStudentActivity extends ComposeItemBaseActivity {

    private TagStudentFragment mTagStudentFragment;
    private Item mItem;

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_tag_student);
    }

    /**
     * Copies the current selection into the draft and advances the compose flow. An empty
     * selection is blocked only in a classroom shared-device session or when the draft flag is
     * set; otherwise an empty list goes through. If findNextStep returns a step other than Folder
     * or Upload, nothing further happens and the screen stays open.
     */
    private void didTapDone() {

        mDraftItem.taggedStudents = new LinkedList<>(mTagStudentFragment.getTaggedStudents());

        if (mDraftItem.taggedStudents.isEmpty()) {
            if (Session.getInstance().isClassroomSharedDeviceSession()) {
                DialogUtils.showAlert(TagStudentActivity.this, getString(R.string.activity_view_class_create_item_no_tagged_students_alert_title), getString(R.string.activity_view_class_create_item_no_tagged_students_alert_body));
                return;
            } else if (mDraftItem.isDraft) {
                DialogUtils.showAlert(TagStudentActivity.this, getString(R.string.activity_view_class_create_item_select_a_student_title), getString(R.string.activity_view_class_create_item_select_a_student_body));
                return;
            }
        }

        // The next step is found relative to Tagging, the step this screen represents.
        ComposeItemSession.ComposeItemStep nextStep = ComposeItemSession.findNextStep(mDraftItem, ComposeItemSession.ComposeItemStep.Tagging);

        if (nextStep == ComposeItemSession.ComposeItemStep.Folder) {
            Intent intent = AssignFolderAndSkillsActivity.getIntent(this, AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS, null);
            configIntent(intent);
            // The folder screen's result comes back through onActivityResult, which ends this
            // screen with that same result.
            startActivityForResult(intent, Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT);
        } else if (nextStep == ComposeItemSession.ComposeItemStep.Upload) {
            ComposeItemSession.uploadItem(mDraftItem, this);
        }

    }

    /**
     * Drafts get a draft-styled button and other items a green check, but both end up in
     * updateTagsAndFinish.
     */
    private void setupRightToolBarButtons() {
        if (mDraftItem.isDraft) {
            setToolbarRightButtonWithHolder(DraftUtils.createDraftButtonHolder(this, view -> updateTagsAndFinish()));
        } else {
            setGreenCheckToolbarRightButton(view -> updateTagsAndFinish());
        }
    }

    /**
     * Sends only the difference between the item's current tags and the selection. For example,
     * original {A, B} and selection {B, C} give add {C} and remove {A}. Identical sets give two
     * empty sets, and the screen closes without a request or a result. The set differences depend
     * on how Person defines equality.
     */
    private void updateTags() {

        Set<Person> originalTags = new HashSet<>(mItem.peopleTags.objects);
        Set<Person> updatingTags = new HashSet<>(mTagStudentFragment.getTaggedStudents());

        boolean noStudentsTagged = updatingTags.isEmpty();

        // Tags of drafts are not edited here; an item needs at least one tagged student.
        if (noStudentsTagged || mDraftItem.isDraft) {
            DialogUtils.showAlert(this,
                    getString(R.string.activity_view_class_create_item_select_a_student_title),
                    getString(R.string.activity_view_class_create_item_select_a_student_body));
            return;
        }

        // Tags to add and tags to remove.
        Set<Person> peopleTagsAdd = new HashSet<>(updatingTags);
        peopleTagsAdd.removeAll(originalTags);
        Set<Person> peopleTagsRemove = new HashSet<>(originalTags);
        peopleTagsRemove.removeAll(updatingTags);

        if (peopleTagsAdd.isEmpty() && peopleTagsRemove.isEmpty()) {
            finish();
            return;
        }

        // Update Tags
        final MaterialDialog dlg = DialogUtils.showLoadingDialog(this, "Processing...", null);
        NetworkAdaptor.editItemPeopleTags(mItem.itemId, peopleTagsAdd, peopleTagsRemove,
                new NetworkAdaptor.APICallback<EditPeopleTagsResponse>() {
                    @Override
                    public void success(EditPeopleTagsResponse response) {
                        dlg.dismiss();

                        // Return the updated item to the caller.
                        Intent intent = new Intent();
                        intent.putExtra(Constants.UPDATED_ITEM_KEY, response.item);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        dlg.dismiss();
                        DialogUtils.showApiError(TagStudentActivity.this, error);
                    }
                });
    }

    /**
     * A non-null mItem means an existing item's tags are being edited; otherwise the screen is a
     * step in composing the draft.
     */
    private void updateTagsAndFinish() {
        if (mItem != null) {
            updateTags();
        } else {
            didTapDone();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_student);

        // Null when the launching intent has no "item" extra, which switches every done path to
        // the draft flow.
        mItem = (Item) getIntent().getSerializableExtra("item");

        setupRightToolBarButtons();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list is built once; returning to this screen keeps the current selection.
        if (mTagStudentFragment != null) {
            return;
        }

        mTagStudentFragment = (TagStudentFragment) getFragmentManager().findFragmentById(R.id.tag_student_fragment);

        if (mItem != null) {
            // Pre-tags and the prompt must be set before setClass, because setClass builds the
            // adapter and checks rows from these values at once.
            mTagStudentFragment.setPreTaggedStudents(mItem.peopleTags.objects);
        }
        mTagStudentFragment.setInResponseToPrompt(mDraftItem.inResponseToPrompt);
        mTagStudentFragment.setClass(Session.getInstance().getClassObject());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a cancelled folder screen, leave this screen open.
        if (requestCode == Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }
}
