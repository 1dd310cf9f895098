/*
 * Binds the classes of one child into journal rows, each with a rounded-corner class icon, the
 * class name and the last active date in month-and-year format. The child is fixed at
 * construction. On each row click it is sent, together with the tapped ChildClass, to the
 * JournalsClassesFragmentView.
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
import seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment.JournalsClassesFragmentView;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClass;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class JournalsClassesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<ChildClass> mClasses;
    private final JournalsClassesFragmentView mFragmentView;
    /**
     * The same child accompanies every class selection, whichever row is tapped.
     */
    private final Child mChild;

    public JournalsClassesAdapter(List<ChildClass> classes, JournalsClassesFragmentView journalsClassesFragment, Child child) {
            mClasses = classes;
            mFragmentView = journalsClassesFragment;
            mChild = child;
    }

    private void populateClassView(ClassesViewHolder classesViewHolder, int index) {
        // Despite its name, this local holds the ChildClass at the bound position, not the
        // adapter's child field, which it hides inside this method.
        ChildClass mChild = mClasses.get(index);

        classesViewHolder.setClassIcon(mChild.iconImageUrl);
        classesViewHolder.setClassName(mChild.className);
        classesViewHolder.setLastActiveDate(DateTimeUtils.getFormattedDate(mChild.lastActiveDate, DateTimeUtils.DATE_FORMAT_MMMM_YYYY));
    }


    private void setOnItemClickListener(RecyclerView.ViewHolder viewHolder, int index) {
        // The class is fetched by the bound position when the tap happens, and rebinding a row
        // replaces its previous listener.
        viewHolder.itemView.setOnClickListener(view -> {
            ChildClass mClass = mClasses.get(index);
            mFragmentView.onItemSelected(mClass, mChild);
        });
    }

    @Override
    public int getItemCount() {
        return mClasses.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates only ClassesViewHolder rows.
        ClassesViewHolder classesViewHolder = (ClassesViewHolder)(viewHolder);
        populateClassView(classesViewHolder, position);
        setOnItemClickListener(viewHolder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View classView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listrow_journals_child_classes, parent, false);
        return new ClassesViewHolder(classView);
    }
    /**
     * Looks up its three views once when the row is inflated, so later binds only set text and
     * load the icon.
     */
    final static class ClassesViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private ImageView classIcon;
        private TextView className;
        private TextView lastActiveDate;

        public ClassesViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            classIcon = itemView.findViewById(R.id.listrow_journals_class_icon);
            className = itemView.findViewById(R.id.listrow_journals_class_name);
            lastActiveDate = itemView.findViewById(R.id.listrow_journals_class_last_active_date);
        }

        void setClassIcon(String classIconUrl){
            // Loads the icon into the cached ImageView with rounded corners, taking the context
            // from the row view.
            ImageUtils.loadRoundedCornersImage(itemView.getContext(), classIconUrl, classIcon);
        }

        void setClassName(String classNameText) {
            className.setText(classNameText);
        }

        void setLastActiveDate(String lastActiveDateText) {
            lastActiveDate.setText(lastActiveDateText);
        }
    }
}
