/*
 * Lifecycle hooks a presenter receives: create, resume, pause and destroy.
 */
package seesaw.shadowpuppet.co.seesaw.common.presenter;

public interface LifecyclePresenter {
    void onCreate();
    void onResume();
    void onPause();
    void onDestroy();
}
