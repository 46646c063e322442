package com.altarel.IMP.ui.application;

import unnamed.DeviceType;

/**
 * Display rules of the device: tablets and TVs follow the user's rotation, phones keep the
 * orientation declared for the activity.
 */
public final class DisplayConfiguration {
    private static DisplayConfiguration instance;

    public static synchronized DisplayConfiguration getInstance() {
        if (instance == null) {
            instance = new DisplayConfiguration();
        }
        return instance;
    }

    public boolean isRotationAllowed() {
        return !DeviceType.getInstance().isPhone();
    }
}
