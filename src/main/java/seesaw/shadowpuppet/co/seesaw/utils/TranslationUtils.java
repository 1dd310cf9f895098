package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;

/**
 * TranslationUtils
 *
 * Utils for the Translation feature
 */
public class TranslationUtils {

    /**
     * canShowTranslateOption
     *
     * Determines if a translate option should be shown for a TranslatableApiObject
     *
     * @param object The translatable object check.
     * @return Returns whether a translate option should be shown.
     */
    public static boolean canShowTranslateOption(TranslatableApiObject object) {
        // A single object goes through the same session and language rules as the list form.
        List<TranslatableApiObject> objects = Collections.singletonList(object);

        return canShowTranslateForAny(objects);
    }

    /**
     * canShowTranslateOption
     *
     * Determines if a translate option should be shown for any of the TranslatableApiObjects
     *
     * @param objects List of all translatable object check.
     * @return Returns whether a translate option should be shown.
     */
    public static boolean canShowTranslateOption(List<? extends TranslatableApiObject> objects) {
        return canShowTranslateForAny(objects);
    }

    /**
     * showLoadingDialog
     *
     * Shows the translate loading dialog
     *
     * @param context The activity Context.
     * @return The currently loading dialog.
     */
    public static MaterialDialog showLoadingDialog(Context context) {
        String message = context.getString(R.string.dialog_translating);
        return DialogUtils.showLoadingDialog(context, message, null);
    }

    /**
     * getDeviceLanguageCode
     *
     * Gets the language code of the devices locale.
     *
     * @return The language code of the default locale
     */
    public static String getDeviceLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    ///////////
    // Show Translate for User Role
    ///////////
    private static boolean canShowTranslateForAny(List<? extends TranslatableApiObject> objects) {
        // The session role is checked first. Outside parent and teacher sessions, the result is
        // false without looking at the objects. An empty list also gives false.
        boolean translateForSessionRoles = canShowTranslateForCurrentSession();

        if (translateForSessionRoles) {
            // We can show translation, check if any of the objects support it
            for (TranslatableApiObject object : objects) {
                boolean translateForLocale = isLangDiffFromDevice(object);
                boolean translateAllowedOnObject = object.isTranslatable();

                // The object's language must differ from the device's and the object must allow
                // translation.
                if (translateForLocale && translateAllowedOnObject) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean canShowTranslateForCurrentSession() {
        Session currentSession = Session.getInstance();
        return currentSession.isParentSession() || currentSession.isTeacherSession();
    }

    ///////////
    // Show Translate for Locale
    ///////////
    private static boolean isLangDiffFromDevice(TranslatableApiObject object) {
        String deviceLanguageCode = getDeviceLanguageCode();
        String objectLanguageCode = object.getLanguageCode();

        // A null language code never offers translation. The codes are compared as exact,
        // case-sensitive strings against Locale.getLanguage(), so region is ignored: "en" matches
        // "en".
        return objectLanguageCode != null && !objectLanguageCode.equals(deviceLanguageCode);
    }

}
