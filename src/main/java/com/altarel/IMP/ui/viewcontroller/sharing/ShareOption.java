package com.altarel.IMP.ui.viewcontroller.sharing;

import android.view.View;

/** One share target offered in the share options panel: its label, icon and icon tint. */
public class ShareOption {
    /** The share target ("message", "email", "instagram"...). */
    public final String target;
    public final Integer labelResourceId;
    private final Integer iconResourceId;
    private final Integer iconTint;
    private View view;

    public ShareOption(String target, int labelResourceId, Integer iconResourceId, Integer iconTint) {
        this.target = target;
        this.labelResourceId = Integer.valueOf(labelResourceId);
        this.iconResourceId = iconResourceId;
        this.iconTint = iconTint;
    }

    public Integer getIconResourceId() {
        return iconResourceId;
    }

    /** The colour resource the icon is tinted with, or null. */
    public Integer getIconTint() {
        return iconTint;
    }

    /** The panel item showing this option, while it is shown. */
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
