/*
 * Entry screen of the create-blog flow; its button opens CreateBlogSettingsActivity for result.
 * When that flow returns RESULT_OK under REQUEST_CODE_CREATE_BLOG_FLOW, this screen passes the
 * result back and finishes, so the caller sees one completed flow.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;

public class CreateBlogIntroActivity extends ToolbarBaseActivity {

    // Constants
    private static final int REQUEST_CODE_CREATE_BLOG_FLOW = 134;
    
    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_blog_intro);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_blog_intro);
    }

    public void didTapCreateBlog(View view) {
        Intent intent = new Intent(this, CreateBlogSettingsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CREATE_BLOG_FLOW);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result leaves this intro screen open for another try.
        if (requestCode == REQUEST_CODE_CREATE_BLOG_FLOW && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }
}
