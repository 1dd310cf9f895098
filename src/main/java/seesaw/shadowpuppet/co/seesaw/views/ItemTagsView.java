package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.views.FlowLayout.FlowLayout;

public class ItemTagsView extends FlowLayout {

    private final Context mContext;
    private List<TextView> mTextViews = new LinkedList<>();

    {
       setupViews();
    }


    public ItemTagsView(Context context) {
        super(context);
        this.mContext = context;
    }

    public ItemTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public ItemTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    private void setupViews() {
        setOrientation(HORIZONTAL);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(3, 3, 3, 3);
        setLayoutParams(params);
    }

    /**
     * Call this before setTags on a reused view, because setTags only appends.
     */
    public void prepareForReuse() {
        removeAllViews();
        mTextViews.clear();
    }

    /**
     * Private teacher tags and predefined tags are skipped. If every tag is skipped, nothing is
     * added.
     */
    public void setTags(List<Tag> tags) {
        for (Tag tag : tags) {
            if (tag.isTeacherPrivateTag()) {
                continue;
            }

            if (tag.isPredefinedTag()) {
                continue;
            }

            TextView tagTextView = new TextView(getContext());
            tagTextView.setLayoutParams(new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tagTextView.setText(tag.tagName);
            tagTextView.setPadding(10, 5, 10, 5);
            tagTextView.setMaxLines(1);
            tagTextView.setTextColor(0xFFFFFFFF);
            tagTextView.setEllipsize(TextUtils.TruncateAt.END);
            // mContext is safe here because it is only read after construction. The size is in
            // pixels, so COMPLEX_UNIT_PX avoids scaling it twice.
            tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.folder_name_text_size));
            mTextViews.add(tagTextView);

            LinearLayout tagLayout = new LinearLayout(getContext());
            FlowLayout.LayoutParams tagLayoutParams = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tagLayoutParams.setMargins(5, 5, 5, 5);
            tagLayout.setLayoutParams(tagLayoutParams);
            tagLayout.setBackgroundResource(R.drawable.tags_rounded_corners);
            // The cast requires tags_rounded_corners to inflate to a GradientDrawable.
            GradientDrawable shapeDrawable = (GradientDrawable) tagLayout.getBackground();
            shapeDrawable.setColor(tag.getColor());
            tagLayout.addView(tagTextView);

            addView(tagLayout);
        }
    }
}
