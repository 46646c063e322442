package com.altarel.IMP.ui.viewcontroller;

/**
 * A media content page that Home shows as one of its pages: a MediaContentViewController inside
 * Home's navigation, with a selection mode whose actions sit in a toolbar.
 */
public abstract class MediaContentPageController extends MediaContentViewController {
}
