/*
 * Shows the teacher's activity center for the class currently held in Session. It supplies a
 * TeacherNotificationSectionDataList whose response callback feeds the returned notification
 * counts into ClassNotificationCountManager. It also listens on the app event bus for count
 * refresh events, which reveal the new-items button. It registers on the bus in onActivityCreated
 * and unregisters in onDestroy, so the handler can only fire between those two calls.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import android.os.Bundle;

import com.google.common.eventbus.Subscribe;

import com.google.common.collect.Maps;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class TeacherActivityCenterFragment extends AbstractActivityCenterFragment<TeacherNotificationSectionDataList> {

    /**
     * Delivered through the Guava event bus once this fragment is registered. The button is shown
     * when either changed set (notification counts or unapproved items) contains the session's
     * current class id, read at delivery time. Changes for other classes are ignored. The session
     * must hold a class object or the classId read throws.
     */
    @Subscribe
    public void handleBadgeEvent(ClassNotificationCountManager.TeacherNotificationCountDidRefreshEvent event) {
        MCClass currentClass = Session.getInstance().getClassObject();
        if (event.changedNotificationCountClassIds.contains(currentClass.classId) || event.changedUnapprovedItemCountClassId.contains(currentClass.classId)) {
            mNewItemsButton.showNewItemsButton();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConfig.getInstance().getEventBus().register(this);
        // Sets the text shown when the list has no notifications.
        mActivityCenterFragment.setEmptyMessageId(R.string.fragment_student_activity_center_notifications);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    /**
     * Builds the list the base fragment uses as its data source, attaching a callback so each
     * server response also updates the shared count cache.
     */
    @Override
    public TeacherNotificationSectionDataList onSectionDataProviderDidProvide() {
        TeacherNotificationSectionDataList sectionDataList = new TeacherNotificationSectionDataList();
        sectionDataList.setSectionDataResponseCallback(new AbstractSectionDataList.SectionDataResponseCallback<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse>() {
            @Override
            public void didReceiveResponse(NotificationSectionDataResponse.TeacherNotificationSectionDataResponse response) {
                // A response without counts leaves the cache untouched. The single count object is
                // keyed by the session's current class id, the same id the list fetched for, and
                // false is passed through to mergeTeacherCounts as is.
                if (response.notificationCounts != null) {
                    MCClass classObject = Session.getInstance().getClassObject();
                    Map<String, TeacherNotificationCount> countMap = Maps.newHashMap();
                    countMap.put(classObject.classId, response.notificationCounts);
                    ClassNotificationCountManager.getInstance().mergeTeacherCounts(countMap, false);
                }
            }
        });
        return sectionDataList;
    }

    @Override
    public void onStart() {
        super.onStart();

        // mActivityCenterFragment can still be null here, and the padding removal is then skipped.
        if (mActivityCenterFragment != null) {
            mActivityCenterFragment.removePaddingFromListview();
        }
    }

}
