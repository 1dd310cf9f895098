/*
 * Shows prompt collections as checkable rows, each with a save icon tinted in the collection's
 * theme color. Tapping a row toggles its selection and, after a short delay, reports the row to
 * the dialog callback. Binding reads rows from the inherited mFullList. It needs
 * onCreateViewHolder to have produced the inner holder type and every row to be a
 * PromptCollectionCheckableObject.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.PromptCollectionCheckableObject;

public class PromptCollectionCheckableAdapter extends CheckableListAdapter {

    public PromptCollectionCheckableAdapter(CheckableListAdapter.DialogCallback callback, List<CheckableRowObject> rowObjects) {
        super(callback, rowObjects);
    }

    @Override
    public void onBindViewHolder(CheckableListAdapter.CheckableRowViewHolder holder, int position) {
        // Both casts hold only because onCreateViewHolder creates nothing but this holder and the
        // list holds only prompt collection rows. Any other type throws ClassCastException.
        final CollectionCheckableRowViewHolder viewHolder = (CollectionCheckableRowViewHolder) holder;
        final PromptCollectionCheckableObject promptImportObject = (PromptCollectionCheckableObject) mFullList.get(position);
        viewHolder.setCheckboxChecked(promptImportObject.isSelected());
        viewHolder.mHeaderText.setText(promptImportObject.getDisplayString());
        // Color.parseColor throws IllegalArgumentException if the theme's color string is not a
        // format it accepts, such as "#RRGGBB".
        viewHolder.setImageBackground(Color.parseColor(promptImportObject.getPromptCollection().colorTheme.colorString));
        viewHolder.itemView.setOnClickListener(v -> {
            // The model is flipped first and the checkbox is then set from it, so the view always
            // mirrors the stored selection.
            promptImportObject.setSelected(!promptImportObject.isSelected());
            viewHolder.setCheckboxChecked(promptImportObject.isSelected());
            // A Handler created here posts to the current thread's looper. The callback then runs
            // about 200 ms after the tap, with the already-toggled object.
            new Handler().postDelayed(() -> mCallback.didSelectItem(promptImportObject), 200);
        });
    }

    @Override
    public CheckableListAdapter.CheckableRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.checkbox_row_with_image, parent, false);
        return new CollectionCheckableRowViewHolder(view);
    }

    private class CollectionCheckableRowViewHolder extends CheckableListAdapter.CheckableRowViewHolder {

        private ImageView mImageView;

        private CollectionCheckableRowViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.row_image);
        }

        private void setImageBackground(int color) {
            Drawable drawable = itemView.getContext().getResources().getDrawable(R.drawable.ic_save_fill);
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            drawable.mutate();
            DrawableCompat.setTint(drawable, color);
            mImageView.setBackground(drawable);
        }
    }
}
