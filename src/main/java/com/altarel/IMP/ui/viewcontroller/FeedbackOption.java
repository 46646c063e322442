/*
 * Kinds of feedback; the feedback dialog lists LIKE, DO_NOT_LIKE and NEED_HELP.
 */
package com.altarel.IMP.ui.viewcontroller;

public enum FeedbackOption {
    LIKE,
    DO_NOT_LIKE,
    NEED_HELP,
    RATE_US,
    NONE
}
