/*
 * Groups date-sorted media items under day tiles for the daily videos view. buildDailyList makes
 * nine action items, for today, yesterday and the seven named weekdays before them, each dated one
 * day further back. filterItems applies them only for the "__DAILY_VIDEOS" filter sorted by
 * PROPERTY_DATE descending. It walks the base-filtered items newest first, inserts the matching
 * tile before each new day, keeps at most five items per day, and stops after seven days or when
 * no remaining tile matches. Any other filter passes straight to the base class.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DailyVideoSource extends BaseMediaFilter
{
	/**
	 * Indexed as Calendar.DAY_OF_WEEK minus one, 0 for Sunday through 6 for Saturday; the three
	 * arrays share that index.
	 */
	private String[] dayKeys;
	private int[] dayTitleIds;
	private int[] dayIconIds;

	{
		dayKeys = new String[7];
		dayKeys[0] = "WebVideosSunday";
		dayKeys[1] = "WebVideosMonday";
		dayKeys[2] = "WebVideosTuesday";
		dayKeys[3] = "WebVideosWednesday";
		dayKeys[4] = "WebVideosThursday";
		dayKeys[5] = "WebVideosFriday";
		dayKeys[6] = "WebVideosSaturday";

		dayTitleIds = new int[7];
		dayTitleIds[0] = R.string.ca_sundays;
		dayTitleIds[1] = R.string.ca_mondays;
		dayTitleIds[2] = R.string.ca_tuesdays;
		dayTitleIds[3] = R.string.ca_wednesdays;
		dayTitleIds[4] = R.string.ca_thuersdays;
		dayTitleIds[5] = R.string.ca_fridays;
		dayTitleIds[6] = R.string.ca_saturdays;

		dayIconIds = new int[7];
		dayIconIds[0] = R.drawable.dailyvideo_sunday;
		dayIconIds[1] = R.drawable.dailyvideo_monday;
		dayIconIds[2] = R.drawable.dailyvideo_tuesday;
		dayIconIds[3] = R.drawable.dailyvideo_wednesday;
		dayIconIds[4] = R.drawable.dailyvideo_thursday;
		dayIconIds[5] = R.drawable.dailyvideo_friday;
		dayIconIds[6] = R.drawable.dailyvideo_saturday;
	}

	private boolean isSameDay(Date date1, Date date2)
	{
		GregorianCalendar cal1 = new GregorianCalendar();
		GregorianCalendar cal2 = new GregorianCalendar();

		cal1.setTime(date1);
		cal2.setTime(date2);

		return (cal1.get(GregorianCalendar.DAY_OF_MONTH) == cal2.get(GregorianCalendar.DAY_OF_MONTH) && cal1.get(GregorianCalendar.MONTH) == cal2.get(GregorianCalendar.MONTH) && cal1.get(GregorianCalendar.YEAR) == cal2.get(GregorianCalendar.YEAR));
	}

	private List<MediaItem> buildDailyList()
	{
		List<MediaItem> dailyList = new ArrayList<MediaItem>();
		GregorianCalendar calendar = new GregorianCalendar();
		long currentTime = calendar.getTimeInMillis();
		int offset = calendar.get(Calendar.DAY_OF_WEEK) - 1;

		// index of the weekday before yesterday
		if (offset < 2)
			offset += 7 - 2;
		else
			offset -= 2;

		// Each tile's date is the current time shifted whole days back plus one second;
		// filterItems matches items to tiles by calendar day of that date.
		dailyList.add(CustomActionItems.createActionItemWithId("WebVideosToday", new Date(currentTime + 1000), R.string.ca_todays, R.drawable.dailyvideo_today));
		dailyList.add(CustomActionItems.createActionItemWithId("WebVideosYesterday", new Date(currentTime - 86400000 + 1000), R.string.ca_yesterdays, R.drawable.dailyvideo_yesterday));

		// i counts days back from 2 to 8, giving seven weekday tiles, while offset steps back a
		// weekday and wraps from Sunday to Saturday.
		for (int i = 2; i < dayKeys.length + 2; i++)
		{
			dailyList.add(CustomActionItems.createActionItemWithId(dayKeys[offset], new Date(currentTime - 86400000 * i + 1000), dayTitleIds[offset], dayIconIds[offset]));

			if (offset == 0)
				offset = dayKeys.length - 1;
			else
				offset--;
		}
		return dailyList;
	}

	@Override
	protected List<MediaLibraryItem> filterItems(List<MediaLibraryItem> items)
	{
		FilterCriteria filter = getFilterCriteria();
		SortDescriptor sort = (filter != null) ? filter.getSortDescriptor() : null;

		if (items != null && !items.isEmpty() && sort != null && MediaItem.PROPERTY_DATE.equals(sort.getKey()) && !sort.isAscending() && "__DAILY_VIDEOS".equals(filter.getIdentifier()))
		{
			// the items of the page's devices, without the action tiles, dated into days
			items = super.filterItems(items);
			List<MediaItem> dailyList = buildDailyList();
			// 42 fits seven days of one tile plus five items each.
			List<MediaLibraryItem> filteredItems = new ArrayList<MediaLibraryItem>(42);
			int dayCount = 0;
			Date itemDate;
			Date lastDate = null;
			int dailyIndex = 0;
			boolean found;
			int currentDayCount = 0;
			Date currentDate = new Date();

			for (MediaLibraryItem mediaLibraryItem : items)
			{
				// Every item must be a MediaItem, or the cast throws ClassCastException.
				MediaItem item = (MediaItem) mediaLibraryItem;
				// the date the list is sorted by (PROPERTY_DATE)
				itemDate = item.getLibraryInsertionDate();

				// Until a tile has been consumed, items dated later than now and not on today's
				// calendar day are skipped.
				if (dailyIndex == 0 && itemDate.getTime() > currentDate.getTime() && !isSameDay(itemDate, currentDate))
					continue;

				if (lastDate == null || !isSameDay(itemDate, lastDate))
				{
					// Seven days are already shown, so the older items are left out.
					if (dayCount >= 7)
						break;

					found = false;

					// Tiles are consumed in order and never revisited. Example: with items from
					// today and three days ago, tile 0 matches today, then tiles 1 and 2 are
					// passed over and tile 3 matches.
					while (dailyIndex < dailyList.size() && !found)
					{
						MediaItem dailyItem = dailyList.get(dailyIndex);
						lastDate = dailyItem.getCreationDate();

						if (isSameDay(itemDate, lastDate))
						{
							found = true;
							currentDayCount = 0;
							dayCount++;
							filteredItems.add(dailyItem);
						}
						dailyIndex++;
					}

					if (!found)
						break;
				}

				// Items past the fifth on the same day are dropped, but the walk continues to
				// reach the next day.
				if (currentDayCount < 5)
				{
					currentDayCount++;
					filteredItems.add(item);
				}
			}
			// If nothing was placed, the base-filtered items are returned as they are.
			return (filteredItems.size() > 0 ? filteredItems : items);
		}

		return super.filterItems(items);
	}
}
