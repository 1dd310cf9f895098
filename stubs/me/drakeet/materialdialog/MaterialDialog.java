// Stand-in for me.drakeet.materialdialog.MaterialDialog, written from the project's callers (alert,
// confirmation and loading dialogs). Unlike drakeet's class it is a real android.app.Dialog: it
// builds its own content in code (title, message, a frame for custom content, and negative/positive
// buttons that call the given listeners; buttons do not dismiss by themselves).
package me.drakeet.materialdialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds one vertical layout: title, message, a custom-content frame, then a right-aligned bar
 * with the negative and positive buttons. Each part stays GONE until its setter supplies text or a
 * listener. Because FEATURE_NO_TITLE hides the window title, setTitle shows the text in the
 * layout's own title view.
 */
public class MaterialDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentFrame;
    private final Button negativeButton;
    private final Button positiveButton;

    public MaterialDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(24);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, dp(8));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setVisibility(View.GONE);
        root.addView(titleView, matchWidth());

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setPadding(0, dp(12), 0, 0);
        messageView.setVisibility(View.GONE);
        root.addView(messageView, matchWidth());

        contentFrame = new FrameLayout(context);
        root.addView(contentFrame, matchWidth());

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);
        buttonBar.setPadding(0, dp(16), 0, 0);
        negativeButton = newButton(context);
        positiveButton = newButton(context);
        buttonBar.addView(negativeButton);
        buttonBar.addView(positiveButton);
        root.addView(buttonBar, matchWidth());

        // This must call super, because this class's setContentView overrides only fill the
        // content frame and would nest root inside itself.
        super.setContentView(root);
    }

    private Button newButton(Context context) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        return button;
    }

    private LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /** The dialog itself (callers that hold the dialog wrapper ask it for the Dialog). */
    public Dialog getDialog() {
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
    }

    /** Puts view in the dialog's content area, below the title and message. */
    @Override
    public void setContentView(View view) {
        // Unlike Dialog.setContentView, which replaces the whole window content, this keeps the
        // title, message and buttons and swaps only the frame's child.
        contentFrame.removeAllViews();
        if (view != null) contentFrame.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentFrame.removeAllViews();
        if (view != null) contentFrame.addView(view, params);
    }

    @Override
    public void setContentView(int layoutResId) {
        contentFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, contentFrame, true);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setPositiveButton(getContext().getText(textId), listener);
    }

    /** Positive button with its text in textColor. */
    public void setPositiveButton(String text, int textColor, View.OnClickListener listener) {
        setPositiveButton(text, listener);
        positiveButton.setTextColor(textColor);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setNegativeButton(getContext().getText(textId), listener);
    }

    private static void setButton(Button button, CharSequence text,
                                  View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /** Whether back (and, per Dialog, an outside tap) may cancel the dialog. */
    public void setCancellable(boolean cancellable) {
        setCancelable(cancellable);
    }
}
