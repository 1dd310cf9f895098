/*
 * Hosts two action-bar tabs, one for the QR class code and one for the text class code. Each tab
 * swaps its own fragment into fragment_container through a FragmentTabListener under a separate
 * tag.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classCode;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.FragmentTabListener;

public class GetClassCodeActivity extends BaseActivity {

    /**
     * Separate tags let each tab listener find its own fragment in the shared container.
     */
    private final String QR_CODE_TAB_TAG = "QR_CODE_TAB_TAG";
    private final String TEXT_CODE_TAB_TAG = "TEXT_CODE_TAB_TAG";


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_class_code);

        ActionBar ab = getActionBar();

        // Setup actionbar navigation
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Gives the stacked tab bar a plain white background.
        ab.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        // Clearing the bar first leaves exactly the two tabs added below.
        ab.removeAllTabs();

        ActionBar.Tab qrCodeTab = ab.newTab()
                .setText("QR Class Code")
                .setTabListener(new FragmentTabListener<GetClassCodeQRCodeFragment>(R.id.fragment_container, this, QR_CODE_TAB_TAG,
                        GetClassCodeQRCodeFragment.class));
        ab.addTab(qrCodeTab);

        ActionBar.Tab textCodeTab = ab.newTab()
                .setText("Text Class Code")
                .setTabListener(new FragmentTabListener<GetClassCodeTextCodeFragment>(R.id.fragment_container, this, TEXT_CODE_TAB_TAG,
                        GetClassCodeTextCodeFragment.class));
        ab.addTab(textCodeTab);
    }



}
