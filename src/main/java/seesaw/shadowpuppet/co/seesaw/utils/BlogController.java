/*
 * Sets up the blog settings UI: a footer about name privacy, a subdomain field that lowercases
 * input and checks availability with the server on each edit, and the header-image flow. That flow
 * offers remove, gallery or camera, handles the activity result and uploads the image. Two static
 * fields are shared across calls. BlogUrlPrefix is replaced by each availability response.
 * ImageCaptureOutputUri must be set by startCameraImagePickerActivity before
 * handleBlogHeaderImageUploadResult can pick up a camera photo. Header changes end by passing the
 * server's updated Blog to the caller's completion handler.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CheckBlogSubdomainIsAvailableResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectConnectedBlogDialog;

public class BlogController {

    /**
     * Replaced by the urlPrefix of every availability response, so it holds the value from the
     * latest check.
     */
    private static String BlogUrlPrefix = "https://blog.classroom.example/";
    /**
     * Content Uri the camera writes into. It is static so it survives between starting the camera
     * and receiving its result, and it is overwritten on each camera start.
     */
    private static Uri ImageCaptureOutputUri = null;

    /**
     * Renders the HTML snippet, with its bold and underline, into the button. Tapping anywhere on
     * the button opens the help article through Utils.openURL.
     */
    public static void configureBlogNameFooterButton(final Context context, Button button) {
        button.setText(Html.fromHtml("Student first names and profile icons will show with their posts. <b>Last names are never shown for students or parents.</b> <u>Learn More</u>"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openURL(context, "http://help.classroom.example/hc/en-us/articles/207037016");
            }
        });
    }

    /**
     * Runs an availability check after each edit and hands the outcome to the handler built in
     * configureBlogSubdomainEditText. The handler gets a response on success, and null on failure
     * or when the text equals the existing subdomain.
     */
    private static class BlogSubdomainTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Cancels the check started for the previous text before checking the new text. The
            // field is null only before the first check.
            if (mApiCallback != null) {
                mApiCallback.cancel();
            }

            doCheck(editable.toString());
        }

        private void doCheck(String subdomain) {
            // An empty field starts no check and calls no callback, so any error shown for the
            // previous text stays.
            if (subdomain.length() == 0) {
                return;
            }

            // Keeping the blog's current subdomain needs no server check. The handler sees the
            // null with the existing subdomain in the field and clears any error.
            if (mExistingSubdomain != null && mExistingSubdomain.equals(subdomain)) {
                mCallback.apply(null);
                return;
            }

            mApiCallback = new NetworkAdaptor.APICallback<CheckBlogSubdomainIsAvailableResponse>() {
                @Override
                public void success(CheckBlogSubdomainIsAvailableResponse checkBlogSubdomainIsAvailableResponse) {
                    mCallback.apply(checkBlogSubdomainIsAvailableResponse);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    mCallback.apply(null);
                }
            };
            NetworkAdaptor.checkBlogSubdomainIsAvailable(subdomain, mApiCallback);
        }

        private BlogSubdomainTextWatcher(String existingSubdomain,
                                         Function<CheckBlogSubdomainIsAvailableResponse, Void> callback) {
            mCallback = callback;
            mExistingSubdomain = existingSubdomain;
        }

        /**
         * Callback of the latest check. It is replaced on every non-empty edit that differs from
         * the existing subdomain.
         */
        private NetworkAdaptor.APICallback<CheckBlogSubdomainIsAvailableResponse> mApiCallback;
        private Function<CheckBlogSubdomainIsAvailableResponse, Void> mCallback;
        private String mExistingSubdomain;
    }

    /**
     * The watcher sees the text only after the filter has lowercased it. The prefix view is filled
     * once here from the current BlogUrlPrefix. Later responses update the field but not this
     * view.
     */
    public static void configureBlogSubdomainEditText(final EditText subdomainEditText, TextView urlPrefixView, String existingSubdomain) {
        subdomainEditText.setAllCaps(false);
        // Asks the keyboard not to offer suggestions for the subdomain.
        subdomainEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        subdomainEditText.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isUpperCase(source.charAt(i))) {
                        // Lowercase the inserted text, keeping its spans
                        char[] v = new char[end - start];
                        TextUtils.getChars(source, start, end, v, 0);
                        String lowerStr = new String(v).toLowerCase();

                        // Spanned input keeps its spans, which are copied onto the lowercased copy
                        // at the same offsets. Plain input is returned as a String.
                        if (source instanceof Spanned) {
                            SpannableString result = new SpannableString(lowerStr);
                            TextUtils.copySpansFrom((Spanned) source, start, end, null, result, 0);
                            return result;
                        } else {
                            return lowerStr;
                        }
                    }
                }

                return null;
            }
        } } );

        Function<CheckBlogSubdomainIsAvailableResponse, Void> availabilityHandler = new Function<CheckBlogSubdomainIsAvailableResponse, Void>() {
            @Override
            public Void apply(CheckBlogSubdomainIsAvailableResponse couldBeVoid) {
                // Null covers both a failed request and the unchanged-subdomain case. The error is
                // cleared only when the field still matches the existing subdomain, so a failed
                // check on new text leaves the previous error in place.
                if (couldBeVoid == null) {
                    if (existingSubdomain != null && existingSubdomain.equals(subdomainEditText.getText().toString())) {
                        subdomainEditText.setError(null);
                    }
                    return null;
                }

                CheckBlogSubdomainIsAvailableResponse response = couldBeVoid;
                if (response.available) {
                    subdomainEditText.setError(null);
                } else {
                    subdomainEditText.setError(response.message);
                }

                // Stored even when the subdomain is unavailable. Nothing here refreshes
                // urlPrefixView, so the new prefix is seen only through later getBlogUrlPrefix
                // calls.
                BlogUrlPrefix = response.urlPrefix;
                return null;
            }
        };

        BlogSubdomainTextWatcher watcher = new BlogSubdomainTextWatcher(existingSubdomain,
                availabilityHandler);
        subdomainEditText.addTextChangedListener(watcher);
        urlPrefixView.setText(getBlogUrlPrefix());
    }

    public static String getBlogUrlPrefix() {
        return BlogUrlPrefix;
    }

    /**
     * Returns true when it found an image and started loading it, and false otherwise, so the
     * caller can treat the result as not handled. A gallery result needs non-null data with a Uri
     * and does not check resultCode. A camera result needs RESULT_OK and the Uri saved by
     * startCameraImagePickerActivity; for example, a cancelled camera shot returns false and
     * uploads nothing.
     */
    public static boolean handleBlogHeaderImageUploadResult(int requestCode, int resultCode, Intent data, final Context context, final Blog blog, final Function<Blog, Void> completionHandler) {
        Uri selectedImageUri = null;
        if(requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY && data != null && data.getData() != null) {
            selectedImageUri = data.getData();
        } else if(requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA) {
            if(resultCode == Activity.RESULT_OK && ImageCaptureOutputUri != null) {
                selectedImageUri = ImageCaptureOutputUri;
            }
        }

        if(selectedImageUri != null) {
            // Decodes the chosen Uri into a Bitmap asynchronously. Success continues to
            // uploadHeaderImage, failure shows the reason, and cancellation does nothing.
            ImageLoader.getInstance().loadImage(selectedImageUri.toString(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    DialogUtils.showErrorMessage(context, "Failed to load the image. Please try again. " + failReason.toString());
                }

                @Override
                public void onLoadingComplete(String s, View view, final Bitmap loadedImage) {
                    uploadHeaderImage(loadedImage, context, blog, completionHandler);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

            return true;
        }

        return false;
    }

    /**
     * Asks the server to clear the header by setting remove_header_image to "1", then hands the
     * returned Blog to the completion handler. The loading dialog is dismissed on both outcomes.
     */
    private static void removeHeaderImage(final Context context, final Blog blog, final Function<Blog, Void> completionHandler) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(context, "Removing...", null);
        NetworkAdaptor.updateBlogSettings(blog.blogId, "remove_header_image", "1", new NetworkAdaptor.APICallback<BlogResponse>() {

            @Override
            public void success(BlogResponse blogResponse) {
                loadingDialog.dismiss();
                completionHandler.apply(blogResponse.blog);
                Toast.makeText(context, "Header image has been removed.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(context, error);
            }
        });

    }

    /**
     * A tapped blog whose id matches the class's own blog switches the feed back to the class
     * blog. Any other blog becomes the active connected blog, and a view ping is sent with a null
     * callback.
     */
    public static void showConnectedBlogDialog(final MCClass mcClass, final Activity activity) {
        SelectConnectedBlogDialog dialog = new SelectConnectedBlogDialog(mcClass, activity, new SelectConnectedBlogDialog.SelectConnectedBlogDialogCallbacks() {
            @Override
            public void onSelectConnectedBlogDialogDidTapBlog(Dialog dialog1, Blog blog) {
                dialog1.dismiss();
                FeedFilters feedFilters = Session.getInstance().getFeedFilters();
                if (blog.blogId.equals(feedFilters.getClassObject().blogId)) {

                    feedFilters.setClassBlogFeed();
                }
                else {

                    // The blog id sent in the ping below is read from the filters after this call,
                    // not from the tapped blog.
                    feedFilters.setActiveConnectedBlog(blog);

                    //Log the blog being viewed
                    NetworkAdaptor.pingBlog(feedFilters.getClassObject().classId, feedFilters.getBlogId(), null);
                }
            }
        });

        dialog.show();
    }

    /**
     * Inserts an empty MediaStore entry to get a Uri for the camera to write into. It keeps that
     * Uri for the later result and starts the camera under the request code that
     * handleBlogHeaderImageUploadResult checks.
     */
    public static void startCameraImagePickerActivity(Activity activity){
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //Create a new Uri for this action.
        ImageCaptureOutputUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImageCaptureOutputUri);

        activity.startActivityForResult(takePhotoIntent, Constants.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA);
    }

    /**
     * Builds a choice dialog in which Remove Image appears only when the blog has a header image
     * URL. Each option's request code matches a branch of handleBlogHeaderImageUploadResult, which
     * the activity must call from its result callback. The camera option passes the camera start
     * as the callback of the permission request.
     */
    public static void uploadBlogHeaderImage(final Activity context, final Blog blog, final Function<Blog, Void> completionHandler) {
        Preconditions.checkArgument(context != null);
        AlertDialogBuilder alertDialog = new AlertDialogBuilder(context);
        alertDialog.setTitle("Blog Header Image");
        if (blog.headerImageUrl != null) {
            alertDialog.addButton("Remove Image", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeHeaderImage(context, blog, completionHandler);
                }
            });
        }
        alertDialog.addButton("Upload From Gallery", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent photoGalleryIntent = new Intent();
                photoGalleryIntent.setType("image/*");
                photoGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);

                if(context != null) {
                    context.startActivityForResult(Intent.createChooser(photoGalleryIntent, "Select Header Image"), Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY);
                }
            }
        });
        alertDialog.addButton(context.getString(R.string.title_camera_take_photo),
                v -> AppPermissionsUtils.requestCameraPermission(context, () -> startCameraImagePickerActivity(context)));
        alertDialog.show();
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 and Base64-encodes it on a new thread, keeping
     * that work off the calling thread. Base64.DEFAULT wraps lines every 76 characters. On success
     * the loading dialog is dismissed, a toast is shown and the updated Blog goes to the
     * completion handler; on failure the dialog is dismissed and the API error is shown.
     */
    private static void uploadHeaderImage(final Bitmap loadedImage, final Context context, final Blog blog, final Function<Blog, Void> completionHandler) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(context, "Uploading...", null);

        Thread thread = new Thread() {
            @Override
            public void run() {

                //Upload image
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                loadedImage.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                String base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

                NetworkAdaptor.updateBlogHeaderPhoto(blog.blogId, base64Image, new NetworkAdaptor.APICallback<BlogResponse>() {
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        loadingDialog.dismiss();
                        DialogUtils.showApiError(context, error);
                    }

                    @Override
                    public void success(BlogResponse blogResponse) {
                        loadingDialog.dismiss();
                        Toast.makeText(context, "Header image has been updated.", Toast.LENGTH_SHORT).show();
                        completionHandler.apply(blogResponse.blog);
                    }
                });

            }
        };

        thread.start();
    }
}
