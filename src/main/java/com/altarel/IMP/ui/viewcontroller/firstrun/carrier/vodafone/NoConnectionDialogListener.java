package com.altarel.IMP.ui.viewcontroller.firstrun.carrier.vodafone;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * Closes the no-connection alert of the welcome page: without the page there is no way on, so the
 * app exits whatever the alert returns (as the partner welcome page does).
 */
class NoConnectionDialogListener implements ViewController.PresentationCompletionHandler {
    final FirstRunVodafoneWelcomeViewController outer;

    NoConnectionDialogListener(FirstRunVodafoneWelcomeViewController outer) {
        this.outer = outer;
    }

    @Override
    public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
        App.getInstance().exit();
    }
}
