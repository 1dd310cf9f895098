/*
 * Handles content shared into the app through an ACTION_SEND intent: it reads the stream URI and
 * MIME type, builds a DraftItem and routes it by type. Image and video collection items open
 * WebCreativeToolsActivity, whose result is forwarded as this activity's result. Plain image, PDF
 * and video drafts are processed asynchronously and then lead to a tagging or confirm dialog
 * chosen by session type; confirming that dialog uploads the draft. mDraftItem carries the draft
 * through these steps and is saved in instance state with mHasInitialized, so recreating the
 * activity does not import again. Most failure and cancel paths end by finishing the activity.
 */
package seesaw.shadowpuppet.co.seesaw.activity.openIn;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.common.base.Function;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.utils.ProcessFileTask;
import seesaw.shadowpuppet.co.seesaw.activity.home.utils.ProcessImageTask;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.VideoInfoObject;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PDFUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.VideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.videoChecker.VideoImporter;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.ConfirmStudentPickerDialog;

public class OpenInActivity extends Activity implements OpenInTagStudentDialog.OpenInTagStudentDialogListener, ConfirmStudentPickerDialog.ConfirmStudentPickerDialogCallback {

	/**
	 * Set before the import starts and restored from saved state, so onCreate starts an import
	 * only once per share, not again after recreation.
	 */
	private boolean mHasInitialized = false;
	/**
	 * Replaced by setupDraftItem, by the async task results and by the tagging dialog's done
	 * callback.
	 */
	private DraftItem mDraftItem;
	/**
	 * Created on the first video import and reused afterwards.
	 */
	private VideoImporter mVideoImporter;

