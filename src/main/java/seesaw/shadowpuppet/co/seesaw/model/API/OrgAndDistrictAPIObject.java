/*
 * Gson-mapped response with separate lists of orgs and districts, both holding
 * OrgOrDistrictAPIObject, which getListOfOrgsAndDistricts merges into one list.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class OrgAndDistrictAPIObject extends APIObject {
    @SerializedName("orgs")
    public APIObjectList<OrgOrDistrictAPIObject> orgs;

    @SerializedName("districts")
    public APIObjectList<OrgOrDistrictAPIObject> districts;

    @Override
    protected String id() {
        return null;
    }

    public List<OrgOrDistrictAPIObject> getListOfOrgsAndDistricts() {
        List<OrgOrDistrictAPIObject> list = new ArrayList<>();
        // Fills a new list with districts first, then orgs; e.g. districts [d1] and orgs [o1, o2]
        // give [d1, o1, o2]. A null districts or orgs field throws NullPointerException.
        list.addAll(districts.objects);
        list.addAll(orgs.objects);

        return list;
    }
}
