package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.payments.PurchaseSeesawPlusDialogActivity;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher starts the free trial of the paid plan from Account settings → Manage Plus, then tries to buy it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeacherStartsPlusTrialTest.PlayServicesPresent.class)
public class TeacherStartsPlusTrialTest {

    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void teacherStartsTrial() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        home.findViewById(R.id.drawer_header_settings).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_settings, 0);
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class, nextStarted(home)).setup().get();
        // The Plus row appears only after settings loads account data, so the test polls until it
        // is shown.
        idleUntil(() -> settings.findViewById(R.id.seesaw_plus_row).isShown());
        // The dashboard the settings screen refreshed keeps the count of Pat Cruz's unread message.
        assertEquals(1, ClassNotificationCountManager.getInstance().getUnreadConversationCountForClass(Session.getInstance().getClassObject().id()));
        settings.findViewById(R.id.seesaw_plus_row).performClick();
        // Manage Plus is built from the intent that settings recorded, as the promo and purchase
        // screens are below.
        ManagePlusActivity manage = Robolectric.buildActivity(ManagePlusActivity.class, nextStarted(settings)).setup().get();
        Button action = manage.findViewById(R.id.action_button);
        assertEquals("Start Free Trial", action.getText().toString());
        action.performClick();

        // The promo screen (the billing stand-in has no price) offers the trial.
        ShadowActivity.IntentForResult promoIntent = shadowOf(manage).getNextStartedActivityForResult();
        PlusPromoActivity promo = Robolectric.buildActivity(PlusPromoActivity.class, promoIntent.intent).setup().get();
        Button confirm = promo.findViewById(R.id.confirm_button);
        idleUntil(confirm::isShown);
        assertEquals("Start 60-day Free Trial", confirm.getText().toString());
        confirm.performClick();
        // Confirming ends the promo screen; its result code and intent are read from the shadow
        // once it is finishing.
        idleUntil(promo::isFinishing);

        // Handing the promo's result to Manage Plus is what leads to the trial-started dialog
        // checked next.
        shadowOf(manage).receiveResult(promoIntent.intent, shadowOf(promo).getResultCode(), shadowOf(promo).getResultIntent());
        List<String> texts = new ArrayList<>();
        Dialog shown = ShadowDialog.getLatestDialog();
        collectTexts(shown.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Your Plus trial has started!"));
        assertEquals("trial", Session.getInstance().getPlusInfo().status);
        List<Object> plan = server.getStore().planOf("teacher@example.com");
        assertEquals("trial", plan.get(0));
        // Index 1 of the stored plan is an end time in seconds, compared with the current time in
        // seconds, so the trial must end in the future.
        assertTrue(plan.toString(), (Double) plan.get(1) > System.currentTimeMillis() / 1000.0);

        // The trial is used: Manage Plus describes it and offers to buy; the billing stand-in makes no purchase.
        shown.dismiss();
        // Running the main looper's queued work lets the dialog's dismissal update Manage Plus
        // before its button and status are read.
        shadowOf(getMainLooper()).idle();
        assertEquals("Upgrade to Plus", action.getText().toString());
        String status = ((TextView) manage.findViewById(R.id.status_text)).getText().toString();
        assertTrue(status, status.startsWith("Plus trial, ends "));
        action.performClick();
        // A one-element array lets the polling lambda store the intent it finds, since a lambda
        // can capture only effectively final locals.
        ShadowActivity.IntentForResult[] buyIntent = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (buyIntent[0] = shadowOf(manage).getNextStartedActivityForResult()) != null);
        PurchaseSeesawPlusDialogActivity buy = Robolectric.buildActivity(PurchaseSeesawPlusDialogActivity.class, buyIntent[0].intent).setup().get();
        List<String> error = new ArrayList<>();
        idleUntil(() -> {
            // Cleared on each poll so texts from an earlier poll, or an earlier dialog, cannot
            // satisfy the wait.
            error.clear();
            collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), error);
            return error.contains("Google Play services are needed to make purchases.");
        });
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil(buy::isFinishing);
        assertTrue(buy.isFinishing());
        assertEquals(PurchaseSeesawPlusDialogActivity.UNSUCCESSFUL_PURCHASE_RESULT_CODE, shadowOf(buy).getResultCode());
        // The failed purchase is delivered with a null result intent; the session and the server
        // must both still show the trial.
        shadowOf(manage).receiveResult(buyIntent[0].intent, shadowOf(buy).getResultCode(), null);
        assertEquals("trial", Session.getInstance().getPlusInfo().status);
        assertEquals("trial", server.getStore().planOf("teacher@example.com").get(0));
    }

    /** The device has Google Play services (a device service: played at its border). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Zero is the Play services success code, so availability checks pass, yet the
            // purchase still ends with the error dialog above.
            return 0;
        }
    }
}