	/**
	 * Does nothing for any action other than ACTION_SEND. Every supported branch calls
	 * setupDraftItem before anything reads mDraftItem.
	 */
	private void buildDraftItem() {
		final Intent intent = getIntent();
		final String action = intent.getAction();

		if (Intent.ACTION_SEND.equals(action)) {
			final Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			final String mimeType = getMimeType(streamUri, intent);
			final DraftItem.DraftItemType draftItemType = DraftItem.getTypeFromMIME(mimeType);

			// Check if draftItemType is supported
			if (draftItemType == DraftItem.DraftItemType.Collection) {
				// Image and Video types are supported
				final CanvasAsset.AssetType assetType = CanvasAsset.getTypeFromMimeType(mimeType);
				// The save failure, the NONE case and anything thrown by the helpers all reach the
				// catch below, which shows a generic alert that finishes the activity. A null
				// assetType also throws at the switch and is caught there.
				try {
					switch (assetType) {
						case IMAGE:
							setupDraftItem(streamUri, draftItemType);
							// The editor receives the cached path as its background image, not the
							// shared URI.
							String cropPathUri = FileUtils.saveImageUriToCache(this, streamUri);
							if (cropPathUri != null) {
								startWebViewCreativeToolsActivity(cropPathUri);
							} else {
								throw new RuntimeException("Could not save image");
							}
							break;
						case VIDEO:
							// Checked before any copying, so an oversized or unreadable video is
							// rejected without building a draft.
							VideoUtils.VideoConstraintExceededType videoConstraintExceededType = VideoUtils.getConstraintExceededTypeFromUri(this, streamUri);
							FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
							int maxVideoDuration = featureFlagManager.evaluateMaxVideoDuration();

							switch (videoConstraintExceededType) {
								case SIZE:
									long maxVideoSize = featureFlagManager.evaluateMaxVideoSizeInBytes();
									// Shows the limit in whole megabytes, truncated by integer
									// division; for example, a limit of 150 * BYTES_PER_MEGABYTE
									// shows 150.
									DialogUtils.showAlert(this, getString(R.string.file_picker_upload_failed_title), getString(R.string.dialog_video_size_limit_exceeded, (maxVideoSize / Constants.BYTES_PER_MEGABYTE)), v -> finish());
									// Returning here skips the outer break and the catch, and
									// leaves the alert's button to finish the activity.
									return;
								case DURATION:
									// Divides by 60, so 300 becomes 5; the same value fills both
									// placeholders of the message.
									int maxVideoDurationInSeconds = maxVideoDuration / 60;
									DialogUtils.showAlert(this, getString(R.string.max_video_duration_and_size_exceeded_title), getString(R.string.max_video_duration_and_size_exceeded_message, maxVideoDurationInSeconds, maxVideoDurationInSeconds), v -> {
										finish();
									});
									return;
								case ERROR:
									DialogUtils.showAlert(this, getString(R.string.share_item_to_seesaw_error_title), getString(R.string.could_not_retrieve_video_info_message), v -> finish());
									return;
								default:
									// Reached for a video within the limits, or for any other
									// constraint result.
									setupDraftItem(streamUri, draftItemType);
									// With the transcoder flag on, the editor gets the original
									// URI. Otherwise the video is first copied to the cache and
									// wrapped in a CanvasAsset marked as a file upload.
									if(featureFlagManager.evaluateFlagForBooleanFeature("android-client-video-transcoder")) {
										startWebViewCreativeToolsActivity(streamUri);
									} else {
										final VideoInfoObject videoInfoObject = VideoUtils.saveVideoToCacheAtUri(this, streamUri);
										final CanvasAsset canvasAsset = new CanvasAsset(videoInfoObject, CanvasAsset.VideoOrigin.FILE_UPLOAD, true);
										startWebViewCreativeToolsActivity(canvasAsset);
									}
									break;
							}
							break;
						case NONE:
							throw new RuntimeException("Unrecognized asset type");
					}
				} catch (Exception e) {
					e.printStackTrace();
					DialogUtils.showAlert(this, getString(R.string.share_item_to_seesaw_error_title), getString(R.string.share_item_to_seesaw_error_message), v -> finish());
				}

			} else if (draftItemType == DraftItem.DraftItemType.Image) {
				// The task is given the draft created here. A null result means processing failed
				// and finishes the activity; otherwise the task's draft replaces this one.
				setupDraftItem(streamUri, draftItemType);
				new ProcessImageTask(this, new Function<DraftItem, Void>() {
					@Override
					public Void apply(DraftItem input) {
						if (input != null) {
							mDraftItem = input;
							didFinishImportFile();
						} else {
							OpenInActivity.this.finish();
						}
						return null;
					}
				}).execute(mDraftItem);
			} else if (draftItemType == DraftItem.DraftItemType.PDF) {
				// The PDF reader is initialised before the task copies the file. On success the
				// cache path is stored on the existing draft.
				PDFUtils.initReader(this);
				setupDraftItem(streamUri, draftItemType);

				Utils.AsyncTaskCallback processFileCallback = new Utils.AsyncTaskCallback<String>() {
					@Override
					public void error() {
						OpenInActivity.this.finish();
					}

					@Override
					public void cancel() {

					}

					@Override
					public void success(String cachePath) {
						mDraftItem.pdfFileUrl = cachePath;
						didFinishImportFile();
					}
				};

				new ProcessFileTask(this, processFileCallback).execute(mDraftItem);

			} else if (draftItemType == DraftItem.DraftItemType.Video) {

				if (mVideoImporter == null) {
					mVideoImporter = new VideoImporter(this);
				}

				// The importer receives the draft and the original URI and returns an updated
				// draft on success.
				setupDraftItem(streamUri, draftItemType);

				mVideoImporter.importVideo(mDraftItem, streamUri, new VideoImporter.VideoImporterCallback() {
					@Override
					public void onVideoImporterDidImportVideo(DraftItem updatedDraft) {
						mDraftItem = updatedDraft;
						didFinishImportFile();
					}

					@Override
					public void onVideoImporterFailedToImportVideo() {
						OpenInActivity.this.finish();
					}
				});
			} else {
				// Any type not handled above shows its MIME type in the alert and finishes once
				// the alert is tapped.
				DialogUtils.showAlert(this, "Item Type Not Supported", "Sorry, we don't support this file type(" + mimeType + "). Please choose another one.", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}

  	/**
  	 * Shared by all three editor launches: it adds the draft's configuration, drawing as the
  	 * initial tool, and the session's plus-feature access.
  	 */
  	private Intent createWebCreativeToolsActivityIntent() {
		Intent intent = new Intent(this, WebCreativeToolsActivity.class);
		ComposeItemUtils.configIntent(intent, mDraftItem);
		intent.putExtra("INITIAL_TOOL", "drawing");
		intent.putExtra("PLUS_FEATURE_ACCESS", Session.getInstance().getPlusFeatureAccess());
		return intent;
	}

	/**
	 * Classroom sessions in single-student mode skip the picker and only ask to confirm the
	 * signed-in person. The other known session types get the full tagging dialog, and any other
	 * session type just finishes.
	 */
	private void didFinishImportFile() {
		switch(Session.getInstance().getSessionType()) {
			case STUDENT:
				showTaggingDialog();
				break;
			case CLASSROOM:
				boolean singleStudentMode = Session.getInstance().isClassroomSingleStudentMode();
				if (singleStudentMode) {
					Person person = Session.getInstance().getPerson();
					showAutoTagDialog(person);
				} else {
					showTaggingDialog();
				}

				break;
			case TEACHER:
				showTaggingDialog();
				break;
			default:
				finish();
				break;
		}
	}

	/**
	 * Prefers the type reported by the content resolver and falls back to the intent's declared
	 * type, which may itself be null.
	 */
	private String getMimeType(Uri uri, Intent defaultIntent) {
		String type = getContentResolver().getType(uri);
		if (type != null) {
			// Is content type, can use this
			return type;
		} else {
			// Not content type, try the mime type check the defaultIntent
			return defaultIntent.getType();
		}
	}

	/**
	 * The flag is set before building, so a saved state taken during the async import still marks
	 * the share as started.
	 */
	private void initialize() {
		mHasInitialized = true;
		buildDraftItem();
	}

	/**
	 * Always creates a fresh draft. The class id is set only when the session has a class;
	 * otherwise the tagging dialog's class chooser can set it later.
	 */
	private void setupDraftItem(final Uri fileUri, final DraftItem.DraftItemType draftItemType) {
		mDraftItem = new DraftItem();
		mDraftItem.draftItemType = draftItemType;
		mDraftItem.mainComponentUriString = fileUri.toString();
		MCClass classObject = Session.getInstance().getClassObject();
		if (classObject != null) {
			mDraftItem.setClassId(classObject.classId);
		}
	}

	private void showAutoTagDialog(Person person) {
		new ConfirmStudentPickerDialog(this, person,"Add item as", this).show();
	}

	/**
	 * Any earlier dialog with the same tag is removed in the same transaction, so only one is
	 * shown. update runs right after show, before the dialog's views exist; the dialog keeps the
	 * class and draft and applies them once its views are ready.
	 */
	private void showTaggingDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("OpenInTagStudentDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		OpenInTagStudentDialog dialog = new OpenInTagStudentDialog();
		dialog.setRetainInstance(true);
		dialog.setListener(this);
		dialog.show(ft, "OpenInTagStudentDialog");
		dialog.update(Session.getInstance().getClassObject(), mDraftItem);
	}

	/**
	 * The three overloads differ only in the extra key and value type. The image path is wrapped
	 * in a one-element list, and each result returns to onActivityResult.
	 */
	private void startWebViewCreativeToolsActivity(String file) {
		Intent intent = createWebCreativeToolsActivityIntent();
		ArrayList<String> imageArrayList = new ArrayList<>();
		imageArrayList.add(file);
		intent.putExtra("IMAGES_FOR_BACKGROUNDS_KEY", imageArrayList);
		startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
	}

	private void startWebViewCreativeToolsActivity(CanvasAsset videoAsset) {
		Intent intent = createWebCreativeToolsActivityIntent();
		intent.putExtra("VIDEO_FOR_BACKGROUND_KEY", videoAsset);
		startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
	}

	private void startWebViewCreativeToolsActivity(Uri videoUri) {
		Intent intent = createWebCreativeToolsActivityIntent();
		intent.putExtra("VIDEO_URI_FOR_BACKGROUND_KEY", videoUri);
		startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
	}

 	/**
 	 * The draft is flagged as coming from a share before ComposeItemSession uploads it.
 	 */
 	private void uploadItem() {
		mDraftItem.isFromOpenIn = true;
		ComposeItemSession.uploadItem(mDraftItem, this);
	}

	/**
	 * Only the editor launches request a result. On RESULT_OK the new item and an optional
	 * overridden student filter are copied into this activity's own result, and every result
	 * finishes the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Item newItem = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
			Person overriddenFilterStudent = (Person) data.getSerializableExtra("RESULT_OVERRIDDEN_STUDENT_FILTER");
			Intent postResultIntent = new Intent();
			postResultIntent.putExtra(Constants.UPDATED_ITEM_KEY, newItem);
			if (overriddenFilterStudent != null) {
				postResultIntent.putExtra("RESULT_OVERRIDDEN_STUDENT_FILTER", overriddenFilterStudent);
			}
			setResult(RESULT_OK, postResultIntent);
		}
		finish();
	}

	/**
	 * Cancel means the signed-in person should not be the author, so the user is told to switch
	 * users and the activity finishes after OK.
	 */
	@Override
	public void onConfirmStudentPickerDialogDidTagCancel(ConfirmStudentPickerDialog dialog) {
		MaterialDialog noStudentDialog = new MaterialDialog(this);
		noStudentDialog.setTitle("Switch User");
		noStudentDialog.setMessage("Please open the Seesaw app and sign into another user.");
		noStudentDialog.setNegativeButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noStudentDialog.dismiss();
				OpenInActivity.this.finish();
			}
		});
		noStudentDialog.show();
	}

