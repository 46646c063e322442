/*
 * Stand-in for the Apptentive customer-feedback SDK (ratings prompts and in-app surveys), which
 * is not served. It keeps what the app tells it (significant events, the user's e-mail) and
 * never shows a prompt or a survey: there is no feedback service to fetch them from.
 */
package com.apptentive.android.sdk;

import android.app.Activity;

import java.util.Map;

public final class Apptentive
{
    private static int significantEvents;
    private static String initialUserEmail;

    private Apptentive()
    {
    }

    public static synchronized void logSignificantEvent(Activity activity)
    {
        significantEvents++;
    }

    public static synchronized void setInitialUserEmail(Activity activity, String email)
    {
        initialUserEmail = email;
    }

    /**
     * No rating prompt is configured without the service, so none is shown.
     */
    public static boolean showRatingFlowIfConditionsAreMet(Activity activity)
    {
        return false;
    }

    /**
     * No survey is available without the service; returns false (nothing shown).
     */
    public static boolean showSurvey(Activity activity, Object listener, String... tags)
    {
        return false;
    }

    public static synchronized int getSignificantEventCount()
    {
        return significantEvents;
    }

    public static synchronized String getInitialUserEmail()
    {
        return initialUserEmail;
    }
}
