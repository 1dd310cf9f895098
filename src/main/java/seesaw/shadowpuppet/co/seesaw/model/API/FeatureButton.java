package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class FeatureButton extends APIObject {

    public enum Type {
        QR_CODE,
    }
    @SerializedName("type")
    public String type;

    @SerializedName("image_url")
    public String imageUrl;

    @Override
    protected String id() {
        return null;
    }

    /**
     * Maps the raw type string to a Type, or null for any unrecognised value. A null type throws
     * NullPointerException.
     */
    public Type getFeatureButtonType() {
        switch (type) {
            case "QR_CODE":
                return Type.QR_CODE;
            default:
                return null;
        }
    }

    /**
     * A button whose type this client cannot map to a Type is unsupported.
     */
    public boolean isSupportedOnClient(){
        return getFeatureButtonType() != null;
    }
}
