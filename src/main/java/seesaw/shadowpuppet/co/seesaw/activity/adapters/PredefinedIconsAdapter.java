/*
 * Shows a grid or list of predefined icons, each as a single image loaded from the icon's current
 * URL. Display options with memory and disk caching are built once in the constructor and reused
 * for every row. Rows cache their ImageView in a ViewHolder, and each bind cancels any load still
 * running for that view before starting a new one.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;

public class PredefinedIconsAdapter extends ArrayAdapter<PredefinedIcon> {

  private final LayoutInflater mInflater;
  private final DisplayImageOptions mProfilePicOptions;

  public PredefinedIconsAdapter(Context context, List<PredefinedIcon> predefinedIcons) {
    super(context, 0, predefinedIcons);

    mInflater = LayoutInflater.from(context);

    // Building the options once avoids making a new DisplayImageOptions on every bind, as the
    // scroll keeps rebinding rows.
    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.cacheInMemory(true);
    builder.cacheOnDisk(true);
    mProfilePicOptions = builder.build();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    ViewHolder viewHolder;

    if (rowView == null) {
      rowView = mInflater.inflate(R.layout.predefined_icon_layout, null);

      viewHolder = new ViewHolder();
      viewHolder.imageView = (ImageView) rowView.findViewById(R.id.profile_pic_image_view);

      rowView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) rowView.getTag();
    }

    // Cancelling here stops an image that is still loading for the row's previous icon from
    // landing after the new icon has been bound.
    viewHolder.prepareForReuse();

    PredefinedIcon predefinedIcon = getItem(position);

    // A null item starts no load, and the image view is left as it was.
    if (predefinedIcon != null) {
      // getCurrentIconUrl decides which of the icon's URLs is used, so the image follows whatever
      // that method returns at bind time.
      ImageLoader.getInstance().displayImage(predefinedIcon.getCurrentIconUrl(), viewHolder.imageView, mProfilePicOptions);
    }


    return rowView;
  }

  static class ViewHolder {
    ImageView imageView;

    public void prepareForReuse() {
      ImageLoader.getInstance().cancelDisplayTask(imageView);
    }
  }
}
