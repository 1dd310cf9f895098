package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseGridAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.LabelStylePickerAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.LabelStylesResponse;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalUtil;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Pop-up grid of the label styles offered by the server. The styles are requested as soon as the
 * window is created; once they are in the grid the callback is asked to show the window, and if
 * they cannot be loaded the user is told and the callback is informed instead. A tapped style is
 * posted on the app event bus as a LabelStyleChangeEvent.
 *
 * The content view must be a vertical LinearLayout (label_style_popup); the grid is added below
 * its header.
 */
public class LabelStylesPopupWindow extends PopupWindow implements BaseGridAdapter.OnItemSelectedListener<DrawingLabelDecalStyle> {

    /**
     * Size of one cell of grid_square_textview: a 64dp preview inside 4dp of padding.
     */
    private static final int GRID_CELL_SIZE_DP = 72;

    public interface DrawingLabelStylesLoadingCallback {
        void showLabelStylesWindow();
        void labelStylesLoadFailed();
    }

    private final DrawingLabelDecalStyle mCurrentStyle;
    private final DrawingLabelStylesLoadingCallback mCallback;

    public LabelStylesPopupWindow(View contentView, int width, int height, DrawingLabelDecalStyle currentStyle,
                                  DrawingLabelStylesLoadingCallback callback) {
        super(contentView, width, height);
        mCurrentStyle = currentStyle;
        mCallback = callback;

        loadStyles();
    }

    private void loadStyles() {
        NetworkAdaptor.getStyles(new NetworkAdaptor.APICallback<LabelStylesResponse>() {
            @Override
            public void success(LabelStylesResponse response) {
                // The sections only group the styles; the grid shows them in one run.
                ArrayList<DrawingLabelDecalStyle> styles = new ArrayList<>();
                if (response.sections != null) {
                    for (LabelStylesResponse.LabelStylesObjects section : response.sections) {
                        if (section.getStyles() != null) {
                            styles.addAll(section.getStyles());
                        }
                    }
                }
                addStylesGrid(styles);
                mCallback.showLabelStylesWindow();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                Context context = getContentView().getContext();
                DialogUtils.showAlert(context, context.getString(R.string.label_styles_load_failed_title),
                        context.getString(R.string.label_styles_load_failed_message));
                mCallback.labelStylesLoadFailed();
            }
        });
    }

    private void addStylesGrid(ArrayList<DrawingLabelDecalStyle> styles) {
        Context context = getContentView().getContext();
        int spanCount = context.getResources().getInteger(R.integer.picker_grid_span_count);
        int cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRID_CELL_SIZE_DP,
                context.getResources().getDisplayMetrics());

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        recyclerView.setAdapter(new LabelStylePickerAdapter(context, this, styles, mCurrentStyle));

        // A fixed width of whole cells, so the wrap-content window measures to the grid; the grid
        // takes the height left under the header.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spanCount * cellSize, 0, 1f);
        ((ViewGroup) getContentView()).addView(recyclerView, params);
    }

    @Override
    public void onItemSelected(DrawingLabelDecalStyle style) {
        AppConfig.getInstance().getEventBus().post(new DrawingLabelDecalUtil.LabelStyleChangeEvent(style));
    }
}
