package com.altarel.IMP.activity.photocollageeditor;

import android.util.Base64;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.StoryArtworkFactory;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Theme;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *   A photo story of collage type.
 *   <p>
 *   A collage story shows the items of the story on the slots of a layout.
 */
public final class PhotoCollage extends Story
{
	public static final PropertyKey layoutKey = new PropertyKey("THEME", 1L);

	/**
	 * Creates a new collage.
	 * @param items The array of items in the collage.
	 */
	public PhotoCollage(List<MediaItem> items)
	{
		this(items, createLayoutFor(items), 16, 0);
	}

	/**
	 * Creates a new collage.
	 * @param items The array of items in the collage.
	 * @param layout The layout to use for the collage.
	 */
	public PhotoCollage(List<MediaItem> items, CollageLayout layout, int subtype, int flags)
	{
		super(null, null, false);

		// Only subtypes 2 and 16 are accepted, and this is checked before any state is set.
		switch (subtype)
		{
		case 2:
		case 16:
			break;
		default:
			throw new IllegalArgumentException();
		}

		setMediaType(16);

		setStorySubtype(subtype);

		for (MediaItem item : items)
		{
			if (item.isPhoto())
				addItem(item);
		}

		this.layout = new CollageLayout(layout);

		// Must follow the layout assignment, because resetLayout reads the layout's slot count.
		resetLayout();

		Date now = new Date();

		setCreationDate(now);
		setModificationDate(now);
		setDeviceId(DeviceManager.getInstance().getDevice(1).getDeviceId());
		setFlags(flags);

		String key = null;

		switch (subtype)
		{
		case 2:
			boolean isTrip = (flags & 0x800) != 0;
			long storyId = computeStoryId(this);
			key = (isTrip ? "coll://trip/" : "coll://event/") + storyId;
			break;

		case 16:
			key = "coll://adhoc/" + System.currentTimeMillis();
			break;

		default:
			throw new AssertionError();
		}

		// The same key serves as both the persistent id and the URL.
		setPersistentId(key);
		setUrl(key);

		// Artwork is created last, after the items, layout and key are in place.
		setArtwork(StoryArtworkFactory.createArtwork(this, now.getTime()));
	}

	/**
	 * Creates a collage from the items and properties of another collage.
	 * @param source the source
	 */
	public PhotoCollage(PhotoCollage source)
	{
		super(source.getItems(), source.getProperties(), true);

		setMediaType(16);
		setStorySubtype(source.getStorySubtype());
		layout = new CollageLayout(source.getLayout());
	}

	/**
	 * Constructs a collage from a property map.
	 * @param properties The properties to parse.
	 */
	public PhotoCollage(Map<PropertyKey, Object> properties, boolean copy)
	{
		super(null, properties, copy);
	}

	/** For the library, which reads a stored collage into a new one. */
	public PhotoCollage()
	{
		super(null, null, false);
	}

	public PhotoCollage(long id, boolean isTransient)
	{
		super(id, isTransient);
	}

    @Override
    public final boolean isEditable()
    {
        return true;
    }

	@Override
	public final boolean isCollage()
	{
		return true;
	}

	@Override
	public final boolean isRenamable()
	{
		return true;
	}

	@Override
	public final boolean isShareable()
	{
		return true;
	}

	/**
	 * The overlays drawn over the collage's cells, bottom first: its layout's stickers.
	 */
	public OverlayProvider getOverlayProvider()
	{
		return new OverlayProvider(getLayout().getOverlays());
	}

    /**
	 * Returns the current layout of the collage.
	 * @return the collage's layout
	 */
	public CollageLayout getLayout()
	{
		// Lazy lookup: use the cached layout, else parse the stored bytes, else build one from the
		// items. Corrupted data is logged and cleared so later calls do not parse it again.
		if (layout == null)
		{
			byte[] data = getData(layoutKey);

			if (data != null)
			{
				try
				{
					layout = parseLayout(data);
				}
				catch (Exception e)
				{
					Logger.error("RP-Collage", "corrupted layout", e);
					setData(layoutKey, (byte[]) null);
				}
			}
		}

		if (layout == null)
		{
			layout = createLayoutFor(getItems());
		}

		return layout;
	}

	public void setLayout(CollageLayout layout)
	{
		this.layout = new CollageLayout(layout);

		// in case the layout is referencing items that are not in the collage anymore,
		// explicitly remove them and reset the slot to its default state
		int count = this.layout.getSlotCount();

		for (int i = 0; i < count; i++)
		{
			CollageSlot slot = this.layout.getSlot(i);

			// A slot whose item is no longer in the collage reverts to no item, zero offsets and
			// scale 1.
			if ((slot.item != null) &&
					(findItemById(slot.item.getPersistentId()) == null))
			{
				slot.item = null;
				slot.offsetY = slot.offsetX = 0;
				slot.scale = 1;
			}
		}

		// clear the stored layout data
		resetLayout();
	}

