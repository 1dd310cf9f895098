package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class ClassIconPickerAdapter extends BaseGridAdapter<PredefinedIcon> {

    public ClassIconPickerAdapter(Context context, OnItemSelectedListener<PredefinedIcon> listener, ArrayList<PredefinedIcon> data, PredefinedIcon currentItem) {
        super(context, listener, data, currentItem);
    }

    @Override
    public void onBindViewHolder(BaseGridAdapter.ItemViewHolder holder, int position) {
        PredefinedIcon icon = getData().get(position);
        Drawable backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.rounded_corners_bg);
        int[] state = new int[]{getCurrentItem().iconId.equals(icon.iconId) ? android.R.attr.state_selected : 0};

        backgroundDrawable.setState(state);
        GradientDrawable styledDrawable = (GradientDrawable) backgroundDrawable.getCurrent();
        styledDrawable.setColor(Session.getInstance().getCurrentTheme().getThemeColorValue());
        holder.mImageView.setBackground(styledDrawable);

        ImageUtils.loadImageFromUri(getContext(), icon.getCurrentIconUrl(), holder.mImageView);
    }
}
