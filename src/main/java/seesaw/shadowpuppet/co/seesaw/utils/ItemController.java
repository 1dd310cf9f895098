/*
 * Handles the user actions on a single feed item: the options and share menus, editing and
 * duplicating, blog publishing, date changes, likes, PDF export and emailing. Editing runs in a
 * fixed chain: the item is fetched or duplicated on the server, its media files are downloaded
 * into a fresh per-item folder, the remote URLs are mapped to local paths, and a DraftItem built
 * from those paths is handed to an editor activity. Blog toggling, likes and date edits change the
 * in-memory Item first and then call the server; blog and like changes are rolled back if the call
 * fails. Most entry points are static and take the Item directly. Only the share, copy, email and
 * like paths need an instance, which holds the item and the email loading dialog.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.common.collect.Lists;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.DuplicateItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmailResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportItemToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAttachment;
import seesaw.shadowpuppet.co.seesaw.model.ItemPermissions;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

/**
 * Instances wrap one Item for the instance-level share, copy, email and like actions; the static
 * members need no instance.
 */
public class ItemController {
    /**
     * Loading dialog for the email request in emailTeacher. It is set to null again when the
     * request succeeds, fails or is cancelled.
     */
    private MaterialDialog mLoadingDialog = null;
    /**
     * Item that every instance method acts on. emailTeacher, likeItem and unlikeItem return early
     * when it is null; copyEmbedCode, copyLink, shareWithOtherApps and showShareItemMenu do not
     * check it.
     */
    private Item mItem = null;

    public ItemController(Item item) {
        mItem = item;
    }

    /**
     * True when at least one of the six listed permission flags is set, so the caller has some
     * menu entry to offer. Expects getPermissions() to return a non-null object.
     */
    public static boolean canShowOptionsButton(Item item) {
        ItemPermissions permissions = item.getPermissions();
        return permissions.canDelete || permissions.canEditItem || permissions.canEditPeople || permissions.canEditFolder || permissions.canDuplicate || permissions.canShare;
    }

