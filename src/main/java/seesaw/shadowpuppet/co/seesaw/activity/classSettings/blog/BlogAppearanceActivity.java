/*
 * Shows and edits a blog's name, subdomain, description and header image. On creation the Blog is
 * restored from saved state or fetched for the session's current class, and configureUI then fills
 * the fields and starts the header image load. Edits are saved when a field loses focus: a
 * non-empty name or description is written into mBlog and sent at once, while a changed subdomain
 * goes through updateBlogSubdomain behind a loading dialog. Header image uploads are handed to
 * BlogController, both from a tap and from activity results, and its success callback replaces
 * mBlog and redraws. configureUI and onFocusChange both dereference mBlog.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class BlogAppearanceActivity extends BaseActivity implements View.OnFocusChangeListener {
    private View mProgressView;
    private View mContentView;
    private TextView mBlogURLTextView;
    private EditText mBlogNameEditText;
    private EditText mBlogSubdomainEditText;
    private EditText mBlogDescriptionEditText;
    private TextView mUploadImageLabel;
    private ImageView mHeaderImageView;
    private View mHeaderImageProgressView;

    /**
     * Working copy that the focus handlers edit in place; it is put into the saved state so a
     * recreated activity can skip the network fetch.
     */
    private Blog mBlog;
    /**
     * Only the initial fetch callback is kept here, so onDestroy cancels that request alone;
     * callbacks made in onFocusChange and updateBlogSubdomain are not stored.
     */
    private NetworkAdaptor.APICallback<BlogResponse> mCallback;

    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView((R.layout.activity_blog_appearance));

        mProgressView = findViewById(R.id.progress_view);
        mContentView = findViewById(R.id.content_view);

        mBlogNameEditText = (EditText)findViewById(R.id.blog_name_edit_text);
        mBlogSubdomainEditText = (EditText)findViewById(R.id.blog_subdomain_edit_text);
        mBlogURLTextView = (TextView)findViewById(R.id.blog_url_label);

        mBlogDescriptionEditText = (EditText)findViewById(R.id.blog_description_edit_text);

        mHeaderImageView = (ImageView)findViewById(R.id.blog_header_image_view);
        mHeaderImageProgressView = findViewById(R.id.header_image_progress_view);
        mUploadImageLabel = (TextView)findViewById(R.id.upload_image_label);

        // One listener instance is shared by the name and subdomain fields; the description field
        // gets only the focus listener.
        KeyboardUtils.AutoHideKeyboardEditorAction autoHideKeyboardEditorAction = new KeyboardUtils.AutoHideKeyboardEditorAction();
        mBlogNameEditText.setOnEditorActionListener(autoHideKeyboardEditorAction);
        // Losing focus is what saves a field, through onFocusChange.
        mBlogNameEditText.setOnFocusChangeListener(this);

        mBlogSubdomainEditText.setOnEditorActionListener(autoHideKeyboardEditorAction);
        mBlogSubdomainEditText.setOnFocusChangeListener(this);

        mBlogDescriptionEditText.setOnFocusChangeListener(this);

        EditTextUtils.addCharacterCountRestriction(mBlogNameEditText, 50, "Blog name can be up to 50 characters long.");
        EditTextUtils.addCharacterCountRestriction(mBlogDescriptionEditText, 1000, "Blog description can be up to 1000 characters long.");

        // A restored Blog is used as is; if the previous instance had not finished loading,
        // nothing was saved and the blog is fetched again.
        if (savedInstanceState != null) {
            mBlog = (Blog)savedInstanceState.getSerializable("mBlog");
        }

        // While the fetch runs, the progress view stays shown; configureUI is what swaps it for
        // the content.
        if (mBlog == null) {
            reloadBlog();
        } else {
            configureUI();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before the fetch succeeds mBlog is null and nothing is stored, which makes the next
        // onCreate fetch again.
        if (mBlog != null) {
            outState.putSerializable("mBlog", mBlog);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera permission result is handled; on grant BlogController opens the camera
        // image picker.
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, () -> BlogController.startCameraImagePickerActivity(this), null);
        }
    }

    /**
     * Every result is passed to BlogController, which decides from requestCode whether it belongs
     * to a header upload; on success the returned Blog replaces mBlog and the screen is redrawn.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Function<Blog, Void> success = new Function<Blog, Void>() {
            @Override
            public Void apply(Blog input) {
                mBlog = input;
                configureUI();
                return null;
            }
        };

        BlogController.handleBlogHeaderImageUploadResult(requestCode, resultCode, data, this, mBlog, success);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the blog of the class held by Session; on failure only an error dialog is shown, so
     * the progress view stays up.
     */
    private void reloadBlog() {
        MCClass thisClass = Session.getInstance().getClassObject();

        mCallback = new NetworkAdaptor.APICallback<BlogResponse>() {
            @Override
            public void success(BlogResponse blogResponse) {
                mBlog = blogResponse.blog;
                configureUI();
            }

            @Override
            public void failure(NetworkAdaptor.Error err) {
                DialogUtils.showApiError(BlogAppearanceActivity.this, err);
            }
        };

        NetworkAdaptor.getBlogInfo(thisClass.blogId, mCallback);
    }

    private void configureUI() {
        mProgressView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        BlogController.configureBlogSubdomainEditText(mBlogSubdomainEditText, mBlogURLTextView, mBlog.subdomain);
        mBlogNameEditText.setText(mBlog.name);
        mBlogSubdomainEditText.setText(mBlog.subdomain);
        mBlogDescriptionEditText.setText(mBlog.description);
        // The URL label is set to the prefix after the subdomain field has been configured and
        // filled.
        mBlogURLTextView.setText(BlogController.getBlogUrlPrefix());

        reloadHeaderImage();
    }

    private void reloadHeaderImage() {
        // Without a header URL the upload label is shown and the image cleared; with one, the
        // label is hidden, the old bitmap cleared and the spinner shown until the load finishes.
        if (mBlog.headerImageUrl == null) {
            mUploadImageLabel.setVisibility(View.VISIBLE);

            mHeaderImageView.setImageBitmap(null);
            mHeaderImageProgressView.setVisibility(View.GONE);
        } else {
            mUploadImageLabel.setVisibility(View.GONE);

            mHeaderImageView.setImageBitmap(null);
            mHeaderImageProgressView.setVisibility(View.VISIBLE);

            // Only onLoadingComplete hides the spinner; on failure or cancel the spinner stays
            // visible and the image stays empty.
            ImageLoader.getInstance().displayImage(mBlog.headerImageUrl, mHeaderImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) { }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mHeaderImageView.setImageBitmap(loadedImage);

                    mHeaderImageProgressView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) { }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending fetch so its success handler does not run configureUI after the
        // activity is gone.
        if (mCallback != null) {
            mCallback.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Saving happens only on blur, never when a field gains focus.
        if (hasFocus == true) {
            return;
        }

        // Shared by the name and description saves: success ignores the response, so mBlog keeps
        // the locally typed value, and failure only shows the error without reverting mBlog or the
        // field.
        NetworkAdaptor.APICallback<BlogResponse> callback = new NetworkAdaptor.APICallback<BlogResponse>() {
            @Override
            public void success(BlogResponse blogResponse) {
            }

            @Override
            public void failure(NetworkAdaptor.Error err) {
                DialogUtils.showApiError(BlogAppearanceActivity.this, err);
            }
        };

        if (v == mBlogNameEditText) {
            // An emptied field is refilled with the last known value and nothing is sent; for
            // example clearing a name "Room 4" and leaving the field puts "Room 4" back.
            if (mBlogNameEditText.getText().length() == 0) {
                mBlogNameEditText.setText(mBlog.name);
                return;
            }

            // mBlog is updated before the request, so it already holds the new name when the
            // request is sent.
            mBlog.name = mBlogNameEditText.getText().toString();
            NetworkAdaptor.updateBlogSettings(mBlog.blogId, "name", mBlog.name, callback);
        } else if (v == mBlogSubdomainEditText) {
            if (mBlogSubdomainEditText.getText().length() == 0) {
                mBlogSubdomainEditText.setText(mBlog.subdomain);
                return;
            }

            // An unchanged subdomain sends no request, unlike name and description, which are sent
            // on every blur with non-empty text.
            if (mBlogSubdomainEditText.getText().toString().equals(mBlog.subdomain)) {
                return;
            }

            updateBlogSubdomain();
        } else if (v == mBlogDescriptionEditText) {
            if (mBlogDescriptionEditText.getText().length() == 0) {
                mBlogDescriptionEditText.setText(mBlog.description);
                return;
            }

            mBlog.description = mBlogDescriptionEditText.getText().toString();
            NetworkAdaptor.updateBlogSettings(mBlog.blogId, "description", mBlog.description, callback);
        }
    }

    /**
     * Hides the keyboard against each field's window token, since any of the three may have opened
     * it.
     */
    private void resignFirstResponder() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mBlogNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mBlogSubdomainEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mBlogDescriptionEditText.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // The first back press clears focus, which fires onFocusChange and saves the field, then
        // hides the keyboard; only a press with none of the three fields focused leaves the
        // screen.
        if (mBlogNameEditText.hasFocus()) {
            mBlogNameEditText.clearFocus();
            resignFirstResponder();
        } else if (mBlogSubdomainEditText.hasFocus()) {
            mBlogSubdomainEditText.clearFocus();
            resignFirstResponder();
        } else if (mBlogDescriptionEditText.hasFocus()) {
            mBlogDescriptionEditText.clearFocus();
            resignFirstResponder();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The loading dialog stays up until the request answers. mBlog.subdomain changes only after
     * the server accepts, so the unchanged-subdomain check in onFocusChange keeps comparing
     * against the saved value; on failure the field is put back to that value.
     */
    private void updateBlogSubdomain () {
        final MaterialDialog dialog = DialogUtils.showLoadingDialog(this, "Processing...", null);

        NetworkAdaptor.updateBlogSettings(mBlog.blogId, "subdomain", mBlogSubdomainEditText.getText().toString(), new NetworkAdaptor.APICallback<BlogResponse>() {
            @Override
            public void success(BlogResponse blogResponse) {
                dialog.dismiss();
                mBlog.subdomain = mBlogSubdomainEditText.getText().toString();
                Toast.makeText(BlogAppearanceActivity.this, "Blog url has been updated!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(NetworkAdaptor.Error err) {
                dialog.dismiss();
                mBlogSubdomainEditText.setText(mBlog.subdomain);
                DialogUtils.showApiError(BlogAppearanceActivity.this, err);
            }
        });
    }

    /**
     * Header image taps land here; BlogController runs the upload and hands back the updated Blog,
     * which replaces mBlog and redraws exactly as in onActivityResult.
     */
    @SuppressWarnings("unused")
    public void didTapHeaderImageView(View sender) {
        Function<Blog, Void> success = new Function<Blog, Void>() {
            @Override
            public Void apply(Blog input) {
                mBlog = input;
                configureUI();
                return null;
            }
        };

        BlogController.uploadBlogHeaderImage(this, mBlog, success);
    }

}
