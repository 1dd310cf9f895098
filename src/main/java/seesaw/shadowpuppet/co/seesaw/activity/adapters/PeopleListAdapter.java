/*
 * Binds a list of Person objects to rows of a list view and reuses the rows the list recycles.
 * getView inflates a row only when none is handed back, keeps its child views in a ViewHolder
 * stored as the row's tag, and clears the old photo before each bind.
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

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

/**
 * Plain list of people, one row with photo and display name each. getItem returns the Person of a
 * row.
 */
public class PeopleListAdapter extends ArrayAdapter<Person> {

    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mProfilePicOptions;

    /**
     * Holds the row's child views, so a recycled row is bound without looking its views up again.
     */
    static class ViewHolder {
        TextView nameTextView;
        ImageView imageView;

        /**
         * A recycled row may still have a photo load running for the person it showed before.
         * Cancelling that load stops the old photo from landing over the new one, and clearing the
         * bitmap hides the old photo until the new one arrives.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
        }
    }

    public PeopleListAdapter(Context context, List<Person> people) {
        // Resource id 0 because getView inflates its own row layout.
        super(context, 0, people);

        mLayoutInflater = LayoutInflater.from(context);
        mProfilePicOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            // Passing parent with false gives the row the parent's layout parameters without
            // attaching it; the list attaches the returned view itself.
            convertView = mLayoutInflater.inflate(R.layout.person_picker_row_layout, parent, false);
            convertView.setBackground(convertView.getResources().getDrawable(R.drawable.list_selector));

            viewHolder = new ViewHolder();
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.username);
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
