package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Base of the app's layout-based dialogs. Subclasses set their own layout with setContentView;
 * it is placed above an optional button row that appears once setPositiveButton or
 * setNegativeButton is called. Nothing is added to the window before the first setContentView
 * or button call, so subclasses may still call requestWindowFeature after the constructor.
 */
public class BaseDialog extends Dialog {
    private LinearLayout mRoot;
    private FrameLayout mContentFrame;
    private Button mNegativeButton;
    private Button mPositiveButton;

    public BaseDialog(Context context) {
        super(context);
    }

    /** Whether back (and, per Dialog, an outside tap) may close the dialog. */
    public void setCancellable(boolean cancellable) {
        setCancelable(cancellable);
    }

    /**
     * Sizes the window to the full_screen_dialog_size share (a float, e.g. 0.9) of the screen's
     * width and height. Callers run it again after a rotation.
     */
    public void configureSize() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        TypedValue value = new TypedValue();
        getContext().getResources().getValue(R.dimen.full_screen_dialog_size, value, true);
        float share = value.getFloat();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        window.setLayout((int) (metrics.widthPixels * share), (int) (metrics.heightPixels * share));
    }

    @Override
    public void setContentView(int layoutResID) {
        ensureRoot();
        mContentFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, mContentFrame, true);
    }

    @Override
    public void setContentView(View view) {
        ensureRoot();
        mContentFrame.removeAllViews();
        mContentFrame.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ensureRoot();
        mContentFrame.removeAllViews();
        mContentFrame.addView(view, params);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        ensureRoot();
        showButton(mPositiveButton, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        ensureRoot();
        showButton(mNegativeButton, text, listener);
    }

    private static void showButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        ((View) button.getParent()).setVisibility(View.VISIBLE);
    }

    private void ensureRoot() {
        if (mRoot != null) {
            return;
        }
        Context context = getContext();
        mRoot = new LinearLayout(context);
        mRoot.setOrientation(LinearLayout.VERTICAL);

        mContentFrame = new FrameLayout(context);
        mRoot.addView(mContentFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);
        buttonBar.setVisibility(View.GONE);
        mNegativeButton = new Button(context);
        mNegativeButton.setVisibility(View.GONE);
        mPositiveButton = new Button(context);
        mPositiveButton.setVisibility(View.GONE);
        buttonBar.addView(mNegativeButton);
        buttonBar.addView(mPositiveButton);
        mRoot.addView(buttonBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        super.setContentView(mRoot);
    }
}
