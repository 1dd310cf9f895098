/*
 * Builds each parent row once, keeps its child views in a ViewHolder stored as the row's tag, and
 * rebinds that holder whenever the list recycles the row. Before each bind, the row's pending
 * photo load is cancelled, and the remove button's tag is reset to the Person now shown.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditStudentParentsActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

/**
 * One row per parent of a student: photo, name, contact (email, or phone when there is no email)
 * and a remove button. The remove button carries its Person as the view tag and hands the tap to
 * EditStudentParentsActivity.didTapRemoveParent.
 */
public class ParentsInfoAdapter extends ArrayAdapter<Person> {

    private LayoutInflater mLayoutInflater;
    /**
     * Built once in the constructor and shared by every row's photo load.
     */
    private DisplayImageOptions mProfilePicOptions;

    /**
     * Holds a row's child views so that a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView nameTextView;
        TextView descriptionTextView;
        ImageView imageView;
        ImageButton removeButton;

        /**
         * Stops a slow photo meant for an earlier parent from landing in a recycled row, and
         * blanks the image until the new photo arrives.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
        }
    }

    public ParentsInfoAdapter(Context context, List<Person> parents) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, parents);

        mLayoutInflater = LayoutInflater.from(context);
        mProfilePicOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            // The root of this layout must be a LinearLayout, since the remove button is added to
            // it through a cast.
            convertView = mLayoutInflater.inflate(R.layout.student_parent_info_row_layout, null);

            viewHolder = new ViewHolder();
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name_label);
            viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.description_label);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);

            // The row layout has no remove button of its own, so it is added at the row's end.
            viewHolder.removeButton = new ImageButton(getContext());
            viewHolder.removeButton.setImageResource(android.R.drawable.ic_menu_delete);
            viewHolder.removeButton.setBackground(null);
            // Not focusable, so the list row itself still takes row clicks.
            viewHolder.removeButton.setFocusable(false);
            // The listener requires the adapter's context to be an EditStudentParentsActivity; the
            // view it passes is the button itself, which carries the Person tag set at bind time.
            viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditStudentParentsActivity) getContext()).didTapRemoveParent(view);
                }
            });
            ((LinearLayout) convertView).addView(viewHolder.removeButton,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Runs for new rows too, where there is no earlier load to cancel.
        viewHolder.prepareForReuse();

        Person person = getItem(position);
        viewHolder.nameTextView.setText(person.getDisplayName());
        // An email that is null or empty falls back to mobileNumber.
        viewHolder.descriptionTextView.setText(StringUtils.isNotEmpty(person.email) ? person.email : person.mobileNumber);
        // Reset on every bind, so a recycled button removes the parent now shown and not the one
        // the row was created for.
        viewHolder.removeButton.setTag(person);
        ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView, mProfilePicOptions);
        return convertView;
    }
}
