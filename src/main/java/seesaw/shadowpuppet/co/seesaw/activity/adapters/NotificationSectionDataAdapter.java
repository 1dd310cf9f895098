/*
 * Draws notification rows in a sectioned list: HTML message text, a date line that depends on the
 * display type, and a remote image. The date is hidden for MESSAGE and UNKNOWN types and shown as
 * relative time for NOTIFICATION. When the current session is not a parent session, each row also
 * gets a pressed and focused background built around the notification's own color.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Notification;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class NotificationSectionDataAdapter extends SectionDataListAdapter<Notification> {

  public NotificationSectionDataAdapter(Context context) {
    super(context);
  }

  @Override
  protected View getObjectView(LayoutInflater inflater, Notification notification, View convertView) {
    ViewHolder viewHolder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.notification_row_layout, null);

      viewHolder = new ViewHolder();
      viewHolder.textView = (TextView) convertView.findViewById(R.id.message_label);
      viewHolder.imageView = (ImageView) convertView.findViewById(R.id.filter_image_view);
      viewHolder.dateView = (TextView) convertView.findViewById(R.id.date_label);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    viewHolder.textView.setText(notification.getHtml());

    Notification.DisplayType displayType = notification.getDisplayType();
    // Both branches set the date's visibility explicitly, because a recycled row may still carry
    // the state from the notification it showed before.
    if (displayType == Notification.DisplayType.MESSAGE || displayType == Notification.DisplayType.UNKNOWN) {
      viewHolder.dateView.setVisibility(View.GONE);
    } else if (displayType == Notification.DisplayType.NOTIFICATION) {
      // The timestamp is cast to long before formatting, so any fractional part is dropped.
      viewHolder.dateView.setText(Utils.getPrettyTime((long) notification.timestamp, getContext()));
      viewHolder.dateView.setVisibility(View.VISIBLE);
    }

    // These options enable memory and disk caching and are rebuilt on every bind.
    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.cacheInMemory(true);
    builder.cacheOnDisk(true);
    DisplayImageOptions options = builder.build();
    ImageLoader loader = ImageLoader.getInstance();

    // Cancel the earlier load and blank the image first, so a reused row shows neither the
    // previous notification's picture nor a late result for it.
    loader.cancelDisplayTask(viewHolder.imageView);
    viewHolder.imageView.setImageBitmap(null);
    loader.displayImage(notification.imageUrl, viewHolder.imageView, options);

    if (!Session.getInstance().isParentSession()) {
      // The state list uses the focused selector drawable when pressed or focused, and the empty
      // state array makes the notification's background color the default. Order matters, because
      // the first matching state wins.
      StateListDrawable stateListDrawable = new StateListDrawable();
      Resources mResources = getContext().getResources();
      Drawable focusedStateDrawable = mResources.getDrawable(R.drawable.list_selector_focused);
      Drawable normalDrawable = new ColorDrawable(notification.getBackgroundColor());

      stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, focusedStateDrawable);
      stateListDrawable.addState(new int[] {android.R.attr.state_focused}, focusedStateDrawable);
      stateListDrawable.addState(new int[] {}, normalDrawable);

      convertView.setBackground(stateListDrawable);
    }

    return convertView;
  }

  static class ViewHolder {
    TextView textView;
    ImageView imageView;
    TextView dateView;
  }
}
