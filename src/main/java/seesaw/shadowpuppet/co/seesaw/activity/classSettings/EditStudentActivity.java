/*
 * Edits one student: display name, profile picture, parent accounts, removal and merge. The
 * student comes from saved state or is fetched by the "STUDENT_ID" extra along with the session's
 * class and organization ids. The content stays hidden behind a progress view until updateUI runs.
 * A name change is sent when the field loses focus with a different value, and on success
 * saveProfile copies it into the session's class roster. Picture choices start an icon picker, a
 * gallery chooser or the camera; onActivityResult routes their results to the two
 * uploadProfilePicture overloads, which go through PersonController.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class EditStudentActivity extends PushActivity {
  /**
   * Null until fetched or restored. Most handlers dereference it, so they assume updateUI has
   * already run.
   */
  private Person mPerson;
  private EditText mNameEditText;
  private ImageView mProfilePictureView;
  private TextView mParentCountTextView;

  /**
   * Only the fetch request is stored here; the name update's callback is not kept, so it is not
   * cancelled on back.
   */
  private NetworkAdaptor.APICallback mAPICallback;

  private Button mMergeStudentButton;
  /**
   * Comes from the server's canMergeStudents flag and is saved only together with mPerson.
   */
  private boolean mShowMergeOption;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_student);
    setTitle(R.string.title_activity_edit_student);

    mNameEditText = (EditText) findViewById(R.id.name_edit_text);
    mProfilePictureView = (ImageView) findViewById(R.id.profile_pic_image_view);
    mParentCountTextView = (TextView) findViewById(R.id.parent_count_label);
    mMergeStudentButton = (Button) findViewById(R.id.merge_student_button);

    if (savedInstanceState != null) {
      mPerson = (Person)savedInstanceState.getSerializable("mPerson");
      mShowMergeOption = savedInstanceState.getBoolean("mShowMergeOption");
    }

    // With no restored student it fetches, and updateUI runs in the success callback. Otherwise
    // the UI is filled at once.
    if (mPerson == null) {
      fetchStudent();
    } else {
      updateUI();
    }
  }

  private void updateUI() {
    // Swaps the progress indicator for the real content once mPerson is known.
    findViewById(R.id.content_view).setVisibility(View.VISIBLE);
    findViewById(R.id.progress_view).setVisibility(View.GONE);

    mNameEditText.setText(mPerson.getDisplayName());
    // Passes the parent count with singular and plural format strings.
    mParentCountTextView.setText(StringUtils.getString(mPerson.parentList.size(), "%d account", "%d accounts"));

    loadProfilePicture(mPerson);

    KeyboardUtils.AutoHideKeyboardEditorAction actions = new KeyboardUtils.AutoHideKeyboardEditorAction();
    mNameEditText.setOnEditorActionListener(actions);
    // Sends a request only when focus is lost and the text differs from the stored name, so focus
    // moving away from unchanged text costs nothing.
    mNameEditText.setOnFocusChangeListener((view, focus) -> {
      if (!focus && !mNameEditText.getText().toString().equals(mPerson.getDisplayName())) {
        updateStudentName();
      }
    });

    // Merging is offered only when the server allows it and the student is not a sample student.
    if(mShowMergeOption && !mPerson.isSampleStudent)
    {
      mMergeStudentButton.setVisibility(View.VISIBLE);
    }
    else
    {
      mMergeStudentButton.setVisibility(View.GONE);
    }
  }

  private void loadProfilePicture(Person person) {
    // Clears the previous bitmap first so an old picture isn't shown while the new one loads.
    mProfilePictureView.setImageBitmap(null);

    DisplayImageOptions options = ImageUtils.loadRoundedBitmapForProfileOptions();
    ImageLoader.getInstance().displayImage(person.profilePhotoUrl, mProfilePictureView, options);
  }

  /**
   * Unlike the folder screen, this only hides the keyboard. onBackPressed clears focus separately.
   */
  private void resignFirstResponder() {
    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
  }

  private void updateStudentName() {
    if (StringUtils.isEmpty(mNameEditText.getText())) {
      mNameEditText.setText(mPerson.getDisplayName());
    } else {
      // Sends the "display_name" field. Unlike the folder rename, the local Person changes only on
      // success; failure puts the stored name back.
      NetworkAdaptor.updateStudentSettings(mPerson.personId, "display_name", mNameEditText.getText().toString(), new NetworkAdaptor.APICallback<EmptyResponse>() {
        @Override
        public void failure(NetworkAdaptor.Error error) {
          mNameEditText.setText(mPerson.getDisplayName());
          DialogUtils.showApiError(EditStudentActivity.this, error);
        }

        @Override
        public void success(EmptyResponse response) {
          mPerson.setDisplayName(mNameEditText.getText().toString());
          saveProfile();
        }
      });
    }
  }

  /**
   * Copies the photo URL and name into the session's student with the same id, persists the
   * session, and marks the result OK so the caller refreshes.
   */
  private void saveProfile() {
    if (mPerson == null) {
      return;
    }
    Session session = Session.getInstance();
    Person person = session.getClassObject().students.findObjectById(mPerson.personId);

    person.profilePhotoUrl = mPerson.profilePhotoUrl;
    person.setDisplayName(mPerson.getDisplayName());

    session.synchronize();
    setResult(RESULT_OK);
  }

  private void fetchStudent() {
    String studentId = getIntent().getStringExtra("STUDENT_ID");

    // Cancels any earlier fetch so only the latest callback can fill the UI.
    if (mAPICallback != null) {
      mAPICallback.cancel();
    }

    mAPICallback = new NetworkAdaptor.APICallback<StudentInfoResponse>() {
      @Override
      public void failure(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(EditStudentActivity.this, error);
      }

      @Override
      public void success(StudentInfoResponse response) {
        mPerson = response.student;
        mShowMergeOption = response.canMergeStudents;
        updateUI();
      }
    };

    // The class id and organization id come from the current session rather than the intent.
    NetworkAdaptor.getStudentInfo(studentId, Session.getInstance().getClassObject().classId, Session.getInstance().getPerson().organizationId, mAPICallback);
  }

  @Override
  public void onBackPressed() {
    // A focused field is cleared first, which may fire the rename. A later back press saves the
    // profile before leaving so the result is already set when the activity finishes.
    if (mNameEditText.hasFocus()) {
      mNameEditText.clearFocus();
      resignFirstResponder();
    } else {
      saveProfile();
      super.onBackPressed();
      if (mAPICallback != null) {
        mAPICallback.cancel();
      }
    }
  }

  public void didTapProfilePicture(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder(EditStudentActivity.this);
    builder.setTitle("Update profile picture");

    // Item indices map as 0 icon picker, 1 gallery, 2 camera; the else-if order does not change
    // that.
    final CharSequence[] items = {"Profile Icons", "Gallery", "Camera"};
    builder.setItems(items, (dialog, item) -> {
      if (item == 0) {
        Intent intent = new Intent(EditStudentActivity.this, ProfilePicturePickerActivity.class);
        intent.putExtra("studentId", mPerson.id());
        startActivityForResult(intent, Constants.REQUEST_CODE_ICON_PICKER_RESULT);
      }
      else if (item == 2) {
        // The camera starts only through the permission helper, which runs the lambda once
        // permission is available.
        AppPermissionsUtils.requestCameraPermission(EditStudentActivity.this, () ->
            CameraUtils.startCameraActivityForResult(EditStudentActivity.this, null));
      }
      else if (item == 1) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.image_picker_title)), Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY);
      }
    });

    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // A camera permission granted through the system prompt lands here and starts the same camera
    // flow.
    switch (requestCode) {
      case AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION:
        AppPermissionsUtils.handleCameraPermissionResult(EditStudentActivity.this, grantResults,
          () -> CameraUtils.startCameraActivityForResult(EditStudentActivity.this, null),
          null);
        break;
    }
  }

  /**
   * The parents screen gets the student and class and sends back an updated student under
   * "STUDENT", handled in onActivityResult.
   */
  public void didTapParentsButton(View view) {
    Intent intent = new Intent(this, EditStudentParentsActivity.class);
    intent.putExtra("STUDENT", mPerson);
    intent.putExtra("CLASS", Session.getInstance().getClassObject());
    startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_PARENT_INFO_RESULT);
  }

  public void didTapRemoveStudent(View view) {
    Session session = Session.getInstance();
    // After PersonController removes the student, the result is OK and the screen closes.
    PersonController.deleteStudent(this, session.getClassObject(), mPerson, person -> {
      setResult(RESULT_OK);
      finish();
    });
  }

  @Override
  protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
    // The camera result carries a Bitmap in the "data" extra, which is uploaded directly.
    if (requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA && resultCode == RESULT_OK) {
      Bundle extras = intent.getExtras();
      Bitmap bitmap = (Bitmap) extras.get("data");
      uploadProfilePicture(bitmap);
    } else if (requestCode == Constants.REQUEST_CODE_ICON_PICKER_RESULT && resultCode == RESULT_OK) {
      PredefinedIcon icon = (PredefinedIcon) intent.getSerializableExtra("icon");
      uploadProfilePicture(icon);
    } else if (requestCode == Constants.REQUEST_CODE_EDIT_PARENT_INFO_RESULT && resultCode == RESULT_OK) {
      // Edits were done in the Edit Student Parents activity
      mPerson = (Person) intent.getSerializableExtra("STUDENT");
      updateUI();
    } else if (requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY && intent != null && intent.getData() != null) {
      String uriString = intent.getData().toString();
      ImageLoader.getInstance().loadImage(uriString, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
          DialogUtils.showErrorMessage(EditStudentActivity.this, "Failed to load the image. Please try again. " + failReason.toString());
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          uploadProfilePicture(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
      });
    }
    // super runs after every branch, including requests this screen does not handle.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Uploads a photo. On success it shows a toast and reloads the image from the Person returned by
   * the callback.
   */
  private void uploadProfilePicture(Bitmap bitmap) {
    PersonController.updateProfilePicture(this, mPerson, bitmap, new PersonController.PersonControllerProfilePictureUpdateCallback() {
      @Override
      public void onPersonControllerProfilePictureDidUpdate(Person person) {
        Toast.makeText(EditStudentActivity.this, "Profile picture has been updated!", Toast.LENGTH_SHORT).show();
        loadProfilePicture(person);
      }
    });
  }

  /**
   * A predefined icon is sent as its id and current URL rather than as image data.
   */
  private void uploadProfilePicture(PredefinedIcon icon) {
    PersonController.updateProfilePicture(this, mPerson, icon.iconId, icon.getCurrentIconUrl(), person -> {
      Toast.makeText(EditStudentActivity.this, R.string.toast_profile_pic_updated, Toast.LENGTH_SHORT).show();
      loadProfilePicture(person);
    });
  }

  /**
   * Started without a result, so returning from the merge screen does not refresh this one.
   */
  public void didTapMergeStudent(View view) {
    Intent intent = new Intent(EditStudentActivity.this, MergeStudentActivity.class);
    intent.putExtra(Constants.SERIALIZED_STUDENT_BUNDLE_KEY, mPerson);
    startActivity(intent);
  }

  /**
   * Nothing is saved while mPerson is null, so a recreated screen fetches again.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (mPerson != null) {
      savedInstanceState.putSerializable("mPerson", mPerson);
      savedInstanceState.putBoolean("mShowMergeOption", mShowMergeOption);
    }
  }
}
