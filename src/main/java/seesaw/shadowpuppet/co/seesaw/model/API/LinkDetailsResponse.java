/*
 * Gson-mapped link details: the URL, an image URL, a description, a status string, and an optional
 * base64 image with its file type, which getEncodedImageWithMimeType joins into one string.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class LinkDetailsResponse extends APIObject {
    @SerializedName("url")
    public String url;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("description")
    public String description;

    @SerializedName("url_status")
    public String urlStatus;

    @SerializedName("encoded_image")
    public String encodedImage;

    @SerializedName("image_filetype")
    public String mimeType;

    public String getEncodedImageWithMimeType() {
        // Builds a data URI, e.g. mimeType "image/png" and encodedImage "AAA" give
        // "data:image/png;base64,AAA"; a null image gives null, while a null mimeType is written
        // as the text "null".
        return encodedImage == null ? null : "data:" +  mimeType + ";base64," + encodedImage;
    }

    @Override
    protected String id() {
        return null;
    }
}
