/*
 * Decides which walkthrough to show from flags in the app config, asks the view to display it, and
 * remembers the chosen type so it can later be saved, restored or marked as seen. The current type
 * is the only shared state. requestWalkthrough resolves and sets it, onWalkthroughDismissed clears
 * it to NONE, and saveHasSeenWalkthrough acts on it, so marking a walkthrough as seen must happen
 * before dismissal.
 */
package seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter;

import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.view.WalkthroughView;

public class WalkthroughController implements Walkthrough {

    private Walkthrough.WalkthroughType mCurrentRequestTypeToShow = Walkthrough.WalkthroughType.NONE;
    private WalkthroughView mView;

    public WalkthroughController(WalkthroughView view) {
        mView = view;
    }

    private boolean shouldShowWalkthrough(Walkthrough.WalkthroughType type) {
        boolean shouldShow = false;
        // This is set before the switch, so even a request that shows nothing leaves the requested
        // type recorded. The exception is types that reach the default branch, which reset it to
        // NONE.
        mCurrentRequestTypeToShow = type;
        switch (type) {
            // FAMILY resolves to a concrete type, trying new-user first and then upgrade. When
            // both checks are false, it stays FAMILY and returns false.
            case FAMILY:
                shouldShow = AppConfig.getInstance().shouldShowNewUserFamilyWalkthrough();
                if (shouldShow) {
                    mCurrentRequestTypeToShow = Walkthrough.WalkthroughType.FAMILY_NEW_USER;
                } else {
                    shouldShow = AppConfig.getInstance().shouldShowUpgradeWalkthrough(Walkthrough.WALKTHROUGH_FAM_LAST_APP_VERSIONS_TO_CHECK_AGAINST);
                    if (shouldShow) {
                        mCurrentRequestTypeToShow = Walkthrough.WalkthroughType.FAMILY_UPGRADE;
                    }
                }
                break;
            case FAMILY_NEW_USER:
                shouldShow = AppConfig.getInstance().shouldShowNewUserFamilyWalkthrough();
                break;
            case FAMILY_UPGRADE:
                shouldShow = AppConfig.getInstance().shouldShowUpgradeWalkthrough(Walkthrough.WALKTHROUGH_FAM_LAST_APP_VERSIONS_TO_CHECK_AGAINST);
                break;
            default:
                mCurrentRequestTypeToShow = Walkthrough.WalkthroughType.NONE;
                break;
        }
        return shouldShow;
    }

    @Override
    public Walkthrough.WalkthroughType getCurrentRequest() {
        return mCurrentRequestTypeToShow;
    }

    @Override
    public void onWalkthroughDismissed() {
        mCurrentRequestTypeToShow = Walkthrough.WalkthroughType.NONE;
    }

    @Override
    public void requestWalkthrough(Walkthrough.WalkthroughType type) {
        if (shouldShowWalkthrough(type)) {
            mView.displayWalkthrough(mCurrentRequestTypeToShow);
        }
    }

    @Override
    public void restoreWalkthroughRequestFromSaveState(Walkthrough.WalkthroughType saveType) {
        mCurrentRequestTypeToShow = saveType;
    }

    @Override
    public void saveHasSeenWalkthrough() {
        // For example, after FAMILY resolves to FAMILY_UPGRADE, only the last seen version is
        // stored. A plain FAMILY or NONE stores nothing.
        switch (mCurrentRequestTypeToShow) {
            case FAMILY_NEW_USER:
                AppConfig.getInstance().storeShouldShowNewFamilyUserWalkthrough(false);
                // falls through to also store the last seen app version
            case FAMILY_UPGRADE:
                AppConfig.getInstance().storeLastSeenWalkthroughFamilyAppVersionName();
                break;
            default:
                // do nothing
        }
    }

}
