/*
 * Lists the blogs connected to the current class, lets the user start the connect flow, and
 * removes a blog after confirmation. The list comes from NetworkAdaptor.getConnectedBlogs, is kept
 * in mResponse, is saved across recreation and is redrawn by didLoadBlogs. Pull-to-refresh,
 * onCreate and a RESULT_OK returned from the connect flow all go through reloadBlogs. Each reload
 * cancels the previous callback, so only the latest list request delivers. Removal updates the
 * adapter and mResponse in place instead of reloading.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ManageConnectedBlogsAdapter;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ListConnectedBlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ListView;
import me.drakeet.materialdialog.MaterialDialog;

public class ConnectedBlogsActivity extends BaseActivity implements ManageConnectedBlogsAdapter.ManageConnectedBlogsAdapterCallback {

    // Constants
    private static final int REQUEST_CODE_CONNECT_BLOG_FLOW = 136;

    // Callbacks
    private NetworkAdaptor.APICallback mApiCallback;
    
    // Model
    private ListConnectedBlogResponse mResponse;
    
    // Views
    private ListView mListView;
    private TextView mTextView;
    private View mProgressView;
    private PtrFrameLayout mPtrFrameLayout;
    
    @Override
    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_blogs);

        // Views
        mProgressView = findViewById(R.id.progress_view);
        mTextView = (TextView) findViewById(R.id.empty_message_label);
        mListView = (ListView) findViewById(R.id.list_view);
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        // Setup views
        PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout input) {
                // A pull keeps the list visible and relies on the pull indicator instead of the
                // full-screen progress view.
                reloadBlogs(false);
                return null;
            }
        });
        
        // Restore state
        if (savedInstanceState != null) {
            mResponse = (ListConnectedBlogResponse) savedInstanceState.getSerializable("mResponse");
        }
        
        // With saved data, the cached list is drawn at once and a quiet refresh runs behind it.
        // Without saved data, the progress view covers the screen until the first answer. For
        // example, after a rotation mResponse is restored, so reloadBlogs(false) runs and
        // didLoadBlogs shows the old list.
        boolean shouldDisplayProgressView = mResponse == null;
        reloadBlogs(shouldDisplayProgressView);
        if (!shouldDisplayProgressView) {
            didLoadBlogs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_CONNECT_BLOG_FLOW && resultCode == RESULT_OK) {
            // A new blog was connected, so the list is fetched again with the progress view
            // showing.
            reloadBlogs(true);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before the first answer arrives, so a recreation at that point loads
        // from scratch.
        if (mResponse != null) {
            outState.putSerializable("mResponse", mResponse);
        }
    }

    private void reloadBlogs(boolean shouldStartProgress) {
        if (shouldStartProgress) {
            mProgressView.setVisibility(View.VISIBLE);
            // The list container is hidden while the progress view shows; both the success and
            // failure paths swap them back.
            mPtrFrameLayout.setVisibility(View.GONE);
        }

        if (mApiCallback != null) {
            // Cancelling keeps a slower, older answer from overwriting a newer one.
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<ListConnectedBlogResponse>() {
            @Override
            public void success(ListConnectedBlogResponse response) {
                mResponse = response;
                didLoadBlogs();
            }

            @Override
            public void failure(NetworkAdaptor.Error e) {
                DialogUtils.showApiError(ConnectedBlogsActivity.this, e);
                // On failure, any earlier list stays in the adapter; only the views are restored
                // and the pull indicator is stopped.
                mProgressView.setVisibility(View.GONE);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                mPtrFrameLayout.refreshComplete();
            }
        };
        NetworkAdaptor.getConnectedBlogs(Session.getInstance().getClassObject().classId, mApiCallback);
    }

    private void didLoadBlogs() {
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.setVisibility(View.VISIBLE);
        mPtrFrameLayout.refreshComplete();

        // A fresh adapter is built from the response each time, so the list on screen matches
        // mResponse.
        List<Blog> blogs = mResponse.blogs.objects;
        updateEmptyLabel(blogs);
        mListView.setAdapter(new ManageConnectedBlogsAdapter(this, blogs, this));
    }

    private void updateEmptyLabel(List<Blog> blogs) {
        if (blogs.isEmpty()) {
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }

    public void didTapConnectToBlog(View view) {
        Intent intent = new Intent(this, ConnectBlogEnterDomainActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CONNECT_BLOG_FLOW);
    }

    @Override
    public void onManageConnectedBlogsAdapterDidTapRemove(final Blog blog) {
        // Show alert to confirm
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle("Remove " + blog.name);
        dialog.setMessage("Your students will not longer be able to access this blog.");

        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton("Remove", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The confirm dialog is closed before the request starts, so the loading dialog
                // takes its place.
                performDeleteConnectedBlog(blog);
            }
        });

        dialog.show();
    }

    private void performDeleteConnectedBlog(final Blog blog) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Removing Blog...", null);
        // Not cancellable, so the user cannot act on the list while the remove request runs.
        loadingDialog.setCancellable(false);
        loadingDialog.show();

        NetworkAdaptor.removeConnectedBlog(Session.getInstance().getClassObject().classId, blog.blogId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                loadingDialog.dismiss();
                Toast.makeText(ConnectedBlogsActivity.this, blog.name + " has been disconnected from the class.", Toast.LENGTH_SHORT).show();
                ((ManageConnectedBlogsAdapter)mListView.getAdapter()).remove(blog);
                mResponse.blogs.removeObject(blog);
                updateEmptyLabel(mResponse.blogs.objects);
            }

            @Override
            public void failure(NetworkAdaptor.Error e) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ConnectedBlogsActivity.this, e);
            }
        });
    }
}
