// Stand-in for Google Play in-app billing (a device service not in this build): no store, never a purchase.
package seesaw.shadowpuppet.co.seesaw.utils.google;

/**
 * Outcome of a billing operation: a response code and a message describing it.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
