/*
 * Holds the server's reply to an asset request: the new asset's storage id and the upload request
 * to carry out.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class RequestAssetResponse extends APIObject {
    @SerializedName("asset_s3_id")
    public String assetS3Id;

    @SerializedName("upload_request")
    public S3UploadRequest uploadRequest;

    @Override
    protected String id() {
        return null;
    }

    /**
     * Upload target: the url, HTTP method and headers to use when sending the asset bytes.
     */
    public class S3UploadRequest implements Serializable {
        @SerializedName("url")
        public String url;

        @SerializedName("method")
        public String method;

        @SerializedName("headers")
        public HashMap<String, String> headers;
    }
}
