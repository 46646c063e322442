package com.altarel.IMP.medialibrary;

/**
 * A library entity that the people-detection cloud also knows, by its cloud (CoVi) id.
 */
public interface CloudEntity
{
    String getCvId();
}
