/*
 * Shows one row per Person with display name, profile photo and, when present, email and
 * organization id. getView recycles rows through a ViewHolder, cancels and clears the previous
 * photo in prepareForReuse, then sets each field from the person at that position.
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

public class ManageStudentAdapter extends ArrayAdapter<Person> {

    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mImageOptions;

    /**
     * Caches a row's subviews in its tag so they are looked up once per inflated row.
     */
    static class ViewHolder {

        TextView headlineView;
        TextView email;
        TextView studentId;
        ImageView imageView;

        /**
         * Cancels a pending photo load and blanks the image so a recycled row does not keep
         * showing the previous person's photo.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
        }
    }

    public ManageStudentAdapter(Context context, List<Person> people) {
        // Resource id 0 is unused, since getView inflates its own row layout.
        super(context, 0, people);
        mLayoutInflater = LayoutInflater.from(context);
        mImageOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        ViewHolder viewHolder;

        if(null == currentView) {
            currentView = mLayoutInflater.inflate(R.layout.manage_class_student_row_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.headlineView = (TextView) currentView.findViewById(R.id.username);
            viewHolder.imageView = (ImageView) currentView.findViewById(R.id.profile_pic_image_view);
            viewHolder.email = (TextView) currentView.findViewById(R.id.email);
            viewHolder.studentId = (TextView) currentView.findViewById(R.id.student_id);

            currentView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) currentView.getTag();
        }

        viewHolder.prepareForReuse();

        Person person = getItem(position);
        viewHolder.headlineView.setText(person.getDisplayName());

        String email = person.email;
        // Visibility is set in both branches because a recycled row may carry the last person's
        // state; an empty string still counts as present and shows the label with no text.
        if (email != null) {
            viewHolder.email.setText(email);
            viewHolder.email.setVisibility(View.VISIBLE);
        } else {
            viewHolder.email.setVisibility(View.GONE);
        }

        String studentId = person.organizationPersonId;
        // Same rule for the organization id: only null hides it.
        if(studentId != null) {
            viewHolder.studentId.setText(studentId);
            viewHolder.studentId.setVisibility(View.VISIBLE);
        } else {
            viewHolder.studentId.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView, mImageOptions);

        return currentView;
    }
}
