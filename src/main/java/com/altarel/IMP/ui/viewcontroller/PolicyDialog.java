package com.altarel.IMP.ui.viewcontroller;

/**
 * The privacy policy summary, a web page shown modally.
 */
public class PolicyDialog extends WebPageViewController {
}
