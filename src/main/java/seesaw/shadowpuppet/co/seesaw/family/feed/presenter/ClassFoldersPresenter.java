package seesaw.shadowpuppet.co.seesaw.family.feed.presenter;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenter;

/**
 * Loads class folders and can cancel the pending request.
 */
public interface ClassFoldersPresenter extends NetworkPresenter {
    void fetchClassFolders();
}
