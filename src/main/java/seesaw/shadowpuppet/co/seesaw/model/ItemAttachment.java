package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class ItemAttachment extends APIObject {
    @c_2("description")
    public String description;
    @c_2("s3_id")
    public String s3Id;
    @c_2("icon_url")
    public String iconUrl;
    @c_2("attachment_id")
    public String attachmentId;
    @c_2("num_pages")
    public Integer numPages;
    @c_2("url")
    public String url;
    @c_2("source_url")
    public String sourceUrl;

    @Override
    public String id() {
        return this.attachmentId;
    }

    /**
     * id() returns the raw attachmentId. Use this accessor where the Utils.cleanUpServerId form is
     * needed.
     */
    public String getAttachmentId() {
        return Utils.cleanUpServerId(attachmentId);
    }
}
