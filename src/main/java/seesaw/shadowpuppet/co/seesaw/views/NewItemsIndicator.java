/*
 * A button overlay that fades in and out to announce new feed items. mIsNewItemsButtonVisible
 * records the requested state, so repeated show or hide calls are ignored. Click listeners go to
 * the inner button rather than to this layout.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;

public class NewItemsIndicator extends LinearLayout {
    private Button mButton;
    private boolean mIsNewItemsButtonVisible;
    public NewItemsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.new_items_indicator, this);

        mButton = (Button) findViewById(R.id.button);
        this.setVisibility(GONE);
        // Starting at alpha 0 keeps the view transparent until showNewItemsButton sets alpha to 1.
        this.setAlpha(0.0f);
    }

    public void hideNewItemsButton() {
        if (!mIsNewItemsButtonVisible) {
            return;
        }
        mIsNewItemsButtonVisible = false;

        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(300);
        // Fill-after keeps the view transparent at the end of the fade until onAnimationEnd sets
        // it to GONE.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.startAnimation(animation);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Overridden so that a listener set on this indicator fires on taps of the inner button.
        mButton.setOnClickListener(l);
    }

    public void setText(String text) {
        mButton.setText(text);
    }

    public void showNewItemsButton() {
        if (mIsNewItemsButtonVisible) {
            return;
        }
        mIsNewItemsButtonVisible = true;

        this.setVisibility(VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(300);
        // The view's own alpha is raised to 1 because the animation's alpha multiplies it; left at
        // 0 from the constructor, the fade-in would stay invisible.
        this.setAlpha(1.0f);
        this.startAnimation(animation);
    }
}
