package com.altarel.IMP.ui.viewcontroller;

/**
 * The alert of the first-run pages; it is an AlertPresenter, shown with the same helpers.
 */
public class AlertViewController extends AlertPresenter {
}
