/*
 * Actions the remove-children screen asks of its presenter: show the cached children, fetch them
 * from the network, or remove one.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenter;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;

public interface RemoveChildrenPresenter extends NetworkPresenter {

    void fetchChildren();

    void removeChild(Child child);

    void showCachedChildren();
}
