/*
 * Shows each Person tagged in an item as a grid cell. The constructor sorts the item's tags once,
 * so cell order is fixed at creation and later changes to the item's tags do not reach the
 * adapter. getView recycles cells through a ViewHolder tag and resets the photo before each bind.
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

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

/**
 * Grid cells for the students tagged in an item, sorted by name, each with photo and display name.
 */
public class TaggedStudentsAdapter extends ArrayAdapter<Person> {

    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mProfilePicOptions;

    static class ViewHolder {
        TextView nameTextView;
        ImageView imageView;

        /**
         * Cancelling the running load and clearing the bitmap stops a reused cell from showing the
         * previous student's photo, or from receiving it late.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
        }
    }

    /**
     * item and its peopleTags must be non-null, because both are dereferenced here. The ArrayList
     * wrapper gives the adapter a list of its own, so add or remove calls on the adapter change
     * only that list.
     */
    public TaggedStudentsAdapter(Context context, Item item) {
        // Resource id 0 because getView inflates its own cell layout. sortedObjects sorts a copy,
        // so the item's own list keeps its order.
        super(context, 0, new ArrayList<>(item.peopleTags.sortedObjects(new Person.PersonComparator())));

        mLayoutInflater = LayoutInflater.from(context);
        mProfilePicOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_skills_grid_student_cell, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.student_display_name);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.prepareForReuse();

        Person person = getItem(position);
        viewHolder.nameTextView.setText(person.getDisplayName());
        ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView, mProfilePicOptions);
        return convertView;
    }
}
