/*
 * Shows and changes a blog's password protection, folder visibility and comment settings, and lets
 * the password be viewed, copied or changed. The Blog is restored from saved state or fetched for
 * the session's class, then configureUI mirrors its flags into the checkboxes and shows the
 * password area only while protection is on. Every toggle and password change goes through
 * updateField, which inverts the matching checkbox, writes the new state into mBlog and sends that
 * one setting; a failure shows the error and runs an optional rollback. Turning protection on with
 * no stored password first asks for one in a dialog.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.EnterBlogPasswordDialog;
import me.drakeet.materialdialog.MaterialDialog;

public class BlogSettingsActivity extends BaseActivity {
    private View mProgressView;
    private View mContentView;
    private CheckBox mEnablePassword;
    private CheckBox mShowFolders;
    private CheckBox mShowComments;
    private View mPasswordArea;
    private Button mFooterButton;
    private Button mChangePasswordButton;

    /**
     * Working copy whose flags are written before each request is sent; it is put into the saved
     * state so a recreation skips the fetch.
     */
    private Blog mBlog;
    /**
     * Only the initial fetch callback is kept, so onDestroy cancels that request alone.
     */
    private NetworkAdaptor.APICallback<BlogResponse> mCallback;

    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView((R.layout.activity_blog_settings));

        mProgressView = findViewById(R.id.progress_view);
        mContentView = findViewById(R.id.content_view);
        mEnablePassword = (CheckBox)findViewById(R.id.password_toggle);
        mShowFolders = (CheckBox)findViewById(R.id.folders_visibility_toggle);
        mShowComments = (CheckBox)findViewById(R.id.comments_toggle);
        mPasswordArea = findViewById(R.id.password_area);
        mFooterButton = (Button)findViewById(R.id.footer_button);
        mChangePasswordButton = (Button)findViewById(R.id.change_password_button);

        // The footer button is configured once, whether or not the blog has loaded yet.
        BlogController.configureBlogNameFooterButton(this, mFooterButton);

        if (savedInstanceState != null) {
            mBlog = (Blog)savedInstanceState.getSerializable("mBlog");
        }

        // Either fetch (progress view stays until success) or draw the restored Blog at once.
        if (mBlog == null) {
            reloadBlog();
        } else {
            configureUI();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mBlog != null) {
            outState.putSerializable("mBlog", mBlog);
        }
    }

    /**
     * Fetches the blog of the class held by Session; on failure only an error dialog is shown,
     * leaving the progress view up.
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
                DialogUtils.showApiError(BlogSettingsActivity.this, err);
            }
        };

        NetworkAdaptor.getBlogInfo(thisClass.blogId, mCallback);
    }

    @Override
    public void onDestroy() {
        // Stops a pending fetch from calling configureUI after the activity is destroyed.
        if (mCallback != null) {
            mCallback.cancel();
        }

        super.onDestroy();
    }

    /**
     * Also called from updateField after a password toggle, so it must be safe to repeat; it
     * re-sets all three checkboxes from mBlog.
     */
    private void configureUI() {
        mProgressView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        mEnablePassword.setChecked(mBlog.passwordEnabled);
        mShowFolders.setChecked(mBlog.showFolders);
        mShowComments.setChecked(mBlog.commentsEnabled);

        if (mBlog.passwordEnabled) {
            mPasswordArea.setVisibility(View.VISIBLE);
        } else {
            mPasswordArea.setVisibility(View.GONE);
        }
    }

    public void didTapViewPassword (final View sender) {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle("Blog Password");
        // The password is shown as plain dialog text, taken from the local mBlog.
        dialog.setMessage(mBlog.password);

        dialog.setNegativeButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton("Copy to Clipboard", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is built from the blog name and the clip text is the password
                // itself.
                clipboard.setPrimaryClip(ClipData.newPlainText(String.format("Password for Seesaw Blog: %s", mBlog.name), mBlog.password));

                Toast.makeText(BlogSettingsActivity.this, "Your blog password copied to the clipboard.", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

    /**
     * An empty entry is refused with a toast and the dialog stays open. A valid one is applied to
     * mBlog and sent through the change-password branch of updateField; the dialog closes right
     * after sending, without waiting for the response.
     */
    public void didTapChangePassword(final View sender) {
        final EnterBlogPasswordDialog dialog = new EnterBlogPasswordDialog(this);

        dialog.setPositiveButton("Update Password", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = dialog.getPassword();

                if (password == null || password.length() == 0) {
                    Toast.makeText(BlogSettingsActivity.this, "Please enter a valid password", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Kept so the failure rollback can restore the password the blog had before.
                final String prevPassword = mBlog.password;
                mBlog.password = password;

                updateField(mChangePasswordButton, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void input) {
                        mBlog.password = prevPassword;
                        return null;
                    }
                });

                dialog.dismiss();
            }
        });

        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void onPasswordToggleChanged(View v) {
        // The updated value has not been sent to the server yet, so mBlog.passwordEnabled is still in the old state.
        if (mBlog.passwordEnabled) {
            // Turning protection off needs no password, so the change is sent directly.
            updateField(mEnablePassword);
        } else {
            // if we do not have a password, we need ask for one
            if (mBlog.password == null || mBlog.password.length() == 0) {
                final EnterBlogPasswordDialog dialog = new EnterBlogPasswordDialog(this);

                dialog.setPositiveButton("Set Password", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = dialog.getPassword();

                        if (password == null || password.length() == 0) {
                            Toast.makeText(BlogSettingsActivity.this, "Please enter a valid password", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Set before updateField so the password goes out with the enabling
                        // request; the rollback puts it back to null because there was none
                        // before.
                        mBlog.password = password;
                        updateField(mEnablePassword, new Function<Void, Void>() {
                            @Override
                            public Void apply(Void input) {
                                mBlog.password = null;
                                return null;
                            }
                        });
                        dialog.dismiss();
                    }
                });

                // Cancelling leaves everything untouched, since updateField never ran.
                dialog.setNegativeButton("Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } else {
                // A stored password exists, so protection is enabled with it without asking.
                updateField(mEnablePassword);
            }
        }
    }

    public void onShowFoldersToggleChanged(View v) {
        updateField(mShowFolders);
    }

    public void onCommentsToggleChanged(View v) {
        updateField(mShowComments);
    }

    /**
     * The branch is chosen by comparing targetView by identity against the four views; any other
     * view sends nothing. Boolean settings are sent as "1" or "0", for example a now-checked
     * comments box sends comments_enabled "1".
     */
    private void updateField(View targetView, final Function<Void, Void> failureCallback) {
        NetworkAdaptor.APICallback<BlogResponse> callback = new NetworkAdaptor.APICallback<BlogResponse>() {
            @Override
            public void success(BlogResponse blogResponse) {
            }

            @Override
            public void failure(NetworkAdaptor.Error err) {
                DialogUtils.showApiError(BlogSettingsActivity.this, err);
                if (failureCallback != null) {
                    failureCallback.apply(null);
                }
            }
        };

        if (targetView == mShowFolders) {
            // The checkbox is inverted first and mBlog then reads its new state, so checkbox and
            // mBlog agree before the request goes out.
            mShowFolders.setChecked(!mShowFolders.isChecked());

            mBlog.showFolders = mShowFolders.isChecked();
            NetworkAdaptor.updateBlogSettings(mBlog.blogId, "show_folders", mBlog.showFolders ? "1" : "0", callback);
        } else if (targetView == mShowComments) {
            mShowComments.setChecked(!mShowComments.isChecked());

            mBlog.commentsEnabled = mShowComments.isChecked();
            NetworkAdaptor.updateBlogSettings(mBlog.blogId, "comments_enabled", mBlog.commentsEnabled ? "1" : "0", callback);
        } else if (targetView == mEnablePassword) {
            mEnablePassword.setChecked(!mEnablePassword.isChecked());

            mBlog.passwordEnabled = mEnablePassword.isChecked();
            // Redraws so the password area appears or disappears with the new flag.
            configureUI();

            // Enabling sends the flag and the password in one request; disabling sends only the
            // flag, and mBlog.password stays set locally.
            if (mBlog.passwordEnabled) {
                NetworkAdaptor.updateBlogSettings(
                        mBlog.blogId,
                        "password_enabled", mBlog.passwordEnabled ? "1" : "0",
                        "password", mBlog.password,
                        callback
                );
            } else {
                NetworkAdaptor.updateBlogSettings(mBlog.blogId, "password_enabled", "0", callback);
            }
        } else if (targetView == mChangePasswordButton) {
            // No checkbox is involved; the caller has already put the new password into mBlog.
            NetworkAdaptor.updateBlogSettings(mBlog.blogId, "password", mBlog.password, callback);
        }
    }

    /**
     * Same as the two-argument form with no rollback on failure, used by the plain toggles.
     */
    private void updateField(View targetView) {
        updateField(targetView, null);
    }
}
