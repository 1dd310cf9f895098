/*
 * Binds a list of people to picker rows, each showing the person's display name and profile photo,
 * and loads the photo asynchronously with memory and disk caching.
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

/**
 * Basic adapter for the student picker list.
 */
public class StudentPickerAdapter extends ArrayAdapter<Person>{

  private LayoutInflater mLayoutInflater;
  private DisplayImageOptions mImageOptions;

  static class ViewHolder {
    TextView headlineView;
    ImageView imageView;

    /**
     * Cancels any pending load and clears the image, so a recycled row never shows the previous
     * person's photo while the new one loads.
     */
    public void prepareForReuse() {
      ImageLoader.getInstance().cancelDisplayTask(imageView);
      imageView.setImageBitmap(null);
    }
  }
  public StudentPickerAdapter(Context context, List<Person> people) {
    // The resource id is 0 because getView inflates its own layout and never uses the ArrayAdapter
    // default.
    super(context, 0, people);

    mLayoutInflater = LayoutInflater.from(context);

    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.cacheInMemory(true);
    builder.cacheOnDisk(true);
    mImageOptions = builder.build();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder viewHolder;
    if (convertView == null) {
      convertView = mLayoutInflater.inflate(R.layout.student_picker_row_layout, null);
      convertView.setBackground(convertView.getResources().getDrawable(R.drawable.list_selector));

      viewHolder = new ViewHolder();
      viewHolder.headlineView = (TextView) convertView.findViewById(R.id.username);
      viewHolder.imageView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    // Called for new and recycled rows alike, before binding, so each bind starts with no photo
    // and no pending load.
    viewHolder.prepareForReuse();

    Person person = getItem(position);
    viewHolder.headlineView.setText(person.getDisplayName());
    // A newer displayImage call on the same view replaces the one cancelled above, and caching
    // lets the same photo show again without downloading it.
    ImageLoader.getInstance().displayImage(person.profilePhotoUrl, viewHolder.imageView, mImageOptions);
    return convertView;
  }
}