    /**
     * Builds a DraftItem from an item whose files are already downloaded, then opens the editor
     * for a result. fileMap maps remote URLs to local paths and comes from the private editItem.
     * Item types not listed in the switch make the method return without opening anything.
     */
    private static void didFinishDownloadItem(Item item, Map<String, String> fileMap, DraftItem.DraftItemMode mode, Activity activity, Fragment fragment, Person author) {
        DraftItem draftItem = new DraftItem();
        draftItem.setClassId(item.classId);
        draftItem.itemId = item.itemId;
        draftItem.textAnnotation = item.text;
        // The mode passed in (edit or duplication) is the one that reaches the draft.
        draftItem.mode = mode;

        Item.ItemType itemType = item.getItemType();
        switch (itemType) {
            case Note:
                draftItem.draftItemType = DraftItem.DraftItemType.Note;
                break;
            case Image:
                draftItem.draftItemType = DraftItem.DraftItemType.Image;
                break;
            case Drawing:
                draftItem.draftItemType = DraftItem.DraftItemType.Drawing;
                break;
            case Video:
                draftItem.draftItemType = DraftItem.DraftItemType.Video;
                break;
            case Link:
                draftItem.draftItemType = DraftItem.DraftItemType.Link;
                break;
            case Album:
                draftItem.draftItemType = DraftItem.DraftItemType.Album;
                break;
            case Collection:
                draftItem.draftItemType = DraftItem.DraftItemType.Collection;
                break;
            case PDF:
                draftItem.draftItemType = DraftItem.DraftItemType.PDF;
                break;
            // Any other item type has no matching draft type, so nothing is opened and no error is
            // shown.
            default:
                return;
        }

        // Collection pages go to the draft as one serialized JSON string in the cache. If the
        // pages cannot be written, an error is shown and the editor is not opened.
        if (draftItem.draftItemType == DraftItem.DraftItemType.Collection) {
            // serializeNulls keeps page fields that are null in the JSON, so they are written out
            // rather than dropped.
            GsonBuilder collectionItemPageSerializerBuilder = new GsonBuilder();
            collectionItemPageSerializerBuilder.serializeNulls();
            Gson collectionItemPageSerializer = collectionItemPageSerializerBuilder.create();

            try {
                draftItem.savePagesJsonStringToCache(collectionItemPageSerializer.toJson(item.collectionPages));
            } catch (IOException e) {
                e.printStackTrace();
                DialogUtils.showAlert(activity, "Error", "Failed to download the item. Please make sure you have enough storage space on your device.");
                return;
            }
        } else {
            // The main image at original size is looked up in fileMap, so the draft points at the
            // downloaded local copy instead of the remote URL.
            String originalImageUrl = item.getMainImageUrlWithSize(Item.ItemImageSize.Original);

            // Handle composedImageFileUrl (photoImageFileUrl for videos)
            if (itemType == Item.ItemType.Drawing) {
                // A drawing's main image becomes the composed image. A video's main image is
                // treated as the photo layer instead.
                if (originalImageUrl != null) {
                    draftItem.composedImageFileUrl = fileMap.get(originalImageUrl);
                }
            } else if (originalImageUrl != null) {
                if (draftItem.draftItemType == DraftItem.DraftItemType.Video)
                    draftItem.photoImageFileUrl = fileMap.get(originalImageUrl);
                else
                    draftItem.composedImageFileUrl = fileMap.get(originalImageUrl);
            }

            // Handle drawingImageFileUrl
            String originalDrawingImageUrl = item.drawingImageUrl;
            // The drawing layer, when present, is also taken from its local downloaded copy.
            if (originalDrawingImageUrl != null) {
                draftItem.drawingImageFileUrl = fileMap.get(originalDrawingImageUrl);
            }

            // Handle photoImageFileUrl
            String rearImageUrl = item.originalRearImageUrl;
            // The rear photo overrides any photo path set above, including the one set for videos.
            // A drawing with no rear photo gets a blank white bitmap sized to
            // originalRearImageSize. Only an Image falls back to rearImageUrl, which must also be
            // a key in fileMap or the lookup returns null.
            if (rearImageUrl != null) {
                draftItem.photoImageFileUrl = fileMap.get(rearImageUrl);
            } else {
                Size size = item.originalRearImageSize;
                if (itemType == Item.ItemType.Drawing) {
                    draftItem.setPhotoImage(DraftItem.generateMutableWhiteBitmap(size.getWidthAsInt(), size.getHeightAsInt()));
                } else if (itemType == Item.ItemType.Image) {
                    draftItem.photoImageFileUrl = fileMap.get(item.rearImageUrl);
                }
            }

            // Handle audioFile
            if (item.hasAudio()) {
                // The duration is narrowed from the item's value to the float the draft stores.
                // The path is the local copy of the audio file.
                draftItem.audioDuration = (float) item.audioFileDuration;
                draftItem.audioPath = fileMap.get(item.audioFileUrl);
            }

            // Handle mainComponentUriString
            if (itemType == Item.ItemType.Video) {
                // The video is referenced by its remote URL; the private editItem never queues it
                // for download.
                draftItem.mainComponentUriString = item.videoFileUrl;
            }

            // Handle Link or PDF
            if (item.hasLinkOrPdf()) {
                // A PDF gets the local path of its downloaded file. A Link keeps its remote URL
                // and description, since nothing was downloaded for it.
                if (item.getItemType() == Item.ItemType.PDF) {
                    draftItem.pdfFileUrl = fileMap.get(item.linkOrPdf.url);
                } else if (itemType == Item.ItemType.Link) {
                    ItemAttachment attachment = item.linkOrPdf;
                    draftItem.linkUrl = attachment.url;
                    draftItem.linkDescription = attachment.description;
                }
            }
        }

        // author is null when called through the public editItem(String, ...), so neither tagging
        // nor userId is set on that path. In classroom and student sessions the author is also
        // tagged as the only student.
        if (author != null) {
            Session session = Session.getInstance();
            if (session.isClassroomSession() || session.isStudentSession()) {
                draftItem.taggedStudents = Lists.newArrayList(author);
            }
            draftItem.userId = author.personId;
        }

        draftItem.inResponseToPrompt = item.inResponsePrompt;
        draftItem.labelDescriptions = item.labelDescriptions;
        draftItem.attachmentType = item.getAttachmentType();

        Intent intent;

        // Collections open the web creative tools only when the react-creative-tools flag is on.
        // Every other case, including a collection with the flag off, opens ComposeItemActivity.
        if (draftItem.draftItemType == DraftItem.DraftItemType.Collection && FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("react-creative-tools")) {
            intent = new Intent(activity, WebCreativeToolsActivity.class);
            intent.putExtra("INITIAL_TOOL", "drawing");

            PlusFeatureAccess plusFeatureAccess = item.plusFeatureAccess;

            // If the item carries no PlusFeatureAccess, the session-wide value is sent instead.
            if (plusFeatureAccess == null) {
                plusFeatureAccess = Session.getInstance().getPlusFeatureAccess();
            }

            intent.putExtra("PLUS_FEATURE_ACCESS", plusFeatureAccess);
        } else {
            intent = new Intent(activity, ComposeItemActivity.class);
        }

        // configIntent attaches the draft to the intent; it must run after every draft field has
        // been set.
        ComposeItemUtils.configIntent(intent, draftItem);
        DraftItem.DraftItemMode itemMode = DraftItem.DraftItemMode.EDIT;

        // When a fragment is given, it starts the activity so the REQUEST_CODE_EDIT_ITEM result is
        // delivered to the fragment; otherwise it goes to the activity.
        if (fragment == null)
            activity.startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_ITEM);
        else
            fragment.startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_ITEM);
    }

    /**
     * Asks the server to copy the item for the author, then downloads the copy and opens it in
     * DUPLICATION mode. The loading dialog shown here stays open through the download, because
     * editItem reuses a non-null dialog instead of making its own. author must not be null, since
     * its personId is read at once.
     */
    public static void duplicateItem(Item item, Person author, Activity activity, Fragment fragment, Prompt overriddenPrompt) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(activity, activity.getString(R.string.preparing_dialog), null);
        // This progress bar is created here and passed to the download so it can receive progress
        // updates.
        final ProgressBar finalProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        finalProgressBar.setIndeterminate(false);

        NetworkAdaptor.duplicateItem(item.itemId, author.personId, new NetworkAdaptor.APICallback<DuplicateItemResponse>() {
            @Override
            public void success(DuplicateItemResponse response) {
                // A non-null prompt replaces both the prompt object and its id on the server's
                // copy before the editor sees it, so the new draft answers that prompt.
                if (overriddenPrompt != null) {
                    response.item.inResponsePrompt = overriddenPrompt;
                    response.item.inResponseToPromptId = overriddenPrompt.id();
                }

                editItem(response.item, DraftItem.DraftItemMode.DUPLICATION, activity, fragment, loadingDialog, finalProgressBar, author);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure the dialog is closed here, because editItem is never reached to close
                // it.
                loadingDialog.dismiss();
                DialogUtils.showApiError(activity, error);
            }
        });
    }

    /**
     * Same as the five-argument form, with no prompt override.
     */
    public static void duplicateItem(Item item, Person author, Activity activity, Fragment fragment) {
        duplicateItem(item, author, activity, fragment, null);
    }

    /**
     * Fetches the item by id, then downloads and opens it in the given mode. No author is passed
     * on, so the draft gets no tagged students or userId from this path.
     */
    public static void editItem(String itemId, final DraftItem.DraftItemMode mode, final Activity activity, final Fragment fragment) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(activity, activity.getString(R.string.preparing_dialog), null);
        final ProgressBar finalProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        finalProgressBar.setIndeterminate(false);
        NetworkAdaptor.getItem(itemId, true, new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                editItem(response.item, mode, activity, fragment, loadingDialog, finalProgressBar, null);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(activity, error);
            }
        });
    }

    /**
     * Shows a date picker that starts at the item's creation date and cannot go past now. On
     * selection the local item and the caller update first, then the new date is sent to the
     * server.
     */
    public static void editItemDate(Context context, final Item item, final com.google.common.base.Function<Item, Void> completionHandler) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(item.getCreatedDate());
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the same month numbering DatePickerDialog uses,
        // so the values pass through unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                // A fresh Calendar keeps the current time of day: set(year, month, day) changes
                // only the date fields.
                Calendar calendar = Calendar.getInstance();
                calendar.set(selectedYear, selectedMonth, selectedDay);
                // createDate is stored in seconds as a double. For example, 1,500,000,000,000 ms
                // becomes 1,500,000,000.0.
                item.createDate = calendar.getTimeInMillis() / 1000.0;
                // The completion handler runs before the server call and is not called again
                // whichever way the call ends. A failure shows an error but does not restore the
                // old date.
                completionHandler.apply(item);

                NetworkAdaptor.updateItemDate(item.itemId, item.createDate, new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse response) {
                        Toast.makeText(context, "Item date has been updated!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        DialogUtils.showApiError(context, error);
                    }
                });
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(context, datePickerListener, year, month, day);
        // Dates after the current moment cannot be picked.
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.show();
    }

    /**
     * Requests a PDF export of the item and opens the returned URL in PdfViewerActivity. The
     * loading dialog is dismissed on both outcomes.
     */
    public static void exportToPdf(final Item item, final Activity activity) {
        final MaterialDialog progress = DialogUtils.showLoadingDialog(activity, "Processing...", null);

        NetworkAdaptor.exportItemToPdf(item.itemId, new NetworkAdaptor.APICallback<ExportItemToPdfResponse>() {
            @Override
            public void success(ExportItemToPdfResponse response) {
                progress.dismiss();
                Intent intent = new Intent(activity, PdfViewerActivity.class);
                intent.putExtra("pdf_url", response.url);
                activity.startActivity(intent);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                progress.dismiss();
                DialogUtils.showApiError(activity, error);
            }
        });
    }

    /**
     * Returns the tags to display for an item. Parent sessions get a synthetic "default" tag,
     * named after the class and in a fixed blue, placed first. The item's own tags follow. The
     * list is empty when neither applies.
     */
    public static List<Tag> getTags(Item item) {
        Tag defaultTag = new Tag();
        defaultTag.tagName = item.className;
        defaultTag.tagColorString = "#6bace5";
        defaultTag.tagType = "default";

        List<Tag> tags = new LinkedList<>();
        if (Session.getInstance().isParentSession()) {
            tags.add(defaultTag);
        }

        APIObjectList<Tag> itemTags = item.tags;
        // A null or empty tag list adds nothing, so an item with no tags gives an empty list
        // outside parent sessions.
        if (itemTags != null && !itemTags.isEmpty()) {
            tags.addAll(item.tags.objects);
        }
        return tags;
    }

    /**
     * Copies the fields that can change after a refresh from newItem into oldItem, so an existing
     * object shown in the UI picks up server updates. Nothing happens if either item is null.
     */
    public static void mergeItemUIElements(Item oldItem, Item newItem) {
        if (oldItem != null && newItem != null) {
            oldItem.numComments = newItem.numComments;
            oldItem.numPrivateNotes = newItem.numPrivateNotes;
            oldItem.numAssessments = newItem.numAssessments;

            // Assessments, likes, people tags and tags are replaced only when the new value is
            // non-null. Most of the other fields are copied as they are, even when null.
            if (newItem.assessments != null) {
                oldItem.assessments = newItem.assessments;
            }

            oldItem.isTeacherPrivate = newItem.isTeacherPrivate;
            oldItem.isTaggedWithEveryone = newItem.isTaggedWithEveryone;

            if (newItem.likeBy != null) {
                oldItem.likeBy = newItem.likeBy;
            }

            if (newItem.peopleTags != null) {
                oldItem.peopleTags = newItem.peopleTags;
            }

            oldItem.peopleSummaries = newItem.peopleSummaries;

            if (newItem.tags != null) {
                oldItem.tags = newItem.tags;
            }

            oldItem.text = newItem.text;

            // audio annotation
            oldItem.audioFileUrl = newItem.audioFileUrl;
            oldItem.audioFileDuration = newItem.audioFileDuration;
            oldItem.audioFileId = newItem.audioFileId;

            // publishing
            oldItem.publishedToBlog = newItem.publishedToBlog;

            // photo tagging.
            oldItem.rearImageId = newItem.rearImageId;
            oldItem.originalRearImageUrl = newItem.originalRearImageUrl;
            oldItem.rearImageUrl = newItem.rearImageUrl;

            oldItem.collectionPages = newItem.collectionPages;
            oldItem.numCollectionPages = newItem.numCollectionPages;

            oldItem.approvalStatus = newItem.approvalStatus;
            APIObjectList newComments = newItem.comments;

            // Comments are left untouched when the new item has none.
            if (newComments != null) {
                List comments = newComments.objects;

                // keep only the last five comments
                if (comments.size() > 5) {
                    // Only the last five comments are kept. With 8 comments, subList(3, 8) keeps
                    // indexes 3 to 7, and they are wrapped in a new APIObjectList. With five or
                    // fewer, the new list object is shared as is.
                    List localComments = comments.subList(comments.size() - 5, comments.size());
                    oldItem.comments = new APIObjectList<>();
                    oldItem.comments.addObjects(localComments);
                } else {
                    oldItem.comments = newItem.comments;
                }
            }
        }
    }

    /**
     * Builds a popup of the actions the item's permissions allow and sends each tap to the
     * matching callback. A callback must be non-null whenever its permission flag is set, because
     * only the hide-draft callback is checked for null. Share, email, open link and PDF export are
     * handled here rather than through callbacks.
     */
    public static void showItemActionPopupMenu(final Item item, View anchor, final Activity activity, final Fragment fragment, final com.google.common.base.Function<Item,Void> didTapDeleteFunction, final com.google.common.base.Function<Item,Void> didTapEditPeopleFunction,
                                                final com.google.common.base.Function<Item,Void> didTapEditFolderFunction, final com.google.common.base.Function<Item,Void> didTapEditItemFunction, final com.google.common.base.Function<Item,Void> didTapDuplicateItemFunction,
                                                final com.google.common.base.Function<Item,Void> didTapEditDateFunction, final com.google.common.base.Function<Item,Void> didTapBlogFunction, final com.google.common.base.Function<Item,Void> didTapHideDraftFunction) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        Menu menu = popupMenu.getMenu();
        ItemPermissions permissions = item.getPermissions();

        if (permissions.canDelete) {
            menu.add(0, R.id.action_feed_item_delete_item, 0, activity.getString(R.string.dialog_item_controller_delete_item));
            MenuItem menuItem = menu.findItem(R.id.action_feed_item_delete_item);
            // The delete entry's title is turned into a red spannable string so it stands out.
            menuItem.setTitle(StringUtils.getColoredSpannableString(menuItem.getTitle().toString(), Color.RED));
        }

        // The hide-draft entry appears only when the caller supplies a handler for it, not based
        // on permissions.
        if (didTapHideDraftFunction != null) {
            menu.add(0, R.id.action_feed_item_hide_draft, 0, activity.getString(R.string.dialog_item_controller_hide_draft));
        }

        if (permissions.canEditItem) {
            menu.add(0, R.id.action_feed_item_edit_item, 0, R.string.dialog_item_controller_edit_item);
        }

        if (permissions.canEditPeople) {
            menu.add(0, R.id.action_feed_item_edit_people, 0, R.string.dialog_item_controller_edit_people);
        }

        if (permissions.canEditFolder) {
            menu.add(0, R.id.action_feed_item_edit_folder, 0, R.string.dialog_item_controller_edit_folders);
        }

        if (permissions.canEditDate) {
            menu.add(0, R.id.action_feed_item_edit_date, 0, R.string.dialog_item_controller_edit_date);
        }

        if (permissions.canDuplicate) {
            menu.add(0, R.id.action_feed_item_duplicate, 0, R.string.dialog_item_controller_copy_edit);
        }

        if (permissions.canShare) {
            menu.add(0, R.id.action_feed_item_share_item, 0, R.string.dialog_item_controller_share_item);
        }

        Session session = Session.getInstance();

        // The email entry needs both a parent session and share permission.
        if (session.isParentSession() && permissions.canShare) {
            menu.add(0, R.id.action_feed_item_email_teacher, 0, R.string.dialog_item_controller_email_item);
        }

        if (session.isTeacherSession()) {
            menu.add(0, R.id.action_feed_item_export_to_pdf, 0, "Export to PDF");
        }

        // Links can be opened by teachers at any time, but by parents only once the item is
        // approved.
        if (item.getItemType() == Item.ItemType.Link && (session.isTeacherSession() || (item.isApproved() && session.isParentSession()))) {
            menu.add(0, R.id.action_feed_item_open_link, 0, R.string.dialog_item_controller_open_link);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_feed_item_delete_item:
                        didTapDeleteFunction.apply(item);
                        return true;

                    case R.id.action_feed_item_edit_people:
                        didTapEditPeopleFunction.apply(item);
                        return true;

                    case R.id.action_feed_item_edit_folder:
                        didTapEditFolderFunction.apply(item);
                        return true;

                    case R.id.action_feed_item_edit_item:
                        didTapEditItemFunction.apply(item);
                        return true;

                    case R.id.action_feed_item_duplicate:
                        didTapDuplicateItemFunction.apply(item);
                        return true;

                    case R.id.action_feed_item_edit_date:
                        didTapEditDateFunction.apply(item);
                        return true;

                    case R.id.action_feed_item_blog_toggle:
                        didTapBlogFunction.apply(item);
                        return true;

                    case R.id.action_feed_item_hide_draft:
                        didTapHideDraftFunction.apply(item);
                        return true;

                    case R.id.action_feed_item_open_link:
                        // Opens the link with an ACTION_VIEW intent for whatever app handles the
                        // parsed URI.
                        String url = item.linkOrPdf.url;
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                        linkIntent.setData(Uri.parse(url));
                        activity.startActivity(linkIntent);
                        return true;

                    case R.id.action_feed_item_export_to_pdf:
                        exportToPdf(item, activity);
                        return true;

                    case R.id.action_feed_item_share_item: {
                        // Share and email need an instance, so a temporary controller is made
                        // around this item.
                        ItemController itemController = new ItemController(item);
                        itemController.showShareItemMenu(activity, fragment);
                        return true;
                    }

                    case R.id.action_feed_item_email_teacher: {
                        ItemController itemController = new ItemController(item);
                        itemController.emailTeacher(activity);
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });

        popupMenu.show();
    }

    /**
     * Shows a two-entry popup only for an item that is published to the blog but not approved. The
     * return value tells the caller whether the popup was shown, so it can take another path when
     * this returns false.
     */
    public static boolean showRejectItemPopup(Item item, View anchor, Activity activity, final com.google.common.base.Function<Void, Void> deleteAction, final com.google.common.base.Function<Void, Void> unblogAction) {
        if (!item.isApproved() && item.publishedToBlog) {
            PopupMenu popupMenu = new PopupMenu(activity, anchor);
            popupMenu.getMenu().add(0, R.id.action_feed_item_delete_item, 0, "Delete Item from Class");
            popupMenu.getMenu().add(0, R.id.action_feed_item_blog_toggle, 0, "Remove from Blog");
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_feed_item_delete_item:
                            deleteAction.apply(null);
                            return true;
                        case R.id.action_feed_item_blog_toggle:
                            unblogAction.apply(null);
                            // After the unblog action, a warning explains that the item still
                            // needs approval, unless the user has turned that warning off.
                            showRejectUnapprovedBlogItemWarningIfNecessary(activity);
                            return true;
                        default:
                            return false;
                    }
                }
            });
            popupMenu.show();
            return true;
        }
        return false;
    }

    /**
     * Shows the approval reminder unless the user's saved preference disables it.
     */
    private static void showRejectUnapprovedBlogItemWarningIfNecessary(Context context) {
        Session session = Session.getInstance();
        final Session.UserInfo userInfo = session.getUserInfo();
        if (userInfo.isRejectedUnapprovedBlogItemWarningDisabled) {
            return;
        }

        final MaterialDialog materialDialog = new MaterialDialog(context);
        materialDialog.setTitle("Warning");
        materialDialog.setMessage("You will still need to approve this item if you want it to show in your student's journal.");
        materialDialog.setNegativeButton("Stop Reminding Me", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();

                // "Stop Reminding Me" sets the flag on the session's user info and then calls
                // synchronize on the session.
                userInfo.isRejectedUnapprovedBlogItemWarningDisabled = true;
                Session.getInstance().synchronize();
            }
        });
        materialDialog.setPositiveButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    /**
     * Shows a share dialog whose entries depend on whether the item can be downloaded and shared.
     * A download entry ("Download PDF" for PDFs, "Save to Gallery" otherwise) is added only when
     * both hold. Without it there are three entries instead of four.
     */
    private void showShareItemMenu(final Activity activity, final Fragment fragment) {
        CharSequence list[];

        if (!mItem.isAvailableToDownload() || !mItem.getPermissions().canShare) {
            list = new CharSequence[]{"Copy Link", "Copy Embed Code", "Share with other Apps"};
        } else if (mItem.getItemType() == Item.ItemType.PDF) {
            list = new CharSequence[]{"Copy Link", "Copy Embed Code", "Download PDF", "Share with other Apps"};
        } else {
            list = new CharSequence[]{"Copy Link", "Copy Embed Code", "Save to Gallery", "Share with other Apps"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle("Share Item");

        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes 0 and 1 are always Copy Link and Copy Embed Code, whichever list was
                // built.
                if (which == 0) {
                    copyLink(activity);
                } else if (which == 1) {
                    copyEmbedCode(activity);
                }

                // Index 2 is the last entry, "Share with other Apps", in the three-entry list, so
                // the same condition that picked that list is checked again here. Otherwise index
                // 2 is the download entry.
                if (which == 2) {
                    if (!mItem.isAvailableToDownload() || !mItem.getPermissions().canShare) {
                        shareWithOtherApps(activity);
                    } else {
                        final ItemDownloadManager itemDownloadManager = ItemDownloadManager.getInstance();
                        // The download starts only after the storage permission request completes.
                        // The request goes through the fragment when one exists, so the permission
                        // result is delivered to it.
                        if (fragment == null) {
                            AppPermissionsUtils.requestDownloadItemPermission(activity, () -> itemDownloadManager.downloadItem(mItem, activity));
                        } else {
                            AppPermissionsUtils.requestDownloadItemPermission(fragment, () -> itemDownloadManager.downloadItem(mItem, activity));
                        }
                    }
                }

                // Index 3 exists only in the four-entry lists, where it is "Share with other
                // Apps".
                if (which == 3) {
                    shareWithOtherApps(activity);
                }
            }
        });

        builder.show();
    }

    /**
     * Publishes the item to the blog or removes it, based on its current publishedToBlog value.
     * The change is applied to the item and reported to the caller first, then sent to the server.
     * On success the item takes the server's approval and published values; on failure both are
     * restored. The completion handler therefore runs twice for each toggle.
     */
    public static void toggleBlog(boolean shouldPrompt, final Item item, final Context context, final com.google.common.base.Function<Item, Void> completionHandler) {
        // These snapshots are taken before any change, so the failure handler can restore the
        // original state.
        final boolean prevPublishedToBlog = item.publishedToBlog;
        final boolean prevApproved = item.isApproved();

        final NetworkAdaptor.APICallback<ItemResponse> callback = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                item.approvalStatus = response.item.approvalStatus;
                item.publishedToBlog = response.item.publishedToBlog;

                completionHandler.apply(item);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(context, error);

                // On failure the published flag and the approval change made below are both
                // restored.
                item.publishedToBlog = prevPublishedToBlog;
                item.setApproved(prevApproved);
                completionHandler.apply(item);
            }
        };

        final View.OnClickListener removeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.publishedToBlog = false;

                Session session = Session.getInstance();
                // In student and classroom sessions any blog change also marks the item
                // unapproved, so it goes back through approval.
                if (session.isStudentSession() || session.isClassroomSession()) {
                    item.setApproved(false);
                }

                completionHandler.apply(item);
                NetworkAdaptor.removeItemFromBlog(item.itemId, callback);
            }
        };

        final View.OnClickListener publishOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.publishedToBlog = true;

                Session session = Session.getInstance();
                if (session.isStudentSession() || session.isClassroomSession()) {
                    item.setApproved(false);
                }

                completionHandler.apply(item);
                NetworkAdaptor.addItemToBlog(item.itemId, callback);
            }
        };

        if (shouldPrompt) {
            final MaterialDialog dialog = new MaterialDialog(context);

            // The dialog text and action are chosen from the blog state at the time the dialog is
            // built.
            if (item.publishedToBlog) {
                dialog.setTitle("Remove Item from Blog");
                dialog.setMessage("Are you sure you want to remove this item from the blog?");
                dialog.setPositiveButton("Remove from Blog", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        removeOnClickListener.onClick(view);
                    }
                });
            } else {
                dialog.setTitle("Publish Item to Blog");

                // Students, classroom sessions and unapproved items are told the post waits for
                // approval, because publishing from those sessions resets approval.
                if (!item.isApproved() || Session.getInstance().isClassroomSession()
                        || Session.getInstance().isStudentSession()) {
                    dialog.setMessage("This item will be added to the blog once it is approved.");
                } else {
                    dialog.setMessage("Are you sure you want to publish this item to the blog?");
                }

                dialog.setPositiveButton("Publish to Blog", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        publishOnClickListener.onClick(view);
                    }
                });
            }

            dialog.setNegativeButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            if (item.publishedToBlog) {
                removeOnClickListener.onClick(null);
            } else {
                publishOnClickListener.onClick(null);
            }
        }
    }

    /**
     * Copies the item's embed code to the clipboard and confirms with a toast.
     */
    public void copyEmbedCode(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Seesaw Item Link", mItem.getSharedText(activity, Item.ItemShareType.EmbedCode));
        clipboard.setPrimaryClip(clip);

        Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the item's share URL to the clipboard. The clip label is the same one copyEmbedCode
     * uses.
     */
    public void copyLink(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Seesaw Item Link", mItem.getSharedText(activity, Item.ItemShareType.ShareURL));
        clipboard.setPrimaryClip(clip);

        Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server for a prepared email for this item, then opens the email composer with the
     * returned address, subject and body. The loading dialog is cancellable, and cancelling it
     * cancels the callback.
     */
    public void emailTeacher(final Activity activity) {
        if (mItem == null) {
            return;
        }

        final NetworkAdaptor.APICallback<EmailResponse> callback = new NetworkAdaptor.APICallback<EmailResponse>() {
            @Override
            public void success(EmailResponse response) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                mLoadingDialog = null;

                EmailUtils.sendEmail(activity, "Email Item", response.toEmailAddress, response.subject, response.body, true, false);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                mLoadingDialog = null;

                DialogUtils.showApiError(activity, error);
            }
        };

        com.google.common.base.Function<Void, Void> cancelHandler =new com.google.common.base.Function<Void, Void>() {
            @Override
            public Void apply(Void item) {
                callback.cancel();
                mLoadingDialog = null;
                return null;
            }
        };

        // The request starts before the dialog is assigned. The callbacks check mLoadingDialog for
        // null, so a dialog that is not yet assigned is simply skipped there.
        NetworkAdaptor.getParentQuestionEmail(mItem.itemId, callback);
        mLoadingDialog = DialogUtils.showLoadingDialog(activity, "Processing...", cancelHandler);
    }

    /**
     * Adds the like locally first, so the UI updates at once, then sends it to the server. The
     * view is not clickable until the call finishes, which blocks repeat taps. On failure the like
     * is removed again, and the completion handler receives false.
     */
    public void likeItem(final Person person, final Activity activity, final View likeView, final com.google.common.base.Function<Boolean, Void> completionHandler) {
        if (mItem == null) {
            return;
        }
        mItem.addLikePerson(person);
        likeView.setClickable(false);

        NetworkAdaptor.likeItem(mItem.itemId, person.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                likeView.setClickable(true);
                if (completionHandler != null) {
                    completionHandler.apply(true);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                likeView.setClickable(true);
                DialogUtils.showApiError(activity, error);
                mItem.removeLikePerson(person);
                if (completionHandler != null) {
                    completionHandler.apply(false);
                }
            }
        });
    }

    /**
     * Opens the system chooser with a plain-text message that contains the item's share URL.
     */
    public void shareWithOtherApps(Activity activity) {
        String body = "View Seesaw item " + mItem.getSharedText(activity, Item.ItemShareType.ShareURL);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this new entry in my Seesaw journal");
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(shareIntent, "Share Using"));
    }

    /**
     * Mirror of likeItem: the like is removed locally first and added back if the server call
     * fails.
     */
    public void unlikeItem(final Person person, final Activity activity, final View likeView, final com.google.common.base.Function<Boolean, Void> completionHandler) {
        if (mItem == null) {
            return;
        }
        mItem.removeLikePerson(person);
        likeView.setClickable(false);

        NetworkAdaptor.unlikeItem(mItem.itemId, person.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                likeView.setClickable(true);
                if (completionHandler != null) {
                    completionHandler.apply(true);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                likeView.setClickable(true);
                DialogUtils.showApiError(activity, error);
                mItem.addLikePerson(person);
                if (completionHandler != null) {
                    completionHandler.apply(false);
                }
            }
        });
    }

    /**
     * Downloads every file the item's draft needs into a fresh folder named after the item id,
     * then calls didFinishDownloadItem. A given loadingDialog is reused, so the caller's dialog
     * stays up through the download. When none is given, a new dialog is shown that the user
     * cannot dismiss.
     */
    private static void editItem(final Item item, final DraftItem.DraftItemMode mode,
                                 final Activity activity, final Fragment fragment,
                                 MaterialDialog loadingDialog, final ProgressBar finalProgressBar, final Person author) {
        final MaterialDialog finalLoadingDialog;

        if (loadingDialog == null) {
            finalLoadingDialog = DialogUtils.showLoadingDialog(activity, activity.getString(R.string.preparing_dialog), null);
            finalLoadingDialog.setCanceledOnTouchOutside(false);
            finalLoadingDialog.setCancellable(false);
        } else {
            finalLoadingDialog = loadingDialog;
        }

        // Any folder left from an earlier edit is deleted first, so no old files are mixed into
        // this download.
        File file = new File(activity.getFilesDir() +"/" + item.id());
        if (file.exists()) {
            FileUtils.deleteRecursive(file);
        }
        // If the folder cannot be created, the edit stops with a storage error and nothing is
        // downloaded.
        if (!file.mkdir()) {
            finalLoadingDialog.dismiss();

            DialogUtils.showAlert(activity, "Error", "Failed to download the item. Please make sure you have enough storage space on your device.");
            return;
        }

        String directoryPath = file.getPath();
        // urls and paths are parallel lists: index i of urls is saved to index i of paths. They
        // must always be added to together.
        final List<String> urls = Lists.newArrayList();
        final List<String> paths = Lists.newArrayList();
        final Map<String, String> fileMap = new HashMap<>();

        // Collection pages download each composite image, but they are keyed in fileMap by image
        // id rather than by URL.
        if (item.getItemType() == Item.ItemType.Collection) {
            for (CollectionItemPage page : item.collectionPages.objects) {
                urls.add(page.compositeImageUrl);
                String path = directoryPath + "/" + StringUtils.getFileNameFromUrl(page.compositeImageUrl);
                paths.add(path);

                // Each page's local path goes into fileMap under its compositeImageId.
                fileMap.put(page.compositeImageId, path);
            }
        } else {
            // Every URL below is mapped to its local path in fileMap, which didFinishDownloadItem
            // uses to look up local files. If two sources share a URL, both are queued to the same
            // path and the map keeps one entry.
            String imageUrl = item.originalRearImageUrl;
            if (imageUrl != null) {
                urls.add(imageUrl);
                String path = directoryPath + "/" + StringUtils.getFileNameFromUrl(item.originalRearImageUrl);
                paths.add(path);

                fileMap.put(item.originalRearImageUrl, path);
            }

            String drawingUrl = item.drawingImageUrl;
            if (drawingUrl != null) {
                urls.add(drawingUrl);
                String path = directoryPath + "/" + StringUtils.getFileNameFromUrl(item.drawingImageUrl);
                paths.add(path);

                fileMap.put(item.drawingImageUrl, path);
            }

            String originalImageUrl = item.getMainImageUrlWithSize(Item.ItemImageSize.Original);
            if (originalImageUrl != null) {
                urls.add(originalImageUrl);
                String path = directoryPath + "/" + StringUtils.getFileNameFromUrl(originalImageUrl);
                paths.add(path);

                fileMap.put(originalImageUrl, path);
            }

            String audioUrl = item.audioFileUrl;
            if (audioUrl != null) {
                urls.add(audioUrl);
                String path = directoryPath + "/" + StringUtils.getFileNameFromUrl(item.audioFileUrl);
                paths.add(path);

                fileMap.put(item.audioFileUrl, path);
            }

            // For a PDF, linkOrPdf is assumed non-null and its file is downloaded. Links and
            // videos are not downloaded here.
            if (item.getItemType() == Item.ItemType.PDF) {
                urls.add(item.linkOrPdf.url);
                String path = directoryPath + "/" + StringUtils.getFileNameFromUrl(item.linkOrPdf.url);
                paths.add(path);

                fileMap.put(item.linkOrPdf.url, path);
            }
        }

        // Any single failed file stops the edit with an error naming that file. The draft is built
        // only after all files finish.
        NetworkUtils.downloadFiles(urls, paths, new NetworkUtils.NetworkUtilsBatchDownloadListener() {
            @Override
            public void didFinishDownloadFiles() {
                finalLoadingDialog.dismiss();

                didFinishDownloadItem(item, fileMap, mode, activity, fragment, author);
            }

            @Override
            public void didFailToDownloadFile(String fileName) {
                finalLoadingDialog.dismiss();

                DialogUtils.showAlert(activity, "Download Error", fileName);
            }

            @Override
            public void updateDownloadProgress(int progress) {
                // Progress goes to the progress bar passed in; the null check lets callers pass no
                // bar.
                if (finalProgressBar != null) {
                    finalProgressBar.setProgress(progress);
                }
            }
        });
    }
}
