package seesaw.shadowpuppet.co.seesaw.activity;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Loads a class's student list into the class object it is given and reports back. Without a
 * class, the session's current class is loaded.
 */
public class LoadClassDataPresenter extends NetworkPresenterImpl<LoadClassDataPresenter.LoadClassDataCallback> {

    public interface LoadClassDataCallback {
        void didLoadClass();

        void didFailToReloadCurrentClass(NetworkAdaptor.Error error);
    }

    private NetworkAdaptor.APICallback<StudentListResponse> mLoadClassApiCallback;

    public LoadClassDataPresenter(LoadClassDataCallback callback) {
        super(callback);
    }

    public void loadClassList() {
        loadClassList(Session.getInstance().getClassObject());
    }

    /**
     * The loaded students are written onto classObject itself, so callers read them from the
     * object they passed in.
     */
    public void loadClassList(final MCClass classObject) {
        // Only the newest load reports back.
        cancelRequest(mLoadClassApiCallback);

        mLoadClassApiCallback = new NetworkAdaptor.APICallback<StudentListResponse>() {
            @Override
            public void success(StudentListResponse response) {
                classObject.students = response.students;
                // The session is saved because classObject is usually the session's own class.
                Session.getInstance().synchronize();

                LoadClassDataCallback callback = getCallback();
                if (callback != null) {
                    callback.didLoadClass();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                LoadClassDataCallback callback = getCallback();
                if (callback != null) {
                    callback.didFailToReloadCurrentClass(error);
                }
            }
        };
        setNetworkAdapterCallback(mLoadClassApiCallback);
        NetworkAdaptor.getStudents(classObject.classId, mLoadClassApiCallback);
    }
}
