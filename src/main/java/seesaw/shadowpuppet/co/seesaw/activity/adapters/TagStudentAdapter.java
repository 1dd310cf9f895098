/*
 * Feeds a pinned-section list of students to tag, where each row is a section header, an
 * "everyone" row or one student. create fixes the row order, getItemViewType maps each row's Type
 * ordinal to a view type so recycled views match their kind, and getView binds the matching
 * layout. Person and everyone rows keep their checked state on the CheckableLayout row view and
 * report each change through the listener given to setListener. The index helpers return sets
 * because a preselected student appears in two rows.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.TagStudentAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.views.CheckableLayout;

public class TagStudentAdapter extends ArrayAdapter<TagStudentAdapterRowData> implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Order is preselected students in the order of preSelectedStudentIds, then the "ALL STUDENTS"
     * header, then the everyone row, then every student. Example: students A, B, C with B's id
     * preselected in a teacher session gives B, header, everyone, A, B, C.
     */
    static public TagStudentAdapter create(Context context, List<Person> students, List<String> preSelectedStudentIds) {
        // Filter out the pre selected students
        List<TagStudentAdapterRowData> preSelectedStudentRowData = new LinkedList<TagStudentAdapterRowData>();
        if (preSelectedStudentIds != null && students != null) {
            for (String preSelectedStudentId : preSelectedStudentIds) {
                Person person = null;
                // There is no break, so if several students share the id the last one is kept.
                for (Person s : students) {
                    if (s.id().equals(preSelectedStudentId)) {
                        person = s;
                    }
                }
                // Ids with no matching student add nothing.
                if (person != null) {
                    preSelectedStudentRowData.add(new TagStudentAdapterRowData(person));
                }
            }
        }
        // Add the section header and the "everyone" row.
        boolean foundASection = preSelectedStudentRowData.size() > 0;
        // The header appears only when at least one preselected student was matched, so with none
        // the list starts at the everyone row or the first student.
        if (foundASection) {
            preSelectedStudentRowData.add(new TagStudentAdapterRowData("ALL STUDENTS"));
        }
        // The everyone row needs a teacher session and at least two students.
        if (Session.getInstance().isTeacherSession() && students != null && students.size() > 1) {
            preSelectedStudentRowData.add(new TagStudentAdapterRowData());
        }
        // Add all the students.
        if (students != null) {
            // Preselected students are added again here, so each occupies two rows.
            for (Person student : students) {
                preSelectedStudentRowData.add(new TagStudentAdapterRowData(student));
            }
        }
        return new TagStudentAdapter(context, preSelectedStudentRowData);
    }


    /**
     * Created once from the constructor's context and used to inflate every row.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Null until setListener is called; check changes before that are not reported.
     */
    private TagStudentAdapterListener mListener;

    /**
     * The base layout id is 0 because getView builds every row itself.
     */
    public TagStudentAdapter(Context context, List<TagStudentAdapterRowData> data) {
        super(context, 0, data);
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's child views in its tag so findViewById runs once per inflated row; person and
     * everyone rows share it.
     */
    static class ViewHolder {
        TextView headlineView;
        ImageView checkboxView;
        ImageView imageView;

        public void prepareForReuse() {
            // Stops a pending image load for the previous person from landing on this recycled
            // row.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }

        public void updateCheckbox(boolean checked) {
            if (checked) {
                checkboxView.setImageResource(R.drawable.tagging_checked);
            } else {
                checkboxView.setImageResource(R.drawable.tagging_unchecked);
            }
        }
    }

    /*
     * Interface to pass on the changes in state to another object.
     */
    public interface TagStudentAdapterListener {
        /**
         * Called with the row's student and new state each time a person row is checked or
         * unchecked.
         */
        public void onTagStudentAdapterStateDidChange(Person person, boolean isChecked);

        public void onTagStudentAdapterEveryoneDidChange(boolean isChecked);
    }

    /**
     * Returns the position of every PERSON row, duplicate rows of preselected students included.
     */
    public Set<Integer> getStudentIndices() {
        Set<Integer> indices = new HashSet<Integer>();
        for (int i = 0; i < getCount(); i++) {
            TagStudentAdapterRowData row = getItem(i);
            if (row.type == TagStudentAdapterRowData.Type.PERSON) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Returns every position holding this student, matched by id, or an empty set; in the example
     * under create, B gives positions 0 and 4.
     */
    public Set<Integer> findIndex(Person person) {
        Set<Integer> indices = new HashSet<Integer>();
        for (int i = 0; i < getCount(); i++) {
            TagStudentAdapterRowData row = getItem(i);
            if (row.type == TagStudentAdapterRowData.Type.PERSON &&
                    row.person.id().equals(person.id())) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Returns the first EVERYONE row's position, or -1 when create added none.
     */
    public Integer findEveryoneIndex() {
        for (int i = 0; i < getCount(); i++) {
            TagStudentAdapterRowData row = getItem(i);
            if (row.type == TagStudentAdapterRowData.Type.EVERYONE) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only section headers stay pinned at the top while scrolling.
        return viewType == TagStudentAdapterRowData.Type.SECTION.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the Type ordinal gives each kind its own recycling pool, so convertView always
        // comes from the same layout; values stay within 0 to getViewTypeCount() - 1.
        return getItem(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return TagStudentAdapterRowData.Type.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TagStudentAdapterRowData item = getItem(position);
        switch (item.type) {
            case EVERYONE:
                return getEveryoneView(convertView);
            case PERSON:
                return getPersonView(convertView, item.person);
            case SECTION:
                return getSectionView(convertView, item.title);
        }
        return null;
    }

    private View getPersonView(View convertView, final Person person) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tag_student_row_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.headlineView = (TextView) convertView.findViewById(R.id.username);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);
            viewHolder.checkboxView = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.prepareForReuse();
        viewHolder.headlineView.setText(person.getDisplayName());
        // Clears the previous picture so it does not show while this student's photo loads.
        viewHolder.imageView.setImageBitmap(null);
        // The photo is cached in memory and on disk so scrolling back redisplays it without
        // refetching.
        ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build());

        // Set state
        final CheckableLayout layout = (CheckableLayout) convertView;
        // The checked state lives on the row view itself, so the checkbox icon is resynced from it
        // on every bind.
        viewHolder.updateCheckbox(layout.isChecked());
        // A copy is needed because the lambda can only capture an effectively final variable.
        ViewHolder finalViewHolder = viewHolder;
        // Replacing the listener on each bind makes a recycled row report the student now bound to
        // it.
        layout.setCheckStateDidChangeListener(checked -> {
            finalViewHolder.updateCheckbox(checked);
            if (mListener != null) {
                mListener.onTagStudentAdapterStateDidChange(person, checked);
            }
        });
        return convertView;
    }

    private View getSectionView(View convertView, String text) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_view_section_layout, null);
        }
        TextView section = (TextView) convertView.findViewById(R.id.section_text_view);
        section.setText(text);
        return convertView;
    }

    private View getEveryoneView(View convertView) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tag_student_row_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.headlineView = (TextView) convertView.findViewById(R.id.username);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);
            viewHolder.checkboxView = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.prepareForReuse();
        viewHolder.headlineView.setText(convertView.getContext().getString(
                R.string.tag_student_everyone_text,
                Session.getInstance().getClassObject().name
        ));
        ImageUtils.setClassIconWithClass(viewHolder.imageView, Session.getInstance().getClassObject());

        // Set state
        final CheckableLayout layout = (CheckableLayout) convertView;
        viewHolder.updateCheckbox(layout.isChecked());
        ViewHolder finalViewHolder = viewHolder;
        layout.setCheckStateDidChangeListener(checked -> {
                finalViewHolder.updateCheckbox(checked);
                if (mListener != null) {
                    mListener.onTagStudentAdapterEveryoneDidChange(checked);
                }
        });
        return convertView;
    }

    /**
     * The row callbacks read mListener when a row changes, so a new listener also applies to rows
     * already on screen.
     */
    public void setListener(TagStudentAdapterListener listener) {
        mListener = listener;
    }

}
