package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.io.Serializable;
import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class RequestAssetResponse extends APIObject {
    @c_2("asset_s3_id")
    public String assetS3Id;

    @c_2("upload_request")
    public S3UploadRequest uploadRequest;

    @Override
    protected String id() {
        return null;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its enclosing
     * RequestAssetResponse.
     */
    public class S3UploadRequest implements Serializable {
        @c_2("url")
        public String url;

        @c_2("method")
        public String method;

        @c_2("headers")
        public HashMap<String, String> headers;
    }
}
