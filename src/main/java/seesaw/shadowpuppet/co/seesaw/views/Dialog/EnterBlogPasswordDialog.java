/*
 * Collects a password in a cancellable dialog whose field is bound in show() and read back with
 * getPassword().
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.widget.EditText;

import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;

public class EnterBlogPasswordDialog extends BaseDialog {
    private EditText mPasswordEditText;

    public EnterBlogPasswordDialog(Context context) {
        super (context);
    }

    public String getPassword() {
        // Valid only after show(), since the field is assigned there.
        return mPasswordEditText.getText().toString();
    }

    @Override
    public void show() {
        super.show();
        setContentView(R.layout.dialog_enter_blog_password);
        setCanceledOnTouchOutside(false);
        setCancellable(true);

        mPasswordEditText = (EditText) findViewById(R.id.password_edit_text);

        // The shared KeyboardUtils listener handles the field's keyboard action.
        KeyboardUtils.AutoHideKeyboardEditorAction keyboardAction = new KeyboardUtils.AutoHideKeyboardEditorAction();
        mPasswordEditText.setOnEditorActionListener(keyboardAction);

        mPasswordEditText.requestFocus();
    }
}
