/*
 * Gson-mapped page of a class feed. It holds the feed entries, the count of unapproved items, a
 * blog dashboard summary and approval details for the unapproved items.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;

public class ClassItemsResponse extends APIObject {

    @SerializedName("items")
    public APIObjectList<FeedObject> objects;

    /**
     * A primitive int, so it reads as 0 when the key is absent.
     */
    @SerializedName("unapproved_item_count")
    public int unapprovedItemCount;

    @SerializedName("dashboard_info")
    public BlogDashboardInfo blogDashboardInfo;

    @SerializedName("unapproved_item_info")
    public List<FeedObjectApprovalInfo> approvalInfos;

    @Override
    protected String id() { return null;}
}
