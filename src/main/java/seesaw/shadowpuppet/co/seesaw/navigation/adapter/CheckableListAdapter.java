/*
 * RecyclerView adapter showing one checkbox-and-header row per CheckableRowObject in the list it
 * holds. Tapping a row flips that object's selected flag, redraws the row's checkbox and reports
 * the object to the callback. Checked items are found by scanning the list for the selected flag.
 * The list is held by reference, so setAdapterList replaces the backing data directly and changes
 * made by other holders of the list show here.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;

public class CheckableListAdapter<VH extends CheckableListAdapter.CheckableRowViewHolder, CB extends CheckableListAdapter.DialogCallback, RO extends CheckableRowObject> extends RecyclerView.Adapter<VH> {

    protected CB mCallback;
    protected List<RO> mFullList;

    public static interface DialogCallback<RO extends CheckableRowObject> {
        void didSelectItem(RO item);
    }

    /**
     * Looks up row_header_text and row_checkbox in the row view; onBindViewHolder guards against a
     * null header view.
     */
    public class CheckableRowViewHolder extends RecyclerView.ViewHolder {

        protected TextView mHeaderText;
        protected ImageButton mCheckbox;

        protected CheckableRowViewHolder(View itemView) {
            super(itemView);

            mHeaderText = (TextView) itemView.findViewById(R.id.row_header_text);
            mCheckbox = (ImageButton) itemView.findViewById(R.id.row_checkbox);
        }

        protected void setCheckboxChecked(boolean checked) {
            Resources res = itemView.getResources();

            if (checked) {
                // mutate() keeps the green fill off the drawable shared with other rows; the cast
                // requires the current drawable to be a GradientDrawable.
                GradientDrawable background = (GradientDrawable) res.getDrawable(R.drawable.grey_border_button_background).mutate().getCurrent();
                background.setColor(res.getColor(R.color.green_button_color));
                mCheckbox.setBackground(background);

                Drawable checkmarkDrawable = res.getDrawable(R.drawable.ic_checkmark).mutate();
                DrawableCompat.setTint(checkmarkDrawable, res.getColor(R.color.text_white));
                mCheckbox.setImageDrawable(checkmarkDrawable);
            } else {
                // Unchecked clears the checkmark and puts back the white-filled border background.
                mCheckbox.setImageDrawable(null);
                mCheckbox.setBackground(res.getDrawable(R.drawable.grey_border_white_fill_background));
            }
        }

        /**
         * Keeps the current typeface family and changes only its style.
         */
        protected void setHeaderTextTypefaceStyle(int style) {
            mHeaderText.setTypeface(mHeaderText.getTypeface(), style);
        }

        protected Context getContext() {
            return itemView.getContext();
        }
    }

    public CheckableListAdapter(CB callback, List<RO> fullList) {
        mCallback = callback;
        mFullList = fullList;
    }

    public void setAdapterList(List<RO> adapterList) {
        this.mFullList = adapterList;
    }

    public List<RO> getItems() {
        return mFullList;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_row, parent, false);
        // Builds the base holder for every view type and casts it to VH unchecked.
        return (VH) new CheckableRowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        final CheckableRowObject object = mFullList.get(position);

        holder.setCheckboxChecked(object.isSelected());

        if (holder.mHeaderText != null) {
            holder.mHeaderText.setText(object.getDisplayString());
        }

        // The listener captures this position's object; binding the holder again installs a new
        // listener for the new object.
        holder.itemView.setOnClickListener(v -> handleDidSelectItem(holder, (RO) object));
    }

    @Override
    public int getItemCount() {
        return mFullList.size();
    }

    /**
     * Toggles first, so the checkbox and the callback both see the new state.
     */
    protected void handleDidSelectItem(final CheckableRowViewHolder holder, final RO item) {
        item.setSelected(!item.isSelected());
        holder.setCheckboxChecked(item.isSelected());

        mCallback.didSelectItem(item);
    }

    /**
     * Keeps list order; an empty list, or one with no selected objects, gives an empty result.
     */
    protected List<RO> getCheckedItems() {
        List<RO> checkedItems = new ArrayList<>();
        for (RO object : mFullList) {
            if (object.isSelected()) {
                checkedItems.add(object);
            }
        }

        return checkedItems;
    }

    /**
     * Builds the full checked list only to test whether it is non-empty.
     */
    public boolean hasCheckedItems() {
        return getCheckedItems().size() > 0;
    }
}
