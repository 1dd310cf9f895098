/*
 * Shows each child as a row with a round profile photo, a display name and an action button, and
 * reports the child whose button was tapped to a RemoveChildrenView. onCreateViewHolder inflates a
 * row and caches its views in RemoveChildViewHolder. onBindViewHolder fills that holder from the
 * children list, and the button's click listener hands the matching Child back to the view
 * presenter. The adapter keeps the list reference it was given rather than a copy, so its item
 * count follows whatever that list holds.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class RemoveChildAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Child> mChildren;
    private final RemoveChildrenView mViewPresenter;

    public RemoveChildAdapter(List<Child> children, RemoveChildrenView viewPresenter) {
        mChildren = children;
        mViewPresenter = viewPresenter;
    }

    /**
     * Runs on every bind, so a recycled row's button listener is replaced each time the row is
     * bound to another position. When tapped, the listener looks the child up again by the
     * position captured at bind time.
     */
    private void populateChildView(RemoveChildViewHolder holder, int position) {
        Child child = mChildren.get(position);
        holder.setChildProfileImage(child.profilePhotoUrl);
        holder.setChildName(child.getDisplayName());
        holder.getActionButton().setOnClickListener(v -> {
            Child selectedChild = mChildren.get(position);
            mViewPresenter.onItemSelected(selectedChild);
        });
    }

    @Override
    public int getItemCount() {
        return mChildren.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates RemoveChildViewHolder
        // instances.
        final RemoveChildViewHolder holder = (RemoveChildViewHolder) viewHolder;
        populateChildView(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View childView = inflater.inflate(R.layout.listrow_remove_child, parent, false);
        return new RemoveChildViewHolder(childView);
    }

    /**
     * Looks up the row's views once per inflated row, so later binds do not repeat findViewById.
     */
    private static class RemoveChildViewHolder extends RecyclerView.ViewHolder {
        private ImageView childProfileImage;
        private TextView childName;
        private Button removeChildButton;
        private Context context;

        public RemoveChildViewHolder(View itemView) {
            super(itemView);
            // The item view's context is kept for ImageUtils when the profile photo is loaded.
            context = itemView.getContext();
            childProfileImage = itemView.findViewById(R.id.listrow_remove_child_profile_pic);
            childName = itemView.findViewById(R.id.listrow_remove_child_name);
            removeChildButton = itemView.findViewById(R.id.listrow_remove_child_button);
        }

        Button getActionButton() {
            return removeChildButton;
        }

        Context getContext() {
            return context;
        }

        void setChildName(String childNameString) {
            childName.setText(childNameString);
        }

        void setChildProfileImage(String imageUrl) {
            ImageUtils.loadCircleImage(getContext(), imageUrl, childProfileImage);
        }
    }
}
