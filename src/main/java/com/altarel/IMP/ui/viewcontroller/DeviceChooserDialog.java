/*
 * Keeps the devices given by setEntities, one check box for each, and a saved copy of the ticked
 * ones that is used whenever no boxes exist. setEntities must run before the content view is
 * built, because onCreateContentView makes the boxes from devices and ticks them from
 * selectedDevices. On dismissal willDismiss saves the ticks and drops the boxes, so
 * getSelectedDevices still answers after the view is gone.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Picks the devices to delete items from: one box per device, all ticked at first, and Delete
 * (RESULT_OK) or Cancel. getSelectedDevices gives the ticked ones.
 */
public class DeviceChooserDialog extends AlertPresenter {
    /**
     * devices and boxes line up by index: box i is always the box for devices.get(i), and
     * getSelectedDevices relies on that.
     */
    private final List<Device> devices = new ArrayList<Device>();
    private final List<CheckBox> boxes = new ArrayList<CheckBox>();
    /**
     * The saved selection: every device after setEntities, the ticked ones after willDismiss.
     */
    private List<Device> selectedDevices = new ArrayList<Device>();

    public DeviceChooserDialog() {
        addButton(R.string.delete_video, RESULT_OK);
        addButton(R.string.cancel, RESULT_CANCEL);
    }

    public void setEntities(Set<MediaEntity> entities, List<Device> devices) {
        // The singular title is only for exactly one entity; an empty set gets the plural title.
        setTitle(entities.size() == 1 ? R.string.delete_video : R.string.delete_n_videos);
        this.devices.clear();
        if (devices != null) {
            this.devices.addAll(devices);
        }
        // A copy of all devices, so every box starts ticked.
        selectedDevices = new ArrayList<Device>(this.devices);
    }

    public List<Device> getSelectedDevices() {
        // No boxes means the view is not built yet or was dismissed, so the saved selection is the
        // answer.
        if (boxes.isEmpty()) {
            return selectedDevices;
        }
        List<Device> result = new ArrayList<Device>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) {
                result.add(devices.get(i));
            }
        }
        return result;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) super.onCreateContentView(inflater, container, savedInstanceState);
        boxes.clear();
        for (Device device : devices) {
            CheckBox box = new CheckBox(inflater.getContext());
            box.setText(device.getName());
            box.setChecked(selectedDevices.contains(device));
            boxes.add(box);
            // Each box goes in just before the root's current last child, so the boxes keep device
            // order and stay ahead of that child.
            root.addView(box, root.getChildCount() - 1);
        }
        return root;
    }

    @Override
    protected void willDismiss(int result) {
        // Read before the boxes are cleared; after clearing, getSelectedDevices would return only
        // the old saved list.
        selectedDevices = getSelectedDevices();
        boxes.clear();
    }
}
