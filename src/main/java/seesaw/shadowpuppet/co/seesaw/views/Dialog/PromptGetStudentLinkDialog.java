/*
 * Small modal that offers two actions for one prompt: copying a student link, or opening a
 * share-with-teachers alert. Taps go to a presenter created in onCreate with this dialog as its
 * callback, and the presenter reports back through the four callback methods. Either success
 * closes the dialog. A failure shows an API error and leaves the dialog open so the user can tap
 * again.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.PromptGetStudentLinkPresenter;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptGetStudentLinkDialog extends Dialog implements PromptGetStudentLinkPresenter.PromptGetStudentLinkCallback {

    private String mPromptId;
    private PromptGetStudentLinkPresenter mPresenter;

    public PromptGetStudentLinkDialog(Context context, String promptId) {
        super(context, R.style.OutsideTouchCancellableDialog);
        mPromptId = promptId;
        setContentView(R.layout.prompt_get_student_link_modal);
        setCanceledOnTouchOutside(true);
    }

    /// PromptGetStudentLinkCallback
    @Override
    public void fetchPromptShareInfoDidFail(NetworkAdaptor.Error error) {
        // Failures do not dismiss, so the two options stay available.
        DialogUtils.showApiError(getContext(), error);
    }

    @Override
    public void fetchPromptStudentLinkDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(getContext(), error);
    }

    @Override
    public void fetchPromptStudentLinkDidSucceed(String link) {
        if (link != null) {
            // A null link is not copied, but the dialog still closes.
            PromptsUtils.copyLink(getContext(), link);
        }
        dismiss();
    }

    @Override
    public void fetchPromptShareInfoDidSucceed(PromptSharePayload.PromptShareInfo info) {
        PromptViewUtils.showSharePromptAlertDialog(getContext(), info);
        // The share alert is shown first, from the same context, before this dialog closes.
        dismiss();
    }

    /// Android lifecycle events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, after the constructor has set the content view, so both option rows can be
        // found and wired to the presenter.
        mPresenter = new PromptGetStudentLinkPresenter(this);
        findViewById(R.id.copy_student_link_layout).setOnClickListener(view -> mPresenter.fetchPromptStudentLink(mPromptId));
        findViewById(R.id.share_with_other_teachers_layout).setOnClickListener(view -> mPresenter.fetchPromptShareInfo(mPromptId));
    }

    @Override
    public void show() {
        super.show();
        // The window attributes are copied, changed and written back after super.show() has set up
        // the window; for example, a full-screen height of 1600 becomes 1000, while 800 stays 800.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // Cap the dialog height at 1000 pixels.
        lp.height = Math.min(DialogUtils.getFullscreenDialogHeight(getContext()), 1000);
        getWindow().setAttributes(lp);
    }
}
