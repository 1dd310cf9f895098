package seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter;

/**
 * Decides whether a walkthrough is shown and remembers which one was requested, so a recreated
 * host can restore the request and mark it seen once dismissed.
 */
public interface Walkthrough {

    /**
     * App versions whose family walkthrough counts as seen. It must contain the version name that
     * AppConfig.storeLastSeenWalkthroughFamilyAppVersionName stores.
     */
    String[] WALKTHROUGH_FAM_LAST_APP_VERSIONS_TO_CHECK_AGAINST = {"7.4.0"};

    /**
     * FAMILY asks for whichever family walkthrough applies; the other values name one walkthrough.
     * The names travel as strings in the dialog's arguments.
     */
    enum WalkthroughType {
        NONE,
        FAMILY,
        FAMILY_NEW_USER,
        FAMILY_UPGRADE
    }

    WalkthroughType getCurrentRequest();

    void requestWalkthrough(WalkthroughType type);

    void restoreWalkthroughRequestFromSaveState(WalkthroughType saveType);

    void onWalkthroughDismissed();

    void saveHasSeenWalkthrough();
}
