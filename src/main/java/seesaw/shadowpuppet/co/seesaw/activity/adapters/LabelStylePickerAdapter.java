/*
 * Shows each available label decal style as a square text preview in a grid, built on
 * BaseGridAdapter for the data, listener and context. Selecting a position hands that style to the
 * item-selected listener.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalDescription;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalUtil;

public class LabelStylePickerAdapter extends BaseGridAdapter<DrawingLabelDecalStyle> {

    /**
     * The list and the style argument are passed unchanged to BaseGridAdapter.
     */
    public LabelStylePickerAdapter(Context context, OnItemSelectedListener<DrawingLabelDecalStyle> listener,
                                   ArrayList<DrawingLabelDecalStyle> labelStyles, DrawingLabelDecalStyle style) {
        super(context, listener, labelStyles, style);
    }

    @Override
    public void setSelected(int position) {
        // Looks up by position, so the position must lie within the adapter's data.
        DrawingLabelDecalStyle style = getData().get(position);
        getOnItemSelectedListener().onItemSelected(style);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        DrawingLabelDecalDescription description = DrawingLabelDecalDescription.getDefaultDrawingLabelDecalDescription(getContext());
        DrawingLabelDecalStyle style = getData().get(position);
        description.style = style;

        // This cast holds because onCreateViewHolder always returns this subclass.
        TextView textView = ((LabelPreviewItemViewHolder) holder).mLabelPreview;
        // Draws the preview text in the style of this grid cell.
        DrawingLabelDecalUtil.applyDrawingLabelDecalStyleToTextView(textView, style);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the grid's layout params apply.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.grid_square_textview, parent, false);
        return new LabelPreviewItemViewHolder(view);
    }

    private class LabelPreviewItemViewHolder extends ItemViewHolder {

        private TextView mLabelPreview;

        LabelPreviewItemViewHolder(View view) {
            super(view);
            mLabelPreview = (TextView) view.findViewById(R.id.label_style_preview);
        }
    }
}
