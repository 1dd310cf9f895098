/*
 * Lists teacher records as rows that show the display name, the email address, a profile photo and
 * a delete button. Rows are built once, and their child views are cached in a ViewHolder kept on
 * the view, so a recycled row skips the lookups. Photo loading goes through the shared
 * ImageLoader, and each person is attached to the delete button of the row that shows them.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class ManageTeachersAdapter extends ArrayAdapter<Person> {

  private LayoutInflater mLayoutInflater;
  /**
   * The display options are built once per adapter and shared by every row's photo load.
   */
  private DisplayImageOptions mProfilePicOptions = ImageUtils.loadRoundedBitmapForProfileOptions();

  public ManageTeachersAdapter(Context context, List<Person> persons) {
    super(context, 0, persons);
    mLayoutInflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    ViewHolder viewHolder;
    if (rowView == null) {
      rowView = mLayoutInflater.inflate(R.layout.manage_teacher_row_layout, null);

      viewHolder = new ViewHolder();
      viewHolder.nameTextView = (TextView) rowView.findViewById(R.id.name_label);
      viewHolder.descriptionTextView = (TextView) rowView.findViewById(R.id.description_label);
      viewHolder.deleteButton = (Button) rowView.findViewById(R.id.delete_button);
      viewHolder.imageView = (ImageView) rowView.findViewById(R.id.profile_pic_image_view);

      rowView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) rowView.getTag();
    }
    // This cancels a photo load that is still pending for the row's earlier person, so a late
    // result cannot replace the photo of the person about to be shown.
    viewHolder.prepareForReuse();

    Person person = getItem(position);
    viewHolder.nameTextView.setText(person.getDisplayName());
    viewHolder.descriptionTextView.setText(person.email);

    ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView, mProfilePicOptions);

    // With the person on the button, a click handler can tell which teacher the row stands for
    // from the clicked view alone, with no position lookup.
    viewHolder.deleteButton.setTag(person);
    return rowView;
  }

  static class ViewHolder {
    TextView nameTextView;
    TextView descriptionTextView;
    Button deleteButton;
    ImageView imageView;

    public void prepareForReuse() {
      ImageLoader.getInstance().cancelDisplayTask(imageView);
    }
  }

}
