package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.util.NotificationCenter;

/**
 * Tells the pages that group media (by place, by date) that the grouping inputs changed, such as
 * the home location, so they build their groups again.
 */
public final class GroupingController {
    public static final String NOTIFICATION_GROUPS_DID_CHANGE = "grouping.groups.did.change";

    private static GroupingController instance;

    private GroupingController() {
    }

    public static synchronized GroupingController getInstance() {
        if (instance == null) {
            instance = new GroupingController();
        }
        return instance;
    }

    public void refreshGroups() {
        NotificationCenter.getInstance().postNotification(NOTIFICATION_GROUPS_DID_CHANGE, null, this);
    }
}
