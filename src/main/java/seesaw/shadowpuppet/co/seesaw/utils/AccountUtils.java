/*
 * Validation rules for account-creation fields, plus the error text for a rejected password. Name
 * checks only require text that is not empty or blank, emails must also match Android's email
 * pattern, and passwords need at least eight characters.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.util.Patterns;

import seesaw.shadowpuppet.co.seesaw.R;

public class AccountUtils {

    private static final int MINIMUM_PASSWORD_LENGTH = 8;

    public static boolean isDisplayNameValid(String displayName) {
        return StringUtils.isNotEmptyOrBlank(displayName);
    }

    public static boolean isEmailAddressValid(String emailAddress) {
        return StringUtils.isNotEmptyOrBlank(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    public static boolean isFirstNameValid(String firstName) {
        return StringUtils.isNotEmptyOrBlank(firstName);
    }

    public static boolean isLastNameValid(String lastName) {
        return StringUtils.isNotEmptyOrBlank(lastName);
    }

    /**
     * Counts characters only, so eight spaces pass.
     */
    public static boolean isPasswordValid(String password) {
        return password.length() >= MINIMUM_PASSWORD_LENGTH;
    }

    /**
     * Meant only for passwords that have already failed validation. An empty password gives the
     * no-password message and anything shorter than 8 gives the short-password message with 8
     * filled in; a valid password reaches the AssertionError. Example: "abc" gives the
     * short-password message.
     */
    public static String invalidPasswordErrorMessage(String password, Context context) {
        if (StringUtils.isEmpty(password)) {
            return context.getString(R.string.create_account_no_password);
        } else if (password.length() < MINIMUM_PASSWORD_LENGTH) {
            return context.getString(R.string.create_account_short_password, MINIMUM_PASSWORD_LENGTH);
        }
        throw new AssertionError();
    }
}
