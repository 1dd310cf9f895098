/*
 * Lists classes as checkable rows for sharing a prompt. Each row keeps its own tagged students,
 * folders and skill ids. The checked rows are serialized into brace-wrapped strings keyed by class
 * id, one string per tag kind. Tapping a row's tag button hands that row's current tags to the
 * dialog callback. The host sends the chosen tags back through
 * updateTaggedStudentsAndFoldersForClass, which also checks the row and rebinds it. Each row
 * object produces its own fragment, and getTaggedClassAPIString joins those fragments.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class SharePromptClassesCheckableAdapter extends CheckableListAdapter<SharePromptClassesCheckableAdapter.SharePromptClassesCheckableRowViewHolder, SharePromptClassesDialogCallback, SharePromptClassesCheckableAdapter.SharePromptClassesCheckableRowObject> {

    public SharePromptClassesCheckableAdapter(SharePromptClassesDialogCallback callback, List<SharePromptClassesCheckableRowObject> rowObjects) {
        super(callback, rowObjects);
    }

    /**
     * Every row gets its own copy of the same starting skill ids. Rows start checked only when
     * there is exactly one class: one class gives one checked row, two classes give two unchecked
     * rows, none gives an empty list.
     */
    public static List<SharePromptClassesCheckableRowObject> getDefaultClassesCheckableRowObjects(List<MCClass> classes, List<String> skillIds) {
        List<SharePromptClassesCheckableRowObject> classesCheckableRowObjects = new ArrayList<>();
        boolean defaultIsSelected = classes.size() == 1;
        for (MCClass mcClass : classes) {
            SharePromptClassesCheckableRowObject checkableRowObject = new SharePromptClassesCheckableRowObject(defaultIsSelected, mcClass, skillIds);
            classesCheckableRowObjects.add(checkableRowObject);
        }
        return classesCheckableRowObjects;
    }

    /**
     * Returns null when nothing is checked. Otherwise it wraps the comma-joined row fragments in
     * braces. Checked classes c1 and c2 with folder f1 only in c1 give {"c1":["f1"],"c2":[]}. A
     * row's fragment is null when that row is unselected.
     */
    private String getTaggedClassAPIString(SharePromptClassesCheckableRowObject.TagType tagType) {
        List<SharePromptClassesCheckableRowObject> checkedItems = getCheckedItems();
        if (checkedItems.isEmpty()) {
            return null;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{");
            Iterator<SharePromptClassesCheckableRowObject> classIterator = checkedItems.iterator();
            while (classIterator.hasNext()) {
                SharePromptClassesCheckableRowObject classCheckableRowObject = classIterator.next();
                String tagTypeAPIString = "";
                switch (tagType) {
                    case STUDENTS:
                        tagTypeAPIString = classCheckableRowObject.getTaggedStudentAPIString();
                        break;
                    case FOLDERS:
                        tagTypeAPIString = classCheckableRowObject.getTaggedFolderApiString();
                        break;
                    case SKILLS:
                        tagTypeAPIString = classCheckableRowObject.getTaggedSkillsApiString();
                        break;
                }
                stringBuilder.append(tagTypeAPIString);
                // A comma is added only when another entry follows, so the list has no trailing
                // comma.
                if (classIterator.hasNext()) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append("}");
            return stringBuilder.toString();
        }
    }

    /**
     * Classes come back in the order getCheckedItems returns their rows.
     */
    public List<MCClass> getTaggedClasses() {
        List<MCClass> taggedClasses = new ArrayList<>();
        List<SharePromptClassesCheckableRowObject> checkedItems = getCheckedItems();
        for (SharePromptClassesCheckableRowObject checkableRowObject : checkedItems) {
            taggedClasses.add(checkableRowObject.getClassObject());
        }
        return taggedClasses;
    }

    public String getTaggedFoldersAPIString() {
        return getTaggedClassAPIString(SharePromptClassesCheckableRowObject.TagType.FOLDERS);
    }

    public String getTaggedSkillsApiString() {
        return getTaggedClassAPIString(SharePromptClassesCheckableRowObject.TagType.SKILLS);
    }

    public String getTaggedStudentsAPIString() {
        return getTaggedClassAPIString(SharePromptClassesCheckableRowObject.TagType.STUDENTS);
    }

    /**
     * Acts only on the first row whose class equals mcClass; if none matches, nothing changes. The
     * row takes the passed lists themselves, is checked, and only its position is refreshed.
     */
    public void updateTaggedStudentsAndFoldersForClass(MCClass mcClass, ArrayList<Person> students, ArrayList<Tag> folders, ArrayList<String> skillIds) {
        List<SharePromptClassesCheckableRowObject> checkableRowObjects = getItems();
        for (int i = 0; i < checkableRowObjects.size(); i++) {
            SharePromptClassesCheckableRowObject checkableRowObject = checkableRowObjects.get(i);
            if (checkableRowObject.getClassObject().equals(mcClass)) {
                checkableRowObject.updateTaggedStudentsAndFolders(students, folders, skillIds);
                checkableRowObject.setSelected(true);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(SharePromptClassesCheckableRowViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        SharePromptClassesCheckableRowObject checkableRowObject = mFullList.get(position);
        holder.updateWithCheckableObject(checkableRowObject);
        // Tapping the button on an unchecked row first empties its stored tags, so the callback
        // receives empty lists for it. The callback gets the row's own list objects, not copies,
        // plus whether the row is checked.
        holder.setTagStudentsOnClick(v -> {
            if (!checkableRowObject.isSelected()) {
                checkableRowObject.clearTaggedStudentsAndFoldersAndSkills();
            }
            mCallback.didTapTagStudents(checkableRowObject.getClassObject(), checkableRowObject.getTaggedStudents(), checkableRowObject.getTaggedFolders(), checkableRowObject.getTaggedSkillIds(), checkableRowObject.isSelected());
        });
    }

    @Override
    public SharePromptClassesCheckableRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.prompt_share_my_classes_checkable_row_layout, parent, false);
        return new SharePromptClassesCheckableRowViewHolder(view);
    }

    /**
     * Row model for one class. An empty student list means the whole class, as isEveryoneSelected
     * shows.
     */
    public static class SharePromptClassesCheckableRowObject extends CheckableRowObject {
        private MCClass mClassObject;
        private ArrayList<Person> mTaggedStudents = new ArrayList<>();
        private ArrayList<Tag> mTaggedFolders = new ArrayList<>();
        /**
         * Copied in the constructor, so clearing one row's skills leaves other rows and the
         * caller's list untouched. This holds until updateTaggedStudentsAndFolders swaps in the
         * caller's list.
         */
        private ArrayList<String> mTaggedSkillIds;

        public SharePromptClassesCheckableRowObject(boolean isSelected, MCClass classObject, List<String> skillIds) {
            super(isSelected);
            mClassObject = classObject;
            mTaggedSkillIds = new ArrayList<>(skillIds);
        }

        private void clearTaggedStudentsAndFoldersAndSkills() {
            mTaggedStudents.clear();
            mTaggedFolders.clear();
            mTaggedSkillIds.clear();
        }

        /**
         * No display string is given. The holder shows getClassName instead.
         */
        @Override
        public String getDisplayString() {
            return null;
        }

        private String getClassName() {
            return mClassObject.name;
        }

        /**
         * Returns null for an unselected row. A selected row maps its class id to an array of
         * quoted folder ids: class c1 with folders f1 and f2 gives "c1":["f1","f2"], and no
         * folders give "c1":[].
         */
        private String getTaggedFolderApiString() {
            if (isSelected()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\"");
                stringBuilder.append(mClassObject.id());
                stringBuilder.append("\":[");
                Iterator<Tag> tagIterator = mTaggedFolders.iterator();
                while (tagIterator.hasNext()) {
                    Tag folder = tagIterator.next();
                    stringBuilder.append("\"");
                    stringBuilder.append(folder.id());
                    stringBuilder.append("\"");
                    if (tagIterator.hasNext()) {
                        stringBuilder.append(",");
                    }
                }
                stringBuilder.append("]");
                return stringBuilder.toString();
            } else {
                return null;
            }
        }

        private ArrayList<Tag> getTaggedFolders() {
            return mTaggedFolders;
        }

        private String getTaggedFoldersText(Context context) {
            int numTaggedFolders = mTaggedFolders.size();
            return StringUtils.getString(numTaggedFolders, context.getString(R.string.prompt_share_one_folder), context.getString(R.string.prompt_share_folders_tagged));
        }

        /**
         * Uses the same layout as the folder fragment, with the raw skill id strings quoted as
         * entries.
         */
        private String getTaggedSkillsApiString() {
            if (isSelected()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\"");
                stringBuilder.append(mClassObject.id());
                stringBuilder.append("\":[");
                Iterator<String> skillIterator = mTaggedSkillIds.iterator();
                while (skillIterator.hasNext()) {
                    String skillObject = skillIterator.next();
                    stringBuilder.append("\"");
                    stringBuilder.append(skillObject);
                    stringBuilder.append("\"");
                    if (skillIterator.hasNext()) {
                        stringBuilder.append(",");
                    }
                }
                stringBuilder.append("]");
                return stringBuilder.toString();
            } else {
                return null;
            }
        }

        private ArrayList<String> getTaggedSkillIds() {
            return mTaggedSkillIds;
        }

        private String getTaggedSkillsText(Context context) {
            int numTaggedSkills = mTaggedSkillIds.size();
            return StringUtils.getString(numTaggedSkills, context.getString(R.string.prompt_share_one_skill), context.getString(R.string.prompt_share_skills_tagged));
        }

        /**
         * For a selected row where everyone counts as tagged, this emits "c1":true in place of an
         * array. Otherwise it lists the tagged student ids as quoted strings.
         */
        private String getTaggedStudentAPIString() {
            if (isSelected()) {
                if (isEveryoneSelected()) {
                    return "\"" + mClassObject.id() + "\":true";
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("\"");
                    stringBuilder.append(mClassObject.id());
                    stringBuilder.append("\":[");
                    Iterator<Person> studentIterator = mTaggedStudents.iterator();
                    while (studentIterator.hasNext()) {
                        Person student = studentIterator.next();
                        stringBuilder.append("\"");
                        stringBuilder.append(student.id());
                        stringBuilder.append("\"");
                        if (studentIterator.hasNext()) {
                            stringBuilder.append(",");
                        }
                    }
                    stringBuilder.append("]");
                    return stringBuilder.toString();
                }
            } else {
                return null;
            }
        }

        private ArrayList<Person> getTaggedStudents() {
            return mTaggedStudents;
        }

        private String getTaggedStudentsText(Context context) {
            int numClassStudents = mClassObject.getNumStudents(true);

            if (isEveryoneSelected()) {
                return StringUtils.getString(numClassStudents, context.getString(R.string.prompt_share_one_student), context.getString(R.string.prompt_share_all_students_tagged));
            } else {
                // The format string gets the tagged count and the class count, for example 3 and
                // 25.
                return context.getString(R.string.prompt_share_some_students_tagged, mTaggedStudents.size(), numClassStudents);
            }
        }

        /**
         * Returns true for an empty list or a list as long as the class. With 25 students, 0 and
         * 25 tagged give true, while 3 gives false.
         */
        private boolean isEveryoneSelected() {
            return (mTaggedStudents.isEmpty() || mTaggedStudents.size() == mClassObject.getNumStudents(true));
        }

        /**
         * Stores the given lists themselves. Later changes by the caller show up in this row, and
         * clearing this row's tags empties the caller's lists.
         */
        private void updateTaggedStudentsAndFolders(ArrayList<Person> students, ArrayList<Tag> folders, ArrayList<String> skillIds) {
            mTaggedStudents = students;
            mTaggedFolders = folders;
            mTaggedSkillIds = skillIds;
        }

        public enum TagType {
            STUDENTS,
            FOLDERS,
            SKILLS,
        }

        public MCClass getClassObject() {
            return mClassObject;
        }
    }

    public class SharePromptClassesCheckableRowViewHolder extends CheckableListAdapter.CheckableRowViewHolder {

        private TextView mNameTextView;
        private TextView mTaggedStudentsFoldersTextView;
        private Button mTagStudentsButton;

        private SharePromptClassesCheckableRowViewHolder(View itemView) {
            super(itemView);
            mNameTextView = itemView.findViewById(R.id.class_name_text_view);
            mTaggedStudentsFoldersTextView = itemView.findViewById(R.id.tagged_students_folders_text_view);
            mTagStudentsButton = itemView.findViewById(R.id.tag_students_and_folders_button);
        }

        /**
         * The label always starts with the students text. On tablets the folder and skill texts
         * follow, each after ", ".
         */
        private void updateWithCheckableObject(SharePromptClassesCheckableRowObject classObject) {
            Context context = mTaggedStudentsFoldersTextView.getContext();
            mNameTextView.setText(classObject.getClassName());
            setCheckboxChecked(classObject.isSelected());
            StringBuilder taggedLabel = new StringBuilder();
            taggedLabel.append(classObject.getTaggedStudentsText(context));
            if (AppUtils.isTablet(context)) {
                taggedLabel.append(", ");
                taggedLabel.append(classObject.getTaggedFoldersText(context));
                taggedLabel.append(", ");
                taggedLabel.append(classObject.getTaggedSkillsText(context));
            }
            mTaggedStudentsFoldersTextView.setText(taggedLabel.toString());
        }

        private void setTagStudentsOnClick(View.OnClickListener onClickListener) {
            // Only the tag button gets this listener.
            mTagStudentsButton.setOnClickListener(onClickListener);
        }
    }
}
