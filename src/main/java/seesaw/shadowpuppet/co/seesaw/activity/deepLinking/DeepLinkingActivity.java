/*
 * Opens a link delivered in its launching intent and then closes itself, so it has no lasting
 * screen of its own. handleDeepLinking checks the intent and, when the caller flagged unsaved
 * changes, asks the user to confirm first. It then passes control to continueHandlingDeepLinking,
 * which hands the URI to DeepLinkingController. When a notification id is attached, that method
 * also marks the notification seen and merges the updated parent counts. A saved flag keeps a
 * recreated instance from handling the same link twice.
 */
package seesaw.shadowpuppet.co.seesaw.activity.deepLinking;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.MarkNotificationSeenResponse;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Handles an incoming deep link. If the caller reports unsaved changes, the user is asked
 * to confirm before the link is opened; the activity finishes once the link is handled.
 */
public class DeepLinkingActivity extends Activity {

    /**
     * Optional extra. When present, the notification with this id is marked seen after the link is
     * handed off.
     */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * Boolean extra. True makes the user confirm before leaving unsaved work; an absent extra
     * counts as false.
     */
    public static final String HAS_UNSAVED_CHANGES_INTENT_EXTRA = "HAS_UNSAVED_CHANGES";

    /**
     * Set before handling starts and saved in onSaveInstanceState, so restoring after a rotation
     * skips the link.
     */
    private boolean mHasHandledDeepLinking = false;
    /**
     * Read by the dismiss listener to tell a confirmed dismissal from a cancel. It is reset each
     * time the dialog is built.
     */
    private boolean mDidConfirmOpenLink = false;

    private void continueHandlingDeepLinking(final Intent intent) {
        // A false return means the controller did not take the link, so the activity finishes at
        // once. Otherwise the callback lets the controller finish it later.
        if (!DeepLinkingController.handleDeepLinking(this, intent.getData(), new FunctionUtils.SimpleCallback() {
            @Override
            public void apply() {
                finish();
            }
        })) {
            finish();
        }

        // Runs whatever the controller returned, so the notification is marked seen even when the
        // link was not handled.
        if (intent.hasExtra(NOTIFICATION_ID)) {
            NetworkAdaptor.markNotificationSeen(intent.getStringExtra(NOTIFICATION_ID), new NetworkAdaptor.APICallback<MarkNotificationSeenResponse>() {
                @Override
                public void success(MarkNotificationSeenResponse object) {
                    // Counts are merged only in a parent session, and only when the response
                    // carries them.
                    if (Session.getInstance().isParentSession() && object.parentNotificationCounts != null) {
                        FamilyNotificationCountManager.getInstance().mergeParentCounts(object.parentNotificationCounts);
                    }
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {

                }
            });
        }
    }

    private void handleDeepLinking() {
        final Intent intent = getIntent();
        // Without an action or a data URI there is nothing to route, so the activity just closes.
        if (intent == null || intent.getAction() == null || intent.getData() == null) {
            finish();
            return;
        }

        if (intent.getBooleanExtra(HAS_UNSAVED_CHANGES_INTENT_EXTRA, false)) {
            mDidConfirmOpenLink = false;
            final MaterialDialog dialog = new MaterialDialog(this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle(R.string.deep_link_unsaved_changes_warning_title);
            dialog.setMessage(R.string.deep_link_unsaved_changes_warning_message);
            dialog.setNegativeButton(R.string.deep_link_unsaved_changes_cancel_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(getString(R.string.deep_link_unsaved_changes_open_link_button),
                    Color.RED,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Set before dismiss() because dismissing fires the dismiss listener,
                            // which would otherwise finish the activity before the link is
                            // handled.
                            mDidConfirmOpenLink = true;
                            dialog.dismiss();
                            continueHandlingDeepLinking(intent);
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cancel, a tap outside and back all dismiss without confirming, which closes
                    // the activity and drops the link.
                    if (!mDidConfirmOpenLink) {
                        finish();
                    }
                }
            });
            dialog.show();
        } else {
            continueHandlingDeepLinking(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes when the screen started for the deep link returns. Other request codes are
        // ignored.
        if (requestCode == Constants.REQUEST_CODE_DEEP_LINKING_REQUEST_CODE) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_linking);

        if (savedInstanceState != null) {
            mHasHandledDeepLinking = savedInstanceState.getBoolean("mHasHandledDeepLinking", false);
        }

        // Avoid handling the same deep link again when the activity is recreated
        if (!mHasHandledDeepLinking) {
            mHasHandledDeepLinking = true;
            handleDeepLinking();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("mHasHandledDeepLinking", mHasHandledDeepLinking);
    }
}