	@Override
	public void onConfirmStudentPickerDialogDidTagConfirm(ConfirmStudentPickerDialog dialog) {
		uploadItem();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_open_in);

		// Restoring the draft and flag lets a recreated activity skip initialize and keep the
		// draft that was in progress.
		if (savedInstanceState!=null) {

			mHasInitialized = savedInstanceState.getBoolean("mHasInitialized",false);
			mDraftItem = (DraftItem)savedInstanceState.getSerializable("mDraftItem");
		}

		// Only student, classroom or teacher sessions may share; any other session is asked to
		// sign in, and the alert finishes the activity.
		if (Session.getInstance().isStudentSession() || Session.getInstance().isClassroomSession() || Session.getInstance().isTeacherSession()) {
			if (!mHasInitialized) {
				initialize();
			}
		} else {
			DialogUtils.showAlert(this, "Sign in to share", "Please sign in to Seesaw before sharing.", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Dismissing the tagging dialog ends the share without uploading.
	 */
	@Override
	public void onOpenInTagStudentDialogDidDismiss() {
		finish();
	}

	@Override
	public void onOpenInTagStudentDialogDidTapDone(OpenInTagStudentDialog dialog, DraftItem draftItem) {
		// The listener is cleared first so that the dismiss below does not reach
		// onOpenInTagStudentDialogDidDismiss and finish the activity before the upload starts.
		dialog.setListener(null);
		dialog.dismiss();
		mDraftItem = draftItem;
		uploadItem();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mHasInitialized", mHasInitialized);
		outState.putSerializable("mDraftItem",mDraftItem);

	}
}
