/*
 * Defaults to push slide animations when the launching intent sets none.
 */
package seesaw.shadowpuppet.co.seesaw.base;

public class PushActivity extends BaseActivity
{
    @Override
    protected int getDefaultAnimationType()
    {
        return ANIMATION_TYPE_PUSH;
    }
}
