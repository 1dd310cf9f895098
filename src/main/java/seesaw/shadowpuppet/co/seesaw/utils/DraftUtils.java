/*
 * Decides whether draft features and upgrade prompts appear, from the Session singleton's
 * plus-feature access, its session type and a feature flag. One helper builds the toolbar draft
 * button and another picks the draft banner text by orientation and role. Before a draft is saved,
 * showClassCodeDraftAlertOrContinue either warns a teacher in a class-code class or runs the
 * callback at once.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;

public class DraftUtils {
  /**
   * The caller's hide request is checked first and skips every session lookup. Otherwise the
   * button needs the flag on, draft access on, and a session that is not a shared classroom
   * device.
   */
  public static boolean canShowDraftButton(boolean hideDraftsButton) {
    if (hideDraftsButton) {
      return false;
    }
    Session session = Session.getInstance();

    boolean isFeatureEnabled = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-explicit-drafts");

    boolean isDraftAccessEnabled
        = session.getPlusFeatureAccess().isDraftAccessEnabled();

    boolean isSharedClassDeviceSession
        = session.isClassroomSharedDeviceSession();

    return isFeatureEnabled && isDraftAccessEnabled && !isSharedClassDeviceSession;
  }

  /**
   * Wraps the orange drafts icon and the click listener in a toolbar button holder; the two middle
   * arguments are left null.
   */
  public static ToolbarBaseActivity.RightToolbarButtonHolder createDraftButtonHolder(Context mContext,
                                                                 View.OnClickListener onClickListener) {
    return new ToolbarBaseActivity.RightToolbarButtonHolder(
        ContextCompat.getDrawable(mContext, R.drawable.drafts_orange),
        null, null, onClickListener);
  }

  /**
   * Returns false when the session has no plus-feature access.
   */
  public static boolean isDraftAccessEnabled() {
    boolean isDraftFeatureEnabled = false;

    PlusFeatureAccess plusFeatureAccess
        = Session.getInstance().getPlusFeatureAccess();

    if (plusFeatureAccess != null) {
      isDraftFeatureEnabled
          = PlusFeatureAccess.DraftAccess.isDraftsEnabled(plusFeatureAccess.getDraftAccess());
    }
    return isDraftFeatureEnabled;
  }

  /**
   * In landscape the text depends on whether this is a student session; portrait uses one text for
   * all roles.
   */
  public static void setDraftBannerText(Context context, TextView bannerView) {
    if (Utils.isInLandscapeMode(context)) {
      if (Session.getInstance().isStudentSession()) {
        bannerView.setText(R.string.draft_item_banner_landscape_students);
      } else {
        bannerView.setText(R.string.draft_item_banner_landscape_teachers);
      }
    } else {
      bannerView.setText(R.string.draft_item_banner_portrait);
    }
  }

  /**
   * True only for a teacher without draft access; students never get the upgrade modal.
   */
  public static boolean shouldShowUpgradeModalForDraftPost() {
    Session session = Session.getInstance();

    final boolean isDraftFeatureEnabled = isDraftAccessEnabled();

    final boolean isUserTeacher = session.isTeacherSession();

    return !isDraftFeatureEnabled && isUserTeacher;
  }

  /**
   * Teachers in a class-code class first see an alert. Its save button runs the callback after the
   * alert closes, and cancel only closes it. Everyone else has the callback run synchronously.
   */
  public static void showClassCodeDraftAlertOrContinue(
      Context context, FunctionUtils.SimpleCallback callback) {
    Session session = Session.getInstance();
    if (session.isTeacherSession()
        && session.getClassObject().getSignInMode() == MCClass.SignInMode.CLASS_CODE) {
      DialogUtils.showAlert(
          context,
          context.getString(R.string.dialog_draft_not_visible_to_shared_class_code_students_title),
          context.getString(R.string.dialog_draft_not_visible_to_shared_class_code_students_message),
          context.getString(R.string.draft_save_draft),
          view -> callback.apply(),
          context.getString(R.string.cancel),
          null);
    } else {
      callback.apply();
    }
  }
}
