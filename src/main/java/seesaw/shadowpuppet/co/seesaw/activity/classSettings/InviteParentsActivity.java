/*
 * Dialog-styled screen that offers two ways to invite families to the session's current class: an
 * email invitation sent through PersonController, or a server request that emails the teacher a
 * printable handout. Both actions read the class from Session rather than from intent extras.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class InviteParentsActivity extends ToolbarBaseActivity
{
  private TextView mSendParentsEmailTextView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Called before super.onCreate and setContentView, so the dialog window setup is in place
    // before the base class and the layout build the content.
    DialogUtils.showActivityAsDialog(this);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_invite_parents);

    mSendParentsEmailTextView = (TextView) findViewById(R.id.send_parent_invite_email_text);
    mSendParentsEmailTextView.setText(R.string.activity_invite_parents_send_handout);
  }

  protected int getDefaultAnimationType()
  {
    return BaseActivity.ANIMATION_TYPE_PUSH;
  }

  @Override
  protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
    // A dismiss button instead of back matches the dialog presentation.
    return ToolbarLeftButtonMode.DISMISS_BUTTON;
  }

  @Override
  protected String getToolbarCenterTitle() {
    return getString(R.string.invite_parents_invite_families);
  }

  public void didTapSendParentInviteEmail(View view)
  {
    PersonController.inviteParentByEmail(this, Session.getInstance().getClassObject());
  }

  public void didTapGetParentHandout(View view)
  {
    // This loading dialog cannot be cancelled and is dismissed in both callbacks before any alert
    // or error appears.
    final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Processing...", null);
    materialDialog.setCancellable(false);

    // The class comes from the session at tap time, not from data passed to this screen.
    String classId = Session.getInstance().getClassObject().classId;
    NetworkAdaptor.getParentsPrintableInvitation(classId, new NetworkAdaptor.APICallback<EmptyResponse>() {
      @Override
      public void failure(NetworkAdaptor.Error error) {
        materialDialog.dismiss();
        DialogUtils.showApiError(InviteParentsActivity.this, error);
      }

      @Override
      public void success(EmptyResponse obj) {
        materialDialog.dismiss();
        // The response has no body, so success only means the request was accepted; the PDF itself
        // goes out by email.
        DialogUtils.showAlert(InviteParentsActivity.this, "Check Your Email", "The parent handout PDF has been sent to your email address.");
      }
    });
  }
}
