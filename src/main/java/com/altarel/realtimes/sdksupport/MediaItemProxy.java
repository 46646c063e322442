package com.altarel.realtimes.sdksupport;

import android.net.Uri;

import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Serialized with a version int: version 1 holds the core fields only and version 2 adds the
 * title. New streams are always written as version 2.
 */
public class MediaItemProxy implements Serializable {
    private static final long serialVersionUID = 1L;


    private String mIdentifier;
    private Uri mAssetUri;
    private Uri mThumbnailUri;
    private Date mCreationDate;
    private LocationProxy mLocation;
    private MediaTypeProxy mMediaType;
    private CurationInfoProxy mCurationInfo;
    private long mDuration;
    private String mTitle;

    /**
     * Creates a proxy object for MediaItem
     *
     * @param identifier A unique identifier for this asset.
     * @param assetUri A URI for resolving the media asset.
     * @param thumbnailUri A URI for resolving a thumbnail for the media asset (may be {@code null})
     * @param title User friendly media item title
     * @param creationDate The asset's creation date.
     * @param location The location where the asset was captured. May be {@code null} if the location is unknown.
     * @param mediaType The type of the asset.
     * @param curationInfo additional information for a video project.
     * @param duration The duration of the asset.
     */
    public MediaItemProxy(String identifier, String title, Uri assetUri, Uri thumbnailUri, Date creationDate, LocationProxy location, MediaTypeProxy mediaType, CurationInfoProxy curationInfo, long duration) {
        // Arguments are stored as given. The title comes second, before the asset URI.
        mIdentifier = identifier;
        mTitle = title;
        mAssetUri = assetUri;
        mThumbnailUri = thumbnailUri;
        mCreationDate = creationDate;
        mLocation = location;
        mMediaType = mediaType;
        mCurationInfo = curationInfo;
        mDuration = duration;
        // Null URIs become Uri.EMPTY, so a constructed item never holds a null URI and writeCore
        // always has a string to write.
        if (mAssetUri == null) {
            mAssetUri = Uri.EMPTY;
        }
        if (mThumbnailUri == null) {
            mThumbnailUri = Uri.EMPTY;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Version 1 streams leave mTitle null. Every other version, not only 2, is read with the
        // title.
        if (version != 1) {
            readWithTitle(in);
        } else {
            readCore(in);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int version = 2;
        out.writeInt(version);
        writeWithTitle(out);
    }

    /**
     * Resolves the URI to an asset's resource.
     *
     * @return The URI to the asset's resource.
     */
    public Uri getAssetUri() {
        return mAssetUri;
    }

    /**
     * Gets the date on which the asset was captured.
     *
     * @return The date on which the asset was captured.
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * Gets the curation information for the asset.
     *
     * @return The curation information for the asset.
     */
    public CurationInfoProxy getCurationInfo() {
        return mCurationInfo;
    }

    /**
     * Gets the asset's duration
     *
     * @return The duration of the asset.
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Gets the asset's identifier.
     *
     * @return The asset's identifier.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Gets the asset's media type.
     *
     * @return The asset's media type.
     */
    public MediaTypeProxy getMediaType() {
        return mMediaType;
    }

    /**
     * Resolves the URI to the thumbnail's resource.
     *
     * @return The URI to the thumbnail's resource. May be {@code null} if a thumbnail isn't associated with the asset.
     */
    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    /**
     * Gets the asset's title.
     *
     * @return The asset's title.
     */
    public String getTitle() {
        return mTitle;
    }

    private void readCore(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mIdentifier = in.readUTF();
        String assetUriStr = SerialIo.readString(in);
        // A stored null string restores a null URI, so a deserialized item can hold null URIs
        // where a constructed one cannot.
        if (assetUriStr != null) {
            mAssetUri = Uri.parse(assetUriStr);
        } else {
            mAssetUri = null;
        }
        String thumbnailUriStr = SerialIo.readString(in);
        if (thumbnailUriStr != null) {
            mThumbnailUri = Uri.parse(thumbnailUriStr);
        } else {
            mThumbnailUri = null;
        }
        mCreationDate = (Date) in.readObject();
        mLocation = (LocationProxy) in.readObject();
        mMediaType = (MediaTypeProxy) in.readObject();
        mCurationInfo = (CurationInfoProxy) in.readObject();
        mDuration = in.readLong();
    }

    private void readWithTitle(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readCore(in);
        mTitle = SerialIo.readString(in);
    }

    private void writeWithTitle(ObjectOutputStream out) throws IOException {
        writeCore(out);
        SerialIo.writeString(out, mTitle);
    }

    /**
     * Order must match readCore field for field. readWithTitle reads the title only after all of
     * these.
     */
    private void writeCore(ObjectOutputStream out) throws IOException {
        // writeUTF throws on a null identifier and on one longer than 65535 encoded bytes.
        out.writeUTF(mIdentifier);
        SerialIo.writeString(out, mAssetUri != null ? mAssetUri.toString() : null);
        SerialIo.writeString(out, mThumbnailUri != null ? mThumbnailUri.toString() : null);
        out.writeObject(mCreationDate);
        out.writeObject(mLocation);
        out.writeObject(mMediaType);
        out.writeObject(mCurationInfo);
        out.writeLong(mDuration);
    }

}
