/*
 * Holds a subscription status from the server: a status string, an expiration time in seconds,
 * flags, per-type booleans in VisibleNux and usage limits in PlusLimits. getPlusStatus maps the
 * status string to PlusStatus, and isPlusEnabled is built on it. getExpirationDate turns the
 * seconds value into a date string in the device's format. NuxType.getTypeForPromoDisplayContent
 * links promo screen content to the same type names that VisibleNux uses as JSON keys.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PlusInfo extends APIObject {
    public enum NuxType {
        ASSESSMENT,
        PRIVATE_ITEM,
        PRIVATE_NOTE,
        MULTIPAGE,
        DRAFT_ITEM,
        SEND_TO_DRAFT;

        /**
         * Several content types can share one type; for example NEW_PAGE, ANNOTATE_ALBUM and
         * EDIT_MULTIPAGE_ACTIVITY all give MULTIPAGE.
         */
        public static PlusInfo.NuxType getTypeForPromoDisplayContent(PlusPromoActivity.DisplayContentType displayContentType) {
            switch (displayContentType) {
                case NEW_PAGE:
                case ANNOTATE_ALBUM:
                case EDIT_MULTIPAGE_ACTIVITY:
                    return MULTIPAGE;

                case SKILLS:
                    return PlusInfo.NuxType.ASSESSMENT;

                case PRIVATE_NOTES:
                    return PlusInfo.NuxType.PRIVATE_NOTE;

                case PRIVATE_FOLDER:
                    return PlusInfo.NuxType.PRIVATE_ITEM;

                case SAVE_AS_DRAFT:
                    return PlusInfo.NuxType.DRAFT_ITEM;

                case SEND_BACK:
                    return PlusInfo.NuxType.SEND_TO_DRAFT;

                default:
                    // Any content type not listed above gives null, so callers must handle a
                    // missing type.
                    return null;
            }
        }
    }

    public enum PlusStatus {
        UNKNOWN,
        FREE,
        TRIAL,
        PAID_MONTHLY,
        PAID
    }

    /**
     * An inner class with no identity of its own; id() returns null.
     */
    public class PlusLimits extends APIObject {
        @SerializedName("active_classes")                             public PlusLimit activeClassesPlusLimit;
        @SerializedName("co_teachers")                                 public PlusLimit coTeachersPlusLimit;
        @SerializedName("prompts")                                     public PromptLimits promptLimits;

        @Override
        protected String id() {
            return null;
        }
    }

    public class VisibleNux extends APIObject {
        /**
         * The JSON keys are the exact NuxType constant names, one boolean for each constant.
         */
        @SerializedName("ASSESSMENT")                                public boolean assessment;
        @SerializedName("PRIVATE_ITEM")                              public boolean privateItem;
        @SerializedName("PRIVATE_NOTE")                              public boolean privateNote;
        @SerializedName("MULTIPAGE")                                 public boolean multipage;
        @SerializedName("DRAFT_ITEM")                                public boolean draftItem;
        @SerializedName("SEND_TO_DRAFT")                             public boolean sendToDraft;

        @Override
        protected String id() {
            return null;
        }
    }

    @SerializedName("status")                                     public String   status;
    @SerializedName("status_description")                         public String   statusDescription;
    /**
     * Seconds since the epoch, as a double; zero or a negative value means there is no expiration
     * date.
     */
    @SerializedName("expiration_date")                            public double   expirationDate;
    @SerializedName("has_subscription")                           public boolean  hasSubscription;
    @SerializedName("has_stripe_account")                         public boolean  hasStripeAccount;
    @SerializedName("trial_button_title")                         public String   trialButtonTitle;
    @SerializedName("trial_available")                            public boolean  trialAvailable;

    @SerializedName("visible_nux")                                public VisibleNux visibleNux;

    @SerializedName("limits")                                     public PlusLimits plusLimits;

    @Override
    protected String id() {
        return null;
    }

    public String getExpirationDate() {
        // Zero and negative values give null rather than a formatted date.
        if (this.expirationDate <= 0) {
            return null;
        }

        // Seconds become milliseconds, so 1500000000.5 gives 1500000000500 ms, and longValue drops
        // any fractional milliseconds.
        Double milliseconds = 1000 * this.expirationDate;
        Date date = new Date(milliseconds.longValue());
        // Uses the default locale's date style, so the text changes with device settings.
        return DateFormat.getDateInstance().format(date);
    }

    public PlusInfo.PlusStatus getPlusStatus() {
        // Matches exact lowercase strings, so "Paid" or an unknown status gives UNKNOWN.
        switch (status) {
            case "free" : return PlusStatus.FREE;
            case "trial" : return PlusStatus.TRIAL;
            case "paid_monthly" : return PlusStatus.PAID_MONTHLY;
            case "paid" : return PlusStatus.PAID;
            default: return PlusStatus.UNKNOWN;
        }
    }

    public boolean isPlusEnabled() {
        PlusStatus status = getPlusStatus();
        // FREE and UNKNOWN count as not enabled; the three other statuses count as enabled.
        return (status == PlusStatus.TRIAL || status == PlusStatus.PAID_MONTHLY || status == PlusStatus.PAID);
    }
}
