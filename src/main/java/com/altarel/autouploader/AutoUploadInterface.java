/*
 * Two Parcelable types carry auto-upload state across a process boundary: AutoBackupStatus, a
 * value object of counts and times, and UploadItemList, a list of strings. Each writes its
 * contents to a Parcel in a fixed order that its CREATOR reads back in the same order, so the
 * writing and reading code must change together.
 */
package com.altarel.autouploader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * What the auto-upload service sends its bound client through the Messenger: the backup status
 * and lists of items (global persistent ids or paths).
 */
public class AutoUploadInterface
{
	/**
	 * A plain value holder. equals and hashCode cover all seven fields, so two statuses are equal
	 * only when every count and time matches.
	 */
	public static class AutoBackupStatus implements Parcelable
	{
		private int type;
		private int detail;
		private int totalPending;
		private int pending;
		private int queued;
		/**
		 * Both times are treated as milliseconds when toString turns them into dates.
		 */
		private long nextScheduledTime;
		private long lastBackupDate;

		public AutoBackupStatus()
		{
		}

		public void setType(int type) { this.type = type; }
		public void setDetail(int detail) { this.detail = detail; }
		public void setTotalPending(int totalPending) { this.totalPending = totalPending; }
		public void setPending(int pending) { this.pending = pending; }
		public void setQueued(int queued) { this.queued = queued; }
		public void setNextScheduledTime(long nextScheduledTime) { this.nextScheduledTime = nextScheduledTime; }
		public void setLastBackupDate(long lastBackupDate) { this.lastBackupDate = lastBackupDate; }

		public int getType() { return type; }
		public int getDetail() { return detail; }
		public int getTotalPending() { return totalPending; }
		public int getPending() { return pending; }
		public int getQueued() { return queued; }
		public long getNextScheduledTime() { return nextScheduledTime; }
		public long getLastBackupDate() { return lastBackupDate; }

		@Override
		public int hashCode()
		{
			// The ints widen to long so all seven fields fit in one array; equal statuses give
			// equal arrays and so equal hashes.
			return Arrays.hashCode(new long[] { type, detail, totalPending, pending, queued, nextScheduledTime, lastBackupDate });
		}

		@Override
		public boolean equals(Object o)
		{
			// instanceof is also false for null, so equals(null) returns false.
			if (!(o instanceof AutoBackupStatus))
				return false;
			AutoBackupStatus s = (AutoBackupStatus) o;
			return type == s.type && detail == s.detail && totalPending == s.totalPending && pending == s.pending
				&& queued == s.queued && nextScheduledTime == s.nextScheduledTime && lastBackupDate == s.lastBackupDate;
		}

		@Override
		public String toString()
		{
			// Prints, for example, "status 1/0, pending 3 of 10, queued 2, next …, last backup …";
			// a time of 0 prints as the epoch in local time.
			return "status " + type + "/" + detail + ", pending " + pending + " of " + totalPending + ", queued " + queued
				+ ", next " + new Date(nextScheduledTime) + ", last backup " + new Date(lastBackupDate);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			// The order matters: five ints and then two longs, exactly as createFromParcel reads
			// them. A new field must go at the same position in both.
			out.writeInt(type);
			out.writeInt(detail);
			out.writeInt(totalPending);
			out.writeInt(pending);
			out.writeInt(queued);
			out.writeLong(nextScheduledTime);
			out.writeLong(lastBackupDate);
		}

		public static final Parcelable.Creator<AutoBackupStatus> CREATOR = new Parcelable.Creator<AutoBackupStatus>()
		{
			@Override
			public AutoBackupStatus createFromParcel(Parcel in)
			{
				AutoBackupStatus s = new AutoBackupStatus();
				// Reads in the order written; the fields are set directly because this nested code
				// can reach the private fields.
				s.type = in.readInt();
				s.detail = in.readInt();
				s.totalPending = in.readInt();
				s.pending = in.readInt();
				s.queued = in.readInt();
				s.nextScheduledTime = in.readLong();
				s.lastBackupDate = in.readLong();
				return s;
			}

			@Override
			public AutoBackupStatus[] newArray(int size)
			{
				return new AutoBackupStatus[size];
			}
		};
	}

	/**
	 * An ArrayList of strings that can go into a Parcel: it writes itself with writeStringList and
	 * is read back into a fresh list with readStringList.
	 */
	public static class UploadItemList extends ArrayList<String> implements Parcelable
	{
		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeStringList(this);
		}

		public static final Parcelable.Creator<UploadItemList> CREATOR = new Parcelable.Creator<UploadItemList>()
		{
			@Override
			public UploadItemList createFromParcel(Parcel in)
			{
				UploadItemList list = new UploadItemList();
				// readStringList fills the list it is given, so the new list starts empty and ends
				// with the written entries in their order.
				in.readStringList(list);
				return list;
			}

			@Override
			public UploadItemList[] newArray(int size)
			{
				return new UploadItemList[size];
			}
		};
	}
}
