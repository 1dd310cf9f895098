/*
 * Static UI helpers: adding and removing an indeterminate progress view, showing and hiding the
 * soft keyboard, dimming an activity through the decor view's overlay, flashing a highlight
 * background, reading the display size, giving a popup elevation, and resizing SearchView query
 * text. The display and dismiss progress helpers share the returned View: callers keep it and pass
 * it back to dismissIndeterminateProgressBar, which removes it from whatever parent it was added
 * to.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.google.common.base.Preconditions;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class ViewUtils {

    /**
     * LOLLIPOP is API 21, so elevation is only set on API 22 and above; older devices get a
     * transparent background instead.
     */
    public static void addElevationToPopupWindowAPI22Plus(Context context, PopupWindow popupWindow, int dp) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(DimensionUtils.dpToPixels(context, dp));
        } else {
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Does nothing for a null or already detached view, so calling it twice is harmless.
     */
    public static void dismissIndeterminateProgressBar(View progressView) {
        if (progressView != null) {
            ViewGroup parent = (ViewGroup) progressView.getParent();
            if (parent != null) {
                parent.removeView(progressView);
            }
        }
    }

    public static void dismissSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The parent is passed so the layout's params resolve, but attachToRoot is false and the view
     * is added explicitly, so the progress view itself is returned rather than the parent.
     */
    public static View displayIndeterminateProgressBar(ViewGroup view) {
        View progressView = LayoutInflater.from(view.getContext()).inflate(R.layout.view_indeterminate_progress, view, false);
        view.addView(progressView);

        return progressView;
    }

    public static View displayIndeterminateProgressBar(Activity activity) {
        return displayIndeterminateProgressBar(activity, R.layout.view_indeterminate_progress);
    }

    /**
     * With a null root the attach flag has no effect, and the MATCH_PARENT params given to
     * addContentView make the view cover the activity's content.
     */
    public static View displayIndeterminateProgressBar(Activity activity, int layoutId) {
        // Inflate the progress view.
        View progressView = LayoutInflater.from(activity).inflate(layoutId, null, true);
        activity.addContentView(progressView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        return progressView;
    }

    public static Size getDisplayDimensions(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Size displaySize = new Size(width, height);
        Log.d("ViewUtils", "getDisplayDimensions: " + width + ", " + height);

        return displaySize;
    }

    /**
     * Timeline: the background fades from transparent to the highlight color over 500 ms, reverses
     * at 1000 ms over 500 ms, and the original background is restored at 1600 ms. Any background
     * set in between is overwritten. new Handler() uses the calling thread's Looper, so this must
     * be called on a thread that has one.
     */
    public static void highlightView(final View view) {
        Preconditions.checkNotNull(view);
        final Drawable oldBackground = view.getBackground();
        ColorDrawable[] color = {new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(view.getContext().getResources().getColor(R.color.view_highlight_color))};
        final TransitionDrawable trans = new TransitionDrawable(color);
        view.setBackground(trans);
        trans.startTransition(500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                trans.reverseTransition(500);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setBackground(oldBackground);
                    }
                }, 600);
            }
        }, 1000);
    }

    /**
     * The alpha is 255 * 0.20, or 51. The bounds are fixed to the root view's size at call time.
     * Hiding clears every drawable in the overlay, not just this dim.
     */
    public static void setActivityDimOverlayVisible(Activity activity, boolean isVisible) {
        View rootView = activity.getWindow().getDecorView().getRootView();
        ViewOverlay overlay = rootView.getOverlay();
        if (isVisible) {
            Drawable dim = new ColorDrawable(Color.BLACK);
            dim.setBounds(0, 0, rootView.getWidth(), rootView.getHeight());
            dim.setAlpha((int) (255 * 0.20f));
            overlay.add(dim);
        } else {
            overlay.clear();
        }
    }

    /**
     * The view is used only to reach the InputMethodManager. The toggle is skipped when the
     * manager reports it is already accepting text.
     */
    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && !imm.isAcceptingText()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static class SearchViewUtils {

        /**
         * Walks fixed child positions (0, then 2, then 1, then 0) down to the query field; if
         * SearchView's internal layout differs, the casts or lookups fail at runtime. The size is
         * in scaled pixels, as setTextSize(float) uses.
         */
        public static void setQueryTextSize(SearchView searchView, float textSize) {
            LinearLayout searchBar = ((LinearLayout) searchView.getChildAt(0));
            LinearLayout searchPlate = ((LinearLayout) searchBar.getChildAt(2));
            LinearLayout searchText = ((LinearLayout) searchPlate.getChildAt(1));
            ((AutoCompleteTextView) searchText.getChildAt(0)).setTextSize(textSize);
        }
    }
}
