/*
 * Shows a list of folder tags in a RecyclerView, one row per tag. Each row has a folder icon
 * tinted with the tag's colour and the tag name as its label. Tapping a row passes that row's Tag
 * to the view's onItemSelected. The adapter keeps the list it was given by reference, so the
 * RecyclerView only reflects changes to it after the adapter is notified.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.feed.view.ChildClassFoldersView;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

public class ClassFoldersAdapter extends RecyclerView.Adapter<ClassFoldersAdapter.ClassFolderViewHolder> {

    private final List<Tag> mFolderTagsList;
    private final ChildClassFoldersView mView;

    public ClassFoldersAdapter(List<Tag> folderTagsList, ChildClassFoldersView view) {
        mFolderTagsList = folderTagsList;
        mView = view;
    }

    @Override
    public int getItemCount() {
        return mFolderTagsList.size();
    }

    @Override
    public void onBindViewHolder(ClassFolderViewHolder holder, int position) {
        final Tag child = mFolderTagsList.get(position);
        holder.setTintedDrawable(child.getColor());
        holder.setText(child.tagName);
        // The listener is set again on each bind because holders are recycled. The lambda captures
        // the tag bound at this moment, not whatever the position later holds.
        holder.itemView.setOnClickListener(v -> mView.onItemSelected(child));
    }

    @Override
    public ClassFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View rv = LayoutInflater.from(parent.getContext()).inflate(R.layout.basic_listrow_icon_and_text, parent, false);
        return new ClassFolderViewHolder(rv);
    }

    static class ClassFolderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Kept so setTintedDrawable can load the folder icon on each bind.
         */
        private final Context context;
        private final ImageView icon;
        private final TextView textView;

        public ClassFolderViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();

            icon = (ImageView) itemView.findViewById(R.id.basic_listrow_icon_and_text_icon);
            textView = (TextView) itemView.findViewById(R.id.basic_listrow_icon_and_text_label);

        }

        void setText(String title) {
            textView.setText(title);
        }

        /**
         * Loads a fresh folder drawable on each call and tints it, so a recycled row never keeps
         * the previous tag's colour.
         */
        void setTintedDrawable(int color) {
            final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_folder2_fill);
            // Mutating first keeps the colour filter off the state shared with other drawables
            // loaded from the same resource. Without it, one tint could leak into every folder
            // icon.
            drawable.mutate();
            // SRC_IN keeps the icon's shape from its alpha and fills it with the given colour.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            icon.setImageDrawable(drawable);
        }
    }
}