	/**
	 * The item that stands for the collage when a device is asked whether it can show it: its
	 * first photo (a collage holds photos only).
	 */
	public MediaItem getCollageItem()
	{
		List<MediaItem> items = getItems();
		return (items == null || items.isEmpty()) ? null : items.get(0);
	}

	/** The story theme the collage was suggested with. */
	public void setTheme(Theme theme)
	{
		this.theme = theme;
	}

	public void setTags(List<String> tags)
	{
		setPropertyValue(RealTimesGroup.TAGS_KEY, tags != null ? new ArrayList<String>(tags) : null);
	}

	/** The cells the card draws as placeholders until the collage's artwork is loaded. */
	public PhotoCollageLayout getPlaceholderLayout()
	{
		return new PhotoCollageLayout(getLayout());
	}

	/** The card's info line: the day the collage was made. */
	public String getInfoText()
	{
		Date created = getCreationDate();
		return created != null ? java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(created) : null;
	}

	public void resetLayout()
	{
		setData(layoutKey, (byte[]) null);
		setSceneCount(layout.getSlotCount());
	}

	/**
	 * Accepts only version 2 and returns null when nothing is stored or reading fails; unlike
	 * getLayout it neither caches nor clears anything.
	 */
	public CollageLayout loadSavedLayout()
	{
		if (layout != null)
			return layout;

		byte[] data = getData(layoutKey);

		if (data != null)
		{
			ObjectInputStream in = null;

			try
			{
				in = new ObjectInputStream(new ByteArrayInputStream(data));

				int version = in.readInt();

				if (version == 2)
				{
					return new CollageLayout(in);
				}
				else
				{
					throw new IOException("unknown collage version: " + version);
				}
			}
			catch (IOException e)
			{
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		return null;
	}

	public MediaItem findItemById(String itemId)
	{
		for (MediaItem item : getItems())
		{
			if (item.getPersistentId().equals(itemId))
			{
				return item;
			}
		}

		return null;
	}

	public String computeLayoutHash()
	{
		// compute a checksum representing the current collage layout
		String collageHash = "";

		byte[] bytes = null;

		try
		{
			bytes = serializeLayout(getLayout());
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		if (bytes != null)
		{
			MessageDigest md5;

			try
			{
				md5 = MessageDigest.getInstance("MD5");
				md5.update(bytes);

				// URL-safe Base64 with padding and no line breaks: the 16-byte MD5 digest becomes
				// 24 characters. An empty string is returned if serialization or hashing fails.
				collageHash = Base64.encodeToString(md5.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return collageHash;
	}

	private static CollageLayout createLayoutFor(List<MediaItem> items)
	{
		// Takes up to nine distinct items in input order; duplicates are skipped by equals.
		ArrayList<MediaItem> subset = new ArrayList<MediaItem>(9);

		for (MediaItem item : items)
		{
			if (!subset.contains(item))
				subset.add(item);

			if (subset.size() >= 9)
				break;
		}

		return LayoutFactory.getInstance().createLayout(subset);
	}

	private CollageLayout createTemplateLayout()
	{
		CollageTemplate template = LayoutFactory.getInstance().getTemplates(1).get(0);
		CollageLayout layout = new CollageLayout(1, template.getGeometry());

		layout.setBackgroundColor(template.getBackgroundColor());
		layout.setBorderWidth(template.getBorderWidth());
		layout.setCornerRadius(template.getCornerRadius());

		return layout;
	}

	private CollageLayout parseLayout(byte[] data) throws IOException
	{
		ObjectInputStream in = null;

		try
		{
			in = new ObjectInputStream(new ByteArrayInputStream(data));

			int version = in.readInt();

			switch (version)
			{
			case 1:
				return readLayoutVersion1(in);

			case 2:
				return readLayoutVersion2(in);
			}

			throw new IOException("unknown collage version: " + version);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	private CollageLayout readLayoutVersion1(ObjectInputStream in) throws IOException
	{
		int fileCount = in.readInt();
		String[] filePaths = new String[fileCount];

		for (int i = 0; i < fileCount; i++)
		{
			int index = in.readInt();
			// Each entry lands at its written index, not at the loop position.
			filePaths[index] = in.readUTF();
		}

		return resolveItems(new CollageLayout(in), filePaths);
	}

	/**
	 * Version 2 format: int version, layout, int count, then count pairs of (slot index,
	 * persistent id), as written by serializeLayout. Version 1 puts the id table before the
	 * layout.
	 */
	private CollageLayout readLayoutVersion2(ObjectInputStream in) throws IOException
	{
		CollageLayout result = new CollageLayout(in);
		int idCount = in.readInt();
		String[] ids = new String[idCount];

		for (int i = 0; i < idCount; i++)
		{
			int index = in.readInt();
			ids[index] = in.readUTF();
		}

		return resolveItems(result, ids);
	}

	private CollageLayout resolveItems(CollageLayout layout, String[] ids)
	{
		// first pass: collect the collage items that are not referenced by the stored ids
		List<MediaItem> collageItems = getItems();
		Map<String, MediaItem> availableItemsById = new HashMap<String, MediaItem>(collageItems.size());

		for (MediaItem item : collageItems)
		{
			availableItemsById.put(item.getPersistentId(), item);
		}

		for (int i = 0; i < ids.length; i++)
		{
			availableItemsById.remove(ids[i]);
		}

		boolean fillLayout = false;

		// second pass: assign the items to the slots using the stored ids;
		// a slot whose item is missing gets one of the unreferenced items
		for (int i = 0; i < ids.length; i++)
		{
			MediaItem slotItem = findItemById(ids[i]);

			if (slotItem == null)
			{
				if (availableItemsById.isEmpty())
				{
					fillLayout = true;
					break;
				}

				// An arbitrary unreferenced item is taken, since HashMap iteration order is
				// unspecified.
				slotItem = availableItemsById.values().iterator().next();
				availableItemsById.remove(slotItem.getPersistentId());
			}

			layout.getSlot(i).item = slotItem;
		}

		// A one-slot layout is returned as parsed even when its item is missing; larger layouts
		// are rebuilt from the ids that still resolve.
		if (fillLayout && ids.length > 1)
		{
			// not enough items to fill the layout
			// we need to re-layout
			List<MediaItem> availableItems = new ArrayList<MediaItem>(ids.length);

			for (int i = 0; i < ids.length; i++)
			{
				MediaItem item = findItemById(ids[i]);

				if (item != null)
				{
					availableItems.add(item);
				}
			}

			if (availableItems.isEmpty())
			{
				// None of the stored ids resolve to an item, so fall back to the first template's
				// layout.
				return createTemplateLayout();
			}

			layout = LayoutFactory.getInstance().createLayout(availableItems);
		}

		return layout;
	}

	private byte[] serializeLayout(CollageLayout layout) throws IOException
	{
		ObjectOutputStream out = null;

		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			out = new ObjectOutputStream(buffer);

			out.writeInt(2); // version
			layout.writeTo(out);

			int count = layout.getSlotCount();

			out.writeInt(count);

			for (int i = 0; i < count; i++)
			{
				MediaItem slotItem = layout.getSlot(i).item;
				// An empty slot is written with an empty-string id so every slot index has a
				// record.
				String id = (slotItem != null) ? slotItem.getPersistentId() : "";

				out.writeInt(i);
				out.writeUTF(id);
			}

			out.close();
			// Closing before toByteArray flushes the stream's buffered data; nulling it stops the
			// finally block from closing it a second time.
			out = null;
			return buffer.toByteArray();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	@Override
	public void saveLayoutIfNeeded()
	{
		super.saveLayoutIfNeeded();
		setMediaType(UIUtils.getDefaultMediaType());

		if (layout != null)
		{
			byte[] data = getData(layoutKey);

			// Serializes only when nothing is stored; setLayout and resetLayout clear the stored
			// data, so the next save writes the current layout.
			if (data == null || data.length == 0)
			{
				try
				{
					data = serializeLayout(layout);
					setData(layoutKey, data);
				}
				catch (Exception e)
				{
					Logger.error("RP-Collage", "unable to save layout", e);
				}
			}
		}
	}

	public void replaceVirtualItems()
	{
		List<MediaItem> storyItems = getItems(); // the story's item list, updated in place
		// The list is rebuilt in its original order; virtual items become their real item, or
		// their placeholder when there is none.
		List<MediaItem> snapshot = new ArrayList<MediaItem>(storyItems); // copy to avoid concurrent modification

		storyItems.clear();

		for (MediaItem storyItem : snapshot)
		{
			if (storyItem.isVirtual())
			{
				VirtualMediaItem mediaItem = (VirtualMediaItem) storyItem;
				MediaItem realMediaItem = mediaItem.getPrimaryItem();

				if (realMediaItem != null)
				{
					storyItems.add(realMediaItem);
				}
				else
				{
					storyItems.add(mediaItem.getMediaItems().get(0));
				}
			}
			else
			{
				storyItems.add(storyItem);
			}
		}
	}

	// instance variables
	private CollageLayout layout;
	private Theme theme;
}
