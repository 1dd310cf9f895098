/*
 * Shows people with their connected parents in a pinned-section list whose entries are ListRowData
 * wrappers holding either a section name or a Person. getItemViewType returns the wrapper's type
 * ordinal, getView sends ITEM rows to getPersonView and SECTION rows to getSectionView, and
 * isItemViewTypePinned keeps section headers pinned. Each person row joins the parents' display
 * names into one description line.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.ListRowData;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class ManageParentsAdapter extends ArrayAdapter<ListRowData<Person>> implements PinnedSectionListView.PinnedSectionListAdapter {

    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mProfilePicOptions;

    /**
     * Profile photos use the rounded-bitmap options from ImageUtils.
     */
    public ManageParentsAdapter(Context context, List<ListRowData<Person>> data) {
        super(context, 0, data);
        mLayoutInflater = LayoutInflater.from(context);
        mProfilePicOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
    }

    static class ViewHolder {

        TextView nameTextView;
        TextView descriptionTextView;
        ImageView imageView;


        /**
         * Only cancels a pending photo load so a late result cannot land on a recycled row; the
         * image itself is not cleared here.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }
    }

    private View getPersonView(View currentView, Person person) {
        ViewHolder viewHolder;
        if(null == currentView) {

            currentView = mLayoutInflater.inflate(R.layout.student_parent_info_row_layout, null);
            viewHolder= new ViewHolder();
            viewHolder.nameTextView = (TextView) currentView.findViewById(R.id.name_label);
            viewHolder.descriptionTextView = (TextView) currentView.findViewById(R.id.description_label);
            viewHolder.imageView = (ImageView) currentView.findViewById(R.id.profile_pic_image_view);
            currentView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) currentView.getTag();
        }

        viewHolder.prepareForReuse();

        viewHolder.nameTextView.setText(person.getDisplayName());

        // Null and empty parent lists both fall to the placeholder text.
        if(person.parentList != null && !person.parentList.isEmpty()) {
            // A lazy view over the parents' display names, read once by the Joiner below.
            List<String> parentNames = Lists.transform(person.parentList.objects, new Function<Person, String>() {
                @Override
                public String apply(Person parent) {
                    return parent.getDisplayName();
                }
            });

            // For example, parents named A and B become the single line "A, B".
            String parentNameList = Joiner.on(", ").join(parentNames);
            viewHolder.descriptionTextView.setText(parentNameList);
        } else {
            viewHolder.descriptionTextView.setText("No connected parents");
        }

        ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView, mProfilePicOptions);
        return currentView;
    }

    private View getSectionView(View currentView, String sectionName) {

        if(null == currentView) {
            currentView = mLayoutInflater.inflate(R.layout.list_view_section_layout, null);
        }

        TextView textView = (TextView) currentView.findViewById(R.id.section_text_view);
        textView.setText(sectionName);

        return currentView;
    }

    /**
     * Must stay above every ListRowData.Type ordinal, because getItemViewType returns
     * those ordinals.
     */
    @Override
    public int getViewTypeCount() {
        // Section rows and person rows
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the ITEM or SECTION ordinal, which isItemViewTypePinned compares against and
        // which lets ListView hand back views of the matching kind.
        return getItem(position).type.ordinal();
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        ListRowData<Person> item = getItem(position);
        // Each type has its own view type id, so a recycled view passed in was built by the same
        // branch.
        switch (item.type) {
            case ITEM:
                return getPersonView(currentView, item.item);
            case SECTION:
                return getSectionView(currentView, item.sectionName);
        }

        return null;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Compares with the same ordinal getItemViewType returns for section rows.
        return ListRowData.Type.SECTION.ordinal() == viewType;
    }
}
