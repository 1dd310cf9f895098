/*
 * Draws student rows for a sectioned list: display name, optional email, optional student id and
 * profile photo. SectionDataListAdapter supplies each student and any recycled view. The
 * ViewHolder caches the child views and, before each rebind, clears the photo left by the row's
 * previous student.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class MergeStudentOptionSectionDataAdapter extends SectionDataListAdapter<Person> {

  public MergeStudentOptionSectionDataAdapter(Context context) {
    super(context);
  }

  @Override
  protected View getObjectView(LayoutInflater inflater, Person student, View convertView) {
    ViewHolder viewHolder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.manage_class_student_row_layout, null);

      viewHolder = new ViewHolder();

      viewHolder.headlineView = (TextView) convertView.findViewById(R.id.username);
      viewHolder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);
      viewHolder.email = (TextView) convertView.findViewById(R.id.email);
      viewHolder.studentId = (TextView) convertView.findViewById(R.id.student_id);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    viewHolder.prepareForReuse();

    viewHolder.headlineView.setText(student.getDisplayName());

    String email = student.email;
    // Only a null email hides the line; an empty string keeps it visible and blank. Setting the
    // visibility both ways matters, because a recycled row may have hidden it for another student.
    if (email != null) {
      viewHolder.email.setText(email);
      viewHolder.email.setVisibility(View.VISIBLE);
    } else {
      viewHolder.email.setVisibility(View.GONE);
    }

    String studentId = student.organizationPersonId;
    // The id is shown or hidden by the same null rule as the email.
    if (studentId != null) {
      viewHolder.studentId.setText(studentId);
      viewHolder.studentId.setVisibility(View.VISIBLE);
    } else {
      viewHolder.studentId.setVisibility(View.GONE);
    }

    ImageLoader.getInstance().displayImage(student.profilePhotoUrl, viewHolder.imageView);

    return convertView;
  }

  static class ViewHolder {
    TextView headlineView;
    TextView email;
    TextView studentId;
    ImageView imageView;

    /**
     * Cancelling the pending load and then clearing the bitmap stops a recycled row from showing
     * the old student's photo, or from receiving it late, while the new one loads.
     */
    public void prepareForReuse() {
      ImageLoader.getInstance().cancelDisplayTask(imageView);
      imageView.setImageBitmap(null);
    }
  }

}
