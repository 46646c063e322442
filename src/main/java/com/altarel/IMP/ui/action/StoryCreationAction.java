package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The Create Story action: the selected items make a new story by hand (source type 16), which is
 * then played.
 */
public class StoryCreationAction
{
    private final Selection selection;

    public StoryCreationAction(Selection selection)
    {
        this.selection = new Selection(selection);
    }

    /**
     * originPage is the page the story is started from, -1 for none.
     */
    public void execute(int originPage)
    {
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (MediaEntity entity : selection.getItems())
        {
            if (entity instanceof MediaItem)
            {
                items.add((MediaItem) entity);
            }
        }

        RealTimesGroup story = new RealTimesGroup(items, null, false);
        story.setSourceType(16);
        // the story's own key, as the editors' ad hoc projects get theirs, on the phone
        story.setPersistentId("rltms://adhoc/" + System.currentTimeMillis());
        story.setDeviceId(DeviceManager.getInstance().getDevice(1).getDeviceId());
        story.resolveTitle();

        ActionManager.getInstance().presentEntityWithContext(story, null, null, null, false, originPage);
    }
}
