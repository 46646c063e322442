package com.altarel.IMP.ui.action.share.publicshare;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A share of one entity to a public app or service (Instagram...). The subclass sends the entity,
 * or its share link once the link is known, and reports the share as completed.
 */
public abstract class ShareAction
{
	protected final MediaEntity mediaEntity;
	protected final String identifier;
	protected final String targetName;
	private final ActionManager.ActionCompletionListener completionListener;

	/**
	 * @param identifier the share target's id, reported to the listener
	 * @param targetName the service's name ("instagram")
	 */
	protected ShareAction(MediaEntity mediaEntity, String identifier, String targetName, ActionManager.ActionCompletionListener completionListener)
	{
		this.mediaEntity = mediaEntity;
		this.identifier = identifier;
		this.targetName = targetName;
		this.completionListener = completionListener;
	}

	/** Shares the entity with its share link. */
	protected abstract void shareWithUrl(URL url);

	/** Tells the listener, if any, that the entity was shared (action 0, with the target's id). */
	protected void notifyCompleted()
	{
		if (completionListener != null)
		{
			List<MediaEntity> shared = new ArrayList<MediaEntity>();
			shared.add(mediaEntity);
			completionListener.actionManagerDidCompleteAction(ActionManager.getInstance(), 0, identifier, shared,
					Collections.<MediaEntity>emptyList(), Collections.<MediaEntity>emptyList(), Collections.<Exception>emptyList());
		}
	}
}
