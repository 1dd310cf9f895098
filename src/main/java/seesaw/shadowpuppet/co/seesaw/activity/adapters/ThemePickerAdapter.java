/*
 * Shows each theme as a rounded swatch filled with its color in a grid, marking the current theme
 * as selected.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class ThemePickerAdapter extends BaseGridAdapter<AppTheme> {

    public ThemePickerAdapter(Context context, OnItemSelectedListener<AppTheme> onItemSelectedListener,
                              ArrayList<AppTheme> data, AppTheme currentItem) {
        super(context, onItemSelectedListener, data, currentItem);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder viewHolder, int position) {
        AppTheme theme = getData().get(position);
        setColor(viewHolder.mImageView, theme);
    }

    private void setColor(ImageView view, AppTheme theme) {
        Drawable roundBackground = ContextCompat.getDrawable(getContext(), R.drawable.rounded_corners_bg);
        // When the theme id matches the current item the array holds state_selected, otherwise 0,
        // which is no state attribute, so the drawable takes its unselected look.
        roundBackground.setState(new int[] {android.R.attr.state_selected *
                (getCurrentItem().themeId.equals(theme.themeId) ? 1 : 0)});

        // getCurrent() returns the child drawable picked for that state; the cast requires it to
        // be a GradientDrawable.
        GradientDrawable shapeDrawable = (GradientDrawable)roundBackground.getCurrent();
        shapeDrawable.setColor(theme.getThemeColorValue());
        view.setBackground(shapeDrawable);
    }
}
