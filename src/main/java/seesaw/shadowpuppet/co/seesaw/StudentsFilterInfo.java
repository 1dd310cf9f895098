/*
 * Holds a list of person filters together with an item count for the everyone entry, in a plain
 * mutable holder with getters and setters.
 */
package seesaw.shadowpuppet.co.seesaw;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.PersonFilter;

public class StudentsFilterInfo {
    private ArrayList<PersonFilter> mPersonFilter;
    private int mEveryoneItemCount;

    /**
     * Both assignments store the caller's list reference without copying, so later changes to that
     * list show here.
     */
    public StudentsFilterInfo(ArrayList<PersonFilter> personFilter, int everyoneItemCount) {
        this.setPersonFilter(personFilter);
        mPersonFilter = personFilter;
        mEveryoneItemCount = everyoneItemCount;
    }

    public int getEveryoneItemCount() {
        return mEveryoneItemCount;
    }

    public ArrayList<PersonFilter> getPersonFilter() {
        return mPersonFilter;
    }

    public void setEveryoneItemCount(int mEveryoneItemCount) {
        this.mEveryoneItemCount = mEveryoneItemCount;
    }

    public void setPersonFilter(ArrayList<PersonFilter> mPersonFilter) {
        this.mPersonFilter = mPersonFilter;
    }
}
