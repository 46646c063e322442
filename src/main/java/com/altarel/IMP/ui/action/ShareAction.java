package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * One share of a media entity to one target (an app or service). The subclass shares the media,
 * or the entity's link once it is known (shareWithUrl), and reports completion through
 * notifyCompleted to the action's completion listener.
 */
public abstract class ShareAction {
    protected final MediaEntity mediaEntity;
    protected final String identifier;
    protected final String targetName;
    protected final ActionManager.ActionCompletionListener completionListener;

    protected ShareAction(MediaEntity mediaEntity, String identifier, String targetName,
            ActionManager.ActionCompletionListener completionListener) {
        this.mediaEntity = mediaEntity;
        this.identifier = identifier;
        this.targetName = targetName;
        this.completionListener = completionListener;
    }

    public abstract void share();

    /** Shares the entity through its link. */
    protected abstract void shareWithUrl(URL url);

    /** Tells the listener (if any) that the entity was shared to the target; action 0 is share. */
    protected void notifyCompleted() {
        if (completionListener != null) {
            List<MediaEntity> shared = new ArrayList<MediaEntity>();
            shared.add(mediaEntity);
            completionListener.actionManagerDidCompleteAction(ActionManager.getInstance(), 0, targetName, shared,
                    new ArrayList<MediaEntity>(), new ArrayList<MediaEntity>(), new ArrayList<Exception>());
        }
    }
}
