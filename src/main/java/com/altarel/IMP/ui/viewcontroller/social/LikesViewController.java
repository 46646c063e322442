/*
 * Shows the user ids of the people who liked a media item within a share event, loaded from the
 * cloud device when the content view is created. setMedia, or setContent, which only forwards to
 * it, has to be called first. The list starts empty, and the cloud callback fills it later on the
 * UI thread. The animated flag is only stored and returned here.
 */
package com.altarel.IMP.ui.viewcontroller.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.core.lib.social.Like;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.ArrayList;
import java.util.List;

/** Lists who liked a shared item, loaded from the cloud when shown. */
public class LikesViewController extends ViewController {
    private MediaEntity mediaEntity;
    private ShareEvent shareEvent;
    private boolean animated;
    private ArrayAdapter<String> adapter;

    public void setMedia(MediaEntity mediaEntity, ShareEvent shareEvent) {
        this.mediaEntity = mediaEntity;
        this.shareEvent = shareEvent;
    }

    public void setContent(MediaEntity mediaEntity, ShareEvent shareEvent) {
        setMedia(mediaEntity, shareEvent);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isAnimated() {
        return animated;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        // Starts empty and mutable because the loaded likes are added to it later.
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // Runs after the adapter exists, because the callback writes into adapter.
        loadLikes();
        return list;
    }

    private void loadLikes() {
        // Device 8 is cast to CloudDevice; when it is absent or no media has been set, the list
        // stays empty.
        CloudDevice cloud = (CloudDevice) DeviceManager.getInstance().getDevice(8);
        if (cloud == null || mediaEntity == null) {
            return;
        }
        cloud.fetchLikes(mediaEntity, shareEvent, new CloudDevice.LikeListCallback() {
            @Override
            public void onLikesLoaded(Device device, MediaEntity entity, ShareEvent event, final List<Like> likes, Exception error) {
                // An error, a null list or a view that is gone leaves the list as it is, and
                // nothing is retried.
                if (error != null || likes == null || getView() == null) {
                    return;
                }
                // The callback may arrive on another thread, so the adapter is changed through the
                // view's post, which runs on the UI thread.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first makes a repeated load replace the rows rather than append
                        // to them; each row is one like's user id.
                        adapter.clear();
                        for (Like like : likes) {
                            adapter.add(like.getUserId());
                        }
                    }
                });
            }
        });
    }
}
