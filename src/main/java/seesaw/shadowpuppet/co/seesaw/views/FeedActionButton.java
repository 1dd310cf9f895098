/*
 * Clickable button made of an icon and an optional label, inflated from a layout and set up from
 * the standard android text and src attributes on its XML tag. Setters let callers replace or tint
 * the icon later.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class FeedActionButton extends RelativeLayout {

    private ImageView mImageView;
    private TextView mTextView;
    private Context mContext;

    public FeedActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.feed_action_button, this);

        mImageView = findViewById(R.id.button_image_view);
        mTextView = findViewById(R.id.button_text_view);

        // The layout is made clickable so the whole compound view receives taps and click
        // listeners.
        this.setClickable(true);

        // Index 0 of the returned array is the text attribute, matching its position in the
        // requested attribute list.
        TypedArray feedActionButtonAttrs = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.src});
        CharSequence labelText = feedActionButtonAttrs.getText(0);
        // An empty or missing label hides the text view entirely, so an icon-only button shows no
        // blank text area.
        if (StringUtils.isEmpty(labelText)) {
            mTextView.setVisibility(GONE);
        } else {
            mTextView.setVisibility(VISIBLE);
            mTextView.setText(labelText);
        }

        // The icon is read as a raw resource id from the android namespace; -1 means the attribute
        // is absent, and the layout's own image stays.
        int imageResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android","src", -1);
        if (imageResource != -1) {
            Drawable imageDrawable = context.getResources().getDrawable(imageResource);
            mImageView.setImageDrawable(imageDrawable);
        }
        feedActionButtonAttrs.recycle();
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setImageViewResource(@DrawableRes int resId) {
        mImageView.setImageResource(resId);
    }

    /**
     * SRC_IN keeps the icon's shape and replaces its colors with the resolved color.
     */
    public void setImageTint(@ColorRes int colorResId) {
        mImageView.setColorFilter(ContextCompat.getColor(mContext, colorResId), PorterDuff.Mode.SRC_IN);
    }
}
