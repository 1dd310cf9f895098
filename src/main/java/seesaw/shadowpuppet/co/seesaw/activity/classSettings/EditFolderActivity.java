/*
 * Creates a new folder (a Tag) or edits an existing one, depending on whether a Tag arrived in the
 * launching intent under ManageFoldersActivity.MANAGE_FOLDER_KEY. Whether mTag is null picks the
 * mode throughout. In edit mode, each color tap and each loss of name focus sends its own update
 * request at once and stores the changed Tag as the activity result. In create mode, a color
 * choice is only kept in mCurrentColor, and the checkmark sends one add request whose returned tag
 * becomes the result. Deleting returns the deleted tag id under DELETED_FOLDER_KEY.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateTagResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.TagsController;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.FlowLayout.FlowLayout;
import me.drakeet.materialdialog.MaterialDialog;

public class EditFolderActivity extends ToolbarBaseActivity {
  /**
   * Result extra keys the caller reads: the deleted folder's tagId, or the updated Tag object.
   */
  public static String DELETED_FOLDER_KEY = "mDeletedFolderKey";
  public static String UPDATED_FOLDER_KEY = "mUpdatedFolderKey";

  private EditText mNameEditText;
  private List<ImageButton> mButtons;
  private FlowLayout mFlowLayout;
  private List<Integer> mFolderColors;

  private String mTitle;
  /**
   * Used only in create mode; holds a "#RRGGBB" string taken from a button's tag, or null until
   * the user taps a color.
   */
  private String mCurrentColor;

  private Tag mTag;

  private static String CURRENT_TAG_KEY = "mCurrentTagKey";
  private static String CURRENT_COLOR_KEY = "mCurrentColorKey";

  /**
   * Holds only the latest update request so onBackPressed can cancel it; each new request
   * overwrites the field.
   */
  private NetworkAdaptor.APICallback mAPICallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_folder);

    if (getIntent().hasExtra(ManageFoldersActivity.MANAGE_FOLDER_KEY)) {
      mTag = (Tag)getIntent().getSerializableExtra(ManageFoldersActivity.MANAGE_FOLDER_KEY);
      mTitle = getString(R.string.title_activity_edit_folder);
    } else {
      mTitle = getString(R.string.title_activity_new_folder);
    }
    refreshCenterTitleText();

    mNameEditText = (EditText) findViewById(R.id.name_edit_text);
    mFlowLayout = (FlowLayout) findViewById(R.id.tags_color_buttons);

    // Restored state replaces the intent's tag. The title was already chosen from the intent, so
    // it still matches the mode.
    if (savedInstanceState != null) {
      mTag = (Tag)savedInstanceState.getSerializable(CURRENT_TAG_KEY);
      mCurrentColor = savedInstanceState.getString(CURRENT_COLOR_KEY, null);
    }

    // Runs after restoring mTag and mCurrentColor so the initial button selection reflects them.
    updateUI();

    // An existing folder's name is saved as its focus change saves it; only a new one is created.
    this.setGreenCheckToolbarRightButton(view -> {
      if (mTag == null) {
        createTag();
      } else {
        updateTagName();
        finish();
      }
    });
  }

  @Override
  protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
    return ToolbarLeftButtonMode.BACK;
  }

  @Override
  protected String getToolbarCenterTitle() {
    return mTitle;
  }

  @Override
  public void onBackPressed() {
    // The first back press only drops focus, which in edit mode fires the focus listener that
    // saves the name. Only a press without focus leaves the screen.
    if (mNameEditText.hasFocus()) {
      resignFirstResponder();
      return;
    }
    super.onBackPressed();
    // Cancelling after super.onBackPressed keeps a late callback from showing an error dialog over
    // a finishing activity.
    if(mAPICallback != null) {
      mAPICallback.cancel();
    }
  }

  /**
   * Fourteen fixed colors. If an edited tag's getColor() value is not among them, it is appended
   * so the current color still gets a button.
   */
  private void buildColorList() {
    mFolderColors = Lists.newArrayList(
      Color.parseColor("#cf1022"),
      Color.parseColor("#fb8b28"),
      Color.parseColor("#f5df53"),
      Color.parseColor("#82de37"),
      Color.parseColor("#3faafc"),
      Color.parseColor("#d77efc"),
      Color.parseColor("#198324"),
      Color.parseColor("#053fc3"),
      Color.parseColor("#5c117b"),
      Color.parseColor("#fb3bd7"),
      Color.parseColor("#46e3da"),
      Color.parseColor("#7c4f10"),
      Color.parseColor("#feb5b5"),
      Color.parseColor("#000000")
    );

    if (mTag != null && !mFolderColors.contains(mTag.getColor())) {
      mFolderColors.add(mTag.getColor());
    }
  }

  private void updateUI() {
    buildColorList();

    // Clearing first lets updateUI run again without adding duplicate buttons.
    mFlowLayout.removeAllViews();
    mButtons = new LinkedList<>();
    // Converts 90dp to pixels for a square button; on a density-2.0 screen this is 180 px.
    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());

    for (final int color : mFolderColors) {
      ImageButton button = new ImageButton(this);
      button.setBackgroundResource(R.drawable.tag_color_background);
      button.setLayoutParams(new ViewGroup.LayoutParams(height, height));
      button.setImageResource(R.drawable.tag_color_button_image);

      // The cast relies on tag_color_background being a GradientDrawable, whose fill is then set
      // to this color.
      GradientDrawable background = (GradientDrawable) button.getBackground();
      background.setColor(color);
      // The mask drops alpha. Color.parseColor("#cf1022") is 0xFFCF1022, which becomes "#CF1022",
      // always uppercase. That is why later comparisons ignore case.
      final String rgb = String.format("#%06X", 0xFFFFFF & color);
      button.setTag(rgb);

      mButtons.add(button);

      // Each button is wrapped in a LinearLayout so the FlowLayout margin params apply to the
      // wrapper.
      LinearLayout layout = new LinearLayout(this);
      FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(5, 5, 5, 5);
      layout.setLayoutParams(params);
      layout.addView(button);

      mFlowLayout.addView(layout);
    }

    if (mTag != null) {
      mNameEditText.setText(mTag.tagName);

      KeyboardUtils.AutoHideKeyboardEditorAction actions = new KeyboardUtils.AutoHideKeyboardEditorAction();
      mNameEditText.setOnEditorActionListener(actions);
      // Losing focus saves the name through updateTagName, which also runs on back press and on
      // resignFirstResponder.
      mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focus) {
          if (!focus) {
            updateTagName();
          }
        }
      });

      for (ImageButton button : mButtons) {
        final String color = (String) button.getTag();

        // This first pass uses a case-sensitive equals. The updateButtonSelection call at the end
        // recomputes it case-insensitively.
        button.setSelected(color.equals(mTag.tagColorString));
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The local tag, selection and result change before the request is sent. A failed
            // request only shows an error, so the local color stays changed.
            mTag.tagColorString = color;
            updateButtonSelection();
            saveTag();

            mAPICallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
              @Override
              public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(EditFolderActivity.this,error);
              }

              @Override
              public void success(EmptyResponse response) {

              }
            };
            String classId = Session.getInstance().getClassObject().classId;
            NetworkAdaptor.updateTag(classId, mTag.tagId, "tag_color_value", mTag.tagColorString, mAPICallback);


          }
        });
      }
    } else {
      // Create mode has nothing to delete, and its color taps only record a choice without any
      // request.
      findViewById(R.id.delete_folder_button).setVisibility(View.GONE);

      for (final ImageButton imageButton : mButtons) {
        imageButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            mCurrentColor = (String) imageButton.getTag();

            updateButtonSelection();
          }
        });
      }
    }

    // Final pass so exactly the right button is selected in either mode.
    updateButtonSelection();
  }

  /**
   * Hiding the keyboard alone keeps focus. Moving focus to the container makes the name field lose
   * it, which in edit mode triggers the name save.
   */
  private void resignFirstResponder() {
    // Hide the keyboard
    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
    LinearLayout layout = (LinearLayout) findViewById(R.id.edit_folder_content_linear_layout);
    if (layout != null) {
      layout.requestFocus();
    }
  }

  private void createTag() {
    // An empty or blank name blocks creation with an alert, and no request is sent.
    if (StringUtils.isEmpty(mNameEditText.getText(), true)) {
      DialogUtils.showAlert(this, "Folder Name", "Please enter a valid folder name.");
      return;
    }

    final String classId = Session.getInstance().getClassObject().classId;
    final String name = mNameEditText.getText().toString();

    String color = null;

    // Takes the first selected button's color. In create mode updateButtonSelection always selects
    // one, so the silent return below only happens if no buttons exist.
    for (ImageButton button : mButtons) {
      if (button.isSelected()) {
        color = (String) button.getTag();
        break;
      }
    }

    if (color == null) { return; }

    // A non-cancellable loading dialog blocks repeat taps until the callback dismisses it.
    final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Creating Folder...", null);
    materialDialog.setCancellable(false);

    NetworkAdaptor.addTag(classId, name, color, new NetworkAdaptor.APICallback<CreateTagResponse>() {
      @Override
      public void failure(NetworkAdaptor.Error error) {
        materialDialog.dismiss();
        DialogUtils.showApiError(EditFolderActivity.this, error);
      }

      @Override
      public void success(CreateTagResponse response) {
        // The server may send a new folderSelectionMode. It is copied into the session's class and
        // persisted before finishing.
        if(StringUtils.isNotEmptyOrBlank(response.folderSelectionMode))
        {
          Session.getInstance().getClassObject().folderSelectionMode = response.folderSelectionMode;
          Session.getInstance().synchronize();
        }
        materialDialog.dismiss();

        Intent intent = new Intent();
        intent.putExtra("NEW_TAG", response.tag);
        setResult(RESULT_OK, intent);
        finish();
      }
    });
  }

  /**
   * Deletion and its confirmation flow belong to TagsController. On success, the focus listener is
   * removed first so resignFirstResponder doesn't send a rename for the deleted folder. Focus then
   * leaves the field, so onBackPressed goes straight to super and cancels any pending request.
   */
  public void didTapRemoveFolder(View view) {
    Session session = Session.getInstance();
    TagsController.deleteTag(this, session.getClassObject(), mTag, new TagsController.TagsControllerCallback() {
      @Override
      public void onTagsControllerDidDeleteTag(Tag tag) {
        Intent intent = new Intent();
        intent.putExtra(DELETED_FOLDER_KEY, mTag.tagId);
        setResult(RESULT_OK, intent);
        mNameEditText.setOnFocusChangeListener(null);
        resignFirstResponder();
        onBackPressed();
      }
    });
  }

  /**
   * Each call replaces the previous result, so the caller gets the tag's latest state after any
   * mix of name and color edits.
   */
  private void saveTag() {
    Intent intent = new Intent();
    intent.putExtra(UPDATED_FOLDER_KEY, mTag);
    setResult(RESULT_OK, intent);
  }

  /**
   * Edit mode follows mTag's color. Create mode with no choice defaults to the first button (index
   * 0). Otherwise it follows mCurrentColor.
   */
  private void updateButtonSelection() {
    if (mTag != null) {
      for (ImageButton button : mButtons) {
        String color = (String) button.getTag();
        boolean newValue = (mTag.tagColorString.compareToIgnoreCase(color) == 0);
        // Only changes buttons whose state differs, avoiding needless redraws.
        if(button.isSelected() != newValue) {
          button.setSelected(newValue);
        }

      }
    } else if (mCurrentColor == null) {
      for (ImageButton imageButton : mButtons) {
        imageButton.setSelected(false);
      }

      ImageButton imageButton = mButtons.get(0);
      imageButton.setSelected(true);
    } else {
      for (ImageButton imageButton : mButtons) {
        imageButton.setSelected((((String)imageButton.getTag()).compareToIgnoreCase(mCurrentColor) == 0));
      }
    }
  }

  private void updateTagName() {
    MCClass classObject = Session.getInstance().getClassObject();

    // An emptied or blank field is reverted to the current name and no request is sent.
    if (StringUtils.isEmpty(mNameEditText.getText(), true)) {
      mNameEditText.setText(mTag.tagName);
    }
    else {
      mAPICallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
        @Override
        public void failure(NetworkAdaptor.Error error) {
          DialogUtils.showApiError(EditFolderActivity.this, error);
        }

        @Override
        public void success(EmptyResponse response) {
        }
      };

      // The local name and result are updated right after sending, without waiting for success. On
      // failure the local rename stays and only an error is shown.
      NetworkAdaptor.updateTag(classObject.classId, mTag.tagId, "tag_name", mNameEditText.getText().toString(), mAPICallback);
      mTag.tagName = mNameEditText.getText().toString();
      saveTag();
    }
  }

  /**
   * mTag is saved only when present. mCurrentColor may be null, which the restore maps back to
   * null.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (mTag != null) {
      savedInstanceState.putSerializable(CURRENT_TAG_KEY, mTag);
    }
    savedInstanceState.putString(CURRENT_COLOR_KEY, mCurrentColor);
  }
}
