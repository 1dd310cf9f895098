/*
 * Edit field that notifies an optional callback when the back key is released while it has focus.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

//notifies a callback when the user presses the "back" button while the editing keyboard is
//present, by overriding onKeyPreIme
public class DismissalEditText extends AppCompatEditText {

    private DismissCallback mCallback;

    public interface DismissCallback {
        void backButtonDidDismissEditingKeyboard();
    }

    public DismissalEditText(Context context) {
        super(context);
    }

    public DismissalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key fires the callback, so one press notifies once; the
        // event still goes to super, so default back handling runs too.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mCallback != null) {
                    mCallback.backButtonDidDismissEditingKeyboard();
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Only one callback is held; passing null stops notifications.
     */
    public void setCallback(DismissCallback callback) {
        mCallback = callback;
    }
}
