package com.altarel.IMP.ui.viewcontroller;

/**
 * Marks a dialog (a menu, for one) whose showing does not count as a dialog activation: a page
 * keeps playing while it is up.
 */
public interface NonActivatingDialog {
}
