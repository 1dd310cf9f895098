/*
 * Soft-keyboard helpers. Two editor-action listeners react to the Enter key or the Done action:
 * one hides the keyboard, the other runs a callback. Static methods hide the keyboard, show it, or
 * set the window's soft-input mode. Methods that take a Context require an Activity and throw
 * AssertionError otherwise.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Function;

public class KeyboardUtils {

    /**
     * Hides the keyboard and clears focus when Enter or Done is received; it returns true to
     * consume the action and false to leave any other action to default handling.
     */
    public static class AutoHideKeyboardEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // event is null for plain IME actions, so it is checked before its key code is read.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE)) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly opened it.
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                v.clearFocus();
                return true;
            }
            return false;
        }
    }

    /**
     * Does nothing when no view in the activity has focus; otherwise hides the keyboard for that
     * view's window and clears focus.
     */
    public static void hideKeyboard(final Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Check if a view has focus:
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }

        } else {
            throw new AssertionError("Passed in context is not an instance of an Activity");
        }
    }

    /**
     * Runs the callback with a null argument and ignores its result, then clears focus; the
     * keyboard is not hidden here.
     */
    public static class KeyboardEnterEditorAction implements TextView.OnEditorActionListener {
        private Function<Void, Void> mCallback;

        public KeyboardEnterEditorAction(Function<Void, Void> callback) {
            mCallback = callback;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                mCallback.apply(null);
                v.clearFocus();
                return true;
            }
            return false;
        }
    }

    /**
     * SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard hidden when the window gains focus.
     */
    public static void disableAutoInputPopup(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void setInputMode(Context context, int softInputMode) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.getWindow().setSoftInputMode(softInputMode);
        } else {
            throw new AssertionError("Passed in context is not an instance of an Activity");
        }
    }

    /**
     * Sets the window state to visible, gives the field focus, and asks InputMethodManager to show
     * the keyboard for it.
     */
    public static void showKeyboard(final Activity activity, EditText editText) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_VISIBLE);
        // manually get the EditText to gain focus
        editText.requestFocus();
        // manually open the keyboard
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
