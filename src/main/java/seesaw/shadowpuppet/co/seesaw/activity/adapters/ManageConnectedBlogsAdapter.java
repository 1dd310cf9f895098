/*
 * Lists connected blogs, one row each with name, optional description, header image and a remove
 * button. getView recycles rows through a ViewHolder, resets the previous row's image in
 * prepareForReuse, fills the fields from the Blog at that position, and forwards remove taps with
 * that Blog to the ManageConnectedBlogsAdapterCallback.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class ManageConnectedBlogsAdapter extends ArrayAdapter<Blog> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private ManageConnectedBlogsAdapterCallback mCallback;
    private DisplayImageOptions mBlogHeaderOptions;

    public interface ManageConnectedBlogsAdapterCallback {
        /**
         * Called when the remove button of a blog row is tapped.
         */
        void onManageConnectedBlogsAdapterDidTapRemove(Blog blog);
    }

    public ManageConnectedBlogsAdapter(Context context, List<Blog> blogs, ManageConnectedBlogsAdapterCallback callback) {
        // Resource id 0 is never used, because getView inflates its own row layout.
        super(context, 0, blogs);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mCallback = callback;

        // Header images are cached in memory and on disk.
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.cacheInMemory(true);
        options.cacheOnDisk(true);

        mBlogHeaderOptions = options.build();
    }

    static class ViewHolder {

        TextView nameLabel;
        TextView descriptionLabel;
        ImageView imageView;
        View imageViewWrapper;
        Button deleteButton;

        /**
         * Stops a pending header load and clears the old image, so a recycled row does not keep
         * the previous blog's header; this matters because a blog without a header URL starts no
         * new load.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
            descriptionLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {

        ViewHolder viewHolder;
        if(null == currentView) {
            currentView = mLayoutInflater.inflate(R.layout.manage_connected_blog_row_layout, null);

            viewHolder = new ViewHolder();
            viewHolder.nameLabel = (TextView) currentView.findViewById(R.id.name_label);
            viewHolder.descriptionLabel = (TextView) currentView.findViewById(R.id.description_label);
            viewHolder.imageView = (ImageView) currentView.findViewById(R.id.header_image_view);
            viewHolder.imageViewWrapper = currentView.findViewById(R.id.header_image_view_wrapper);
            viewHolder.deleteButton = (Button) currentView.findViewById(R.id.delete_button);

            currentView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) currentView.getTag();
        }

        viewHolder.prepareForReuse();

        final Blog blog = getItem(position);

        viewHolder.nameLabel.setText(blog.name);
        viewHolder.descriptionLabel.setText(blog.description);

        // An empty description hides the label instead of leaving an empty text view in the row.
        if(StringUtils.isEmpty(blog.description)) {
            viewHolder.descriptionLabel.setVisibility(View.GONE);
        } else {
            viewHolder.descriptionLabel.setVisibility(View.VISIBLE);
        }

        // With no URL the image stays blank, as cleared by prepareForReuse.
        if(null != blog.headerImageUrl) {
            ImageLoader.getInstance().displayImage(blog.headerImageUrl, viewHolder.imageView, mBlogHeaderOptions);
        }

        // Captures this row's blog, so the callback gets the blog that was bound when the tap
        // happens.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onManageConnectedBlogsAdapterDidTapRemove(blog);
            }
        });
        return currentView;
    }
}
