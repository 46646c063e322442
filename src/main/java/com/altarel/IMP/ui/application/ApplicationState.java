package com.altarel.IMP.ui.application;

import unnamed.ConnectionChecker;

/**
 * The state of the running app that device code asks about: whether the active network is Wi-Fi.
 */
public final class ApplicationState
{
    private static final ApplicationState instance = new ApplicationState();

    private ApplicationState()
    {
    }

    public static ApplicationState getInstance()
    {
        return instance;
    }

    public boolean isWiFi()
    {
        return ConnectionChecker.isWifiConnected(App.getAppContext());
    }
}
