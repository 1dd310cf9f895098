/*
 * Builds and runs a student checklist for tagging, led by an "everyone" row whose row object has
 * no person. getRowObjectsForClass builds the rows from a class and its current assignees. The
 * adapter binds them with profile photos or the class icon. handleDidSelectItem keeps the everyone
 * row and the student rows in agreement before it reports the tapped row to the dialog callback.
 * The selection logic relies on the everyone row sitting at index 0 of mFullList.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class TagStudentCheckableAdapter extends CheckableListAdapter<TagStudentCheckableAdapter.TagStudentRowViewHolder, CheckableListAdapter.DialogCallback<TagStudentCheckableAdapter.StudentCheckableRowObject>, TagStudentCheckableAdapter.StudentCheckableRowObject> {

    /**
     * Row model in which a null person marks the everyone row; the context is used only to format
     * that row's label.
     */
    public static class StudentCheckableRowObject extends CheckableRowObject {
        /**
         * transient keeps the Context out of Java serialization of the row object.
         */
        private transient Context mContext;
        private Person mPerson;

        public StudentCheckableRowObject(Context context, Person person, boolean isSelected) {
            super(isSelected);
            mContext = context;
            mPerson = person;
        }

        /**
         * Collects selected persons in list order and skips the everyone row, so a selection of
         * everyone alone yields an empty list.
         */
        public static ArrayList<Person> getSelectedStudents(List<StudentCheckableRowObject> items) {
            ArrayList<Person> selectedStudents = new ArrayList<>();
            for (StudentCheckableRowObject rowObject : items) {
                if (rowObject.isSelected() && !rowObject.isEveryone()) {
                    selectedStudents.add(rowObject.getPerson());
                }
            }
            return selectedStudents;
        }

        @Override
        public String getDisplayString() {
            if (isEveryone()) {
                // The everyone label takes its class name from the session's current class object.
                String className = Session.getInstance().getClassObject().name;
                return mContext.getString(R.string.prompt_tag_all_students_in_class, className);
            } else {
                return mPerson.getDisplayName();
            }
        }

        public Person getPerson() {
            return mPerson;
        }

        public boolean isEveryone() {
            return mPerson == null;
        }
    }

    public static List<StudentCheckableRowObject> getRowObjectsForClass(Context context, MCClass selectedClass, Prompt prompt) {
        return getRowObjectsForClass(context, selectedClass, prompt.getAssignees(), prompt.assignedToEntireClass);
    }

    /**
     * Example: students A, B and C with assignees [A] and assignedToEntireClass false give four
     * rows: everyone unchecked, A checked, B and C unchecked. With assignedToEntireClass true, all
     * four start checked. A class with no students returns an empty list with no everyone row.
     */
    public static List<StudentCheckableRowObject> getRowObjectsForClass(Context context, MCClass MCClass, List<Person> assignees, boolean assignedToEntireClass) {
        List<Person> persons = MCClass.getStudents();
        List<StudentCheckableRowObject> items = new ArrayList<>();

        if (persons.isEmpty()) {
            return items;
        }

        items.add(new StudentCheckableRowObject(context, null, assignedToEntireClass));

        for (Person person : persons) {
            boolean isSelected = assignees.contains(person) || assignedToEntireClass;
            items.add(new StudentCheckableRowObject(context, person, isSelected));
        }
        return items;
    }

    public TagStudentCheckableAdapter(DialogCallback<StudentCheckableRowObject> callback, List<StudentCheckableRowObject> items) {
        super(callback, items);
    }

    private void setAllSelectionState(boolean selectionState) {
        for (StudentCheckableRowObject rowObject : mFullList) {
            rowObject.setSelected(selectionState);
        }
    }

    @Override
    protected void handleDidSelectItem(CheckableRowViewHolder holder, StudentCheckableRowObject rowObject) {
        rowObject.setSelected(!rowObject.isSelected());
        holder.setCheckboxChecked(rowObject.isSelected());

        if (rowObject.isEveryone()) {
            setAllSelectionState(rowObject.isSelected());
            notifyDataSetChanged();
        } else {
            // Update our UI state if we now have everyone in this class
            StudentCheckableRowObject allInClassRowObject = mFullList.get(0);
            List<StudentCheckableRowObject> checkedStudents = getCheckedItems();

            boolean isAllwaysCheckSelected = checkedStudents.size() == getItemCount() - 1; // -1 for ignoring the allInClassRowObject

            // the check for the !isSelected is to ensure that we only notify it once.
            if (isAllwaysCheckSelected && !allInClassRowObject.isSelected()) {
                allInClassRowObject.setSelected(true);
                notifyItemChanged(0);
            }
            // If the teacher unselects a single student while everyone in class was selected previously
            else if (allInClassRowObject.isSelected()) {
                allInClassRowObject.setSelected(false);
                notifyItemChanged(0);
            }
        }
        mCallback.didSelectItem(rowObject);
    }

    @Override
    public void onBindViewHolder(TagStudentRowViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // mFullList is indexed by adapter position, so row 0 gets the class icon and bold text,
        // and student rows load a profile photo with normal weight.
        StudentCheckableRowObject item = mFullList.get(position);

        // Both branches set the typeface because one holder can be reused for the everyone row and
        // for student rows.
        if (item.isEveryone()) {
            ImageUtils.setClassIconWithClass(holder.mImageView, Session.getInstance().getClassObject());
            holder.setHeaderTextTypefaceStyle(Typeface.BOLD);
        } else {
            String url = item.getPerson().profilePhotoUrl;
            holder.setImage(url);
            holder.setHeaderTextTypefaceStyle(Typeface.NORMAL);
        }
    }

    @Override
    public TagStudentRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_row_with_image, parent, false);
        return new TagStudentRowViewHolder(view);
    }

    public class TagStudentRowViewHolder extends CheckableListAdapter.CheckableRowViewHolder {
        private ImageView mImageView;

        private void setImage(String url) {
            Glide.with(getContext())
                    .load(url)
                    .into(mImageView);
        }

        private void setImage(@DrawableRes int drawable) {
            mImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
        }

        private TagStudentRowViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.row_image);
        }
    }
}
