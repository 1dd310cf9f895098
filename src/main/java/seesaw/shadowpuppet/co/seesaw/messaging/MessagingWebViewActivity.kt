/*
 * Hosts the messaging web view and acts as its native delegate, handing itself to
 * MessagingWebView.configure as both callback objects. Requests from the web app to create or edit
 * an attachment start another screen, keep the caller's CompletableDeferred in a field, and
 * complete it in onActivityResult. Downloads go through a permission check, and the pending item
 * is kept until the permission result arrives. Back presses go to the web app once the loading
 * overlay is hidden.
 */
package seesaw.shadowpuppet.co.seesaw.messaging

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CompletableDeferred

import seesaw.shadowpuppet.co.seesaw.R
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.AppDelegateJavascriptHandlerCallback
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.CreateAttachmentResponse
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.EditAttachmentResponse
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.MessageAttachmentJavascriptHandlerCallback
import seesaw.shadowpuppet.co.seesaw.model.Item
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils
import seesaw.shadowpuppet.co.seesaw.utils.Constants
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils
import seesaw.shadowpuppet.co.seesaw.utils.ItemController
import seesaw.shadowpuppet.co.seesaw.utils.ItemDownloadManager
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem

class MessagingWebViewActivity : AppCompatActivity(), AppDelegateJavascriptHandlerCallback, MessageAttachmentJavascriptHandlerCallback {
    /**
     * Holds the pending create request from requestCreateItem until a REQUEST_CODE_COMPOSE_ITEM
     * result arrives. A second request replaces it.
     */
    private var createItemDeferred: CompletableDeferred<CreateAttachmentResponse>? = null
    private var editItemDeferred: CompletableDeferred<EditAttachmentResponse>? = null
    /**
     * Keeps the item across the permission dialog so onRequestPermissionsResult can still download
     * it.
     */
    private var itemToDownload: Item? = null

    companion object {
        /**
         * Extra keys read in onCreate: the push payload as a serializable String map, the deep
         * link as a JSON string.
         */
        const val INITIAL_PUSH_NOTIFICATION_PAYLOAD_KEY = "INITIAL_PUSH_NOTIFICATION_PAYLOAD_KEY"
        const val DEEP_LINK_PAYLOAD_KEY = "DEEP_LINK_PAYLOAD_KEY"
    }

    override fun exitApp() {
        finish()
    }

    /**
     * The error text is used as both the alert's title and its message.
     */
    override fun failedToRender(errorMessage: String) {
        DialogUtils.showAlert(this, errorMessage, errorMessage)
    }

    /**
     * Hiding the overlay also changes onBackPressed, which then sends back presses to the web app.
     */
    override fun finishedLoadingApp() {
        val loadingView = findViewById<LoadingOverlay>(R.id.activity_messaging_loading_view)
        val webView = findViewById<MessagingWebView>(R.id.activity_messaging_web_view)

        loadingView.hideForView(webView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            Constants.REQUEST_CODE_COMPOSE_ITEM -> {
                // process result
                val response = CreateAttachmentResponse()

                // Any result other than RESULT_OK, such as a cancel, still completes the deferred,
                // with a response that carries no item id.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // The returned item is expected as a serializable Item under
                        // UPDATED_ITEM_KEY.
                        val returnedItem = (data ?: return).getSerializableExtra(Constants.UPDATED_ITEM_KEY) as Item
                        response.setItemId(returnedItem.itemId)
                    }
                }

                // reply promise
                createItemDeferred?.complete(response)
                // Dropping the reference keeps a later result from reaching a request that is
                // already answered.
                createItemDeferred = null
            }
            Constants.REQUEST_CODE_EDIT_ITEM -> {
                val response = EditAttachmentResponse()

                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val updatedItem = (data ?: return).getSerializableExtra(Constants.UPDATED_ITEM_KEY) as Item
                        response.setItemId(updatedItem.itemId)
                    }
                }

                editItemDeferred?.complete(response)
                editItemDeferred = null
            }
        }
    }

    override fun onBackPressed() {
        // while the loading overlay is shown, back leaves the screen as usual
        val loadingView = findViewById<LoadingOverlay>(R.id.activity_messaging_loading_view)
        if (loadingView.visibility == View.VISIBLE) {
            super.onBackPressed()
        } else {
            // handle hardware backbutton press trigger and emit back button pressed event to app delegate
            val messagingWebView = findViewById<MessagingWebView>(R.id.activity_messaging_web_view)
            messagingWebView.broadcastMessage("androidAction", "backButtonPressed", null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging_web_view_container)

        // set the loading view text
        val loadingView = findViewById<LoadingOverlay>(R.id.activity_messaging_loading_view)
        loadingView.setText(getString(R.string.loading_messages))

        // Fixed orientation: tablets stay in landscape and phones in portrait.
        requestedOrientation = if (AppUtils.isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The cast is unchecked; the value is null when the extra is absent.
        val initialPushNotificationPayload = intent.getSerializableExtra(INITIAL_PUSH_NOTIFICATION_PAYLOAD_KEY) as Map<String, String>?
        val deepLinkJsonString = intent.getStringExtra(DEEP_LINK_PAYLOAD_KEY)
        val webView = findViewById<MessagingWebView>(R.id.activity_messaging_web_view)
        try {
            webView.configure(this, this, initialPushNotificationPayload, deepLinkJsonString)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            // The alert's click listener closes the activity, since the messages screen cannot run
            // without a configured web view.
            DialogUtils.showAlert(this, getString(R.string.cannot_start_messages_title), getString(R.string.cannot_start_messages_message), View.OnClickListener { finish() })
        }
    }

    override fun onDestroy() {
        val messagingWebView = findViewById<MessagingWebView>(R.id.activity_messaging_web_view)

        // The web view is torn down before super.onDestroy.
        messagingWebView.destroy()

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            AppPermissionsUtils.REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION -> {
                // The Runnable downloads the stored item when the permission is granted; the
                // stored item is cleared afterwards either way.
                AppPermissionsUtils.handleItemDownloadPermissionResult(this, grantResults, Runnable {
                        ItemDownloadManager.getInstance().downloadItem(itemToDownload, this)
                }, null)

                itemToDownload = null
            }
        }
    }

    /**
     * launch create item in MessagingWebView activity
     */
    override fun requestCreateItem(deferred: CompletableDeferred<CreateAttachmentResponse>){
        // The deferred is stored before the activity starts, so onActivityResult can complete it.
        createItemDeferred = deferred
        val itemUploadActivityIntent = AttachmentUtils.getIntentForCreatingReloadedMessageAttachmentItem(this)
        startActivityForResult(itemUploadActivityIntent, Constants.REQUEST_CODE_COMPOSE_ITEM)
    }

    /**
     * download attachment once the download permission is granted
     */
    override fun requestDownloadItem(item: Item) {
        itemToDownload = item
        // The Runnable handles the case where the download can go ahead at once. When a system
        // dialog is shown, the answer comes through onRequestPermissionsResult instead, which is
        // why the item is also stored.
        AppPermissionsUtils.requestDownloadItemPermission(this, Runnable {
            ItemDownloadManager.getInstance().downloadItem(item, this)
            itemToDownload = null
        })
    }

    /**
     * launch edit item in MessagingWebView activity
     */
    override fun requestEditItem(itemId: String, deferred: CompletableDeferred<EditAttachmentResponse>) {
        editItemDeferred = deferred
        // onActivityResult completes the stored deferred when a REQUEST_CODE_EDIT_ITEM result
        // arrives.
        ItemController.editItem(itemId, DraftItem.DraftItemMode.EDIT, this, null)
    }
}
