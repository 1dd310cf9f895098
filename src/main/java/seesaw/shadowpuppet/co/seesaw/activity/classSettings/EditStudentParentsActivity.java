/*
 * Shows the parents linked to one student, who arrives with the class through the "STUDENT" and
 * "CLASS" intent extras, and lets the teacher remove a parent or open an invite screen. onCreate
 * shows either an empty message or a list built from the student's parent list. A removal first
 * asks for confirmation, then calls the server, and only on success drops the parent from both the
 * adapter and the student's list. On back, the student, possibly changed, is returned with
 * RESULT_OK so the caller can refresh.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ParentsInfoAdapter;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ListView;
import me.drakeet.materialdialog.MaterialDialog;

public class EditStudentParentsActivity extends PushActivity
{
  private Person mStudent;
  private ListView mListView;
  private TextView mEmptyTextView;
  private MCClass mClass;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_student_parents);
    setTitle(R.string.title_activity_manage_student_parents);

    mEmptyTextView = findViewById(R.id.empty_message_label);
    mListView = findViewById(R.id.list_view);
    View repliesEnabledInfoTextView = findViewById(R.id.replies_enabled_info_text);

    // Both extras must be present: mStudent is dereferenced just below, and mClass supplies the
    // class id for the delete request.
    mStudent = (Person) getIntent().getSerializableExtra("STUDENT");
    mClass = (MCClass) getIntent().getSerializableExtra("CLASS");

    // In the empty branch no adapter is set, and the replies info text is hidden along with the
    // list.
    if (mStudent.parentList.isEmpty())
    {
      mEmptyTextView.setText(String.format("%s doesn't have any parent. Tap on the button below to invite parents.", mStudent.getDisplayName()));
      
      mEmptyTextView.setVisibility(View.VISIBLE);
      mListView.setVisibility(View.GONE);
      repliesEnabledInfoTextView.setVisibility(View.GONE);
    }
    else
    {
      mListView.setVisibility(View.VISIBLE);
      mEmptyTextView.setVisibility(View.GONE);
      repliesEnabledInfoTextView.setVisibility(View.VISIBLE);

      ParentsInfoAdapter adapter = new ParentsInfoAdapter(this, mStudent.parentList.objects);
      mListView.setAdapter(adapter);
    }
  }

  public void didTapInviteParent(View view)
  {
    // Parent access is checked on the session's class, not on mClass from the intent.
    final MCClass mcClass = Session.getInstance().getClassObject();
    if (mcClass.enableParentAccess)
    {
      startActivity(new Intent(this, InviteParentsActivity.class));
    }
    else
    {
      Intent intent = new Intent(this, ParentAccessInfoActivity.class);
      // With parent access off, the info screen opens for a result instead of the invite screen.
      startActivityForResult(intent, Constants.REQUEST_CODE_PARENT_ACCESS_INFO_RESULT);
    }
  }

  public void didTapRemoveParent(View view)
  {
    // The tapped remove view must carry the row's Person as its tag.
    final Person parent = (Person) view.getTag();
    final MaterialDialog dialog = new MaterialDialog(this);
    dialog.setTitle("Delete Parent");
    dialog.setMessage("Are you sure you want to remove " + parent.getDisplayName() + " from the class?");
    dialog.setPositiveButton("Yes", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The confirm dialog closes before the delete starts, so only the loading dialog is left
        // on screen.
        dialog.dismiss();
        performDeleteParent(parent);
      }
    });
    
    dialog.setNegativeButton("No", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  private void performDeleteParent(final Person parent)
  {
    final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Deleting Parent...", null);
    // The loading dialog cannot be cancelled by the user, and both callbacks dismiss it before
    // showing anything else.
    loadingDialog.setCancellable(false);

    NetworkAdaptor.deleteParent(mClass.classId, parent.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
      @Override
      public void failure(NetworkAdaptor.Error error) {
        loadingDialog.dismiss();
        DialogUtils.showApiError(EditStudentParentsActivity.this, error);
      }

      @Override
      public void success(EmptyResponse obj) {
        loadingDialog.dismiss();
        Toast.makeText(EditStudentParentsActivity.this, parent.getDisplayName() + " has been removed from the class.", Toast.LENGTH_SHORT).show();
        // Removing from the adapter updates the visible rows, and removing from
        // mStudent.parentList keeps the student sent back in onBackPressed in step with the list.
        ParentsInfoAdapter adapter = (ParentsInfoAdapter) mListView.getAdapter();
        adapter.remove(parent);
        mStudent.parentList.removeObject(parent);
      }
    });
  }

  @Override
  public void onBackPressed()
  {
    // RESULT_OK is sent even when nothing was removed, so the caller reloads after every visit.
    Intent intent = new Intent();
    intent.putExtra("STUDENT", mStudent);
    setResult(RESULT_OK, intent);
    // The result must be set before super.onBackPressed finishes the activity, or it would not
    // reach the caller.
    super.onBackPressed();
  }
}
