/*
 * Declares the presenter contract for one child's classes: set the child, fetch its classes, and
 * bind them to the list.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.presenter;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenter;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;

public interface JournalsClassesFragmentPresenter extends NetworkPresenter {
    void bindRecyclerView();

    void fetchClasses();

    Child getChild();

    void populateClassesAdapter();

    void setChild(Child mChild);
}
