package seesaw.shadowpuppet.co.seesaw.activity.recording;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Custom {@link android.widget.ImageView} that can be used like a ToggleButton. Provides
 * methods to set drawables representing the state and calls a listener method when
 * the button is touched (only up).
 */

public class ToggleImageView extends AppCompatImageView implements View.OnClickListener {

    private int onDrawable;
    private int offDrawable;
    private boolean isChecked;
    private ToggleImageViewClickListener toggleListener;

    public interface ToggleImageViewClickListener {
        void onButtonToggled();
    }

    /**
     * Registers itself through super because the setOnClickListener() override below throws.
     */
    public ToggleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(this);
    }

    /**
     * Both resource ids are 0 until setStateDrawables() is called.
     */
    private void syncStateDrawable() {
        if(isChecked) {
            setImageResource(onDrawable);
        } else {
            setImageResource(offDrawable);
        }
    }

    /**
     * @return true if the button is currently in the checked state.
     */
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void onClick(View view) {
        // The state flips before the listener runs, so isChecked() inside the listener returns the
        // new state.
        isChecked = !isChecked;
        syncStateDrawable();
        if (toggleListener != null) {
            toggleListener.onButtonToggled();
        }
    }

    /**
     * Sets the state of the button and updates the drawable accordingly.
     * @param checked to be set
     */
    public void setChecked(boolean checked) {
        // Unlike a click, this does not notify the toggle listener.
        isChecked = checked;
        syncStateDrawable();
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Throws so that the view's own click handling cannot be replaced.
        throw new RuntimeException("ToggleImageView requires setToggleListener() instead" +
                "of setOnClickListener()");
    }

    /**
     * Set the drawable resources for the checked and unchecked states.
     * @param onDrawable for the checked state
     * @param offDrawable for the unchecked state
     */
    public void setStateDrawables(int onDrawable, int offDrawable) {
        this.onDrawable = onDrawable;
        this.offDrawable = offDrawable;
        syncStateDrawable();
    }

    /**
     * Set a listener to be notified when the button is clicked.
     * @param listener to add
     */
    public void setToggleListener(ToggleImageViewClickListener listener) {
        toggleListener = listener;
    }
}
