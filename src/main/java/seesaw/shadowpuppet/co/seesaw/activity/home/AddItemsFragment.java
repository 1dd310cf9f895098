/*
 * Offers the home screen's add-item choices: camera photo, camera video, file picker, note,
 * drawing and link. Each choice becomes a DraftItem tagged with the session's class id and is
 * handed to ComposeItemActivity through ComposeItemUtils.configIntent. The camera and note choices
 * first open their own activities, and onActivityResult picks up the results of the file picker
 * and the note editor. Picked files are routed by MIME type: images and PDFs are prepared in
 * background tasks whose callbacks open the composer, and videos go through a VideoImporter kept
 * in a field. A link is handled by LinkURLInputDialog, which reports back through
 * onLinkURLInputDialogDidSnapshot.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemBaseActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposePhotoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeVideoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.utils.ProcessFileTask;
import seesaw.shadowpuppet.co.seesaw.activity.home.utils.ProcessImageTask;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkScreenshotResponse;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PDFUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem.DraftItemType;
import seesaw.shadowpuppet.co.seesaw.utils.videoChecker.VideoImporter;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.LinkURLInputDialog;

public class AddItemsFragment extends Fragment implements LinkURLInputDialog.LinkURLInputDialogCallback {

    /**
     * Created on the first picked video and reused for every later video pick while this fragment
     * lives.
     */
    private VideoImporter mVideoImporter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_add_items, container, false);
        // Each of the six buttons only forwards to one of the didTap handlers below.
        view.findViewById(R.id.add_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapAddPhoto(v);
            }
        });

        view.findViewById(R.id.add_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapAddVideo(v);
            }
        });

        view.findViewById(R.id.camera_roll_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapAddGallery(v);
            }
        });

        view.findViewById(R.id.add_note_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapNote();
            }
        });

        view.findViewById(R.id.add_drawing_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapDrawing();
            }
        });

        view.findViewById(R.id.add_link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapLink();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void didTapAddPhoto(View view) {

        // Both camera paths check for a camera first; without one, the user sees an alert and no
        // activity starts.
        if (!CameraUtils.hasCamera(getActivity())) {
            DialogUtils.showAlert(getActivity(), "No Camera", "Sorry, you need to have a camera on this device to use this feature.");
        } else {
            Intent intent = new Intent(getActivity(), ComposePhotoCameraActivity.class);
            // Started under REQUEST_CODE_COMPOSE_ITEM, the same request code used for every
            // composer launch in this class.
            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
        }
    }

    public void didTapAddVideo(View view) {
        if (!CameraUtils.hasCamera(getActivity())) {
            DialogUtils.showAlert(getActivity(), "No Camera", "Sorry, you need to have a camera on this device to use this feature.");
        } else {
            Intent intent = new Intent(getActivity(), ComposeVideoCameraActivity.class);
            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
        }
    }

    public void didTapAddGallery(View view) {
        Intent intent = new Intent();
        // The wildcard type lets the picker offer any file; the chosen file's type is checked only
        // after it returns, in onActivityResult.
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The literal 100 is the request code that onActivityResult matches for a picked file, so
        // the two values must stay equal.
        startActivityForResult(Intent.createChooser(intent, "Select Picture or Videos"), 100);
    }

    public void didTapNote() {
        Intent intent = new Intent(getActivity(), NoteEditActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_NOTE);
    }

    public void didTapDrawing() {
        // A drawing needs no intermediate activity: the generated background serves as both the
        // photo and the composed image, and the composer opens directly.
        Bitmap background = DraftItem.generateDrawingBackground();
        DraftItem item = new DraftItem();
        item.setPhotoImage(Bitmap.createBitmap(background));
        item.setComposedImage(background);
        item.draftItemType = DraftItemType.Drawing;
        // Assumes the session already holds a class object; every draft built in this class reads
        // its class id the same way.
        item.classId = Session.getInstance().getClassObject().classId;
        Intent intent = new Intent(getActivity(), ComposeItemActivity.class);
        ComposeItemUtils.configIntent(intent, item);
        startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
    }

    public void didTapLink() {
        // Only the text of the first clip item is read. The dialog opens only when
        // StringUtils.getURL finds a URL in that text; a null clip, an empty clip, a non-text item
        // or text without a URL all fall through to the alert below.
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData primaryClip = cm.getPrimaryClip();

        if (primaryClip != null) {
            if (primaryClip.getItemCount() > 0) {
                CharSequence clipText = primaryClip.getItemAt(0).getText();
                if (clipText != null) {
                    String validURL = StringUtils.getURL(clipText.toString());
                    if (validURL != null) {
                        // The dialog receives this fragment as its callback and reports back
                        // through onLinkURLInputDialogDidSnapshot.
                        LinkURLInputDialog dialog = new LinkURLInputDialog(getActivity(), this);
                        dialog.show();
                        return;
                    }
                }
            }
        }

        DialogUtils.showAlert(getActivity(), "Missing URL", "There's no valid URL on the clipboard. Please copy a URL.");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picker result is handled only when it carries a Uri. The content resolver's MIME type
        // then selects the image, PDF or video branch, and any other type shows the
        // unsupported-type alert.
        if (requestCode == 100 && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String type = getActivity().getContentResolver().getType(uri);
            DraftItemType draftType = DraftItem.getTypeFromMIME(type);
            if (draftType == DraftItemType.Image) {
                // Upload Image
                final DraftItem draftItem = new DraftItem();
                draftItem.draftItemType = draftType;
                draftItem.mainComponentUriString = uri.toString();
                draftItem.classId = Session.getInstance().getClassObject().classId;

                // Runs when ProcessImageTask finishes. A null draft, or a fragment no longer
                // attached to an activity, opens nothing, because getActivity() would then be
                // null.
                Function<DraftItem, Void> callback = new Function<DraftItem, Void>() {
                    @Override
                    public Void apply(DraftItem input) {
                        if (input != null && getActivity() != null) {
                            Intent intent = new Intent(getActivity(), ComposeItemActivity.class);
                            ComposeItemUtils.configIntent(intent, input);
                            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
                        }
                        return null;
                    }
                };

                // The task receives a draft holding only the type, Uri and class id; the draft it
                // passes to the callback is the one sent to the composer.
                new ProcessImageTask(getActivity(), callback).execute(draftItem);
            } else if (draftType == DraftItemType.PDF) {
                // Upload PDF
                final DraftItem draftItem = new DraftItem();
                draftItem.draftItemType = draftType;
                draftItem.mainComponentUriString = uri.toString();
                draftItem.classId = Session.getInstance().getClassObject().classId;

                // The PDF reader is set up on every PDF pick, before the file task starts.
                PDFUtils.initReader(getActivity());

                // On success, the returned path is stored as pdfFileUrl on the same draft captured
                // above, and then the composer opens. A null path, or a fragment detached in the
                // meantime, opens nothing.
                Utils.AsyncTaskCallback<String> callback = new Utils.AsyncTaskCallback<String>() {
                    @Override
                    public void success(String pdfPath) {
                        if (pdfPath != null && getActivity() != null) {

                            draftItem.pdfFileUrl = pdfPath;

                            Intent intent = new Intent(getActivity(), ComposeItemActivity.class);
                            ComposeItemUtils.configIntent(intent, draftItem);
                            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
                        }
                    }

                    // A failed or cancelled copy opens nothing.
                    @Override
                    public void error() {
                    }

                    @Override
                    public void cancel() {
                    }
                };
                new ProcessFileTask(getActivity(), callback).execute(draftItem);
            } else if (draftType == DraftItemType.Video) {
                // Upload Video

                if (mVideoImporter == null) {
                    mVideoImporter = new VideoImporter(getActivity());
                }

                DraftItem videoDraftItem = new DraftItem();
                videoDraftItem.classId = Session.getInstance().getClassObject().classId;
                // The importer gets a draft with only the class id set; the draft it hands back is
                // the one configured into the composer, unless the fragment has lost its activity
                // by then.
                mVideoImporter.importVideo(videoDraftItem, uri, new VideoImporter.VideoImporterCallback() {
                    @Override
                    public void onVideoImporterDidImportVideo(DraftItem draftItem) {
                        if (getActivity() == null) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), ComposeItemActivity.class);
                        ComposeItemUtils.configIntent(intent, draftItem);
                        startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
                    }

                    // TODO: handle failure, to be safe.
                    @Override
                    public void onVideoImporterFailedToImportVideo() {
                    }
                });
            } else {
                DialogUtils.showAlert(getActivity(), "Item Type Not Supported", "Sorry, we don't support this file type. Please choose a supported file type: .JPG, .PNG, .PDF, .MP4.");
            }
        } else if (requestCode == Constants.REQUEST_CODE_COMPOSE_NOTE && data != null && resultCode == Activity.RESULT_OK) {
            // A note comes back with its text in the "text" extra only when the result is
            // RESULT_OK. That text becomes the annotation of a Note draft, which then opens in the
            // composer.
            DraftItem item = new DraftItem();
            item.draftItemType = DraftItemType.Note;
            item.textAnnotation = data.getStringExtra("text");
            item.classId = Session.getInstance().getClassObject().classId;

            Intent intent = new Intent(getActivity(), ComposeItemActivity.class);
            ComposeItemUtils.configIntent(intent, item);
            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
        }
    }

    @Override
    public void onLinkURLInputDialogDidSnapshot(final String urlString, LinkScreenshotResponse response) {
        // A snapshot without an image shows the same alert as an empty clipboard, and no draft is
        // made.
        final Bitmap image = response.getImage();
        if (image == null) {
            DialogUtils.showAlert(getActivity(), "Missing URL", "There's no valid URL on the clipboard. Please copy a URL.");
        } else {
            final DraftItem item = new DraftItem();
            item.setPhotoImage(image);
            item.setComposedImage(image);
            item.draftItemType = DraftItemType.Link;
            // Without a description, the URL itself is used: a response whose description is null
            // gives linkDescription equal to urlString.
            if (response.description == null) {
                item.linkDescription = urlString;
            } else {
                item.linkDescription = response.description;
            }
            item.linkUrl = urlString;
            item.classId = Session.getInstance().getClassObject().classId;

            Intent intent = new Intent(getActivity(), ComposeItemActivity.class);
            ComposeItemUtils.configIntent(intent, item);
            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
        }
    }
}
