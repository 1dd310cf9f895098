/*
 * A Gson-mapped theme record holding an id, a display name and a hex color, with field
 * initializers that give a default theme. The static helpers read the current theme from Session
 * and apply its color: setThemeToViews recolors view backgrounds, and updateThemeSettingBox shows
 * a color swatch and the theme name on a settings label. Themes compare equal by id alone.
 * ThemeChangeEvent carries the theme being switched to.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class AppTheme extends APIObject {
    private static final String DEFAULT_THEME_ID = "theme4";
    private static final String DEFAULT_THEME_NAME = "Ocean";
    private static final String DEFAULT_THEME_COLOR = "#337AB7";

    @SerializedName("theme_id")
    public String themeId = DEFAULT_THEME_ID;

    @SerializedName("name")
    public String name = DEFAULT_THEME_NAME;

    @SerializedName("color")
    public String colorString = DEFAULT_THEME_COLOR;

    public static void setThemeToViews(View... views) {
        AppTheme theme = Session.getInstance().getCurrentTheme();
        for (View view : views) {
            Drawable drawable = view.getBackground();
            // getCurrent resolves state-list backgrounds to their active drawable. A shape
            // background keeps its outline and only its fill changes, and any other background is
            // replaced with a flat color.
            if (drawable != null && drawable.getCurrent() instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawable.getCurrent();
                gradientDrawable.setColor(theme.getThemeColorValue());
                // Reset background to use the color
                view.setBackground(gradientDrawable);
            } else {
                view.setBackgroundColor(theme.getThemeColorValue());
            }
        }
    }

    public static void updateThemeSettingBox(TextView textView) {
        AppTheme theme = Session.getInstance().getCurrentTheme();
        // The cast requires the rounded-corner resource to resolve to a shape drawable.
        GradientDrawable currentTheme = (GradientDrawable) ContextCompat.getDrawable(textView
                .getContext(), R.drawable.rounded_corners_bg_small).getCurrent();
        currentTheme.setColor(theme.getThemeColorValue());
        // Places the theme color swatch at the end of the text
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, null, null, currentTheme, null);
        textView.setText(textView.getContext().getString(R.string.account_settings_theme_label,
                theme.name));
    }

    @Override
    @Nullable
    protected String id() {
        return themeId;
    }

    // Only compare themes via ID
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof AppTheme) {
            AppTheme appTheme = (AppTheme) obj;
            equal = themeId.equals(appTheme.themeId);
        }
        return equal;
    }

    public int getThemeColorValue() {
        // Color.parseColor accepts #RRGGBB or #AARRGGBB, so #337AB7 gives the opaque 0xFF337AB7;
        // it throws IllegalArgumentException on a string it cannot parse.
        return Color.parseColor(colorString);
    }

    public static class ThemeChangeEvent {
        private AppTheme mToTheme;
        public ThemeChangeEvent(AppTheme theme) {
            mToTheme = theme;
        }

        public AppTheme getToTheme() {
            return mToTheme;
        }
    }
}
