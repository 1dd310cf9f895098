/*
 * A selectable prompt library tab that implements Checkable by showing a bold title and an
 * underline bar when checked, and a normal title with the bar gone otherwise. It must be built
 * with the three-argument constructor. That constructor fills the title from the tab object, using
 * displayName on tablets and mobileDisplayName elsewhere, and sets the view id the owning group
 * uses to check it.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryTabObject;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;

public class PromptLibraryTab extends RelativeLayout implements Checkable {

    private PromptLibraryTabObject mTabObject;
    private TextView mTitleView;
    private View mViewBar;

    /**
     * Starts false; the bar's look before the first setChecked call comes from the inflated
     * layout, not from this flag.
     */
    private boolean mIsChecked;

    private void init() {
        inflate(getContext(), R.layout.prompt_library_tab, this);
        mTitleView = (TextView) findViewById(R.id.prompt_library_tab_title);
        mViewBar = (View) findViewById(R.id.prompt_library_tab_bar);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mIsChecked = checked;

        if (mIsChecked) {
            mTitleView.setTypeface(null, Typeface.BOLD);
            mViewBar.setVisibility(VISIBLE);
        } else {
            mTitleView.setTypeface(null, Typeface.NORMAL);
            mViewBar.setVisibility(GONE);
        }
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the title weight and bar always match the flag.
        setChecked(!mIsChecked);
    }

    // Constructors
    public PromptLibraryTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating from XML is rejected: the tab has no tab object without the other constructor,
        // so this throws after super runs.
        throw new AssertionError("Please use PromptLibraryTab(Context context, PromptLibraryTabObject tabObject, int id) to create tab objects");
    }

    public PromptLibraryTab(Context context, PromptLibraryTabObject promptLibraryTabObject, int id) {
        super(context);

        // Inflation must come before the title is set, since mTitleView is only found here.
        init();
        this.mTabObject = promptLibraryTabObject;

        if (AppUtils.isTablet(context)) {
            mTitleView.setText(mTabObject.displayName);
        } else {
            mTitleView.setText(mTabObject.mobileDisplayName);
        }

        // The view id is whatever the group passes, its list index, and is separate from the
        // server id below.
        this.setId(id);
    }

    public PromptLibraryTabObject getTabObject() {
        return mTabObject;
    }

    public String getServerId() {
        // The tab object's id, used by the group to find tabs by server id.
        return mTabObject.id;
    }

    public String getUrlPath() {
        return mTabObject.getBaseUrlForTab();
    }
}
