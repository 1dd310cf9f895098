/*
 * Binds a list of Child records into journal rows. Each row shows a circular profile photo, the
 * display name, a count of attended classes and a month-and-year date taken from sortDate. Each
 * row is inflated once into a ChildViewHolder that caches its views and context. Each bind fills
 * those views and sets a click listener that reports the tapped child to the
 * JournalsChildrenFragmentView.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.journals.view.JournalsChildrenFragmentView;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class JournalsChildrenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list itself, so the item count and each bind reflect whatever the list
     * contains at the time they run.
     */
    private final List<Child> mChildren;
    private final JournalsChildrenFragmentView mFragmentViewPresenter;

    public JournalsChildrenAdapter(List<Child> children, JournalsChildrenFragmentView journalsChildrenFragment) {
        mChildren = children;
        mFragmentViewPresenter = journalsChildrenFragment;
    }

    /**
     * Builds the subtitle from the number of class ids. A null list or an empty one gives an empty
     * string, exactly one id gives the single-class string, and three ids, for example, give the
     * multiple-classes string formatted with 3.
     */
    private String getChildClassesText(Child child, ChildViewHolder childViewHolder) {
        int classesCount = child.attendingClassIds != null ? child.attendingClassIds.size() : 0;
        StringBuilder childClasses = new StringBuilder();
        if (child.attendingClassIds != null) {
            if (classesCount == 1) {
                childClasses.append(childViewHolder.getContext().getString(R.string.attends_one_class));
            } else if (classesCount > 0) {
                childClasses.append(childViewHolder.getContext().getString(R.string.attends_multiple_classes, classesCount));
            }
        }
        return childClasses.toString();
    }

    private void populateChildView(ChildViewHolder childViewHolder, int index) {
        Child mChild = mChildren.get(index);

        childViewHolder.setChildProfileImage(mChild.profilePhotoUrl);
        childViewHolder.setChildName(mChild.getDisplayName());
        childViewHolder.setChildClasses(getChildClassesText(mChild, childViewHolder));
        // sortDate is shown as the last-active date in month-and-year format.
        childViewHolder.setLastActiveDate(DateTimeUtils.getFormattedDate(mChild.sortDate, DateTimeUtils.DATE_FORMAT_MMMM_YYYY));
    }

    private void setItemOnClickListener(RecyclerView.ViewHolder viewHolder, int index) {
        // Each bind replaces the row's previous listener, and the child is looked up by the bound
        // position when the tap happens, not at bind time.
        viewHolder.itemView.setOnClickListener(view -> {

            Child mChild = mChildren.get(index);
            mFragmentViewPresenter.onItemSelected(mChild);
        });
    }

    @Override
    public int getItemCount() {
        return mChildren.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates only ChildViewHolder rows, whatever
        // the view type.
        ChildViewHolder childViewHolder = (ChildViewHolder) viewHolder;
        populateChildView(childViewHolder, position);
        setItemOnClickListener(childViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View childView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listrow_journals_child, parent, false);
        return new ChildViewHolder(childView);
    }

    private static class ChildViewHolder extends RecyclerView.ViewHolder {

        /**
         * Comes from the inflated row and is used both for the string lookups in
         * getChildClassesText and for loading the image.
         */
        private Context context;
        private ImageView childProfileImage;
        private TextView childName;
        private TextView childClasses;
        private TextView lastActiveDate;

        public ChildViewHolder(View inflate) {
            super(inflate);
            context = inflate.getContext();
            childProfileImage = inflate.findViewById(R.id.listrow_journals_child_profile_pic);
            childName = inflate.findViewById(R.id.listrow_journals_child_name);
            childClasses = inflate.findViewById(R.id.listrow_journals_child_subtitle);
            lastActiveDate = inflate.findViewById(R.id.listrow_journals_child_last_active_date);
        }

        Context getContext() {
            return context;
        }

        void setChildClasses(String childAttendingClasses) {
            childClasses.setText(childAttendingClasses);
        }

        void setChildName(String displayName) {
            childName.setText(displayName);
        }

        void setChildProfileImage(String photoUrl) {
            ImageUtils.loadCircleImage(context, photoUrl, childProfileImage);
        }

        void setLastActiveDate(String lastStoryActiveDate) {
            lastActiveDate.setText(lastStoryActiveDate);
        }
    }
}
