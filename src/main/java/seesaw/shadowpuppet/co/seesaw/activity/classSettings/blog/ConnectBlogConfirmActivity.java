/*
 * Shows the blog found by an earlier lookup and, on a tap, asks the server to connect it to the
 * current class. The blog and an optional password arrive as intent extras. A successful connect
 * opens ConnectBlogSuccessActivity for result with the shared flow request code. When that screen
 * returns RESULT_OK, this screen passes the result back and closes, so the whole connect flow
 * unwinds in one step.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class ConnectBlogConfirmActivity extends BaseActivity {

    // Constants
    private static final int REQUEST_CODE_CONNECT_BLOG_FLOW = 136;

    // Model
    private String mBlogPassword;
    private Blog mBlog;
    
    // Views
    private TextView mBlogNameLabel;
    private TextView mBlogDescriptionLabel;

    @Override
    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_blog_confirm);

        // Views
        mBlogNameLabel = (TextView) findViewById(R.id.blog_name_label);
        mBlogDescriptionLabel = (TextView) findViewById(R.id.blog_description_label);
        
        mBlog = (Blog) getIntent().getSerializableExtra("blog");
        // This is null when the screen is opened from the domain lookup, which puts no password
        // extra; the value is passed unchanged to connectBlog.
        mBlogPassword = getIntent().getStringExtra("password");


        // Setup Views
        mBlogNameLabel.setText("Blog Name: " + mBlog.name);
        // An empty description hides the label entirely rather than showing the bare "Blog
        // Description: " prefix.
        if (StringUtils.isEmpty(mBlog.description)) {
            mBlogDescriptionLabel.setVisibility(View.GONE);
        } else {
            mBlogDescriptionLabel.setVisibility(View.VISIBLE);
            mBlogDescriptionLabel.setText("Blog Description: " + mBlog.description);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result code leaves this screen on top, so the user can tap connect again or
        // leave.
        if (requestCode == REQUEST_CODE_CONNECT_BLOG_FLOW && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    public void didTapConnectToBlog(View view) {
        // Show loading

        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Connecting...", null);
        loadingDialog.show();

        // The class id is read from the session at tap time, not at creation. Both callbacks
        // dismiss the loading dialog before doing anything else.
        NetworkAdaptor.connectBlog(Session.getInstance().getClassObject().classId, mBlog.subdomain, mBlogPassword, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse object) {
                loadingDialog.dismiss();
                Intent intent = new Intent(ConnectBlogConfirmActivity.this, ConnectBlogSuccessActivity.class);
                intent.putExtra("blog", mBlog);
                // Started for result so that the success screen's RESULT_OK can be relayed back
                // through onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_CONNECT_BLOG_FLOW);
            }

            @Override
            public void failure(NetworkAdaptor.Error e) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ConnectBlogConfirmActivity.this, e);
            }
        });
    }

    public void didTapPreviewBlogButton(View view) {
        Utils.openURL(this, mBlog.url);
    }
}
