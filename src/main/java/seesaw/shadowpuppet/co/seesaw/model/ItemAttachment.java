/*
 * Link or PDF attached to an item, parsed by Gson from the server's attachment object. id()
 * returns the raw attachment id for identity.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class ItemAttachment extends APIObject {
    @SerializedName("description")
    public String description;
    @SerializedName("s3_id")
    public String s3Id;
    @SerializedName("icon_url")
    public String iconUrl;
    @SerializedName("attachment_id")
    public String attachmentId;
    @SerializedName("num_pages")
    public Integer numPages;
    @SerializedName("url")
    public String url;
    @SerializedName("source_url")
    public String sourceUrl;

    @Override
    public String id() {
        return this.attachmentId;
    }

    /**
     * Unlike id(), passes the stored id through Utils.cleanUpServerId before returning it.
     */
    public String getAttachmentId() {
        return Utils.cleanUpServerId(attachmentId);
    }
}
