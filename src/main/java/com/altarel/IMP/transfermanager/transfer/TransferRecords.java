/*
 * Builds the saved record field by field from the transfer and the fields of its subclasses;
 * restoreExtra reads the byte count back from such a record.
 */
package com.altarel.IMP.transfermanager.transfer;

import lib.base.common.transfers.store.records.TransferRecord;

/**
 * Writes a transfer's state into a TransferRecord for the queue's saved copy, and puts back what
 * Transfer.restore leaves out. A running or paused transfer is saved as waiting (7), so a restarted
 * app continues it.
 */
public class TransferRecords
{
	public static TransferRecord record(Transfer t)
	{
		TransferRecord r = new TransferRecord();
		int state = t.state;
		// States 1, 2 and 3 are stored as 7; every other state is kept as it is.
		if (state == 2 || state == 3 || state == 1)
		{
			state = 7;
		}
		// A null item URL is stored as null, not as a string; profileOrdinal comes from
		// getDefaultProfileOrdinal, which TranscodingTransfer overrides with its own profile.
		r.set("itemUrl", t.mediaItem.getUrl() != null ? t.mediaItem.getUrl().toString() : null)
			.set("itemId", t.mediaItem.getPersistentId())
			.set("remoteDeviceType", t.remoteDeviceType)
			.set("localDeviceType", t.localDeviceType)
			.set("deviceId", t.deviceId)
			.set("localDeviceName", t.localDeviceName)
			.set("remoteDeviceName", t.remoteDeviceName)
			.set("title", t.title)
			.set("state", state)
			.set("subState", t.subState)
			.set("flags", t.flags)
			.set("startOffset", t.startOffset)
			.set("priority", t.getPriority())
			.set("destinationUrl", t.destinationUrl)
			.set("sourceUrl", t.sourceUrl)
			.set("fileUrl", t.fileUrl)
			.set("remoteUrl", t.remoteUrl)
			.set("extra", t.extra)
			.set("transferType", t.transferType)
			.set("profileOrdinal", t.getDefaultProfileOrdinal())
			.set("bytesTransferred", t.bytesTransferred);
		if (t instanceof NetworkTransfer)
		{
			r.set("rangeStart", ((NetworkTransfer) t).rangeStart).set("rangeEnd", ((NetworkTransfer) t).rangeEnd);
		}
		// This check is independent of the one above, so a transfer of both types writes both sets
		// of fields, including the rate limiter's byte and time counts.
		if (t instanceof RangedTransfer)
		{
			RangedTransfer ranged = (RangedTransfer) t;
			r.set("rangeSource", ranged.rangeSource).set("rangeLength", ranged.rangeLength)
				.set("limiterBytes", ranged.getRateLimiter().getBytes())
				.set("limiterTime", ranged.getRateLimiter().getTime());
		}
		return r;
	}

	public static void restoreExtra(Transfer t, TransferRecord r)
	{
		t.bytesTransferred = r.toJson().optLong("bytesTransferred");
	}
}
