/*
 * A serializable album image record mapped from JSON by Gson. It carries an id, a resize key, the
 * pixel size, a versioned base URL for resized variants, and a direct image URL.
 */
package seesaw.shadowpuppet.co.seesaw.common.album.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class AlbumItem implements Serializable {

    @SerializedName("image_id")
    public String imageId;

    @SerializedName("image_resize_key")
    public String imageResizeKey;

    @SerializedName("image_size")
    public Size imageSize;

    @SerializedName("versioned_asset_base_url")
    public String resizableImageUrl;

    @SerializedName("image_url")
    public String imageUrl;
}
