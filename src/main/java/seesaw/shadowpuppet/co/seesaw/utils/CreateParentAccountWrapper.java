/*
 * A Serializable bundle of the parent sign-up state (class, selected child, QR code, auth token
 * and add-child flag), so it can be passed in an intent under CREATE_PARENT_ACCOUNT_WRAPPER.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class CreateParentAccountWrapper implements Serializable {

    public static final String CREATE_PARENT_ACCOUNT_WRAPPER = "CreateParentAccountWrapperKey";
    public boolean mIsInAddChildMode;
    public MCClass mcClass;
    public Person mSelectedChild;
    public String mQRCode;
    public String mAuthToken;

    public CreateParentAccountWrapper() {
        mIsInAddChildMode = false;
        mcClass = null;
        mSelectedChild = null;
        mQRCode = null;
        mAuthToken = null;
    }
}
