/*
 * An emoji-capable text field that intercepts the hardware back key before the input method and
 * reports it to a registered callback.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.emoji.widget.EmojiEditText;

public class LabelEditText extends EmojiEditText {

    /**
     * Must be set with setLabelTextActionCallback before a back key reaches the view, since
     * onKeyPreIme calls it without a null check.
     */
    LabelTextActionCallback mCallback;

    public LabelEditText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public LabelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelEditText(Context context) {
        super(context);
    }

    /**
     * The back key is consumed before the input method sees it. The callback runs only on the
     * key up event, so once per press.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mCallback.onKeyboardDismissedWithHardwareBackButton();
            }

            return true;
        }

        // Keys other than back go through the normal pre-IME handling.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setLabelTextActionCallback(LabelTextActionCallback callback) {
        mCallback = callback;
    }

    /**
     * Implemented by the owner of the field to react when the user dismisses the keyboard with the
     * back key.
     */
    public interface LabelTextActionCallback {
        void onKeyboardDismissedWithHardwareBackButton();
    }
}
