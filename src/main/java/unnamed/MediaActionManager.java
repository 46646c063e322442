/*
 * Builds and runs the action menu for a selection of media items and collections, and reports how
 * each action turned out. An enabled-action set gates which entries addItemActions and
 * addGroupActions put into the menu that showMenu builds. That set either comes from the static
 * flag sets or is passed in, and is then narrowed by the host screen and by TV mode. A picked
 * entry goes through handleMenuItem to dispatchAction, which maps its integer id to a perform
 * method. Each perform method brackets its work with beginAction and endAction, so the listener
 * hears a start and a state change, while currentAction holds the running id. Results of
 * asynchronous operations arrive in onResult, which picks a presenter by operation code and then
 * ends currentAction; nested listener classes carry a snapshot of the selection into dialogs and
 * controllers and end the action when those close.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryListener;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Serves as the OperationListener for its own item-manager calls, so results come back to
 * onResult, and as the default MenuCallback when showMenu is given none.
 */
public class MediaActionManager
    implements OperationListener, MenuCallback
{

    /**
     * The no-argument form leaves selection, enabledActions and devices null, so setSelection must
     * run before populateMenu or showMenu, which read the first two without checks.
     */
    public MediaActionManager()
    {
    }

    public MediaActionManager(BaseDialog basedialog, MediaItemGroup mediaitemgroup, SelectionSet selectionset, Set<Integer> set)
    {
        // Chains through the group constructor first, so group is set before the checks. A null
        // selection throws NullPointerException and one with more than one entry throws
        // IllegalArgumentException, so this form only takes an empty or single-entry selection.
        this(mediaitemgroup);
        if(selectionset == null)
        {
            throw new NullPointerException();
        }
        if(selectionset.size() > 1)
        {
            throw new IllegalArgumentException();
        } else
        {
            // source must be stored before initEnabledActions runs, because that method tests the
            // type of source to add or remove screen-specific actions.
            source = basedialog;
            selection = selectionset;
            initEnabledActions(set);
            return;
        }
    }

    /**
     * Sets only the group; addToCollectionById reads it as the preselected collection and
     * RemoveFromCollectionHandler removes items from it.
     */
    public MediaActionManager(MediaItemGroup mediaitemgroup)
    {
        this();
        group = mediaitemgroup;
    }

    /**
     * Maps an action id to its label through the app resources. Ids with no case, such as 16, 32
     * or 0x400000, give the empty string. Several ids share a label: 131072, 262144 and 1048576
     * all give the remove text, 64 and 524288 both give rename, and 8 and 33554432 both give
     * download.
     */
    public static String getActionLabel(Integer integer)
    {
        Resources resources = App.getInstance().getResources();
        String s = "";
        switch(integer.intValue())
        {
        default:
            return s;

        case 1:
            return resources.getString(R.string.action_share);

        case 2:
            return resources.getString(R.string.action_unshare);

        case 4:
            return resources.getString(R.string.action_play);

        case 512: 
            return resources.getString(R.string.action_upload);

        // Integer.MIN_VALUE has the same bits as 0x80000000, the higher-quality upload id that the
        // rest of the class writes as a hex literal.
        case Integer.MIN_VALUE: 
            return resources.getString(R.string.action_upload_higher_quality);

        case 8:
            return resources.getString(R.string.action_download);

        case 64:
            return resources.getString(R.string.action_rename);

        case 128: 
            return resources.getString(R.string.action_delete);

        case 131072: 
            return resources.getString(R.string.action_remove);

        case 262144: 
            return resources.getString(R.string.action_remove);

        case 524288: 
            return resources.getString(R.string.action_rename);

        case 2097152: 
            return resources.getString(R.string.action_add_to);

        case 1048576: 
            return resources.getString(R.string.action_remove);

        case 16384: 
            return resources.getString(R.string.action_remove_bookmark);

        case 8192: 
            return resources.getString(R.string.action_add_bookmark);

        case 65536: 
            return resources.getString(R.string.action_block_sender);

        case 16777216: 
            return resources.getString(R.string.action_send_to);

        case 33554432: 
            return resources.getString(R.string.action_download);

        case 67108864: 
            return resources.getString(R.string.action_cancel_download);
        }
    }

    /**
     * currentAction is cleared before the listener is called, so a listener that begins another
     * action from the callback keeps that new id instead of having it overwritten. The flag is
     * passed through as given; endAction always passes false.
     */
    private void resetAndNotify(int i, boolean flag)
    {
        currentAction = -1;
        if(listener != null)
        {
            listener.onActionStateChanged(this, i, flag);
        }
    }

    /**
     * Formats size with LibraryUtils.formatSize into the local-storage-full text and shows it with
     * a single OK button. Callers pass totals summed from getRetryAfterMillis() of each
     * RetryAfterException2.
     */
    private void showStorageFull(long size)
    {
        String message = String.format(getAppResources().getString(R.string.actionmanager_local_storage_full_text), new Object[] {
            LibraryUtils.formatSize(size)
        });
        AlertDialogFragment.show(R.string.actionmanager_local_storage_full_title, message, R.string.dialog_button_ok, null);
    }

    /**
     * Begin and end run on the manager passed in, so they notify that manager's listener.
     * endAction follows sendToService at once, so the upload action ends when the request is
     * handed over; the later result still reaches that manager's onResult, which ends whatever
     * currentAction holds then.
     */
    private void performUpload(SelectionSet selectionset, MediaDevice mediadevice, MediaActionManager mediaactionmanager)
    {
        mediaactionmanager.beginAction(512);
        MediaItemManager.getInstance().sendToService(selectionset, mediadevice, mediaactionmanager);
        mediaactionmanager.endAction(512);
    }

    /**
     * Sends only the first entry of the selection, together with the factory picked from the
     * chosen quality, and brackets the call with begin and end the same way as performUpload.
     */
    private void performUploadHigherQuality(SelectionSet selectionset, MediaDevice mediadevice, MediaActionManager mediaactionmanager, MuxerFactory muxerfactory)
    {
        mediaactionmanager.beginAction(0x80000000);
        MediaItemManager.getInstance().submitItem(selectionset.getFirst(), mediadevice, muxerfactory, mediaactionmanager);
        mediaactionmanager.endAction(0x80000000);
    }

    /**
     * Appends each item-level entry whose id is in enabledActions and whose item-manager check
     * passes, in a fixed order that becomes the menu order. transfers is fetched once and shared
     * by the cancel-add, cancel-transfer and resume loops. isExternal decides between add and
     * remove bookmark.
     */
    private void addItemActions(Menu menu, MediaItem mediaitem, boolean isExternal)
    {
        List<TransferTask> transfers = TransferManager.getInstance().getTransfersForMedia(mediaitem);
        Resources resources = App.getInstance().getResources();
        // Starts with no preselected entry; only the play and resume pair below sets one.
        menu.setSelectedIndex(-1);
        // Resume (32) is offered only next to play and only when a playback position above 0 was
        // saved. setSelectedIndex(1) then preselects resume, which is index 1 only when the menu
        // was empty before this call.
        if(enabledActions.contains(Integer.valueOf(4)) && enabledActions.contains(Integer.valueOf(32)) && mediaitem.getLastPlayedPosition() > 0.0D)
        {
            menu.addItem(R.string.action_play_from_start, 4);
            menu.addItem(R.string.action_resume_playing, 32);
            menu.setSelectedIndex(1);
        } else
        if(enabledActions.contains(Integer.valueOf(4)))
        {
            // With no saved position, or with 32 not enabled, plain play is the only playback
            // entry.
            menu.addItem(R.string.action_play, 4);
        }
        // Share is gated on isRemovable and unshare on isOwnedItem; each needs both the id in
        // enabledActions and the item-manager check.
        if(enabledActions.contains(Integer.valueOf(1)) && itemManager.isRemovable(mediaitem))
        {
            menu.addItem(R.string.action_share, 1);
        }
        if(enabledActions.contains(Integer.valueOf(2)) && itemManager.isOwnedItem(mediaitem))
        {
            menu.addItem(R.string.action_unshare, 2);
        }
        // Add-to-collection also needs cloud sign-in, not only an enabled id and a sharable item.
        if(enabledActions.contains(Integer.valueOf(0x200000)) && itemManager.isSharable(mediaitem) && LibraryUtils.isCloudSignedIn())
        {
            menu.addItem(R.string.action_add_to_collection, 0x200000);
        }
        // The cancel-add entry carries its TransferTask as the tag, which dispatchAction casts and
        // passes to cancelAddToCollection.
        if(enabledActions.contains(Integer.valueOf(0x8000000)) && itemManager.isRemoteItem(mediaitem))
        {
            // offered only for the first transfer that carries flag 0x10
            Iterator transferIterator = transfers.iterator();
            while(transferIterator.hasNext())
            {
                TransferTask task = (TransferTask)transferIterator.next();
                if((task.getFlags() & 0x10) != 0)
                {
                    menu.addItem(R.string.action_cancel_add_to_collection, 0x8000000, task);
                    break;
                }
            }
        }
        // For a syncable item, a non-external one gets add bookmark when 0x2000 is enabled; in
        // every other case remove bookmark is tried, so a non-external item with 0x2000 missing
        // can still be offered removal when 0x4000 is enabled.
        if(itemManager.isSyncable(mediaitem))
        {
            if(!isExternal && enabledActions.contains(Integer.valueOf(0x2000)))
            {
                menu.addItem(R.string.action_add_to_bookmarks, 0x2000);
            } else
            if(enabledActions.contains(Integer.valueOf(0x4000)))
            {
                menu.addItem(R.string.action_remove_from_bookmarks, 0x4000);
            }
        }
        // Download is offered when canSendItem accepts the local device as the target.
        if(enabledActions.contains(Integer.valueOf(8)) && itemManager.canSendItem(mediaitem, DeviceManager.getInstance().getLocalDevice()))
        {
            menu.addItem(R.string.action_download, 8);
        }
        // canSendItem checks the device returned for type 8, and the entry then carries the first
        // element of the type-8 list as its tag; an empty list adds no entry even when the check
        // passed.
        if(enabledActions.contains(Integer.valueOf(512)) && itemManager.canSendItem(mediaitem, DeviceManager.getInstance().getDeviceByType(8)))
        {
            ArrayList<MediaDevice> cloudDevices = DeviceManager.getInstance().getDevicesByType(8);
            if(cloudDevices.size() > 0)
            {
                menu.addItem(R.string.action_upload_cloud, 512, cloudDevices.get(0));
            }
        }
        VirtualMediaItem virtualmediaitem;
        // Higher-quality upload applies only to a VirtualMediaItem that has both a primary item
        // and a local copy, and only when isNewerThan says the item beats the quality read from
        // that local copy. The tag is the device looked up by the cloud id, later passed to
        // performCloudUpload.
        if(enabledActions.contains(Integer.valueOf(0x80000000)) && (mediaitem instanceof VirtualMediaItem))
        {
            virtualmediaitem = (VirtualMediaItem)mediaitem;
            if(virtualmediaitem.getPrimaryItem() != null && virtualmediaitem.getSelfIfLocal() != null && itemManager.isNewerThan(mediaitem, VideoQuality.fromItem(virtualmediaitem.getSelfIfLocal())))
            {
                menu.addItem(R.string.action_upload_higher_quality, 0x80000000, DeviceManager.getInstance().getDeviceById("RPCLOUD"));
            }
        }
        // Adds one cancel entry per transfer that yields a label. Source kind 1 is a download.
        // Otherwise the source flags choose the text: 8 is a cloud upload labelled only when
        // transfer flag 0x10 is clear, since 0x10 transfers are offered by the cancel-add entry
        // above; 4, 16, 32 and 512 name the source; any other flag value gives no label and is
        // skipped.
        if(enabledActions.contains(Integer.valueOf(0x1000)))
        {
            Iterator transferIterator = transfers.iterator();
            do
            {
                if(!transferIterator.hasNext())
                {
                    break;
                }
                TransferTask task = (TransferTask)transferIterator.next();
                String label = null;
                if(task.getSourceKind() == 1)
                {
                    label = resources.getString(R.string.action_cancel_download);
                } else
                {
                    String sourceName = task.getSourceName();
                    switch(task.getSourceFlags())
                    {
                    default:
                        break;

                    case 8:
                        if((task.getFlags() & 0x10) == 0)
                        {
                            label = resources.getString(R.string.action_cancel_upload_cloud);
                        }
                        break;

                    case 4:
                    case 16:
                    case 32:
                    case 512: 
                        label = String.format(resources.getString(R.string.action_cancel_send), new Object[] {
                            sourceName
                        });
                        break;
                    }
                }
                if(label != null)
                {
                    // The label may embed a device name of any length, so the entry gets the
                    // library's truncate mode.
                    menu.addItem(label, 0x1000, task).setEllipsize(LibraryUtils.getTruncateMode());
                }
            } while(true);
        }
        // Send entries for device types 4 and 16 appear only while at least one type-8 device
        // exists. Each device the item can be sent to gets its own entry with the device as tag,
        // so one item can add several send entries.
        if(LibraryUtils.getDevicesOfType(8).size() > 0)
        {
            if(enabledActions.contains(Integer.valueOf(1024)))
            {
                Iterator deviceIterator = LibraryUtils.getDevicesOfType(4).iterator();
                do
                {
                    if(!deviceIterator.hasNext())
                    {
                        break;
                    }
                    MediaDevice device = (MediaDevice)deviceIterator.next();
                    String deviceName = device.getName();
                    if(itemManager.canSendItem(mediaitem, device))
                    {
                        menu.addItem(String.format(resources.getString(R.string.action_send), new Object[] {
                            deviceName
                        }), 1024, device);
                    }
                } while(true);
            }
            if(enabledActions.contains(Integer.valueOf(0x800)))
            {
                Iterator deviceIterator = LibraryUtils.getDevicesOfType(16).iterator();
                do
                {
                    if(!deviceIterator.hasNext())
                    {
                        break;
                    }
                    MediaDevice device = (MediaDevice)deviceIterator.next();
                    String deviceName = device.getName();
                    if(itemManager.canSendItem(mediaitem, device))
                    {
                        menu.addItem(String.format(resources.getString(R.string.action_send), new Object[] {
                            deviceName
                        }), 0x800, device);
                    }
                } while(true);
            }
        }
        // Type 32 devices are listed whether or not a type-8 device exists, one entry per device
        // that accepts the item.
        if(enabledActions.contains(Integer.valueOf(0x10000000)))
        {
            Iterator deviceIterator = LibraryUtils.getDevicesOfType(32).iterator();
            do
            {
                if(!deviceIterator.hasNext())
                {
                    break;
                }
                MediaDevice device = (MediaDevice)deviceIterator.next();
                String deviceName = device.getName();
                if(itemManager.canSendItem(mediaitem, device))
                {
                    menu.addItem(String.format(resources.getString(R.string.action_send), new Object[] {
                        deviceName
                    }), 0x10000000, device);
                }
            } while(true);
        }
        // Resume entries appear only for transfers in state 3. Unlike the cancel loop, the default
        // case always builds a label from the source info's name, so every such transfer gets an
        // entry; flags 1 and 2 both resume a download.
        if(enabledActions.contains(Integer.valueOf(0x100)))
        {
            Iterator transferIterator = transfers.iterator();
            do
            {
                if(!transferIterator.hasNext())
                {
                    break;
                }
                TransferTask task = (TransferTask)transferIterator.next();
                if(task.getState() == 3)
                {
                    String label = null;
                    switch(task.getSourceFlags())
                    {
                    default:
                        label = String.format(resources.getString(R.string.action_resume_send), new Object[] {
                            task.getSourceInfo().getName()
                        });
                        break;

                    case 8:
                        label = resources.getString(R.string.action_resume_upload_cloud);
                        break;

                    case 512: 
                        label = resources.getString(R.string.action_resume_share);
                        break;

                    case 1:
                    case 2:
                        label = resources.getString(R.string.action_resume_download);
                        break;
                    }
                    if(label != null)
                    {
                        menu.addItem(label, 0x100, task);
                    }
                }
            } while(true);
        }
        // Mark watched applies only to items the item manager reports as shared.
        if(enabledActions.contains(Integer.valueOf(0x8000)) && itemManager.isSharedItem(mediaitem))
        {
            menu.addItem(R.string.action_mark_watched, 0x8000);
        }
        if(enabledActions.contains(Integer.valueOf(0x10000)))
        {
            // blocking a sender has no menu entry
        }
        // Rename is gated on canDelete, and delete on the item being in the services of the
        // devices list that setDevices stored.
        if(enabledActions.contains(Integer.valueOf(64)) && itemManager.canDelete(mediaitem))
        {
            menu.addItem(R.string.action_rename, 64);
        }
        if(enabledActions.contains(Integer.valueOf(128)) && itemManager.isItemInServices(mediaitem, devices))
        {
            menu.addItem(R.string.action_delete, 128);
        }
        // Remove-from-collection and remove-share have no per-item check; they appear only because
        // initEnabledActions added them for the current screen.
        if(enabledActions.contains(Integer.valueOf(0x20000)))
        {
            menu.addItem(R.string.action_remove_from_collection, 0x20000);
        }
        if(enabledActions.contains(Integer.valueOf(0x40000)))
        {
            menu.addItem(R.string.action_remove_share, 0x40000);
        }
        // Subtitle entries appear only when tracks exist. A None entry with a null tag comes first
        // and is checked when nothing is selected; then one checkable entry per track, tagged with
        // the track and checked when it equals the selected one. The add-subtitle entry
        // (0x40000000) is added even when there are no tracks.
        if(enabledActions.contains(Integer.valueOf(0x20000000)))
        {
            List<SubtitleTrack> subtitles = SubtitleManager.getInstance().getSubtitles(mediaitem);
            menu.findItem(R.string.subtitles);
            SubtitleTrack selectedTrack = SubtitleManager.getInstance().getSelected();
            if(subtitles != null && !subtitles.isEmpty())
            {
                MenuItem noneItem = menu.addItem(R.string.subtitles_none, 0x20000000, null);
                noneItem.setSelectable(true);
                if(selectedTrack == null)
                {
                    noneItem.setChecked(true);
                }
                Iterator subtitleIterator = subtitles.iterator();
                do
                {
                    if(!subtitleIterator.hasNext())
                    {
                        break;
                    }
                    SubtitleTrack track = (SubtitleTrack)subtitleIterator.next();
                    MenuItem trackItem = menu.addItem(track.getTitle(), 0x20000000, track);
                    trackItem.setSelectable(true);
                    if(selectedTrack != null && selectedTrack.equals(trackItem.getTag()))
                    {
                        trackItem.setChecked(true);
                    }
                } while(true);
            }
            menu.addItem(R.string.subtitles_add, 0x40000000, null).setSelectable(true);
        }
    }

    /**
     * Adds the group-level entries for one selected collection. Open is added whenever its id is
     * enabled; every other entry also needs an item-manager check on the group or, for cancel, a
     * live download record.
     */
    private void addGroupActions(Menu menu, MediaItemGroup mediaitemgroup)
    {
        if(enabledActions.contains(Integer.valueOf(0x400000)))
        {
            menu.addItem(R.string.action_open_collection, 0x400000);
        }
        if(enabledActions.contains(Integer.valueOf(0x200000)) && itemManager.isSharable(mediaitemgroup))
        {
            menu.addItem(R.string.action_add_to_collection, 0x200000);
        }
        if(enabledActions.contains(Integer.valueOf(0x80000)) && itemManager.isGroup(mediaitemgroup))
        {
            menu.addItem(R.string.action_rename_collection, 0x80000);
        }
        if(enabledActions.contains(Integer.valueOf(0x100000)) && itemManager.isItemInServices(mediaitemgroup, devices))
        {
            menu.addItem(R.string.action_delete_collection, 0x100000);
        }
        if(enabledActions.contains(Integer.valueOf(0x20000)))
        {
            menu.addItem(R.string.action_remove_from_collection, 0x20000);
        }
        if(enabledActions.contains(Integer.valueOf(0x2000000)) && itemManager.isGroupShared(mediaitemgroup))
        {
            menu.addItem(R.string.action_download_collection, 0x2000000);
        }
        // The cancel entry shows only while the notifier still holds a download record under this
        // exact title; finishDownloadResult and cancelDownloadCollection both remove that record.
        if(enabledActions.contains(Integer.valueOf(0x4000000)))
        {
            String title = mediaitemgroup.getTitle();
            if(TransferNotifier.getInstance().hasCollectionDownload(title))
            {
                menu.addItem(R.string.action_cancel_download, 0x4000000);
            }
        }
    }

    /**
     * deviceId names the full device. The value shown is the sum collected from the failures. A cloud device
     * (type 8) offers the get-more-space button, except on TV or when the cloud device's cache is
     * not valid. Any other device gets a plain OK dialog.
     */
    private void showSpaceFullError(String deviceId, long size)
    {
        Resources resources = getAppResources();
        String message;
        // The device is looked up by the id that onResult received as the operation name; its type
        // decides between the cloud text and the remote-device text.
        if(DeviceManager.getInstance().getDeviceById(deviceId).getType() == 8)
        {
            message = String.format(resources.getString(R.string.actionmanager_more_cloud_space_needed_text), new Object[] {
                LibraryUtils.formatSize(size)
            });
            // The cast to CloudDevice relies on the type-8 device being one, and the cache check
            // uses the device returned for type 8, not necessarily the device named by deviceId.
            MediaDevice cloudDevice = (CloudDevice)DeviceManager.getInstance().getDeviceByType(8);
            if(DeviceType.getInstance().isTv() || !((CloudDevice)cloudDevice).isCacheValid())
            {
                AlertDialogFragment.show(R.string.actionmanager_coud_storage_full_title, message, R.string.dialog_button_ok, null);
                return;
            } else
            {
                AlertDialogFragment.show(R.string.actionmanager_more_cloud_space_needed_title, message, R.string.dialog_button_get_more_space, R.string.cancel, null, new GetMoreSpaceListener(this));
                return;
            }
        } else
        {
            message = String.format(resources.getString(R.string.actionmanager_remote_device_full_text), new Object[] {
                LibraryUtils.formatSize(size)
            });
            AlertDialogFragment.show(R.string.actionmanager_remote_device_full_title, message, R.string.dialog_button_ok, null);
            return;
        }
    }

    /**
     * failed holds failures and completed holds successes. Failures take priority, so successes get no
     * message when anything failed.
     */
    private void showShareResult(String target, List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
    {
        Resources resources = getAppResources();
        String message;
        // Failed ids go into a set, so repeated entries for one item count once; failed groups are
        // skipped. title and durationMinutes end up from the last failed MediaItem in list order.
        if(failed.size() > 0)
        {
            HashSet failedIds = new HashSet();
            String title = null;
            double durationMinutes = 0.0D;
            Iterator failedIterator = failed.iterator();
            do
            {
                if(!failedIterator.hasNext())
                {
                    break;
                }
                MediaLibraryItem entry = (MediaLibraryItem)failedIterator.next();
                if(entry instanceof MediaItem)
                {
                    failedIds.add(entry.getPersistentId());
                    MediaItem item = (MediaItem)entry;
                    title = item.getTitle();
                    durationMinutes = item.getDurationInMinutes();
                }
            } while(true);
            int i = failedIds.size();
            // A positive duration on that last item means a share limit was hit. Above one minute
            // the text shows minutes; otherwise it shows seconds, e.g. 0.5 minutes gives (int)(0.5
            // * 60) = 30. From here on i holds the dialog title resource instead of the count.
            if(durationMinutes > 0.0D)
            {
                if(durationMinutes > 1.0D)
                {
                    message = String.format(getAppResources().getString(R.string.actionmanager_error_videossharedXXX_limit), new Object[] {
                        Double.valueOf(durationMinutes)
                    });
                } else
                {
                    message = String.format(getAppResources().getString(R.string.actionmanager_error_videossharedXXX_limit_seconds), new Object[] {
                        Integer.valueOf((int)(durationMinutes * 60D))
                    });
                }
                i = R.string.actionmanager_errortitle_share_limit;
            } else
            if(i == 1)
            {
                if(target == "share.target.copylink" || target == "share.target.sms")
                {
                    message = String.format(resources.getString(R.string.actionmanager_error_video_obtain_link), new Object[] {
                        title
                    });
                    i = R.string.actionmanager_errortitle_share;
                } else
                {
                    // This branch expects exceptions to hold at least one exception; an empty list
                    // throws here.
                    Exception exception = exceptions.get(0);
                    if(exception instanceof RemoteDeviceException)
                    {
                        message = resources.getString(R.string.actionmanager_error_duplicate);
                        i = R.string.actionmanager_errortitle_share;
                    } else
                    if(exception instanceof ShareException)
                    {
                        ShareException sharexception = (ShareException)exception;
                        message = String.format(resources.getString(R.string.actionmanager_error_videoshared), new Object[] {
                            title, sharexception.getDetail()
                        });
                        i = R.string.actionmanager_errortitle_share;
                    } else
                    {
                        message = String.format(resources.getString(R.string.actionmanager_error_videoshared), new Object[] {
                            title, target
                        });
                        i = R.string.actionmanager_errortitle_share;
                    }
                }
            } else
            {
                message = String.format(resources.getString(R.string.actionmanager_error_videosshared), new Object[] {
                    Integer.valueOf(i), target
                });
                i = R.string.actionmanager_errortitle_share;
            }
            // When the app is visible the message is posted as a notification only while the
            // notifier is suspended, and otherwise dropped; when the app is not visible the dialog
            // is shown instead.
            if(InterruptionNotifier.getInstance().isAppVisible())
            {
                if(InterruptionNotifier.getInstance().isSuspended())
                {
                    InterruptionNotifier.getInstance().postNotification(message);
                }
            } else
            {
                AlertDialogFragment.show(i, message, R.string.dialog_button_ok, null);
            }
            return;
        }
        // With no failures, successes are counted by unique persistent id, and title comes from
        // the last completed entry; groups count here too, unlike the failure path.
        HashSet completedIds = new HashSet();
        String title = null;
        Iterator completedIterator = completed.iterator();
        do
        {
            if(!completedIterator.hasNext())
            {
                break;
            }
            MediaLibraryItem entry = (MediaLibraryItem)completedIterator.next();
            completedIds.add(entry.getPersistentId());
            title = entry.getTitle();
        } while(true);
        int count = completedIds.size();
        if(count > 0)
        {
            // Copy-link gets the clipboard message and SMS gets none; every other target gets the
            // single-title text for one success or the count text for more.
            if(target == "share.target.copylink")
            {
                message = String.format(getAppResources().getString(R.string.link_copied_to_clipboard), new Object[0]);
            } else
            if(target == "share.target.sms")
            {
                message = null;
            } else
            if(count == 1)
            {
                message = String.format(getAppResources().getString(R.string.actionmanager_videoshared), new Object[] {
                    title
                });
            } else
            {
                message = String.format(getAppResources().getString(R.string.actionmanager_videosshared), new Object[] {
                    Integer.valueOf(count)
                });
            }
            if(message != null && message.length() != 0)
            {
                // The message is posted through runOnActivity, so it is shown on whichever
                // activity is current when it runs.
                App.getInstance().runOnActivity(new ShowMessageRunnable(this, message));
                return;
            }
        }
    }

    /**
     * Items and groups are counted separately; title keeps the first of each kind, and the first
     * group's title replaces the item title. A mixed list shows only the combined count. E.g.
     * failed [item A, item B] gives the plural item text with 2, and [group G] gives the
     * single-group text naming G.
     */
    private void showDeleteResult(List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
    {
        Resources resources = getAppResources();
        if(failed.size() > 0)
        {
            int itemCount = 0;
            String title = null;
            int groupCount = 0;
            Iterator failedIterator = failed.iterator();
            do
            {
                if(!failedIterator.hasNext())
                {
                    break;
                }
                MediaLibraryItem entry = (MediaLibraryItem)failedIterator.next();
                if(entry instanceof MediaItem)
                {
                    itemCount++;
                    if(itemCount == 1)
                    {
                        title = ((MediaItem)entry).getTitle();
                    }
                } else
                if(entry instanceof MediaItemGroup)
                {
                    groupCount++;
                    if(groupCount == 1)
                    {
                        title = ((MediaItemGroup)entry).getTitle();
                    }
                }
            } while(true);
            String message;
            // No groups picks the item texts; no items picks the group texts; both present picks
            // the combined-count text.
            if(groupCount == 0)
            {
                if(itemCount == 1)
                {
                    message = String.format(resources.getString(R.string.actionmanager_error_videodeletedXXX), new Object[] {
                        title
                    });
                } else
                {
                    message = String.format(resources.getString(R.string.actionmanager_error_videosdeletedXXX), new Object[] {
                        Integer.valueOf(itemCount)
                    });
                }
            } else
            if(itemCount == 0)
            {
                if(groupCount == 1)
                {
                    message = String.format(resources.getString(R.string.actionmanager_error_groupdeletedXXX), new Object[] {
                        title
                    });
                } else
                {
                    message = String.format(resources.getString(R.string.actionmanager_error_groupsdeletedXXX), new Object[] {
                        Integer.valueOf(groupCount)
                    });
                }
            } else
            {
                message = String.format(resources.getString(R.string.actionmanager_error_itemsdeletedXXX), new Object[] {
                    Integer.valueOf(groupCount + itemCount)
                });
            }
            AlertDialogFragment.show(R.string.actionmanager_errortitle_delete, message, R.string.dialog_button_ok, null);
            return;
        }
        // The success path counts the same way as the failure path, and an empty completed list
        // shows nothing at all.
        String title = null;
        Iterator completedIterator = completed.iterator();
        int itemCount = 0;
        int groupCount = 0;
        String message;
        do
        {
            if(!completedIterator.hasNext())
            {
                break;
            }
            MediaLibraryItem entry = (MediaLibraryItem)completedIterator.next();
            if(entry instanceof MediaItem)
            {
                itemCount++;
                if(itemCount == 1)
                {
                    title = ((MediaItem)entry).getTitle();
                }
            } else
            if(entry instanceof MediaItemGroup)
            {
                groupCount++;
                if(groupCount == 1)
                {
                    title = ((MediaItemGroup)entry).getTitle();
                }
            }
        } while(true);
        if(itemCount > 0 || groupCount > 0)
        {
            if(groupCount == 0)
            {
                if(itemCount == 1)
                {
                    message = String.format(resources.getString(R.string.actionmanager_videodeleted), new Object[] {
                        title
                    });
                } else
                {
                    message = String.format(resources.getString(R.string.actionmanager_videosdeleted), new Object[] {
                        Integer.valueOf(itemCount)
                    });
                }
            } else
            if(itemCount == 0)
            {
                if(groupCount == 1)
                {
                    message = String.format(resources.getString(R.string.actionmanager_groupdeleted), new Object[] {
                        title
                    });
                } else
                {
                    message = String.format(resources.getString(R.string.actionmanager_groupsdeleted), new Object[] {
                        Integer.valueOf(groupCount)
                    });
                }
            } else
            {
                message = String.format(resources.getString(R.string.actionmanager_itemsdeleted), new Object[] {
                    Integer.valueOf(groupCount + itemCount)
                });
            }
            InterruptionNotifier.getInstance().showMessage(message);
        }
    }

    /**
     * Rebuilds enabledActions from scratch on every call. A null set derives it from the kinds in
     * the selection and the host screen; a given set is copied, so later edits here never touch
     * the caller's set, and only TV filtering then applies.
     */
    private void initEnabledActions(Set<Integer> set)
    {
        if(set == null)
        {
            boolean hasItems = selection.hasMediaItem();
            boolean hasGroups = selection.hasMediaItemGroup();
            enabledActions = new HashSet<>();
            // Items only get commonActionFlags and groups only get collectionActionFlags; a mixed
            // selection, and also an empty one, gets both.
            if(hasItems && !hasGroups)
            {
                enabledActions.addAll(commonActionFlags);
            } else
            if(!hasItems && hasGroups)
            {
                enabledActions.addAll(collectionActionFlags);
            } else
            {
                enabledActions = new HashSet<>();
                enabledActions.addAll(commonActionFlags);
                enabledActions.addAll(collectionActionFlags);
            }
            // Inside an opened collection, where the screen state has a group, delete and
            // delete-collection give way to remove-from-collection.
            if(source instanceof CollectionsFragment)
            {
                CollectionsFragment collectionsfragment = (CollectionsFragment)source;
                if(collectionsfragment.getCurrentState().getGroup() != null)
                {
                    enabledActions.remove(Integer.valueOf(128));
                    enabledActions.remove(Integer.valueOf(0x100000));
                    enabledActions.add(Integer.valueOf(0x20000));
                }
            }
            // The video page drops both delete-collection and rename-collection whatever the
            // selection holds.
            if(source instanceof VideoPageFragment)
            {
                enabledActions.remove(Integer.valueOf(0x100000));
                enabledActions.remove(Integer.valueOf(0x80000));
            }
            // On the shared page, group 2 adds unshare, and group 4 swaps delete, rename and
            // add-to-collection for remove-share.
            if(source instanceof SharedPageFragment)
            {
                if(((SharedPageFragment)source).getCurrentGroup() == 2)
                {
                    enabledActions.add(Integer.valueOf(2));
                } else
                if(((SharedPageFragment)source).getCurrentGroup() == 4)
                {
                    enabledActions.remove(Integer.valueOf(128));
                    enabledActions.remove(Integer.valueOf(64));
                    enabledActions.remove(Integer.valueOf(0x200000));
                    enabledActions.add(Integer.valueOf(0x40000));
                }
            }
        } else
        {
            enabledActions = new HashSet<>(set);
        }
        // TV filtering runs last, after both the derived and the passed-in paths, so these
        // removals win over anything added above.
        if(DeviceType.getInstance().isTv())
        {
            enabledActions.remove(Integer.valueOf(0x4000000));
            enabledActions.remove(Integer.valueOf(0x1000));
            enabledActions.remove(Integer.valueOf(8));
            enabledActions.remove(Integer.valueOf(0x2000000));
            enabledActions.remove(Integer.valueOf(16));
            enabledActions.remove(Integer.valueOf(256));
            enabledActions.remove(Integer.valueOf(0x1000000));
            enabledActions.remove(Integer.valueOf(3584));
            enabledActions.remove(Integer.valueOf(512));
            enabledActions.remove(Integer.valueOf(2048));
            enabledActions.remove(Integer.valueOf(1024));
            enabledActions.remove(Integer.valueOf(0x800000));
            enabledActions.remove(Integer.valueOf(0x200000));
            enabledActions.remove(Integer.valueOf(1));
            enabledActions.remove(Integer.valueOf(2));
            enabledActions.remove(Integer.valueOf(64));
            enabledActions.remove(Integer.valueOf(0x80000));
        }
    }

    /**
     * Snapshots the selection so later selection changes do not reach the pending upload. The
     * quality controller is started on the first entry; the choice arrives in
     * UploadQualityListener bound to this manager and the device.
     */
    private void uploadWithQuality(MediaDevice mediadevice, MediaActionManager mediaactionmanager)
    {
        SelectionSet selectionset = new SelectionSet(selection.getItems());
        VideoQualityController videoqualitycontroller = new VideoQualityController();
        MediaLibraryItem mediaentry = selectionset.getFirst();
        if(mediaentry instanceof VirtualMediaItem)
        {
            videoqualitycontroller.start((VirtualMediaItem)mediaentry, new UploadQualityListener(this, selectionset, mediadevice));
            return;
        } else
        {
            // A first entry that is not a VirtualMediaItem is only logged; no action begins and no
            // dialog is shown.
            AppLog.error("RP-Transfer", (new StringBuilder()).append("Trying to upload non-virtual item with higher quality").toString());
            return;
        }
    }

    /**
     * Keeps a per-action count in pendingCounts. SparseIntArray.get returns 0 for a missing key,
     * so the first add stores 1; a remove at count 1 deletes the key, so an action whose count
     * returns to zero drops out of getPendingActions. E.g. add, add, remove for 64 leaves 1, and
     * 64 is still listed.
     */
    private void updateActionCount(int action, boolean add)
    {
        int count = pendingCounts.get(action);
        if(add)
        {
            if(count == 0)
            {
                pendingCounts.put(action, 1);
                return;
            } else
            {
                pendingCounts.put(action, count + 1);
                return;
            }
        }
        if(count == 1)
        {
            pendingCounts.delete(action);
            return;
        } else
        {
            pendingCounts.put(action, count - 1);
            return;
        }
    }

    /**
     * Reports an add-to-collection. A failed item with no transfer always counts; one with a
     * transfer counts only when that transfer has flag 0x10 and a last status other than 1. Failed
     * groups always count. If every failure is discounted, nothing is shown.
     */
    private void showAddResult(String collectionName, List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
    {
        Resources resources = getAppResources();
        String message;
        if(failed.size() > 0)
        {
            String title = null;
            Iterator failedIterator = failed.iterator();
            int itemCount = 0;
            int groupCount = 0;
            do
            {
                if(!failedIterator.hasNext())
                {
                    break;
                }
                MediaLibraryItem entry = (MediaLibraryItem)failedIterator.next();
                if(entry instanceof MediaItem)
                {
                    TransferTask task = TransferManager.getInstance().findTransferForMedia(entry);
                    if(task != null)
                    {
                        if((task.getFlags() & 0x10) != 0 && task.getLastStatusCode() != 1)
                        {
                            itemCount++;
                        }
                    } else
                    {
                        itemCount++;
                    }
                    // title is rewritten from each failed item looked at while itemCount equals 1,
                    // so it ends as the last such item; once itemCount passes 1 it is carried
                    // unchanged.
                    String itemTitle = title;
                    if(itemCount == 1)
                    {
                        itemTitle = ((MediaItem)entry).getTitle();
                    }
                    title = itemTitle;
                } else
                if(entry instanceof MediaItemGroup)
                {
                    groupCount++;
                    if(groupCount == 1)
                    {
                        title = ((MediaItemGroup)entry).getTitle();
                    }
                }
            } while(true);
            // One counted failure names its title; more give the combined count, both with the
            // collection name.
            if(groupCount + itemCount != 0)
            {
                if(groupCount + itemCount == 1)
                {
                    message = String.format(resources.getString(R.string.actionmanager_error_itemadded), new Object[] {
                        title, collectionName
                    });
                } else
                {
                    message = String.format(resources.getString(R.string.actionmanager_error_itemsadded), new Object[] {
                        Integer.valueOf(groupCount + itemCount), collectionName
                    });
                }
                // As in the share report, a visible app gets a notification naming only the
                // collection when the notifier is suspended and nothing otherwise; a hidden app
                // gets the dialog.
                if(InterruptionNotifier.getInstance().isAppVisible())
                {
                    if(InterruptionNotifier.getInstance().isSuspended())
                    {
                        String notification = String.format(resources.getString(R.string.actionmanager_error_add_to_collection), new Object[] {
                            collectionName
                        });
                        InterruptionNotifier.getInstance().postNotification(notification);
                    }
                } else
                {
                    AlertDialogFragment.show(R.string.actionmanager_errortitle_itemadd, message, R.string.dialog_button_ok, null);
                    return;
                }
            }
        } else
        {
            int itemCount = 0;
            int groupCount = 0;
            String title = null;
            Iterator completedIterator = completed.iterator();
            do
            {
                if(!completedIterator.hasNext())
                {
                    break;
                }
                MediaLibraryItem entry = (MediaLibraryItem)completedIterator.next();
                if(entry instanceof MediaItem)
                {
                    itemCount++;
                    if(itemCount == 1)
                    {
                        title = ((MediaItem)entry).getTitle();
                    }
                } else
                if(entry instanceof MediaItemGroup)
                {
                    groupCount++;
                }
            } while(true);
            // Only successful groups are counted, not named. With no groups the item texts are
            // used; with any group the combined total picks the single or plural text, e.g. one
            // group and no items gives total 1.
            if(itemCount > 0 || groupCount > 0)
            {
                if(groupCount == 0)
                {
                    if(itemCount == 1)
                    {
                        message = String.format(resources.getString(R.string.actionmanager_videoadded), new Object[] {
                            title
                        });
                    } else
                    {
                        message = String.format(resources.getString(R.string.actionmanager_videosadded), new Object[] {
                            Integer.valueOf(itemCount)
                        });
                    }
                } else
                {
                    int total = groupCount + itemCount;
                    if(total == 1)
                    {
                        message = String.format(resources.getString(R.string.actionmanager_itemadded), new Object[] {
                            Integer.valueOf(total)
                        });
                    } else
                    {
                        message = String.format(resources.getString(R.string.actionmanager_itemsadded), new Object[] {
                            Integer.valueOf(total)
                        });
                    }
                }
                InterruptionNotifier.getInstance().showMessage(message);
                return;
            }
        }
    }

    /**
     * Each created group in completed gets its own message. A lone exception with every list empty
     * means creation failed outright and goes to a dialog; otherwise each exception that carries a
     * message becomes its own toast. Null or empty messages are never shown.
     */
    private void showCreateCollectionResult(List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
    {
        Iterator completedIterator = completed.iterator();
        do
        {
            if(!completedIterator.hasNext())
            {
                break;
            }
            MediaLibraryItem mediaentry = (MediaLibraryItem)completedIterator.next();
            if(mediaentry instanceof MediaItemGroup)
            {
                String message = String.format(getAppResources().getString(R.string.actionmanager_collectioncreated), new Object[] {
                    ((MediaItemGroup)mediaentry).getTitle()
                });
                InterruptionNotifier.getInstance().showMessage(message);
            }
        } while(true);
        if(completed.size() == 0 && notStarted.size() == 0 && failed.size() == 0 && exceptions.size() == 1)
        {
            String message = exceptions.get(0).getMessage();
            if(message != null && message.length() != 0)
            {
                AlertDialogFragment.show(R.string.dovc_action_create_collection, message, R.string.dialog_button_ok, null);
                return;
            }
        } else
        {
            Iterator exceptionIterator = exceptions.iterator();
            do
            {
                if(!exceptionIterator.hasNext())
                {
                    break;
                }
                Exception exception = (Exception)exceptionIterator.next();
                String message = exception.getMessage();
                if(message != null && message.length() != 0)
                {
                    InterruptionNotifier.getInstance().showMessage(message);
                }
            } while(true);
        }
    }

    /**
     * Collects the global ids of the MediaItems in that manager's selection, skipping groups, and
     * hands them to UploadAfterSignInRunnable through runAfterAd. The current activity is cast to
     * Home, so this must only run while Home is current.
     */
    private void performCloudAction(MediaDevice mediadevice, MediaActionManager mediaactionmanager)
    {
        Set<MediaLibraryItem> set = mediaactionmanager.selection.getItems();
        ArrayList arraylist = new ArrayList();
        for(MediaLibraryItem mediaentry : set)
        {
            if(mediaentry instanceof MediaItem)
            {
                arraylist.add(mediaentry.getGlobalPersistentId());
            }
        }

        ((Home)App.getInstance().getActivity()).runAfterAd(new UploadAfterSignInRunnable(this, arraylist, mediadevice, mediaactionmanager));
    }

    /**
     * Records the running action so onResult can end it, then notifies the listener. A second
     * begin overwrites the id; nothing stacks.
     */
    private void beginAction(int i)
    {
        currentAction = i;
        if(listener != null)
        {
            listener.onActionStarted(this, i);
        }
    }

    /**
     * Shows one rename error dialog per failed entry, in list order. The dialog call sits in the
     * for-update, so it runs after each body has set failedTitle to the group or item title, or to
     * null for other kinds. Successes show nothing.
     */
    private void showRenameResult(List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
    {
        Resources resources = getAppResources();
        String title;
        String failedTitle;
        for(Iterator iterator = failed.iterator(); iterator.hasNext(); AlertDialogFragment.show(R.string.actionmanager_errortitle_rename, String.format(resources.getString(R.string.actionmanager_error_rename), new Object[] {
    failedTitle
}), R.string.dialog_button_ok, null))
        {
            MediaLibraryItem mediaentry = (MediaLibraryItem)iterator.next();
            failedTitle = null;
            if(mediaentry instanceof MediaItemGroup)
            {
                title = ((MediaItemGroup)mediaentry).getTitle();
            } else
            {
                title = null;
                if(mediaentry instanceof MediaItem)
                {
                    title = ((MediaItem)mediaentry).getTitle();
                }
            }
            failedTitle = title;
        }

    }

    /**
     * Always reports state false through resetAndNotify, whatever the outcome of the action.
     */
    private void endAction(int i)
    {
        resetAndNotify(i, false);
    }

    /**
     * Picks singular or plural text by the completed count; a null or empty list shows nothing,
     * and failures are never reported.
     */
    private void showBookmarkRemoved(List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
    {
        if(completed == null)
        {
            return;
        }
        if(completed.size() == 1)
        {
            InterruptionNotifier.getInstance().showMessageRes(R.string.mavc_bookmark_removed);
            return;
        }
        if(completed.size() > 1)
        {
            InterruptionNotifier.getInstance().showMessageRes(R.string.mavc_bookmarks_removed);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Only exactly one completed bookmark gets a message; several get none, unlike removal.
     */
    private void showBookmarkAdded(List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
    {
        if(completed != null && completed.size() == 1)
        {
            InterruptionNotifier.getInstance().showMessageRes(R.string.mavc_bookmark_added);
        }
    }

    /**
     * collectionTitle is the title of the collection. The record is removed whether or not anything failed, so a failed
     * download cannot be cancelled afterwards.
     */
    private void finishDownloadResult(String collectionTitle, List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
    {
        // Sums getRetryAfterMillis() of each RetryAfterException2 into the size for the
        // storage-full dialog. A null list skips that step, and the record is cleared in both
        // cases.
        if(exceptions != null)
        {
            long size = 0L;
            Iterator exceptionIterator = exceptions.iterator();
            do
            {
                if(!exceptionIterator.hasNext())
                {
                    break;
                }
                Exception exception = (Exception)exceptionIterator.next();
                if(exception instanceof RetryAfterException2)
                {
                    size += ((RetryAfterException2)exception).getRetryAfterMillis();
                }
            } while(true);
            if(size > 0L)
            {
                showStorageFull(size);
            }
        }
        TransferNotifier.getInstance().removeCollectionRecord(collectionTitle);
    }

    private Resources getAppResources()
    {
        return App.getInstance().getResources();
    }

    public SelectionSet getSelection()
    {
        return selection;
    }

    /**
     * Stored for the next showMenu and pushed at once to the presenter already built, if there is
     * one.
     */
    public void setMenuStyle(int i)
    {
        menuStyle = i;
        if(actionMenu != null)
        {
            actionMenu.setFlags(menuStyle);
        }
    }

    /**
     * Maps an action id to its perform method and casts payload to the type that id's menu entry
     * tagged: a device for 512, 0x80000000, 1024, 0x800 and 0x10000000; a TransferTask for 0x1000,
     * 0x100 and 0x8000000; a SubtitleTrack, possibly null, for 0x20000000. Ids with no branch,
     * including 0 from a null menu item, call endAction(0) so the listener still hears an end.
     */
    public void dispatchAction(int actionId, Object payload)
    {
        boolean unhandled = true;
        if(actionId == 4)
        {
            // Play and resume record trigger sources 3 and 4 with analytics before playback
            // starts.
            MediaAnalytics.getInstance().setTriggerSource(3);
            performPlay();
            unhandled = false;
        } else
        if(actionId == 32)
        {
            MediaAnalytics.getInstance().setTriggerSource(4);
            resumePlayback();
            unhandled = false;
        } else
        if(actionId == 1)
        {
            performShare();
            unhandled = false;
        } else
        if(actionId == 2)
        {
            performUnshare();
            unhandled = false;
        } else
        if(actionId == 0x8000)
        {
            markWatched();
            unhandled = false;
        } else
        if(actionId == 0x10000)
        {
            blockSender();
            unhandled = false;
        } else
        if(actionId == 0x2000)
        {
            addBookmark();
            unhandled = false;
        } else
        if(actionId == 0x4000)
        {
            removeBookmark();
            unhandled = false;
        } else
        if(actionId == 8)
        {
            performDownload();
            unhandled = false;
        } else
        if(actionId == 64)
        {
            performRename();
            unhandled = false;
        } else
        if(actionId == 128)
        {
            performDelete();
            unhandled = false;
        } else
        if(actionId == 512)
        {
            performUploadAction((MediaDevice)payload);
            unhandled = false;
        } else
        {
            if(actionId == 0x80000000)
            {
                performCloudUpload((MediaDevice)payload);
                unhandled = false;
            } else
            if(actionId == 1024)
            {
                sendToDevice((MediaDevice)payload);
                unhandled = false;
            } else
            if(actionId == 0x800)
            {
                sendToSecondaryDevice((MediaDevice)payload);
                unhandled = false;
            } else
            if(actionId == 0x10000000)
            {
                sendToTv((MediaDevice)payload);
                unhandled = false;
            } else
            if(actionId == 0x1000)
            {
                cancelTransfer((TransferTask)payload);
                unhandled = false;
            } else
            if(actionId == 0x80000)
            {
                performRenameCollection();
                unhandled = false;
            } else
            if(actionId == 0x100000)
            {
                performDeleteItems();
                unhandled = false;
            } else
            if(actionId == 0x100)
            {
                resumeTransfer((TransferTask)payload);
                unhandled = false;
            } else
            if(actionId == 0x200000)
            {
                // Add-to-collection passes its own id, which differs from 0x800000, so
                // addToCollectionById opens with no preselected group.
                addToCollectionById(0x200000);
                unhandled = false;
            } else
            if(actionId == 0x20000)
            {
                performRemoveFromCollection();
                unhandled = false;
            } else
            if(actionId == 0x40000)
            {
                performRemoveShare();
                unhandled = false;
            } else
            if(actionId == 0x1000000)
            {
                sendToCollection();
                unhandled = false;
            } else
            if(actionId == 0x2000000)
            {
                performDownloadCollection();
                unhandled = false;
            } else
            if(actionId == 0x4000000)
            {
                cancelDownloadCollection();
                unhandled = false;
            } else
            if(actionId == 0x8000000)
            {
                cancelAddToCollection((TransferTask)payload);
                unhandled = false;
            } else
            if(actionId == 0x20000000)
            {
                setSubtitle((SubtitleTrack)payload);
                unhandled = false;
            } else
            if(actionId == 0x40000000)
            {
                addSubtitle();
                unhandled = false;
            }
        }
        if(unhandled)
        {
            endAction(0);
        }
    }

    /**
     * Cancels with reason 1 synchronously, so the action begins and ends around that single call.
     */
    public void cancelTransfer(TransferTask transfertask)
    {
        beginAction(4096);
        transfertask.cancelWithReason(1);
        endAction(4096);
    }

    @Override
    public void onResult(MediaItemManager mediaitemmanager, int i, String s, List<MediaLibraryItem> completed, List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed,
            List<Exception> exceptions)
    {
        // Routes by operation code: 6 and 10 go to the delete report, 0 to share, 13 to
        // create-collection, 14 to add (with s as the collection name), 5 and 9 to rename, 11 logs
        // each exception, 4 reports space, 15 finishes a collection download, and 7 and 8 report
        // bookmarks. Other codes only end the action.
        if(i != 6 && i != 10)
        {
            if(i == 0)
                showShareResult(s, completed, notStarted, failed, exceptions);
            else
            if(i == 13)
                showCreateCollectionResult(completed, notStarted, failed, exceptions);
            else
            if(i == 14)
                showAddResult(s, completed, notStarted, failed, exceptions);
            else
            if(i != 5 && i != 9)
            {
                if(i == 11)
                {
                    if(exceptions != null && exceptions.size() != 0)
                    {
                        Iterator iterator1 = exceptions.iterator();
                        do
                        {
                            if(!iterator1.hasNext())
                                break;
                            Exception exception1 = (Exception)iterator1.next();
                            AppLog.warning("RP-Share", exception1.getMessage(), exception1);
                        } while(true);
                    }
                } else
                if(i == 4)
                {
                    if(exceptions != null && exceptions.size() != 0)
                    {
                        long l = 0L;
                        Iterator iterator = exceptions.iterator();
                        do
                        {
                            if(!iterator.hasNext())
                                break;
                            Exception exception = (Exception)iterator.next();
                            if(exception instanceof RetryAfterException2)
                                l += ((RetryAfterException2)exception).getRetryAfterMillis();
                        } while(true);
                        // Only a positive sum of RetryAfterException2 values shows the space error
                        // for the device id in s; failures that carry other exceptions show
                        // nothing.
                        if(l > 0L)
                            showSpaceFullError(s, l);
                    }
                } else
                if(i == 15)
                    finishDownloadResult(s, completed, notStarted, failed, exceptions);
                else
                if(i == 7)
                    showBookmarkAdded(completed, notStarted, failed, exceptions);
                else
                if(i == 8)
                    showBookmarkRemoved(completed, notStarted, failed, exceptions);
            } else
            {
                showRenameResult(completed, notStarted, failed, exceptions);
            }
        } else
        {
            showDeleteResult(completed, notStarted, failed, exceptions);
        }
        // Runs on every path, ending whatever beginAction last recorded, which may differ from the
        // operation being reported.
        endAction(currentAction);
    }

    /**
     * Swaps the selection and recomputes enabledActions from it; unlike the four-argument
     * constructor, it does not limit the selection to one entry.
     */
    public void setSelection(SelectionSet selectionset, Set<Integer> set)
    {
        selection = selectionset;
        initEnabledActions(set);
    }

    /**
     * Adds item entries for each MediaItem and group entries for each MediaItemGroup, in the
     * selection's iteration order; entries of other kinds add nothing.
     */
    public void populateMenu(Menu menu)
    {
        Iterator iterator = selection.getItems().iterator();
        do
        {
            if(!iterator.hasNext())
            {
                break;
            }
            MediaLibraryItem mediaentry = (MediaLibraryItem)iterator.next();
            if(mediaentry instanceof MediaItem)
            {
                MediaItem mediaitem = (MediaItem)mediaentry;
                addItemActions(menu, mediaitem, mediaitem.isExternal());
            }
            if(mediaentry instanceof MediaItemGroup)
            {
                addGroupActions(menu, (MediaItemGroup)mediaentry);
            }
        } while(true);
    }

    /**
     * A null item is ignored here, whereas handleMenuItem would dispatch it as id 0.
     */
    @Override
    public void onItemSelected(MenuPresenter menupresenter, MenuItem menuitem, int i)
    {
        if(menuitem != null)
        {
            handleMenuItem(menuitem);
        }
    }

    /**
     * The action id is taken from getId() and the payload from the tag. A null item
     * dispatches id 0, which only ends the action.
     */
    public void handleMenuItem(MenuItem menuitem)
    {
        int actionId;
        Object payload;
        if(menuitem != null)
        {
            actionId = menuitem.getId();
            payload = menuitem.getTag();
        } else
        {
            payload = null;
            actionId = 0;
        }
        dispatchAction(actionId, payload);
    }

    /**
     * Builds a fresh menu headed by the first selected entry's title, or a fallback for an empty
     * title, with a subtitle from the quality label for items or from the item count for groups.
     * Only items get a transfer progress view. The new presenter replaces actionMenu, so
     * dismissMenu and setMenuStyle act on the latest menu.
     */
    public void showMenu(View view, int i, MenuCallback menucallback)
    {
        Context context = App.getInstance().getActivity();
        Resources resources = context.getResources();
        DisplayMetrics displaymetrics = resources.getDisplayMetrics();
        String title = "";
        MediaTransferProgressView progressView;
        String subtitle;
        if(!selection.isEmpty())
        {
            MediaLibraryItem mediaentry = selection.getFirst();
            title = mediaentry.getTitle();
            if(title.length() == 0)
            {
                title = resources.getString(R.string.mavc_fallback_title);
            }
            if(mediaentry instanceof MediaItem)
            {
                MediaItem mediaitem = (MediaItem)mediaentry;
                subtitle = VideoQuality.formatLabel(mediaitem, i);
                int progressHeight = resources.getDimensionPixelSize(R.dimen.mavc_progress_height);
                // 5dp rounded up to whole pixels. For example, density 1.5 gives 7.5, which becomes
                // 8 px.
                int bottomMargin = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, displaymetrics));
                FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, progressHeight);
                layoutparams.setMargins(0, 0, 0, bottomMargin);
                progressView = new MediaTransferProgressView(context);
                progressView.setTransferDisplayOptions(1);
                progressView.setMediaItem(mediaitem);
                progressView.setLayoutParams(layoutparams);
            } else
            if(mediaentry instanceof MediaItemGroup)
            {
                int itemCount = ((MediaItemGroup)mediaentry).getItemCount();
                // A count of 1 takes the singular resource; any other count, including 0, takes
                // the plural.
                if(itemCount == 1)
                {
                    subtitle = resources.getString(R.string.mavc_item, new Object[] {
                        Integer.valueOf(itemCount)
                    });
                } else
                {
                    subtitle = resources.getString(R.string.mavc_items, new Object[] {
                        Integer.valueOf(itemCount)
                    });
                }
                progressView = null;
            } else
            {
                progressView = null;
                subtitle = "";
            }
        } else
        {
            progressView = null;
            subtitle = "";
        }
        Menu menu = Menu.createDefaultMenu();
        menu.setTitle(title);
        menu.setSubtitle(subtitle);
        menu.setAuxView(progressView);
        populateMenu(menu);
        menu.setMaxWidth(ThumbnailOverlays.getPopupMenuMaxWidth(resources));
        actionMenu = new MenuPresenter(menu);
        actionMenu.setFlags(menuStyle);
        MenuCallback callback;
        // With no callback given, picks come back to this manager's onItemSelected.
        if(menucallback == null)
        {
            callback = this;
        } else
        {
            callback = menucallback;
        }
        actionMenu.show(view, false, callback);
    }

    public void setListener(PlayerEventListener playereventlistener)
    {
        listener = playereventlistener;
    }

    /**
     * A null group throws before any action begins. The add action begins here and ends when the
     * picker closes, under the rule of AddToGroupDialogListener.
     */
    public void addToGroup(MediaItemGroup mediaitemgroup)
    {
        if(mediaitemgroup == null)
        {
            throw new IllegalArgumentException("performAddToGroupAction: invalid parentGroup");
        } else
        {
            beginAction(0x200000);
            (new AddToCollectionDialog()).showForGroup(mediaitemgroup, this, new AddToGroupDialogListener(this));
            return;
        }
    }

    public void resumeTransfer(Object obj)
    {
        beginAction(256);
        endAction(256);
    }

    /**
     * Stored as given; the delete, remove and send paths read it at the moment they start.
     */
    public void setDevices(List<MediaDevice> list)
    {
        devices = list;
    }

    /**
     * A null track, from the None entry, is passed on as the selected subtitle.
     */
    public void setSubtitle(SubtitleTrack subtitletrack)
    {
        beginAction(0x20000000);
        SubtitleManager.getInstance().setSelected(subtitletrack);
        endAction(0x20000000);
    }

    /**
     * With a network, a signed-in user uploads at once, and otherwise performCloudAction defers
     * the upload until after the ad. Without a network a dialog is shown and no action begins.
     */
    public void performUploadAction(MediaDevice mediadevice)
    {
        if(NetworkUtils2.isNetworkAvailable(App.getInstance().getActivity()))
        {
            if(LibraryUtils.isCloudSignedIn())
            {
                performUpload(selection, mediadevice, this);
                return;
            } else
            {
                performCloudAction(mediadevice, this);
                return;
            }
        } else
        {
            AlertDialogFragment.show(R.string.cloud_no_conn, R.string.generic_not_connected_error, R.string.ok, null);
            return;
        }
    }

    /**
     * Checks the network before asking for a quality; with none it shows the same no-connection
     * dialog as performUploadAction and begins nothing.
     */
    public void performCloudUpload(MediaDevice mediadevice)
    {
        if(NetworkUtils2.isNetworkAvailable(App.getInstance().getActivity()))
        {
            uploadWithQuality(mediadevice, this);
            return;
        } else
        {
            AlertDialogFragment.show(R.string.cloud_no_conn, R.string.generic_not_connected_error, R.string.ok, null);
            return;
        }
    }

    /**
     * Adds (add true) or removes one entry's contribution to the pending counts. Removal must run
     * against the same device state as the add, or the counts drift. The cloud upload (512) is
     * counted when the cloud device can take the item, or when multiSelect is set and the item is
     * newer than the copy on "RPCLOUD".
     */
    public void updateAvailableActions(MediaLibraryItem mediaentry, boolean add, boolean multiSelect)
    {
        if(itemManager.isRemovable(mediaentry))
        {
            updateActionCount(1, add);
        }
        if(itemManager.isOwnedItem(mediaentry))
        {
            updateActionCount(2, add);
        }
        // Delete (128) and delete-collection (0x100000) use the same check, so their counts always
        // move together.
        if(itemManager.isItemInServices(mediaentry, getDevices()))
        {
            updateActionCount(128, add);
        }
        boolean cloudCanTake;
        boolean newerThanCloud;
        if(itemManager.canSendItem(mediaentry, DeviceManager.getInstance().getDeviceByType(8)))
        {
            cloudCanTake = true;
        } else
        {
            cloudCanTake = false;
        }
        MediaItemManager mediaitemmanager = MediaItemManager.getInstance();
        MediaDevice cloudDevice = DeviceManager.getInstance().getDeviceById("RPCLOUD");
        if(mediaitemmanager.isItemNewerThanService(mediaentry, cloudDevice))
        {
            newerThanCloud = true;
        } else
        {
            newerThanCloud = false;
        }
        // With multiSelect false only cloudCanTake matters, so an entry that is just newer than
        // the cloud copy adds nothing for 512.
        if(cloudCanTake || multiSelect && newerThanCloud)
        {
            updateActionCount(512, add);
        }
        if(itemManager.canSendItem(mediaentry, DeviceManager.getInstance().getLocalDevice()))
        {
            updateActionCount(8, add);
        }
        if(itemManager.isSharable(mediaentry))
        {
            updateActionCount(0x200000, add);
        }
        if(itemManager.canDelete(mediaentry))
        {
            updateActionCount(64, add);
        }
        if(itemManager.isGroup(mediaentry))
        {
            updateActionCount(0x80000, add);
        }
        if(itemManager.isItemInServices(mediaentry, getDevices()))
        {
            updateActionCount(0x100000, add);
        }
        // Only external syncable entries count toward remove-bookmark, matching the case where
        // addItemActions offers removal for external items.
        if(itemManager.isSyncable(mediaentry) && mediaentry.isExternal())
        {
            updateActionCount(0x4000, add);
        }
        // Types 20 and 32 each add 0x1000000 once per device that can take the entry, so one entry
        // can raise that count by several; the matching remove must see the same devices to bring
        // it back down.
        if(LibraryUtils.getDevicesOfType(8).size() > 0)
        {
            Iterator deviceIterator = LibraryUtils.getDevicesOfType(20).iterator();
            do
            {
                if(!deviceIterator.hasNext())
                {
                    break;
                }
                MediaDevice device = (MediaDevice)deviceIterator.next();
                if(itemManager.canSendItem(mediaentry, device))
                {
                    updateActionCount(0x1000000, add);
                }
            } while(true);
        }
        Iterator deviceIterator = LibraryUtils.getDevicesOfType(32).iterator();
        do
        {
            if(!deviceIterator.hasNext())
            {
                break;
            }
            MediaDevice device = (MediaDevice)deviceIterator.next();
            if(itemManager.canSendItem(mediaentry, device))
            {
                updateActionCount(0x1000000, add);
            }
        } while(true);
        // Remove-from-collection is counted for every entry with no check.
        updateActionCount(0x20000, add);
    }

    public List<MediaDevice> getDevices()
    {
        return devices;
    }

    /**
     * Begins add-to-collection whatever i is. i only decides the preselected group: the manager's
     * group id when i is 0x800000 and a group is set, and null otherwise.
     */
    public void addToCollectionById(int i)
    {
        beginAction(0x200000);
        CollectionsDialog collectionsdialog = new CollectionsDialog();
        String s = null;
        if(group != null && i == 0x800000)
        {
            s = group.getPersistentId();
        }
        collectionsdialog.init(selection, s, this, new CollectionsDialogListener(this));
    }

    public void cancelAddToCollection(TransferTask transfertask)
    {
        // Cancels the add-to-collection transfer with reason 1, the same reason used by
        // cancelTransfer.
        beginAction(0x8000000);
        transfertask.cancelWithReason(1);
        endAction(0x8000000);
    }

    /**
     * playItems gets false here and true from resumePlayback; in both cases the action ends as
     * soon as the call returns.
     */
    public void performPlay()
    {
        beginAction(4);
        itemManager.playItems(selection, false);
        endAction(4);
    }

    /**
     * Passes this as the listener, so the later result also reaches onResult, which ends
     * currentAction again.
     */
    public void sendToDevice(MediaDevice mediadevice)
    {
        beginAction(1024);
        itemManager.sendToService(selection, mediadevice, this);
        endAction(1024);
    }

    public void resumePlayback()
    {
        beginAction(32);
        itemManager.playItems(selection, true);
        endAction(32);
    }

    public void sendToSecondaryDevice(MediaDevice mediadevice)
    {
        beginAction(0x800);
        itemManager.sendToService(selection, mediadevice, this);
        endAction(0x800);
    }

    /**
     * Share only begins here; onResult with code 0 shows the outcome and then ends the action.
     */
    public void performShare()
    {
        beginAction(1);
        itemManager.processItems(selection, this);
    }

    /**
     * Passes a null listener, so no result for this send reaches onResult.
     */
    public void sendToTv(MediaDevice mediadevice)
    {
        beginAction(0x10000000);
        itemManager.sendToService(selection, mediadevice, null);
        endAction(0x10000000);
    }

    /**
     * Snapshots the selection so the confirmation acts on what was selected when it opened; the
     * action begins only if the user confirms.
     */
    public void performUnshare()
    {
        SelectionSet selectionset = new SelectionSet(selection.getItems());
        int i = selectionset.size();
        Resources resources = App.getInstance().getActivity().getResources();
        String s;
        // One entry names its title; any other count uses the generic text.
        if(i == 1)
        {
            s = resources.getString(R.string.unshare_a_video, new Object[] {
                selectionset.getFirst().getTitle()
            });
        } else
        {
            s = resources.getString(R.string.unshare_videos);
        }
        AlertDialogFragment.show(R.string.action_unshare, s, R.string.action_unshare, R.string.cancel, null, new UnshareConfirmListener(this, selectionset));
    }

    /**
     * A signed-in user gets the bookmark at once; otherwise it runs after the ad on the Home
     * activity. The action begins inside the runnable and ends when onResult arrives with code 7.
     */
    public void addBookmark()
    {
        Runnable runnable = new AddBookmarkRunnable(this);
        if(LibraryUtils.isCloudSignedIn())
        {
            runnable.run();
            return;
        } else
        {
            ((Home)App.getInstance().getActivity()).runAfterAd(runnable);
            return;
        }
    }

    /**
     * Begins the removal and leaves its end to onResult with code 8.
     */
    public void removeBookmark()
    {
        beginAction(0x4000);
        itemManager.disableOffline(selection, this);
    }

    /**
     * Results go to DownloadResultListener rather than onResult, so this method ends the action
     * itself right after sending.
     */
    public void performDownload()
    {
        LocalDevice localdevice = DeviceManager.getInstance().getLocalDevice();
        beginAction(8);
        itemManager.sendToService(selection, localdevice, new DownloadResultListener(this));
        endAction(8);
    }

    /**
     * Action 64 ends either when the dialog closes without result 1 or when RenameCompleteCallback
     * fires.
     */
    public void performRename()
    {
        SelectionSet selectionset = new SelectionSet(selection.getItems());
        beginAction(64);
        RenameDialogFragment renamedialogfragment = new RenameDialogFragment();
        Set<MediaLibraryItem> set = selectionset.getItems();
        RenameDialogListener dialogListener = new RenameDialogListener(this);
        RenameCompleteCallback renameCallback = new RenameCompleteCallback(this);
        renamedialogfragment.show(set, dialogListener, renameCallback, false);
    }

    /**
     * devices is copied now, so later setDevices calls do not change the target list of the
     * pending removal.
     */
    public void performRemoveShare()
    {
        SelectionSet selectionset = new SelectionSet(selection.getItems());
        ArrayList arraylist = new ArrayList(devices);
        RemoveSharedWithMeController removesharedwithmecontroller = new RemoveSharedWithMeController();
        Set<MediaLibraryItem> set = selectionset.getItems();
        RemoveShareListener removeListener = new RemoveShareListener(this, selectionset, arraylist);
        removesharedwithmecontroller.start(set, removeListener);
    }

    /**
     * Converts devices to the newer device type for the delete dialog; the chosen devices come
     * back through ItemDeleteListener and are converted back. Nothing begins until an option is
     * chosen.
     */
    public void performDelete()
    {
        SelectionSet selectionset = new SelectionSet(selection.getItems());
        DeleteController deletecontroller = new DeleteController();
        Set<MediaLibraryItem> set = selectionset.getItems();
        ItemDeleteListener deleteListener = new ItemDeleteListener(this, selectionset);
        deletecontroller.startSelectionDelete(set, toDevices(devices), deleteListener);
    }

    /**
     * Only the first selected entry is renamed, and the close listener ends the action whatever
     * the result.
     */
    public void performRenameCollection()
    {
        beginAction(0x80000);
        SelectionSet selectionset = new SelectionSet(selection.getFirst());
        RenameDialogFragment renamedialogfragment = new RenameDialogFragment();
        Set<MediaLibraryItem> set = selectionset.getItems();
        CollectionRenameDialogListener dialogListener = new CollectionRenameDialogListener(this);
        renamedialogfragment.show(set, dialogListener, null, true);
    }

    /**
     * The devices copy and the selection snapshot travel in CollectionDeleteListener, which begins
     * the delete only after an option other than 0 is chosen.
     */
    public void performDeleteItems()
    {
        SelectionSet selectionset = new SelectionSet(selection.getItems());
        ArrayList arraylist = new ArrayList(devices);
        Set<MediaLibraryItem> set = selectionset.getItems();
        DeleteController deletecontroller = new DeleteController();
        CollectionDeleteListener deleteListener = new CollectionDeleteListener(this, selectionset, arraylist);
        deletecontroller.startCollectionDelete(set, deleteListener);
    }

    /**
     * The snapshot and devices copy go to RemoveFromCollectionHandler, which does nothing until
     * the user picks remove or remove-and-delete.
     */
    public void performRemoveFromCollection()
    {
        SelectionSet selectionset = new SelectionSet(selection.getItems());
        ArrayList arraylist = new ArrayList(devices);
        RemoveFromCollectionController removefromcollectioncontroller = new RemoveFromCollectionController();
        Set<MediaLibraryItem> set = selectionset.getItems();
        RemoveFromCollectionHandler removecallback = new RemoveFromCollectionHandler(this, selectionset, arraylist);
        removefromcollectioncontroller.start(set, removecallback);
    }

    /**
     * Replaces the manager's selection with the group's items that still need a download: those
     * whose device kind has neither bit of 3 set and that no transfer to the type-3 device already
     * covers. Later actions on this manager see that replaced selection. The cast throws when the
     * first entry is not a group.
     */
    public void performDownloadCollection()
    {
        MediaItemGroup mediaitemgroup = (MediaItemGroup)selection.getFirst();
        beginAction(0x2000000);
        AppLog.debug("RP-Transfer", "got download group action");
        List<MediaItem> list = mediaitemgroup.getItems();
        selection = new SelectionSet();
        MediaDevice mediadevice = DeviceManager.getInstance().getDeviceByType(3);
        List<MediaDevice> arraylist = new ArrayList<>();
        arraylist.add(mediadevice);
        List<TransferTask> list1 = TransferManager.getInstance().getTransfersForItems(arraylist);
        Iterator iterator = list.iterator();
        do
        {
            if(!iterator.hasNext())
            {
                break;
            }
            MediaItem mediaitem = (MediaItem)iterator.next();
            if((3 & mediaitem.getDeviceKind()) == 0)
            {
                // skip items that already have a pending transfer
                Iterator iterator1 = list1.iterator();
                boolean flag;
                while(true)
                {
                    flag = false;
                    if(!iterator1.hasNext())
                    {
                        break;
                    }
                    if(((TransferTask)iterator1.next()).getMediaItem().equals(mediaitem))
                    {
                        flag = true;
                        break;
                    }
                }
                if(!flag)
                {
                    selection.add(mediaitem);
                }
            }
        } while(true);
        // An empty result sends nothing; otherwise one session named after the group title starts,
        // and finishDownloadResult clears its record on code 15.
        if(!selection.isEmpty())
        {
            MediaItemManager.getInstance().sendToServiceSession(selection, mediadevice, mediaitemgroup.getTitle(), this);
        }
        endAction(0x2000000);
    }

    /**
     * Cancels every transfer recorded under the collection's title, then drops the record so the
     * cancel entry no longer appears in addGroupActions.
     */
    public void cancelDownloadCollection()
    {
        String s = ((MediaItemGroup)selection.getFirst()).getTitle();
        beginAction(0x4000000);
        TransferTask transfertask;
        for(Iterator iterator = TransferNotifier.getInstance().getCollectionItems(s).iterator(); iterator.hasNext(); transfertask.cancelWithReason(1))
        {
            transfertask = (TransferTask)iterator.next();
        }

        TransferNotifier.getInstance().removeCollectionRecord(s);
        endAction(0x4000000);
    }

    /**
     * Calls unmarkItems with this listener and ends the action at once, before any result arrives.
     */
    public void markWatched()
    {
        beginAction(0x8000);
        itemManager.unmarkItems(selection, this);
        endAction(0x8000);
    }

    public void blockSender()
    {
        beginAction(0x10000);
        endAction(0x10000);
    }

    /**
     * Ends when the picker closes, through SubtitlePickerListener.
     */
    public void addSubtitle()
    {
        beginAction(0x40000000);
        SubtitleSelectionDialog subtitlefilepicker = new SubtitleSelectionDialog();
        SubtitlePickerListener dialogListener = new SubtitlePickerListener(this);
        subtitlefilepicker.showDialog(dialogListener);
    }

    /**
     * Ends 0x1000000 as soon as the controller starts; the send itself later runs as action 1024
     * in SendToCollectionListener.
     */
    public void sendToCollection()
    {
        beginAction(0x1000000);
        SendToController sendtocontroller = new SendToController();
        Set<MediaLibraryItem> set = selection.getItems();
        SendToCollectionListener sendListener = new SendToCollectionListener(this);
        sendtocontroller.start(set, sendListener);
        endAction(0x1000000);
    }

    /**
     * Drops every count, so getPendingActions returns an empty set until updateAvailableActions
     * adds again.
     */
    public void clearPendingCounts()
    {
        pendingCounts.clear();
    }

    /**
     * Returns the ids that have a stored count, walking the sparse array by index; the counts
     * themselves are not returned.
     */
    public HashSet<Integer> getPendingActions()
    {
        HashSet<Integer> hashset = new HashSet<>();
        int i = pendingCounts.size();
        for(int j = 0; j < i; j++)
        {
            hashset.add(Integer.valueOf(pendingCounts.keyAt(j)));
        }

        return hashset;
    }

    /**
     * Does nothing before the first showMenu, since actionMenu is still null then.
     */
    public void dismissMenu()
    {
        if(actionMenu != null)
        {
            actionMenu.dismiss();
        }
    }

    /**
     * Actions offered for item selections, filled in the static block and shared by every
     * instance, so initEnabledActions copies it rather than holding it.
     */
    private static HashSet<Integer> commonActionFlags = new HashSet<>();
    /**
     * Actions offered for collection selections; the constructors combine them with the common set
     * for mixed selections.
     */
    private static HashSet<Integer> collectionActionFlags;
    /**
     * Devices that the delete, remove and send-to paths work against; set by setDevices.
     */
    private List<MediaDevice> devices;
    /**
     * The host screen; its type picks the screen rules in initEnabledActions. Only the
     * four-argument constructor sets it.
     */
    private BaseDialog source;
    SelectionSet selection;
    private MenuPresenter actionMenu;
    PlayerEventListener listener;
    /**
     * -1 means no action is running; beginAction sets it and resetAndNotify clears it.
     */
    private int currentAction = -1;
    /**
     * Rebuilt by initEnabledActions; addItemActions and addGroupActions read it to gate every
     * entry.
     */
    private HashSet<Integer> enabledActions;
    MediaItemGroup group = null;
    /**
     * Captured at construction; the upload helpers fetch MediaItemManager.getInstance() on their
     * own instead.
     */
    MediaItemManager itemManager = MediaItemManager.getInstance();
    private int menuStyle;
    /**
     * Per-action counts kept by updateActionCount and read by getPendingActions.
     */
    private SparseIntArray pendingCounts = new SparseIntArray();

    /**
     * Runs at class initialization, after commonActionFlags is created above, so both sets are
     * full before any constructor calls initEnabledActions.
     */
    static 
    {
        commonActionFlags.add(Integer.valueOf(1));
        commonActionFlags.add(Integer.valueOf(4));
        commonActionFlags.add(Integer.valueOf(8));
        commonActionFlags.add(Integer.valueOf(16));
        commonActionFlags.add(Integer.valueOf(32));
        commonActionFlags.add(Integer.valueOf(64));
        commonActionFlags.add(Integer.valueOf(128));
        commonActionFlags.add(Integer.valueOf(256));
        commonActionFlags.add(Integer.valueOf(512));
        commonActionFlags.add(Integer.valueOf(0x400));
        commonActionFlags.add(Integer.valueOf(0x800));
        commonActionFlags.add(Integer.valueOf(0x10000000));
        commonActionFlags.add(Integer.valueOf(0x80000000));
        commonActionFlags.add(Integer.valueOf(0x1000));
        commonActionFlags.add(Integer.valueOf(0x2000));
        commonActionFlags.add(Integer.valueOf(0x4000));
        commonActionFlags.add(Integer.valueOf(0x8000));
        commonActionFlags.add(Integer.valueOf(0x10000));
        commonActionFlags.add(Integer.valueOf(0x200000));
        commonActionFlags.add(Integer.valueOf(0x8000000));
        collectionActionFlags = new HashSet<>();
        collectionActionFlags.add(Integer.valueOf(0x400000));
        collectionActionFlags.add(Integer.valueOf(0x80000));
        collectionActionFlags.add(Integer.valueOf(0x100000));
    }

    /*
     * The callbacks of the actions above, by the names their call sites use.
     */

    /** The devices of the newer layer that a dialog chose, as the devices this manager sends to. */
    static List<MediaDevice> toMediaDevices(List<com.altarel.IMP.device.Device> chosen)
    {
        List<MediaDevice> result = new ArrayList<>();
        // A null list gives an empty result.
        if(chosen != null)
        {
            for(com.altarel.IMP.device.Device device : chosen)
            {
                // Ids with no matching MediaDevice are dropped, so the result can be shorter than
                // chosen.
                MediaDevice mediadevice = DeviceManager.getInstance().getDeviceById(device.getId());
                if(mediadevice != null)
                {
                    result.add(mediadevice);
                }
            }
        }
        return result;
    }

    /** This manager's devices as the devices of the newer layer, for the dialogs that list them. */
    static List<com.altarel.IMP.device.Device> toDevices(List<MediaDevice> mediadevices)
    {
        List<com.altarel.IMP.device.Device> result = new ArrayList<>();
        if(mediadevices != null)
        {
            for(MediaDevice mediadevice : mediadevices)
            {
                // Devices the newer manager cannot find are dropped, and a null list gives an
                // empty result.
                com.altarel.IMP.device.Device device = com.altarel.IMP.device.DeviceManager.getInstance().findDevice(mediadevice.getId());
                if(device != null)
                {
                    result.add(device);
                }
            }
        }
        return result;
    }

    /** Unshare confirmation: the first button unshares the selection taken when it was shown. */
    static class UnshareConfirmListener implements DialogHideListener
    {
        final MediaActionManager manager;
        final SelectionSet selection;

        UnshareConfirmListener(MediaActionManager manager, SelectionSet selection)
        {
            this.manager = manager;
            this.selection = selection;
        }

        @Override
        public void onDialogHidden(BaseDialog dialog, int resultCode)
        {
            // Only result 1 unshares; the action begins here and ends when onResult reports the
            // unshare.
            if(resultCode == 1)
            {
                manager.beginAction(2);
                manager.itemManager.unshareItems(selection, manager);
            }
        }
    }

    /** Collection delete options: 1 deletes the collections, 2 also their videos; 0 cancels. */
    static class CollectionDeleteListener implements DeleteListener
    {
        final MediaActionManager manager;
        final SelectionSet selection;
        final List<MediaDevice> devices;

        CollectionDeleteListener(MediaActionManager manager, SelectionSet selection, List<MediaDevice> devices)
        {
            this.manager = manager;
            this.selection = selection;
            this.devices = devices;
        }

        @Override
        public void onDeleteResult(int option, Object chosen)
        {
            if(option == 0)
            {
                return;
            }
            // The chosen option goes to deleteItems under the delete_option key; the action begins
            // only after a non-zero option and ends through onResult.
            HashMap<String, Object> options = new HashMap<>();
            options.put("delete_option", Integer.valueOf(option));
            manager.beginAction(0x100000);
            manager.itemManager.deleteItems(selection, devices, options, manager);
        }
    }

    /**
     * Remove from the shown collection: the items leave the group, which is saved. Remove and
     * delete also deletes them from the devices.
     */
    static class RemoveFromCollectionHandler implements RemoveFromCollectionController.RemoveFromCollectionListener
    {
        final MediaActionManager manager;
        final SelectionSet selection;
        final List<MediaDevice> devices;

        RemoveFromCollectionHandler(MediaActionManager manager, SelectionSet selection, List<MediaDevice> devices)
        {
            this.manager = manager;
            this.selection = selection;
            this.devices = devices;
        }

        @Override
        public void onCancel()
        {
        }

        @Override
        public void onRemove()
        {
            removeFromGroup();
        }

        @Override
        public void onRemoveAndDelete()
        {
            // removeFromGroup begins 0x20000 and starts an async save, then beginAction(128)
            // overwrites currentAction, so the save callback ends 0x20000 and onResult ends the
            // delete.
            removeFromGroup();
            manager.beginAction(128);
            manager.itemManager.deleteItems(selection, devices, new HashMap<String, Object>(), manager);
        }

        private void removeFromGroup()
        {
            final MediaItemGroup group = manager.group;
            // Without a group, which only the group constructors set, nothing is removed and no
            // action begins.
            if(group == null)
            {
                return;
            }
            manager.beginAction(0x20000);
            for(MediaLibraryItem item : selection.getItems())
            {
                if(item instanceof MediaItem)
                {
                    group.removeItem((MediaItem)item);
                }
            }
            // The action ends when the save returns, whether or not it reports an exception.
            MediaLibrary.getInstance().saveEntityAsync(group, new MediaLibrarySaveListener()
            {
                @Override
                public void mediaLibraryDidSave(MediaLibrary library, Exception e)
                {
                    manager.endAction(0x20000);
                }
            });
        }
    }

    /** Add-to-group picker closed: the add action ends unless the picker went on to add (1). */
    static class AddToGroupDialogListener implements DialogHideListener
    {
        final MediaActionManager manager;

        AddToGroupDialogListener(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onDialogHidden(BaseDialog dialog, int resultCode)
        {
            // Result 1 means the picker went on to add, so the end is left to that add.
            if(resultCode != 1)
            {
                manager.endAction(0x200000);
            }
        }
    }

    /** Collections dialog closed: the same rule as the add-to-group picker's. */
    static class CollectionsDialogListener extends AddToGroupDialogListener
    {
        CollectionsDialogListener(MediaActionManager manager)
        {
            super(manager);
        }
    }

    /** Subtitle picker closed: the add-subtitle action ends. */
    static class SubtitlePickerListener implements DialogHideListener
    {
        final MediaActionManager manager;

        SubtitlePickerListener(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onDialogHidden(BaseDialog dialog, int resultCode)
        {
            manager.endAction(0x40000000);
        }
    }

    /** Send to a collection device: the items not on it yet are sent there. */
    static class SendToCollectionListener implements SendToListener
    {
        final MediaActionManager manager;

        SendToCollectionListener(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onCancel()
        {
        }

        @Override
        public void onSend(com.altarel.IMP.device.Device collection, SelectionSet selection)
        {
            // A collection with no matching MediaDevice, or a null selection, sends nothing and
            // begins no action.
            MediaDevice mediadevice = DeviceManager.getInstance().getDeviceById(collection.getId());
            if(mediadevice == null || selection == null)
            {
                return;
            }
            manager.beginAction(1024);
            manager.itemManager.sendToService(selection, mediadevice, manager);
            manager.endAction(1024);
        }
    }

    /** Shows a share result message on the current activity. */
    static class ShowMessageRunnable implements Runnable
    {
        final MediaActionManager manager;
        final String message;

        ShowMessageRunnable(MediaActionManager manager, String message)
        {
            this.manager = manager;
            this.message = message;
        }

        @Override
        public void run()
        {
            // Runs on the activity thread that runOnActivity chose, so the message is shown from
            // there.
            InterruptionNotifier.getInstance().showMessage(message);
        }
    }

    /** Cloud full: the first button opens the get-more-space screen. */
    static class GetMoreSpaceListener implements DialogHideListener
    {
        final MediaActionManager manager;

        GetMoreSpaceListener(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onDialogHidden(BaseDialog dialog, int resultCode)
        {
            if(resultCode == 1)
            {
                GetMoreSpaceDialog spaceDialog = new GetMoreSpaceDialog();
                // A billing helper bound to the application is attached before the dialog is
                // shown.
                spaceDialog.setPurchaseHelper(new BillingManager(App.getInstance()));
                spaceDialog.showDialog(null);
            }
        }
    }

    /**
     * After sign-in the items are looked up again by id, since the library may have changed, and
     * those not yet on the cloud (device mask bit 8) are uploaded.
     */
    static class UploadAfterSignInRunnable implements Runnable
    {
        /**
         * owner runs performUpload while manager receives the begin, end and results;
         * performCloudAction passes the same manager for both.
         */
        final MediaActionManager owner;
        final List<String> ids;
        final MediaDevice device;
        final MediaActionManager manager;

        UploadAfterSignInRunnable(MediaActionManager owner, List<String> ids, MediaDevice device, MediaActionManager manager)
        {
            this.owner = owner;
            this.ids = ids;
            this.device = device;
            this.manager = manager;
        }

        @Override
        public void run()
        {
            MediaQuery query = MediaQuery.forIds(ids);
            query.setResolveItems(true);
            MediaLibrary.getInstance().runQueryAsync(query, new MediaQueryListener<MediaItem>()
            {
                @Override
                public void mediaLibraryDidFinishQuery(MediaLibrary library, MediaQuery q, MediaQueryResult<MediaItem> result, Exception e)
                {
                    SelectionSet selectionset = new SelectionSet();
                    // A null result uploads nothing, and the query exception is not shown.
                    if(result != null)
                    {
                        for(MediaItem item : result)
                        {
                            if((item.getDeviceMask() & 8) == 0)
                            {
                                selectionset.add(item);
                            }
                        }
                    }
                    if(!selectionset.isEmpty())
                    {
                        owner.performUpload(selectionset, device, manager);
                    }
                }
            });
        }
    }

    /** Adds the bookmark (offline flag) to the selection. */
    static class AddBookmarkRunnable implements Runnable
    {
        final MediaActionManager manager;

        AddBookmarkRunnable(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void run()
        {
            // Begins the bookmark action, which ends when onResult arrives with code 7.
            manager.beginAction(0x2000);
            manager.itemManager.enableOffline(manager.selection, manager);
        }
    }

    /** Download to this phone: a local storage shortfall is shown. */
    static class DownloadResultListener implements OperationListener
    {
        final MediaActionManager manager;

        DownloadResultListener(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onResult(MediaItemManager mgr, int operation, String name, List<MediaLibraryItem> completed,
                List<MediaLibraryItem> notStarted, List<MediaLibraryItem> failed, List<Exception> exceptions)
        {
            // Sums getRetryAfterMillis() of each RetryAfterException2 into the shortfall.
            // Successes show nothing, and no action ends here, since performDownload has already
            // ended it.
            long shortfall = 0L;
            if(exceptions != null)
            {
                for(Exception exception : exceptions)
                {
                    if(exception instanceof RetryAfterException2)
                    {
                        shortfall += ((RetryAfterException2)exception).getRetryAfterMillis();
                    }
                }
            }
            if(shortfall > 0L)
            {
                manager.showStorageFull(shortfall);
            }
        }
    }

    /** Item rename dialog closed: a cancel ends the rename; otherwise RenameCompleteCallback ends it. */
    static class RenameDialogListener implements DialogCallback
    {
        final MediaActionManager manager;

        RenameDialogListener(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onDialogHidden(BaseDialog dialog, int resultCode)
        {
            // Result 1 means the rename went ahead, so RenameCompleteCallback ends it instead.
            if(resultCode != 1)
            {
                manager.endAction(64);
            }
        }
    }

    /** Every item of the rename is renamed: the rename ends. */
    static class RenameCompleteCallback implements RenameCallback
    {
        final MediaActionManager manager;

        RenameCompleteCallback(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onComplete()
        {
            manager.endAction(64);
        }
    }

    /** Remove a share sent to me: the share is dropped and the items deleted here. */
    static class RemoveShareListener implements RemoveSharedWithMeController.RemoveSharedWithMeListener
    {
        final MediaActionManager manager;
        final SelectionSet selection;
        final List<MediaDevice> devices;

        RemoveShareListener(MediaActionManager manager, SelectionSet selection, List<MediaDevice> devices)
        {
            this.manager = manager;
            this.selection = selection;
            this.devices = devices;
        }

        @Override
        public void onCancel()
        {
        }

        @Override
        public void onRemove()
        {
            HashMap<String, Object> options = new HashMap<>();
            // deleteItems gets the RemoveShareOnly flag set to true; the action 0x40000 begun here
            // ends through onResult.
            options.put("RemoveShareOnly", Boolean.TRUE);
            manager.beginAction(0x40000);
            manager.itemManager.deleteItems(selection, devices, options, manager);
        }
    }

    /** Item delete options: the chosen devices (one or all) delete the selection; 0 cancels. */
    static class ItemDeleteListener implements DeleteListener
    {
        final MediaActionManager manager;
        final SelectionSet selection;

        ItemDeleteListener(MediaActionManager manager, SelectionSet selection)
        {
            this.manager = manager;
            this.selection = selection;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onDeleteResult(int option, Object chosen)
        {
            if(option == 0)
            {
                return;
            }
            manager.beginAction(128);
            // chosen is cast to a list of the newer devices, as the delete dialog returns them,
            // and converted back before deleteItems runs.
            manager.itemManager.deleteItems(selection, toMediaDevices((List<com.altarel.IMP.device.Device>)chosen), new HashMap<String, Object>(), manager);
        }
    }

    /** Upload at a chosen quality: the item is sent again at that quality; no choice does nothing. */
    static class UploadQualityListener implements VideoQualityListener
    {
        final MediaActionManager manager;
        final SelectionSet selection;
        final MediaDevice device;

        UploadQualityListener(MediaActionManager manager, SelectionSet selection, MediaDevice device)
        {
            this.manager = manager;
            this.selection = selection;
            this.device = device;
        }

        @Override
        public void onQualitySelected(VideoQuality quality, boolean cancelled)
        {
            if(!cancelled && quality != null)
            {
                // The toCompressionLevel() result of the chosen quality is passed in the
                // MuxerFactory slot, and only the first entry of the stored selection is uploaded.
                manager.performUploadHigherQuality(selection, device, manager, quality.toCompressionLevel());
            }
        }
    }

    /** Collection rename dialog closed: the collection rename ends. */
    static class CollectionRenameDialogListener implements DialogCallback
    {
        final MediaActionManager manager;

        CollectionRenameDialogListener(MediaActionManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onDialogHidden(BaseDialog dialog, int resultCode)
        {
            manager.endAction(0x80000);
        }
    }
}
