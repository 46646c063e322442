package com.altarel.IMP.ui.viewcontroller;

/**
 * The terms of service page. Unless it is dismissable, the back key does not close it.
 */
public class TermsViewController extends WebPageViewController {
    private boolean dismissable;

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    @Override
    public boolean onBackKeyPressed() {
        if (dismissable) {
            return super.onBackKeyPressed();
        }
        return true;
    }
}
