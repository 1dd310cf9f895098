/*
 * The contract a host activity fulfils so walkthrough dialogs can be shown and report their
 * dismissal.
 */
package seesaw.shadowpuppet.co.seesaw.walkthroughs.view;

import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.Walkthrough;

public interface WalkthroughView {
    void displayWalkthrough(Walkthrough.WalkthroughType type);
    void onDismissWalkthrough();
}
