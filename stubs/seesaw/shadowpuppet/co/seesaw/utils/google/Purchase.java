// Stand-in for Google Play in-app billing (a device service not in this build): no store, never a purchase.
package seesaw.shadowpuppet.co.seesaw.utils.google;

/**
 * An owned in-app product as reported by the store: the signed purchase JSON, its signature and
 * the purchase token used to consume it.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mToken;

    Purchase(String originalJson, String signature, String token) {
        mOriginalJson = originalJson;
        mSignature = signature;
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
