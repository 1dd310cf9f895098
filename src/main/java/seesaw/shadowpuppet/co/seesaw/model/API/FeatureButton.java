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
     * NullPointerException at hashCode().
     */
    public Type getFeatureButtonType() {
        String s = type;
        byte c = -1;
        // The hash comparison only short-cuts the check; equals() decides the match.
        int i = s.hashCode();
        if (i == 1310753099 && s.equals("QR_CODE")) {
            c = 0;
        }
        if (c != 0) {
            return null;
        }
        return Type.QR_CODE;
    }

    /**
     * A button whose type this client cannot map to a Type is unsupported.
     */
    public boolean isSupportedOnClient(){
        return getFeatureButtonType() != null;
    }
}
