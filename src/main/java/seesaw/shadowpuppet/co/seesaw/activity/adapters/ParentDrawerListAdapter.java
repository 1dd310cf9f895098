/*
 * Builds the parent drawer list from three row kinds: section headers, one row per child with an
 * unseen-item badge and photo, and an activity-center row with its own badge. getView checks each
 * row's type and hands it to a builder for that kind. Each builder inflates its own layout and
 * caches child views in a holder suited to that layout. getItemViewType reports the type's
 * ordinal, so ListView only ever passes a builder a recycled view of its own kind. The list also
 * serves PinnedSectionListView, which asks which view types pin while scrolling.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.halfbit.pinnedsection.PinnedSectionListView;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.ParentDrawerListAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;

public class ParentDrawerListAdapter extends ArrayAdapter<ParentDrawerListAdapterRowData>
    implements PinnedSectionListView.PinnedSectionListAdapter {

  private final LayoutInflater mLayoutInflater;
  private final List<ParentDrawerListAdapterRowData> mObjects;
  private final Context mContext;

  public ParentDrawerListAdapter(Context context, List<ParentDrawerListAdapterRowData> objects) {
    super(context, 0, objects);
    mLayoutInflater = LayoutInflater.from(context);
    mContext = context;
    mObjects = objects;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    final ParentDrawerListAdapterRowData rowData = getItem(position);

    // A recycled view arrives only for a row of the same view type, so each builder can safely
    // cast the tag to its own holder.
    switch (rowData.type) {
      case SECTION:
        rowView = getSectionView(convertView, rowData.title);
        break;

      case PERSON:
        rowView = getPersonView(convertView, rowData.person);
        break;

      case ACTIVITY_CENTER:
        rowView = getActivityCenterView(convertView);
        break;

      default:
        return null;
    }

    return rowView;
  }

  private View getPersonView(View convertView, Person person) {
    View rowView = convertView;
    final PersonViewHolder personViewHolder;

    if (rowView == null) {
      // The selector background is set only when the row is first inflated, because a recycled row
      // keeps it.
      rowView = mLayoutInflater.inflate(R.layout.drawer_child_row_layout, null);

      Resources mResources = rowView.getResources();
      Drawable drawable = mResources.getDrawable(R.drawable.list_selector);
      rowView.setBackground(drawable);

      personViewHolder = new PersonViewHolder();

      personViewHolder.headlineView = (TextView) rowView.findViewById(R.id.username);
      personViewHolder.imageView = (ImageView) rowView.findViewById(R.id.profile_pic_image_view);
      personViewHolder.badgeView = (BadgeView) rowView.findViewById(R.id.badge_view);

      rowView.setTag(personViewHolder);
    } else {
      personViewHolder = (PersonViewHolder) rowView.getTag();
    }

    personViewHolder.headlineView.setText(person.getDisplayName());

    // The badge count is read fresh from FamilyNotificationCountManager on every bind, keyed by
    // the child's person id. A count of 0 or less hides the badge; for example, 3 shows the text
    // "3".
    int badgeCount = FamilyNotificationCountManager.getInstance().badgeCountForUnseenChildItem(person.personId);
    if (badgeCount > 0) {
      personViewHolder.badgeView.setVisibility(View.VISIBLE);
      personViewHolder.badgeView.setText(String.valueOf(badgeCount));
    } else {
      personViewHolder.badgeView.setVisibility(View.GONE);
    }


    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.cacheInMemory(true);
    builder.cacheOnDisk(true);
    DisplayImageOptions options = builder.build();
    ImageLoader loader = ImageLoader.getInstance();

    // Cancelling the earlier load and clearing the bitmap keeps a reused row from showing another
    // child's photo while this one loads.
    loader.cancelDisplayTask(personViewHolder.imageView);
    personViewHolder.imageView.setImageBitmap(null);
    loader.displayImage(person.profilePhotoUrl, personViewHolder.imageView, options);
    return rowView;
  }

  private View getActivityCenterView(View convertView) {
    View rowView = convertView;
    final NotificationCenterViewHolder notificationCenterViewHolder;

    if (rowView == null) {
      rowView = mLayoutInflater.inflate(R.layout.parent_notification_center_row_layout, null);

      Resources mResources = rowView.getResources();
      Drawable drawable = mResources.getDrawable(R.drawable.list_selector);
      rowView.setBackground(drawable);

      notificationCenterViewHolder = new NotificationCenterViewHolder();

      notificationCenterViewHolder.badgeView = (BadgeView) rowView.findViewById(R.id.badge_view);
      rowView.setTag(notificationCenterViewHolder);
    } else {
      notificationCenterViewHolder = (NotificationCenterViewHolder) rowView.getTag();
    }

    // The activity-center row follows the same badge rule, using the parent activity-center count.
    int badgeCount = FamilyNotificationCountManager.getInstance().badgeCountForParentActivityCenter();
    if (badgeCount > 0) {
      notificationCenterViewHolder.badgeView.setVisibility(View.VISIBLE);
      notificationCenterViewHolder.badgeView.setText(String.valueOf(badgeCount));
    } else {
      notificationCenterViewHolder.badgeView.setVisibility(View.GONE);
    }

    return rowView;
  }

  private View getSectionView(View convertView, String title) {
    View rowView = convertView;

    // Section rows carry no holder, so the title view is looked up on every bind.
    if (rowView == null) {
      rowView = mLayoutInflater.inflate(R.layout.list_view_section_layout, null);
    }

    TextView textView = (TextView) rowView.findViewById(R.id.section_text_view);
    textView.setText(title);
    return rowView;
  }

  @Override
  public int getItemViewType(int position) {
    // The enum ordinal is the view type, so ListView needs each ordinal that appears to be below
    // the count reported by getViewTypeCount.
    return getItem(position).type.ordinal();
  }

  @Override
  public boolean isItemViewTypePinned(int position) {
    return ParentDrawerListAdapterRowData.Type.SECTION.ordinal() == position;
  }

  static class PersonViewHolder {
    TextView headlineView;
    ImageView imageView;
    BadgeView badgeView;
  }

  static class NotificationCenterViewHolder {
    BadgeView badgeView;
  }
  @Override
  public int getViewTypeCount() {
    // This covers the three handled kinds, section, person and activity center, at ordinals 0 to 2
    // if those are the enum's first three constants.
    return 3;
  }


}
