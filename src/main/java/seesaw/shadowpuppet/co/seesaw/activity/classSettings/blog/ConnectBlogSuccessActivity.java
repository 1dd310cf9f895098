/*
 * Final screen of the connect flow, showing the connected blog's name and instructions for finding
 * it on tablet and phone. Leaving by the back key or by the Done item sets RESULT_OK. The earlier
 * connect screens relay that result down to ConnectedBlogsActivity, which then reloads its list.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

public class ConnectBlogSuccessActivity extends BaseActivity {

    @Override
    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_blog_success);
        
        // Both labels insert this blog's name into HTML markup, which is then rendered through
        // Html.fromHtml.
        Blog blog = (Blog) getIntent().getSerializableExtra("blog");

        // Views
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        TextView bodyLabel = (TextView) findViewById(R.id.body_label);

        // Setup Views
        titleLabel.setText(Html.fromHtml(String.format("Your class now is connected to: <b>%s</b>", blog.name)));
        bodyLabel.setText(Html.fromHtml(String.format("To access the blog on tablet:<br>" +
                "1. Tap the Globe tab on the top right<br>" +
                "2. Tap \u2018Connected Blogs\u2019 in the upper right<br>" +
                "3. Select <b>%s</b> from the list.<br><br>" +
                "To access the blog on phone:<br>" +
                "1. Tap Class Blog in the main menu<br>" +
                "2. Tap the top navigation bar and select \u2018Connected Blogs\u2019<br>" +
                "3. Select <b>%s</b> from the list", blog.name, blog.name)));
    }

    @Override
    public void onBackPressed() {
        // Back also counts as completion, so the caller closes the flow whichever way the user
        // leaves.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar back button is hidden on each resume, leaving Done and the system back key
        // as the only ways out.
        setBackButtonVisible(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.header_done_button:
                setResult(Activity.RESULT_OK);
                finish();
                // Runs after finish so that the closing screen uses the back transition.
                configBackAnimation();
                return true;
        }

        // Every item is reported as handled, so no item reaches the base class.
        return true;
    }
}
