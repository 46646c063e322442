package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One scene of a story: the item it cuts, its range in ms and whether it is selected. Writes
 * version 1, then the item, start, end and the selected flag; readObject keeps this order.
 */
public class SceneProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private MediaItemProxy mMediaItemProxy;
    private long mStartTime;
    private long mEndTime;
    private boolean mSelected;

    public SceneProxy(MediaItemProxy mediaItemProxy, long startTime, long endTime, boolean selected) {
        mMediaItemProxy = mediaItemProxy;
        mStartTime = startTime;
        mEndTime = endTime;
        mSelected = selected;
    }

    public MediaItemProxy getMediaItemProxy() {
        return mMediaItemProxy;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public boolean isSelected() {
        return mSelected;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        mMediaItemProxy = (MediaItemProxy) in.readObject();
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        mSelected = in.readBoolean();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(1);
        out.writeObject(mMediaItemProxy);
        out.writeLong(mStartTime);
        out.writeLong(mEndTime);
        out.writeBoolean(mSelected);
    }
}
