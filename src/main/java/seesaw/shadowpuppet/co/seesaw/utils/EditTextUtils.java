package seesaw.shadowpuppet.co.seesaw.utils;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

/**
 * Static helpers that attach text watchers and touch handling to EditTexts.
 */
public class EditTextUtils {

    public static void addCharacterCountRestriction(EditText editText, int maxCharacterCount, String message) {
        addCharacterCountRestriction(editText, maxCharacterCount, message, null);
    }

    /**
     * Typing past the limit is allowed, but the field then shows message as its error until the
     * text fits again. The callback, which may be null, runs after every change, so callers can
     * enable or disable saving themselves.
     */
    public static void addCharacterCountRestriction(final EditText editText, final int maxCharacterCount,
                                                    final String message, final Runnable callback) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > maxCharacterCount) {
                    editText.setError(message);
                } else if (editText.getError() != null) {
                    editText.setError(null);
                }

                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * The button is enabled while the condition passes. It is checked once now and again after
     * every change to the text.
     */
    public static void addEnableButtonTextWatcher(EditText editText, final Button button,
                                                  final Utils.ConditionalCallback condition) {
        button.setEnabled(condition.doesPass());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(condition.doesPass());
            }
        });
    }

    /**
     * Focuses the field with the cursor after the last character.
     */
    public static void requestFocusAtEnd(EditText editText) {
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }

    /**
     * A multi-line field inside a NestedScrollView scrolls its own text while it has focus: the
     * parents are asked not to take the touch stream until the finger lifts.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void makeEditTextScrollableInNestedScrollView(EditText editText) {
        editText.setOnTouchListener((v, event) -> {
            if (v.hasFocus()) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                        || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return false;
        });
    }
}
