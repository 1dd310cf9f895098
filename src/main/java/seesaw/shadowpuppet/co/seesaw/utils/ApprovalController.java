/*
 * Approves, rejects or deletes, and sends back as draft feed objects, updating local state before
 * the server answers. Each action saves the class's unapproved badge count, adjusts local state
 * and posts an event on the app event bus, so listeners update before the server replies. Then it
 * calls the network layer. On failure it restores the saved badge count, undoes any local flag it
 * set, and reports the error. A static flag shared by all calls limits the reload-on-dismiss hook
 * to one alert at a time.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ApprovalController {

    /**
     * API error code for which handleError attaches a reload when the error dialog is dismissed.
     */
    private static final int APPROVE_FEED_OBJECT_VERSION_ERROR_CODE = 709;

    /**
     * Set when an alert with the reload hook is shown and cleared when it is dismissed; while it
     * is set, later errors still show a dialog but without the hook.
     */
    private static boolean IS_VERSION_ERROR_ALERT_VISIBLE = false;

    public static void approveObject(Context context,
                                     final String classId,
                                     final FeedObject object,
                                     final FunctionUtils.SimpleCallback reloadCallback) {
        // Both the object and its approval info must be present; a null throws
        // NullPointerException before any state changes.
        Preconditions.checkNotNull(object);
        final FeedObjectApprovalInfo approvalInfo = object.getApprovalInfo();
        Preconditions.checkNotNull(approvalInfo);

        List<FeedObjectApprovalInfo> unapprovedItems
                = Lists.newArrayList(approvalInfo);
        // Saved before the request, so a failure can put the badge back to exactly this value.
        final int badgeCountBeforeApprove
                = ClassNotificationCountManager.getInstance().badgeCountForUnapprovedItem(classId);
        final Item item = object.item;
        if (item != null) {
            // Marks the item approved locally before the server confirms, and failure reverts it;
            // objects without an item get no local flag.
            item.setApproved(true);
        }

        WillApproveOrSendBackFeedObjectsEvent event
                = new WillApproveOrSendBackFeedObjectsEvent(classId, object.id());
        // Posted before the request, so subscribers update for the object immediately.
        AppConfig.getInstance().getEventBus().post(event);

        NetworkAdaptor.bulkApproveFeedObjects(classId, unapprovedItems,
                new NetworkAdaptor.APICallback<EmptyResponse>() {
                    // Nothing to do on success, because local state and the posted event already
                    // reflect the approval.
                    @Override
                    public void success(EmptyResponse response) {

                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        if (item != null) {
                            item.setApproved(false);
                        }
                        ClassNotificationCountManager.getInstance()
                                .updateUnapprovedCount(classId, badgeCountBeforeApprove);
                        handleError(error, context, reloadCallback);
                    }
                }
        );
    }

    public static class WillApproveOrSendBackFeedObjectsEvent extends ApprovalControllerEvent {

        /**
         * Ids of the affected objects, held as a set so duplicates collapse.
         */
        final Set<String> objectIds;

        public WillApproveOrSendBackFeedObjectsEvent(String classId, String objectId) {
            super(classId);
            objectIds = Sets.newHashSet(objectId);
        }

        /**
         * Builds the id set from each approval info's id, so approving several objects posts a
         * single event.
         */
        public WillApproveOrSendBackFeedObjectsEvent(String classId, Collection<FeedObjectApprovalInfo> infos) {
            super(classId);

            Iterator<String> objectIDsIterator = Iterators.transform(
                    infos.iterator(),
                    new Function<FeedObjectApprovalInfo, String>() {
                        @Override
                        public String apply(FeedObjectApprovalInfo info) {
                            return info.id;
                        }
                    }
            );
            objectIds = Sets.newHashSet(objectIDsIterator);
        }
    }

    /**
     * Bulk version: shows a non-cancellable loading dialog for the whole request and, unlike
     * approveObject, changes no local item flags, so a failure only restores the badge count.
     * callback runs only on success, after the dialog is dismissed.
     */
    public static void approveObjects(
            final Context context,
            List<FeedObjectApprovalInfo> approvalInfos,
            final String classId,
            final FunctionUtils.SimpleCallback callback,
            final FunctionUtils.SimpleCallback reloadCallback) {
        final MaterialDialog loadingDialog =
                DialogUtils.showLoadingDialog(context,"Approving All Items...", null);
        loadingDialog.setCancellable(false);

        final int badgeCountBeforeApprove
                = ClassNotificationCountManager.getInstance().badgeCountForUnapprovedItem(classId);

        WillApproveOrSendBackFeedObjectsEvent event
                = new WillApproveOrSendBackFeedObjectsEvent(classId, approvalInfos);
        AppConfig.getInstance().getEventBus().post(event);

        NetworkAdaptor.bulkApproveFeedObjects(classId, approvalInfos,
                new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse response) {
                        loadingDialog.dismiss();
                        if (callback != null) {
                            callback.apply();
                        }
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        loadingDialog.dismiss();
                        ClassNotificationCountManager.getInstance()
                                .updateUnapprovedCount(classId, badgeCountBeforeApprove);
                        handleError(error, context, reloadCallback);
                    }
                }
        );
    }

    /**
     * Always shows the API error dialog. A dismiss callback is attached only when no such alert is
     * already showing and the error carries code 709; that callback clears the flag and runs
     * reloadCallback. Example: two 709 failures in a row; the first dialog gets the reload hook
     * and sets the flag, and the second is shown with a null callback.
     */
    private static void handleError(
            NetworkAdaptor.Error error,
            Context context,
            final FunctionUtils.SimpleCallback reloadCallback) {
        Function<Void, Void> dismissCallback = null;
        // apiError and errorCode are checked for null before the boxed code is unboxed for the
        // comparison.
        if (!IS_VERSION_ERROR_ALERT_VISIBLE
                && error.apiError != null
                && error.apiError.errorCode != null
                && error.apiError.errorCode == APPROVE_FEED_OBJECT_VERSION_ERROR_CODE) {
            dismissCallback = new Function<Void, Void>() {
                @Override
                public Void apply(Void input) {
                    IS_VERSION_ERROR_ALERT_VISIBLE = false;
                    if (reloadCallback != null) {
                        reloadCallback.apply();
                    }
                    return null;
                }
            };
            IS_VERSION_ERROR_ALERT_VISIBLE = true;
        }
        DialogUtils.showApiError(context, error, dismissCallback);
    }

    /**
     * Base for approval events; it carries the id of the class the objects belong to.
     */
    public static class ApprovalControllerEvent {

        final String classId;

        public ApprovalControllerEvent(String classId) {
            this.classId = classId;
        }
    }

    public static class WillDeleteOrRejectOneObjectEvent extends ApprovalControllerEvent {

        public final String objectId;
        /**
         * Whether the object was approved at the moment the event was created.
         */
        final boolean objectIsApproved;

        public WillDeleteOrRejectOneObjectEvent(String classId, String objectId, boolean objectIsApproved) {
            super(classId);
            this.objectId = objectId;
            this.objectIsApproved = objectIsApproved;
        }
    }

    public static void rejectOrDeleteObject(
            final Context context,
            final String classId,
            final FeedObject object,
            final FunctionUtils.SimpleCallback successCallback,
            final FunctionUtils.SimpleCallback failureCallback) {
        Preconditions.checkNotNull(object);
        // Read before the event is posted and the request is sent, so the event reports the
        // object's starting state.
        final boolean objectIsApproved = object.isApproved();
        final int badgeCountBeforeRejectOrDeletion
                = ClassNotificationCountManager.getInstance().badgeCountForUnapprovedItem(classId);

        WillDeleteOrRejectOneObjectEvent event
                = new WillDeleteOrRejectOneObjectEvent(classId, object.id(), objectIsApproved);
        AppConfig.getInstance().getEventBus().post(event);

        // Items are deleted by item id; comments are deleted by their item id together with the
        // comment id.
        switch (object.getType()) {
            case ITEM:
                NetworkAdaptor.deleteItem(object.item.itemId, new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse response) {
                        if (successCallback != null) {
                            successCallback.apply();
                        }
                    }

                    // Item failures show the API error directly and restore the badge count;
                    // failureCallback is not run on this path.
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
						DialogUtils.showApiError(context, error);
                        ClassNotificationCountManager.getInstance()
                                .updateUnapprovedCount(classId, badgeCountBeforeRejectOrDeletion);
                    }
                });
                break;
            case COMMENT:
                Comment comment = object.comment;
                NetworkAdaptor.deleteComment(comment.itemId, comment.commentId, new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse response) {
                        if (successCallback != null) {
                            successCallback.apply();
                        }
                    }

                    // Comment failures go through handleError, where failureCallback serves as the
                    // reload hook for error code 709.
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        ClassNotificationCountManager.getInstance()
                                .updateUnapprovedCount(classId, badgeCountBeforeRejectOrDeletion);
						handleError(error, context, failureCallback);
                    }
                });

                break;
        }
    }

    /**
     * Passes the given callback as the failure callback, with no success callback.
     */
    public static void rejectOrDeleteObject(
            final Context context,
            final String classId,
            FeedObject object,
            final FunctionUtils.SimpleCallback callback) {
        rejectOrDeleteObject(context, classId, object, null, callback);
    }

    public static void sendBackItemAsDraft(Context context,
                                           final String classId,
                                           final FeedObject object,
                                           final FunctionUtils.SimpleCallback reloadCallback) {
        // object.item must also be non-null, because it is dereferenced directly below.
        Preconditions.checkNotNull(object);
        final Item item = object.item;
        final int badgeCountBeforeSendBack
                = ClassNotificationCountManager.getInstance().badgeCountForUnapprovedItem(classId);
        // Marks the item as a draft locally first; a failure reverts this and restores the badge
        // count.
        item.setAsDraft(true);

        WillApproveOrSendBackFeedObjectsEvent event
                = new WillApproveOrSendBackFeedObjectsEvent(classId, object.id());
        AppConfig.getInstance().getEventBus().post(event);

        NetworkAdaptor.sendBackItemAsDraft(classId,item.itemId,
                new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse response) {
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        item.setAsDraft(false);
                        ClassNotificationCountManager.getInstance()
                                .updateUnapprovedCount(classId, badgeCountBeforeSendBack);
                        handleError(error, context, reloadCallback);

                    }
                }
        );
    }
}
