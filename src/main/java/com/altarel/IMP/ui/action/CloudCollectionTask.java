/*
 * Holds the arguments createCollection gathered for a cloud album. run passes them to createAlbum,
 * with null as its second argument, and CloudCollectionCallback then fills the shared lists and
 * reports.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.cloud.CloudDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CloudCollectionTask implements Runnable
{
	// Member variables

	final ActionManager manager;
	final CloudDevice device;
	final String title;
	final ArrayList entities;
	final String description;
	final HashMap properties;
	/**
	 * Passed straight to createAlbum; nothing else in this class reads it.
	 */
	final boolean shared;
	final List failedEntities;
	final List errors;
	final List resultGroups;
	final ActionManager.ActionResultListener listener;
	final List skippedEntities;
	final String operationTag;

	// Construction

	CloudCollectionTask(ActionManager manager, CloudDevice device, String title, ArrayList entities, String description, HashMap properties, boolean shared, List failedEntities, List errors, List resultGroups, ActionManager.ActionResultListener listener, List skippedEntities, String operationTag)
	{
		this.manager = manager;
		this.device = device;
		this.title = title;
		this.entities = entities;
		this.description = description;
		this.properties = properties;
		this.shared = shared;
		this.failedEntities = failedEntities;
		this.errors = errors;
		this.resultGroups = resultGroups;
		this.listener = listener;
		this.skippedEntities = skippedEntities;
		this.operationTag = operationTag;
	}

	// Runnable implementation

	@Override
	public void run()
	{
		device.createAlbum(title, null, entities, description, properties, shared, new CloudCollectionCallback(this));
	}
}
