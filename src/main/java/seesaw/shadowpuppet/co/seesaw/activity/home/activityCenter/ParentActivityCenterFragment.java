/*
 * A parent-facing activity center that registers itself on the app event bus once the base class
 * has set up the child list. It shows the new-items indicator when the parent notification count
 * changes, and it supplies a ParentNotificationSectionDataList whose responses feed their counts
 * into FamilyNotificationCountManager. Registration happens in onActivityCreated and
 * unregistration in onDestroy, so events arrive only between those two calls.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import android.os.Bundle;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;

public class ParentActivityCenterFragment extends AbstractActivityCenterFragment<ParentNotificationSectionDataList> {

  @Subscribe
  public void handleBadgeEvent(FamilyNotificationCountManager.ParentNotificationCountDidRefreshEvent event) {
    // Events are ignored when the count did not change or when no indicator view is present.
    if (event.notificationCountChanged && mNewItemsButton != null) {
      mNewItemsButton.showNewItemsButton();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    AppConfig.getInstance().getEventBus().register(this);

    // The child is never null here, because super.onActivityCreated always assigns it.
    mActivityCenterFragment.setEmptyMessageId(R.string.fragment_parent_activity_center_notifications);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    AppConfig.getInstance().getEventBus().unregister(this);
  }

  @Override
  public ParentNotificationSectionDataList onSectionDataProviderDidProvide() {
    // A new list is built each time the child asks, each with its own response callback.
    ParentNotificationSectionDataList dataList = new ParentNotificationSectionDataList();

    dataList.setSectionDataResponseCallback(new AbstractSectionDataList.SectionDataResponseCallback<NotificationSectionDataResponse.ParentNotificationSectionDataResponse>() {
      public void didReceiveResponse(NotificationSectionDataResponse.ParentNotificationSectionDataResponse response) {
        // Counts are merged only when the response carries them; otherwise the manager is left
        // untouched.
        if (response.notificationCounts != null) {
          FamilyNotificationCountManager.getInstance().mergeParentCounts(response.notificationCounts);
        }
      }
    });

    return dataList;

  }


}
