/*
 * Routes a push notification handed over in the launching intent, and handles it at most once per
 * activity instance, even across recreation. onCreate reads the notification and sets a flag that
 * is saved in the instance state, then hands off to handleFCMNotification. Notifications without
 * an action, or not of the reloaded kind, finish at once; without a valid session a sign-in alert
 * is shown. For the messaging category, a feature flag and a session setting choose between an
 * update prompt, the messaging web view and a disabled alert. Request codes 137 and 167 link those
 * screens back to onActivityResult, which finishes the activity.
 */
package seesaw.shadowpuppet.co.seesaw.messaging

import android.content.Intent
import android.os.Bundle
import android.view.View
import seesaw.shadowpuppet.co.seesaw.R
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager
import seesaw.shadowpuppet.co.seesaw.utils.Session
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor

class ReloadedFCMNotificationsActivity : BaseActivity() {

    companion object {

        /**
         * Extra key that senders use for the serialized notification; onCreate reads it with
         * getSerializableExtra.
         */
        const val FCM_NOTIFICATION_KEY = "FCM_NOTIFICATION_KEY"
        private val DID_HANDLE_NOTIFICATION_KEY = "DID_HANDLE_NOTIFICATION_KEY"
    }

    /**
     * Becomes true as soon as routing starts, so a recreated activity finishes instead of showing
     * the same dialog or screen again.
     */
    private var didHandleNotification = false

    private fun handleFCMNotification(notification: FCMNotification) {
        // Nothing can be shown for these notifications, so the activity closes without any UI.
        if (!notification.hasAction() ||
                !notification.isReloadedNotification) {
            finish()
            return
        }

        // The listener finishes the activity, so it stays open behind the dialog until the user
        // dismisses it.
        if (!Session.getInstance().hasValidSession()) {
            DialogUtils.showAlert(this, getString(R.string.sign_in_required_dialog_title), getString(R.string.sign_in_required_dialog_message), View.OnClickListener {
                finish()
            })
            return
        }

        when (notification.category) {
            FCMNotification.Category.RELOADED_MESSAGING -> {
                // This flag wins over isMessagingEnabled: when it is on, even users with messaging
                // enabled get the update prompt.
                val enableUIUpgrade = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-reloaded-messaging-upgrade-ui")
                val isMessagingEnabled = Session.getInstance().isReloadedMessagingEnabled
                if (enableUIUpgrade) {
                    // Request code 137 makes onActivityResult finish this activity when the
                    // prompt's screen returns.
                    DialogUtils.showUpdateAppAlert(this, R.string.update_reloaded_messaging_dialog_message,
                            View.OnClickListener { finish() }, Intent.FLAG_ACTIVITY_NEW_TASK, 137)
                } else {
                    if (isMessagingEnabled) {
                        // Hands the raw notification map to the messaging screen; startIntent adds
                        // NEW_TASK, and code 167 triggers a dashboard refresh on return.
                        startIntent(Intent(this, MessagingWebViewActivity::class.java).apply {
                            putExtra("INITIAL_PUSH_NOTIFICATION_PAYLOAD_KEY", notification.sourceMap)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }, 167)
                    } else {
                        DialogUtils.showAlert(this, getString(R.string.messaging_gc_disabled_dialog_title), getString(R.string.messaging_gc_disabled_dialog_message), View.OnClickListener {
                            finish()
                        })
                    }
                }
            }
            else -> {
                // Any other category falls back to the generic update-app prompt, using the same
                // code 137.
                showUnrecognizedActionDialog()
            }
        }
    }

    private fun showUnrecognizedActionDialog() {
        DialogUtils.showUpdateAppAlert(this, R.string.update_app_dialog_message,
                View.OnClickListener { finish() }, Intent.FLAG_ACTIVITY_NEW_TASK, 137)
    }

    /**
     * Adds NEW_TASK to every intent before starting it for a result; the default code 137 is
     * overridden only by the messaging call, which passes 167.
     */
    private fun startIntent(intent: Intent, requestCode: Int = 137) {
        intent.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(this, requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 137 is used by the update prompts, 167 by the messaging screen
        if (requestCode == 137) {
            finish()
        } else if (requestCode == 167) {
            // The refresh is started but not awaited, and all three callbacks ignore their
            // results; finish() runs straight after. Codes other than 137 and 167 leave the
            // activity open.
            Session.getInstance().refreshDashboardInfo(object : Session.SessionRefreshCallback {
                override fun failedToRefreshSessionInfo(error: NetworkAdaptor.Error) {
                }

                override fun sessionDidMergeDashboardInfo() {
                }

                override fun sessionWillMergeDashboardInfo() {
                }
            })
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reloaded_fcm_notifications)

        if (savedInstanceState != null) {
            didHandleNotification = savedInstanceState.getBoolean(DID_HANDLE_NOTIFICATION_KEY)
        }

        // A missing extra yields null, which finishes the activity without routing.
        val notification = intent.getSerializableExtra(FCM_NOTIFICATION_KEY) as FCMNotification?
        if (didHandleNotification || notification == null) {
            finish()
        } else {
            // The flag is set before handling, so state saved while a dialog is still showing
            // already records the notification as handled.
            didHandleNotification = true
            handleFCMNotification(notification)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(DID_HANDLE_NOTIFICATION_KEY, didHandleNotification)
    }
}
