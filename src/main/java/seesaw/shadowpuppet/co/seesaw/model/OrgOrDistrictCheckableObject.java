/*
 * Wraps an organization or district as a checkable list row that displays its name. The static
 * builder makes one row per entry in the full list, in the same order. A row is checked when the
 * selected list contains the entry, which relies on equals of the wrapped type; a null selected
 * list leaves every row unchecked.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;

public class OrgOrDistrictCheckableObject extends CheckableRowObject {

    public OrgOrDistrictCheckableObject(boolean checked, OrgOrDistrictAPIObject orgOrDistrict) {
        super(checked);
        mOrgOrDistrict = orgOrDistrict;
    }

    public static List<CheckableRowObject> getOrgsAndDistrictsAsCheckboxObjects(
            List<OrgOrDistrictAPIObject> orgsAndDistricts,
            List<OrgOrDistrictAPIObject> selectedOrgsAndDistricts) {

        List<CheckableRowObject> objects = new ArrayList<>();

        for (OrgOrDistrictAPIObject object : orgsAndDistricts) {
            // An entry absent from the full list is never shown, even if it is selected.
            boolean checked = selectedOrgsAndDistricts != null && selectedOrgsAndDistricts.contains(object);
            objects.add(new OrgOrDistrictCheckableObject(checked, object));
        }

        return objects;
    }

    public @Override String getDisplayString() {
        return mOrgOrDistrict.displayName;
    }

    public String getId() {
        // Returns the wrapped object's id, so callers can match rows without unwrapping them.
        return mOrgOrDistrict.id;
    }

    public OrgOrDistrictAPIObject getOrgOrDistrict() {
        return mOrgOrDistrict;
    }

    private OrgOrDistrictAPIObject mOrgOrDistrict;
}
