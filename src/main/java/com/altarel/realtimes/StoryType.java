package com.altarel.realtimes;

/**
 * Kinds of stories exchanged with the SDK; the SDK passes them by ordinal, so the order is fixed.
 */
public enum StoryType
{
    HOME_EVENT,
    TRIP_EVENT,
    AD_HOC
}
