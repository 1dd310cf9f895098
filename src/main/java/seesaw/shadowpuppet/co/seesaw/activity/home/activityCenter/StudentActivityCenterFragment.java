/*
 * A class-scoped activity center tied to the session's current class. It registers on the app
 * event bus after the base class has set up the child list, and shows the new-items indicator when
 * a count refresh names the current class among the changed ones. It supplies a
 * StudentNotificationSectionDataList whose responses merge their counts into
 * ClassNotificationCountManager under the current class id. onStart also removes the list padding
 * from the child.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import android.os.Bundle;

import com.google.common.eventbus.Subscribe;

import com.google.common.collect.Maps;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The {@link android.app.Fragment} to display class notifications
 */
public class StudentActivityCenterFragment extends AbstractActivityCenterFragment<StudentNotificationSectionDataList> {

  @Subscribe
  public void handleBadgeEvent(ClassNotificationCountManager.StudentNotificationCountDidRefreshEvent event) {
    MCClass currentClass = Session.getInstance().getClassObject();
    // Only the class currently in the session triggers the indicator; for example, changed ids {A,
    // B} with current class B shows it, while changed ids {A} does not.
    if (event.changedNotificationCountClassIds.contains(currentClass.classId)) {
      mNewItemsButton.showNewItemsButton();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    AppConfig.getInstance().getEventBus().register(this);

    mActivityCenterFragment.setEmptyMessageId(R.string.fragment_student_activity_center_notifications);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    AppConfig.getInstance().getEventBus().unregister(this);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The child may not exist yet on this start, so the padding change is skipped in that case.
    if (mActivityCenterFragment != null) {
      mActivityCenterFragment.removePaddingFromListview();
    }
  }

  @Override
  public StudentNotificationSectionDataList onSectionDataProviderDidProvide() {
    StudentNotificationSectionDataList dataList = new StudentNotificationSectionDataList();

    dataList.setSectionDataResponseCallback(new AbstractSectionDataList.SectionDataResponseCallback<NotificationSectionDataResponse.StudentNotificationSectionDataResponse>() {
      public void didReceiveResponse(NotificationSectionDataResponse.StudentNotificationSectionDataResponse response) {
        if (response.notificationCounts != null) {
          MCClass currentClass = Session.getInstance().getClassObject();
          // The response holds one class's counts, so it is wrapped in a single-entry map keyed by
          // the current class id to match the manager's per-class merge.
          Map<String, StudentNotificationCount> studentCount = Maps.newHashMap();
          studentCount.put(currentClass.classId, response.notificationCounts);
          ClassNotificationCountManager.getInstance().mergeStudentCounts(studentCount, false);
        }
      }
    });

    return dataList;

  }
}
