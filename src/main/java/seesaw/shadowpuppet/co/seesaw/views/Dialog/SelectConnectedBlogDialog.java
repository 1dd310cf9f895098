/*
 * Loads the blogs connected to a class and lets the user pick one. The constructor starts the
 * request. While it runs, a progress view replaces the list. On success, the rows are built in
 * this order: a "Your Blog" header, the response's own blog, a "Connected Blogs" header, then each
 * connected blog. The row whose blog id matches the session feed filter is checked and scrolled
 * into view. Tapping a blog row hands that blog to the callback. Dismissing the dialog cancels any
 * pending request.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SelectConnectedBlogAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SelectConnectedBlogAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.ListConnectedBlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class SelectConnectedBlogDialog extends BaseDialog
        implements AdapterView.OnItemClickListener {
    public interface SelectConnectedBlogDialogCallbacks {
        void onSelectConnectedBlogDialogDidTapBlog(Dialog dialog, Blog blog);
    }

    private SelectConnectedBlogDialogCallbacks mCallbacks;
    private PinnedSectionListView mListView;
    private View mProgressView;
    private MCClass mClassObject;
    /**
     * The one outstanding request; it is kept so that a reload or dismiss can cancel it before a
     * late response touches the views.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private TextView mTextView;

    public SelectConnectedBlogDialog(MCClass classObject, Activity a,
                                     SelectConnectedBlogDialogCallbacks callbacks) {
        super(a);

        setContentView(R.layout.dialog_select_connected_blog);
        setCanceledOnTouchOutside(true);
        setTitle("Select Blog");

        mCallbacks = callbacks;
        mClassObject = classObject;

        mProgressView = findViewById(R.id.progress_view);
        mListView = (PinnedSectionListView)findViewById(R.id.list_view);
        mTextView = (TextView)findViewById(R.id.empty_message_label);

        reloadConnectedBlogs();
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void dismiss() {
        // The request is cancelled after the dialog closes, so a response still in flight does not
        // update a dismissed dialog.
        super.dismiss();

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SelectConnectedBlogAdapterRowData rowData =
                (SelectConnectedBlogAdapterRowData) parent.getItemAtPosition(position);
        // Header rows fall through the switch untouched; only BLOG rows reach the callback.
        switch (rowData.type) {
            case BLOG:
                mCallbacks.onSelectConnectedBlogDialogDidTapBlog(this, rowData.blog);
                break;
        }
    }

    private void didLoadConnectedBlogs(ListConnectedBlogResponse response) {
        mProgressView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        // With no connected blogs, only the empty label is shown and no adapter is set, so the
        // user's own blog is not listed either.
        if (response.blogs.isEmpty()) {
            updateEmptyLabel(response.blogs.objects);
        } else {
            List<SelectConnectedBlogAdapterRowData> rowDataList = new ArrayList<>();
            rowDataList.add(new SelectConnectedBlogAdapterRowData("Your Blog"));
            rowDataList.add(new SelectConnectedBlogAdapterRowData(response.blog));

            rowDataList.add(new SelectConnectedBlogAdapterRowData("Connected Blogs"));

            for (Blog blog : response.blogs.objects) {
                rowDataList.add(new SelectConnectedBlogAdapterRowData(blog));
            }

            mListView.setAdapter(new SelectConnectedBlogAdapter(getContext(), rowDataList));

            updateRowSelection(true);
        }
    }

    private void reloadConnectedBlogs() {
        mProgressView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        // Cancelling first means at most one request can deliver into this dialog.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        mApiCallback = new NetworkAdaptor.APICallback<ListConnectedBlogResponse>() {
            @Override
            public void success(ListConnectedBlogResponse response) {
                didLoadConnectedBlogs(response);
            }
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getContext(), error);
            }
        };
        NetworkAdaptor.getConnectedBlogs(
                mClassObject.classId,
                mApiCallback);
    }

    private void updateEmptyLabel(List<Blog> blogList) {
        if (blogList.isEmpty()) {
            mTextView.setVisibility(View.VISIBLE);
        }
        else {
            mTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Update selection to reflect current FeedFilter settings.
     * If no matching Blog is found, then no selection will be made.
     * Otherwise, the appropriate row will be checked.
     *
     * @param scroll If true, also scroll the list such that the
     *               selected item is near the top of the list.
     */
    private void updateRowSelection(boolean scroll) {
        // Stays -1 when no row matches, which ends the method without checking anything.
        int position = -1;

        FeedFilters filters = Session.getInstance().getFeedFilters();
        SelectConnectedBlogAdapter adapter = (SelectConnectedBlogAdapter) mListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SelectConnectedBlogAdapterRowData data =
                    (SelectConnectedBlogAdapterRowData) adapter.getItem(i);
            // Header rows are skipped by type. For example, with rows [header, own blog, header,
            // A, B] and a filter blog id equal to B's, position becomes 4.
            if ((data.type == SelectConnectedBlogAdapterRowData.Type.BLOG)
                    && (data.blog.blogId.equals(filters.getBlogId()))) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            return;
        }
        mListView.setItemChecked(position, true);
        if (scroll) {
            // On Lollipop and later, the row is placed 200 pixels below the top. Older versions
            // jump to the row, then nudge by one item after layout through a posted runnable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mListView.setSelectionFromTop(position, 200);
            } else {
                mListView.setSelection(position);
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.smoothScrollByOffset(-1);
                    }
                });
            }
        }
    }
}
