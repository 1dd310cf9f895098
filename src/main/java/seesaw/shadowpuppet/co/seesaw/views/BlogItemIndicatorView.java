/*
 * Shows a banner whose text and background say whether an item is published to the blog or still
 * pending approval; it starts in the published state.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

public class BlogItemIndicatorView extends RelativeLayout {

    private View mRootView;
    private TextView mTextView;

    /**
     * Inflating with this view as root attaches the layout's children to it, so the lookups below
     * find them; setIsApproved must come after them because it writes to both.
     */
    public BlogItemIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.blog_item_view,this);
        mTextView = findViewById(R.id.blog_text);
        mRootView = findViewById(R.id.blog_indicator_root_view);
        setIsApproved(true);
    }


    /**
     * Each call replaces both the text and the background, so the last call wins.
     */
    public void setIsApproved(boolean isApproved) {
        if (isApproved) {
            mTextView.setText("Published to Blog");
            mRootView.setBackgroundResource(R.drawable.blog_item_background);
        } else {
            mTextView.setText("Publish to Blog - Pending Approval");
            mRootView.setBackgroundResource(R.drawable.blog_item_pending_approval_background);
        }
    }
}
