/*
 * A dynamic group that also reports itself as an event; isEvent is final here.
 */
package com.altarel.IMP.medialibrary;

public final class DynamicEventGroup extends DynamicGroup
{
    //--------------------------------------------------------------------------------------------
    @Override
    public final boolean isEvent()
    {
        return true;
    }
}
