package seesaw.shadowpuppet.co.seesaw.base;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import seesaw.shadowpuppet.co.seesaw.R;

public class BaseActivity extends FragmentActivity
{
    /**
     * Values read from the ANIMATION_TYPE intent extra; only PUSH and NONE change anything, so any
     * other value leaves the theme animation.
     */
    public static int ANIMATION_TYPE_DEFAULT = 0; // animation determined by theme
    public static int ANIMATION_TYPE_PUSH = 1; // slide left-right animations
    public static int ANIMATION_TYPE_NONE = 2; // no animation

    public static String ANIMATION_TYPE = "ANIMATION_TYPE";

    public void configBackAnimation()
    {
        int animationType = getAnimationType();
        if (animationType == ANIMATION_TYPE_PUSH)
        {
            // The code references 'next' and 'current' activities, but for back animations
            // it's loosely interpreted as 'to' and 'from'.
            // 'Push out' animations are from left-to-right.
            // 'Pull in' animations are from right-to-left.
            overridePendingTransition(R.anim.push_out_right, R.anim.pull_in_left);
        }
        else if (animationType == ANIMATION_TYPE_NONE)
        {
            overridePendingTransition(0, 0); // (0,0) is the only 'NONE' animation available
        }
    }

    protected int getAnimationType()
    {
        Intent intent = getIntent();
        int defaultAnimType = getDefaultAnimationType();
        // Without the extra, the subclass default is used.
        return intent.getIntExtra(ANIMATION_TYPE, defaultAnimType);
    }

    protected int getDefaultAnimationType()
    {
        return ANIMATION_TYPE_DEFAULT;
    }

    @Override
    public void onBackPressed()
    {
        // The back transition is overridden after the close is started, so it applies to this
        // activity's exit.
        super.onBackPressed(); // close activity, etc
        configBackAnimation();
    }

    //------------------------------------------------------------------------------------------
    // LifeCycle
    //------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Enable back button
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Hiding the icon of the back button
            actionBar.setIcon(android.R.color.transparent);
        }

        int animationType = getAnimationType();
        if (animationType == ANIMATION_TYPE_PUSH)
        {
            // Opens sliding in from the right; configBackAnimation plays the mirror image on back.
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
        else if (animationType == ANIMATION_TYPE_NONE)
        {
            overridePendingTransition(0, 0); // (0,0) is the only 'NONE' animation available
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up button goes through onBackPressed so it gets the same back animation; other items
        // return false for default handling.
        switch ( item.getItemId() )
        {
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
        }

        return false;
    }

    protected void setBackButtonVisible(boolean visible)
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }
}
