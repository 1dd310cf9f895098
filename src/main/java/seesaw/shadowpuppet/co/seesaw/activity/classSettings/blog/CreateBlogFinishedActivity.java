/*
 * Last screen of the create-blog flow, showing the new blog's URL on a button that opens it. The
 * blog comes in as the "BLOG" extra, spelled in upper case, unlike the "blog" key used by the
 * connect screens. Done and back both return RESULT_OK so that the caller ends the flow.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class CreateBlogFinishedActivity extends ToolbarBaseActivity {
    
    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_blog_finished);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_blog_finished);
        
        Button blogButton = (Button) findViewById(R.id.blog_url_button);
        Blog blog = (Blog) getIntent().getSerializableExtra("BLOG");
        blogButton.setText(blog.url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.header_done_button) {
            setResult(Activity.RESULT_OK);
            finish();
        }

        // Every item is reported as handled, but only Done sets a result and finishes.
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    public void didClickBlogUrl(View view) {
        // The blog is read from the intent again because onCreate keeps it only in a local
        // variable.
        Blog blog = (Blog) getIntent().getSerializableExtra("BLOG");
        Utils.openURL(this, blog.url);
    }
}
