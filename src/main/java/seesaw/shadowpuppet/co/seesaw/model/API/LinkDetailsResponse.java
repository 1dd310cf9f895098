package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class LinkDetailsResponse extends APIObject {
    @c_2("url")
    public String url;

    @c_2("image_url")
    public String imageUrl;

    @c_2("description")
    public String description;

    @c_2("url_status")
    public String urlStatus;

    @c_2("encoded_image")
    public String encodedImage;

    @c_2("image_filetype")
    public String mimeType;

    /**
     * Builds a data URI. For example, mimeType "image/png" gives "data:image/png;base64," followed
     * by the data. Returns null when there is no encoded image.
     */
    public String getEncodedImageWithMimeType() {
        return encodedImage == null ? null : "data:" +  mimeType + ";base64," + encodedImage;
    }

    @Override
    protected String id() {
        return null;
    }
}
