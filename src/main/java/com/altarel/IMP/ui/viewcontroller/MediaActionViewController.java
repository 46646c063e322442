/*
 * Turns numbered media actions from the UI into ActionManager calls, dialogs and user feedback for
 * a selection of media entities, a story (RealTimesGroup), a collection group or a Person.
 * performAction routes each number to one handler, and most handlers wrap their work in
 * beginAction and finishAction, which tell an optional ActionListener that the action will run and
 * that its presentation has ended. Results come back through onActionResult, onStoryActionResult,
 * onStoryResolved or private callbacks, which pick a toast or alert from counts of succeeded and
 * failed records. The handlers share the selection, device list, action set, cached delete state
 * and rename counters held in fields. Several steps run on new threads or AsyncTasks, and a
 * selection must be set before the handlers that read it.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import android.widget.Toast;

import lib.base.common.transfers.TransferQueue;

import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.activity.gallery.RealTimesPresenterPage;
import com.altarel.IMP.activity.video.VideoQuality;
import com.altarel.IMP.activity.video.subtitles.Subtitle;
import com.altarel.IMP.activity.video.subtitles.SubtitlesManager;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.covi.network.CoViCallback;
import com.altarel.IMP.covi.service.CoViManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaContainer;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaFolder;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryListener;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.Person;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.ActionMenu;
import com.altarel.IMP.ui.action.CreateAction;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.action.GroupTransferRegistry;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.SelectionAction;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.Toaster;
import com.altarel.IMP.ui.viewcontroller.dialogs.ConfirmDialog;
import com.altarel.IMP.ui.viewcontroller.dialogs.QualityPicker;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseDialog;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseModal;
import com.altarel.RealPlayerCloud.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the three ActionManager callback interfaces so it can pass itself as the result
 * listener for deletes, transfers, renames, story duplication and story resolution; every result
 * then lands in one of its overridden methods.
 */
public final class MediaActionViewController implements ActionManager.ActionResultListener, ActionManager.StoryActionListener, ActionManager.ResolveListener {
    private ActionManager actionManager;
    private ActionListener listener;
    /**
     * Number of rename callbacks applyToEntities waits for; it is reset at the start of each
     * batch, so only one batch can be tracked at a time.
     */
    private int expectedCount;
    /**
     * Rename callbacks counted so far by runWhenDone; the batch completion runs once this equals
     * expectedCount.
     */
    private int completedCount;
    private Selection selection;
    /**
     * Set only by the Person constructor and read by shareWithCoVi as the media shown in the CoVi
     * share dialog.
     */
    private Person coviMedia;

    /**
     * Rebuilt by updateActionSet from either a given set or the current selection, then trimmed by
     * lite mode and configuration flags.
     */
    private ActionSet actionSet;

    /**
     * Plain items held back while a mixed delete first removes the selected albums;
     * showDeviceChooser offers them afterwards and then clears the list.
     */
    private List<MediaEntity> cachedSelection = new ArrayList<MediaEntity>();
    private List<Device> cachedDevices = new ArrayList<>();
    /**
     * True only while a delete selection mixes albums or folders with plain items; onActionResult
     * then opens the device chooser for the cached items instead of reporting the delete.
     */
    private boolean useCachedSelection;
    private List<Device> devices;
    /**
     * Set by processSelection to the same value as useCachedSelection; while true, reportDeleted
     * skips its failure alert and reports the successes instead.
     */
    private boolean hasPartialSelection = false;
    /**
     * Gates the "saved" toast after a story share or save; both setShowFeedback and setAnimated
     * write it, so the later call wins.
     */
    private boolean showFeedback = true;
    /**
     * Optional group the controller works inside; its global ID goes into delete requests as
     * "collection_ids" and becomes the parent ID when the album picker creates a new collection.
     */
    private MediaItemGroup collectionGroup = null;

    /**
     * Callbacks run in a fixed pattern: beginAction calls the "will perform" method, finishAction
     * calls the "presentation did complete" method with wasCancelled false, and handlers that
     * yield a result call "action did complete" with their data.
     */
    public interface ActionListener {

        /**
         * Called when an action is about to be performed.
         */
        void mediaActionViewControllerWillPerformAction(MediaActionViewController controller,
                                                        int action);

        /**
         * Called when the action completes.
         *
         * @param data Any data the action yielded, or null.
         */
        void mediaActionViewControllerActionDidComplete(MediaActionViewController controller,
                                                        int action,
                                                        Object data);

        /**
         * Called when the presentation of an action completes.
         *
         * @param wasCancelled True if the presentation was cancelled.
         */
        void mediaActionViewControllerPresentationDidComplete(MediaActionViewController controller,
                                                              int action,
                                                              boolean wasCancelled);
    }

    /**
     * Every other constructor chains to this one, so actionManager is always set; selection,
     * devices and actionSet stay null until a constructor or setter fills them.
     */
    public MediaActionViewController() {
        actionManager = ActionManager.getInstance();
        new SparseIntArray();
    }

    /**
     * Rejects a null person up front, because shareWithCoVi passes coviMedia straight to the
     * dialog.
     */
    public MediaActionViewController(Person media) {
        this();
        if (media == null)
            throw new NullPointerException();

        coviMedia = media;
    }

    /**
     * A null group is accepted and leaves the collection ID out of delete and create requests.
     */
    public MediaActionViewController(MediaItemGroup collectionGroup) {
        this();

        this.collectionGroup = collectionGroup;
    }

    /**
     * The selection must not be null; devices is stored as given, and confirmDelete,
     * removeShareOnly and showRemoveDialog copy it into a new ArrayList, so those paths need a
     * non-null list.
     */
    public MediaActionViewController(Selection selection, List<Device> devices) {
        this();

        if (selection == null)
            throw new NullPointerException();

        this.selection = selection;
        this.devices = devices;
    }

    public MediaActionViewController(MediaItemGroup collectionGroup,
                                     Selection selection, List<Device> devices) {
        // Chains through the group constructor, which in turn calls the default one, so the
        // ActionManager is fetched before the selection checks.
        this(collectionGroup);
        if (selection == null)
            throw new NullPointerException();

        this.selection = selection;
        this.devices = devices;
    }

    /**
     * The selection has to be stored first, because updateActionSet reads it when the given action
     * set is null.
     */
    public void updateSelection(Selection selection, ActionSet actionSet) {
        this.selection = selection;
        updateActionSet(actionSet);
    }

    /** The form the gallery, the editors and the start configuration call; a null set is built from the selection. */
    public void setSelection(Selection selection, ActionSet actionSet) {
        updateSelection(selection, actionSet);
    }

    /**
     * Used by beginStoryEdit to force the saved toast on; it shares its field with setAnimated.
     */
    public void setShowFeedback(boolean value) {
        showFeedback = value;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /** Without animation the action runs quietly: no saved-message feedback. */
    public void setAnimated(boolean animated) {
        // Writes the same flag as setShowFeedback, so setAnimated(false) also silences the saved
        // toast after a share or a story save.
        showFeedback = animated;
    }

    /** The story page the action runs for hears its outcome. */
    public void setPresenterPage(RealTimesPresenterPage page) {
        // The page is stored as the only listener, so it replaces any listener set before.
        setListener(page);
    }

    /** An unresolved story's save (action 36) goes on once its items are resolved. */
    @Override
    public void onStoryResolved(RealTimesGroup story, Exception error) {
        // On success the selection is replaced with one holding just the story and the action set
        // is rebuilt from it; action 36 then runs with null data, and saveItems works from the
        // story in the selection rather than from its argument.
        if (error == null) {
            setSelection(new Selection(story), null);
            performAction(36);
        } else {
            // On failure the story's pending flag is cleared and only the presentation-complete
            // callback for 36 fires; nothing is saved.
            story.setActionPending(false);
            finishAction(36);
        }
    }

    public void performAction(int action) {
        // Actions that need data (12, 24, 26 and 36) must use the two-argument form; here they
        // receive null.
        performAction(action, null);
    }

    /**
     * Compares the number against each known action in turn and runs the first matching handler;
     * any other number only reaches finishAction(0). For example, performAction(99) ends with the
     * listener's presentation-complete callback for action 0 and nothing else.
     */
    public void performAction(int action, Object data) {
        boolean forwardToListener = false;

        if (action == 3) {
            // Action 3 is the only branch that records a tracked user action before its handler
            // runs.
            EventTracker.getInstance().trackUserAction(3);
            exportPresentation();
        } else if (action == 1) {
            purchaseAndShare();
        } else if (action == 2) {
            showActions();
        } else if (action == 6) {
            downloadSelection();
        } else if (action == 4) {
            presentPublishOptions();
        } else if (action == 38) {
            editStoryDetails();
        } else if (action == 5) {
            processSelection();
        } else if (action == 9) {
            transferToDevice();
        } else if (action == 28) {
            uploadToCloud();
        } else if (action == 12) {
            // data must be a Transfer for actions 12 and 24; a null value reaches
            // transfer.setState and throws there.
            startTransfer((Transfer) data);
        } else if (action == 17) {
            confirmRemoveFromShare();
        } else if (action == 8) {
            handleEightAction(data);
        } else if (action == 13) {
            copySelection();
        } else if (action == 14) {
            addToAlbum();
        } else if (action == 18) {
            prepareAndShare();
        } else if (action == 15) {
            confirmDelete();
        } else if (action == 16) {
            removeShareOnly();
        } else if (action == 22) {
            downloadGroup();
        } else if (action == 23) {
            removeDownloads();
        }  else if (action == 24) {
            resumeTransfer((Transfer) data);
        }  else if (action == 26) {
            // Action 26 expects a Subtitle in data; action 27 ignores data and lets the user pick
            // one instead.
            chooseSubtitle((Subtitle) data);
        }  else if (action == 27) {
            openSubtitlePicker();
        } else if (action == 42) {
            performRemoveAction();
        } else if (action == 29) {
            performPrimaryAction();
        } else if (action == 41) {
            performDeleteAction();
        } else if (action == 31) {
            shareRealTimesGroup();
        } else if (action == 37) {
            beginStoryEdit();
        } else if (action == 35) {
            startCollectionAction();
        } else if (action == 36) {
            // The unchecked cast accepts any list or null; saveItems takes its items from the
            // selected story, not from this argument.
            saveItems((List<MediaItem>) data);
        } else if (action == 39) {
            archiveSelection();
        } else if (action == 40) {
            showPurchaseModal();
        } else if (action == 30) {
            removeSelection();
        } else if (action == 43) {
            publishRealTimesGroup();
        } else {
            forwardToListener = true;
        }
        if (forwardToListener) {
            // Reports completion under action 0 rather than the requested number, so a listener
            // can tell an unknown action from a handled one.
            finishAction(0);
        }
    }

    /**
     * Downloads the selected items to the local device.
     */
    public void downloadSelection() {
        // Device 1 must be a LocalDevice, or this cast throws before the listener hears anything.
        final LocalDevice localDevice = (LocalDevice) DeviceManager.getInstance().getDevice(1);

        beginAction(6);

        // start downloads in the background
        actionManager.transferSelection(selection, localDevice,
                new ActionManager.ActionResultListener() {
                    // Private result handler for this download only; it runs instead of
                    // onActionResult, so no delete or rename reports are shown for it.
                    @Override
                    public void onActionResult(ActionManager actionManager, int action,
                                               String groupID, List<MediaRecord> successfulEntities,
                                               List<MediaRecord> cancelledEntities,
                                               List<MediaRecord> failedEntities,
                                               List<Exception> errors) {
                        Logger.log("RP-Transfer", "handler in performDownloadAction()");

                        // check for problems
                        if (errors != null) {
                            // Adds up the bytes needed across all NotEnoughStorageException
                            // errors, ignoring other exceptions; two such errors needing 100 and
                            // 250 bytes give one alert for 350 bytes.
                            long goodByteCount = 0;
                            for (Exception exception : errors) {

                                if (exception instanceof NotEnoughStorageException)
                                    goodByteCount += ((NotEnoughStorageException) exception)
                                            .getBytesNeeded();
                            }

                            if (goodByteCount > 0)
                                showLocalStorageFull(goodByteCount);
                        }
                    }
                });

        // Runs as soon as transferSelection returns, independent of when the result handler above
        // fires.
        finishAction(6);
    }

    /**
     * Downloads all items for a given group
     */
    public void downloadGroup() {
        // The first selected entity must be a MediaItemGroup; any other type fails at this cast.
        MediaItemGroup group = (MediaItemGroup) selection.first();
        List<MediaItem> itemsToDownload;
        beginAction(22);

        // add items which are not local to downloaded

        Logger.log("RP-Transfer", "got download group action");

        itemsToDownload = group.getItems();

        // Replaces the controller's selection field with a fresh empty one, so after this call the
        // field holds only the items queued here, or nothing.
        selection = new Selection();
        final Device localdevice = DeviceManager.getInstance().getDevice(32771);

        final List<Device> localDevices = new ArrayList<Device>();
        localDevices.add(localdevice);
        // Fetches the transfers already queued for the local device so items that are downloading
        // are not queued twice.
        final List<Transfer> localTransfers = TransferQueue.getInstance()
                .getTransfers(localDevices);

        for (MediaEntity me : itemsToDownload) {

            MediaItem item = (MediaItem) me;
            // we want to download only item that is not on local device and is not already in progress of download
            if ((item.getDeviceMask() & 0x8003) == 0) {

                boolean transferfound = false;
                // Linear scan comparing each queued transfer's item with equals, so the cost grows
                // with items times queued transfers.
                for (Transfer transfer : localTransfers) {
                    if (transfer.getMediaItem().equals(item)) {
                        transferfound = true;
                        break;
                    }
                }

                if (!transferfound)
                    selection.add(item);

            }

        }

        // The group's title is the tag, and the same title is the key removeDownloads later uses
        // in GroupTransferRegistry; the result returns to onActionResult through this.
        if (!selection.isEmpty())
            ActionManager.getInstance().transferSelectionToTag(selection, localdevice, group.getTitle(), this);

        // Reached even when nothing was queued, so the listener still hears the presentation end
        // for 22.
        finishAction(22);
    }


    public void removeDownloads() {

        // The group's title is the registry key, matching the tag downloadGroup used when
        // queueing.
        final String groupID = ((MediaItemGroup) selection.first()).getTitle();
        beginAction(23);
        List<Transfer> transfers = GroupTransferRegistry.getInstance().getTransfers(groupID);
        for (Transfer transfer : transfers) {
            // Each transfer registered under the title is stopped with code 1 before the entry is
            // dropped.
            transfer.stop(1);
        }
        // The registry entry is dropped after every transfer has been stopped.
        GroupTransferRegistry.getInstance().remove(groupID);
        finishAction(23);

    }


    public void resumeTransfer(Transfer transfer) {
        beginAction(24);
        // Sets state 1 exactly as startTransfer does; the two differ only in the action number
        // reported to the listener.
        transfer.setState(1);
        finishAction(24);
    }

    public void startTransfer(Transfer transfer) {
        beginAction(12);
        transfer.setState(1);
        finishAction(12);
    }

    public void archiveSelection() {
        beginAction(39);
        // Sets the selection flag to true through ActionManager, with no dialog and no result
        // listener.
        ActionManager.getInstance().setSelectionFlag(selection, true);
        finishAction(39);
    }

    public void copySelection() {
        beginAction(13);
        // Passes this as the result listener, so the outcome arrives later in onActionResult while
        // finishAction(13) fires right after the call.
        actionManager.removeFromDevices(selection, this);
        finishAction(13);
    }

    public void addToAlbum() {
        beginAction(14);
        // finishAction follows as soon as execute() returns.
        new CreateAction(selection).execute();
        finishAction(14);
    }

    public void exportPresentation() {

        beginAction(3);
        // Built from the first entity of the selection only.
        MediaPresentationInfo presentationInfo = getPresentationInfo();
        actionManager.startPresentation(presentationInfo, false, null);
        finishAction(3);
    }

    public void confirmDelete() {

        // Copies the selection and devices before the dialog opens, so later changes to the fields
        // do not alter what this delete acts on.
        final Selection actionSelection = new Selection(selection.getItems());
        final List<Device> actionDevices = new ArrayList<Device>(devices);
        final DeleteChoiceDialog dialog = new DeleteChoiceDialog();

        dialog.setEntities(actionSelection.getItems());

        dialog.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                            int result) {
                // Only result 1 deletes; the delete-everywhere choice sends option 2, otherwise
                // option 1. On any other result neither beginAction nor finishAction is called.
                if (result == 1)
                    if (dialog.isDeleteEverywhere())
                        deleteWithOption(2);
                    else
                        deleteWithOption(1);
            }

            private  void deleteWithOption(int option){
                // beginAction runs only after the user confirms; completion comes later through
                // onActionResult.
                beginAction(5);
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                extraData.put("delete_option", option);
                if(collectionGroup!=null) {
                    // Added only when the controller was built with a collection group.
                    extraData.put("collection_ids", collectionGroup.getGlobalId());
                }
                actionManager.deleteFromDevices(actionSelection, actionDevices, extraData,
                        MediaActionViewController.this);
            }
        });


    }
    private void removeSelection(){

        // Hands the selection to ActionManager.printSelection; the listener receives no callbacks
        // for this action.
        ActionManager.getInstance().printSelection(selection);


    }

    public void removeShareOnly() {

        // Copies the selection and devices before the dialog, as confirmDelete does; devices must
        // be non-null for the ArrayList copy.
        final Selection actionSelection = new Selection(selection.getItems());
        final ArrayList<Device> actionDevices = new ArrayList<Device>(devices);
        final ConfirmDialog dialog = new ConfirmDialog();

        dialog.show(actionSelection.getItems(), new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                beginAction(16);
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                // This flag, instead of a delete option, marks the request as removing the share
                // only; no collection ID is sent here.
                extraData.put("RemoveShareOnly", true);

                ActionManager.getInstance().deleteFromDevices(actionSelection, actionDevices,
                        extraData, MediaActionViewController.this);

            }

            @Override
            public void onCancel() {
                // user cancelled, do nothing

            }
        });

    }

    public void processSelection() {

        // Splits the selection four ways: albums and folders, pinned entities, projects and plain
        // items. Pinned is tested before project, so an entity that is both counts as pinned.
        final Set<MediaEntity> selectedEntities = selection.getItems();
        List<MediaEntity> albums = new ArrayList<MediaEntity>();
        List<MediaEntity> items = new ArrayList<MediaEntity>();
        List<MediaEntity> project = new ArrayList<MediaEntity>();
        List<MediaEntity> pinned = new ArrayList<MediaEntity>();

        for (MediaEntity entity : selectedEntities) {
            if (entity instanceof Album || entity instanceof MediaFolder) {
                albums.add(entity);
            } else {
                if (entity.isPinned()) {
                    pinned.add(entity);
                } else if (entity.isProject()) {
                    project.add(entity);
                } else {
                    items.add(entity);
                }
            }

        }

        // Pinned entities get their own confirmation dialog, independent of the album and item
        // handling below.
        if (pinned.size() > 0) {
            confirmDeleteEntities(pinned);
        }

        if (project.size() > 0) {
            for (MediaEntity entity : project) {
                // Each project entity is cast to MediaContainer and flagged true directly, with no
                // dialog.
                ActionManager.getInstance().setEntityFlag((MediaContainer) entity, true);
            }

        }

        final boolean mixedGroups = (albums.size() > 0);
        final boolean mixedItems = (items.size() > 0);
        // For a selection of one album and one photo, both flags are true, so the photo is cached
        // and the remove dialog opens for the album only; the photo's chooser opens when the
        // delete result arrives.
        useCachedSelection = mixedGroups && mixedItems;
        hasPartialSelection = useCachedSelection;

        if (mixedGroups) {
            // album selected, can remove
            if (mixedItems) {
                // keep track of the selection
                cachedSelection = items;
                // Keeps a reference to the current devices list, not a copy.
                cachedDevices = devices;
            }
            // With albums only, useCachedSelection is false and the remove dialog is the only
            // step.
            showRemoveDialog(albums);
        } else if (mixedItems) {
            // items only, can delete
            showDeviceChooser(items);
        }

    }

    public void confirmRemoveFromShare() {
        // beginAction fires before the dialog, and finishAction fires when it closes for any
        // result, before the renames start.
        beginAction(17);
        final Selection actionSelection = new Selection(selection.getItems());
        final ShareOptionsDialog dialog = new ShareOptionsDialog();
        final Set<MediaEntity> selectedEntities = new HashSet<MediaEntity>(actionSelection.getItems());
        boolean singleItem = true;
        // singleItem stays true only if no selected entity is a story; one story is enough to
        // clear it.
        for (MediaEntity selectedEntity : selectedEntities) {
            if (selectedEntity.isStory()) {
                singleItem = false;
                break;
            }
        }
        // The story title is used only when the selection is exactly one entity and that entity is
        // a story.
        if (!singleItem && actionSelection.size() == 1) {
            dialog.setTitleResource(R.string.rvc_title_rtg);
        }
        dialog.setEntities(selectedEntities, singleItem);

        final boolean finalSingleItem = singleItem;
        // The listener hears "did complete" for 17 only after every rename in the batch has called
        // back, through applyToEntities.
        dialog.showModal((vc, result) -> {
            finishAction(17);
            if (result == 1) {
                applyToEntities(selectedEntities, finalSingleItem, dialog.getValue(), () -> {
                    if (listener != null) {
                        listener.mediaActionViewControllerActionDidComplete(MediaActionViewController.this, 17, null);
                    }
                });
            }
        });
    }

    public void presentPublishOptions() {
        final Selection actionSelection = new Selection(selection.getItems());
        beginAction(4);
        final ShareOptionsDialog dialog = new ShareOptionsDialog();
        // The title hints apply only to a single selected entity; for a photo or video with an
        // empty title the dialog asks for a caption.
        if (actionSelection.size() == 1) {
            MediaEntity entity = actionSelection.first();
            if (entity.isPhoto() || entity.isVideo()) {
                if (!IMPUtil.isNotEmpty(entity.getTitle())) {
                    dialog.setTitleResource(R.string.rvc_title_media_add_caption);
                }
            } else if (entity.isStory()) {
                dialog.setTitleResource(R.string.rvc_title_rtg);
            }
        }
        dialog.setEntities(new HashSet<MediaEntity>(actionSelection.getItems()), false);
        dialog.showModal((vc, result) -> {
            finishAction(4);
            if (result == 1) {
                // Applies the value to the dialog's own entity set, which may differ from the one
                // passed in, with groups expanded only for a single selection.
                applyToEntities(dialog.getEntities(), false, dialog.getValue(), () -> {
                    if (listener != null) {
                        listener.mediaActionViewControllerActionDidComplete(MediaActionViewController.this, 4, null);
                    }
                });
            }
        });
    }

    public void editStoryDetails() {
        final Selection actionSelection = new Selection(selection.getItems());
        beginAction(38);
        // The first selected entity must be a RealTimesGroup.
        final RealTimesGroup story = ((RealTimesGroup) actionSelection.first());
        final StoryEditDialog dialog = new StoryEditDialog();
        dialog.setStory(story);
        dialog.showModal(new ViewController.PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                // On confirm the title goes to both the story and its descriptor, then the caption
                // is set, and the listener hears 38 before finishAction; other results only reach
                // finishAction.
                if (result == 1) {
                    String title = dialog.getTitle();
                    String caption = dialog.getCaption();
                    story.setTitle(title);
                    story.getDescriptor().setTitle(title);
                    story.setCaption(caption);
                    if (listener != null) {
                        listener.mediaActionViewControllerActionDidComplete(MediaActionViewController.this, 38, null);
                    }
                }
                finishAction(38);
            }
        });
    }

    private void shareStory() {
        final RealTimesGroup story = (RealTimesGroup) selection.first();
        // An incomplete story shows an alert and stops before beginAction, so the listener hears
        // nothing.
        if (!isEntityAllowed(story)) {
            return;
        }
        // A premium story needs one confirmation before publishing; cancelling ends the flow with
        // no listener callback.
        if (story.isPremium()) {
            AlertPresenter.showConfirm(R.string.purchased_story, R.string.premium_story_share_info, R.string.ok, R.string.cancel,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                            if (result == 1) {
                                publishStory(story);
                            }
                        }
                    });
        } else {
            publishStory(story);
        }
    }

    private void performPrimaryAction() {
        beginAction(29);
        // -1 is passed through to SelectionAction unchanged.
        new SelectionAction(selection).performPrimary(-1);
        finishAction(29);
    }

    private void performRemoveAction() {
        beginAction(42);
        new SelectionAction(selection).performRemove();
        finishAction(42);
    }

    private void performDeleteAction() {
        beginAction(41);
        new SelectionAction(selection).performDelete(-1);
        finishAction(41);
    }

    private void shareRealTimesGroup() {
        // Without a connection only an alert is shown; there is no beginAction or finishAction in
        // this method.
        if (NetworkManager.getInstance().isConnected()) {
            // In video-export mode the story is saved as a video instead of being published.
            if (AppConfiguration.getInstance().isVideoExportMode()) {
                RealTimesGroup story = (RealTimesGroup) selection.first();
                ActionManager.getInstance().saveStoryAsVideo(story);
            } else {
                shareStory();
            }
        } else {
            AlertPresenter.showAlert(R.string.cloud_no_conn, R.string.generic_not_connected_error,
                    R.string.ok, null);
        }
    }

    private void publishRealTimesGroup() {
        final RealTimesGroup realTimesGroup = (RealTimesGroup) selection.first();
        // A non-null item for device 32771 is taken as proof the story was already published, so
        // only a toast is shown.
        final MediaItem mediaItem = realTimesGroup.queryMediaItemForDevice(32771);

        if (mediaItem != null) {
            // if the video is already present, let user know
            String message = getAppResources().getString(R.string.actionmanager_rt_already_published,
                    realTimesGroup.getTitle());

            Toaster.getInstance().show(message);

        } else {
            // publish video
            ActionManager.getInstance().saveStoryAsVideo(realTimesGroup);
        }

    }

    /**
     * The action values here are ActionManager result codes, which pick the report to show;
     * whatever the code, finishAction runs last with that same code.
     */
    @Override
    public void onActionResult(ActionManager actionManager, int action, String username,
                               List<MediaRecord> successfulEntities, List<MediaRecord> cancelledEntities,
                               List<MediaRecord> failedEntities, List<Exception> errors) {
        // handle action results
        if (action == 6) {

            // A mixed delete reaches this point after its albums are removed; the cached items
            // then go to the device chooser instead of a delete report.
            if (useCachedSelection)
                showDeviceChooser(cachedSelection);
            else
                reportDeleted(successfulEntities, cancelledEntities, failedEntities, errors);

        } else if (action == 10) {
            // The create-album report depends on configuration, but the listener always hears
            // completion under 20 afterwards.
            if (AppConfiguration.getInstance().isCreateAlbumFeedbackEnabled())
                reportCreateAlbumResult(successfulEntities, cancelledEntities, failedEntities, errors);
            notifyActionComplete(20);
        } else if (action == 11) {
            reportAddResult(username, successfulEntities, cancelledEntities, failedEntities, errors);
        } else if (action == 5 || action == 7) {

            reportRenameError(successfulEntities, cancelledEntities, failedEntities, errors);

        } else if (action == 4) {
            // The username argument names the device the storage alert is about; only
            // NotEnoughStorageException byte counts are summed.
            if (errors != null && errors.size() != 0) {
                long storageNeeded = 0;
                for (Exception exception : errors) {
                    if (exception instanceof NotEnoughStorageException)
                        storageNeeded += ((NotEnoughStorageException) exception).getBytesNeeded();
                }
                if (storageNeeded > 0)
                    showStorageFullMessage(username, storageNeeded);
            }
        } else if (action == 12) {
            // username carries the group ID here, the tag downloadGroup passed to ActionManager.
            handleDownloadResult(username, successfulEntities, cancelledEntities, failedEntities, errors);
        }  else if (action == 14) {
            reportPublished(successfulEntities, cancelledEntities, failedEntities, errors);
        } else if (action == 15) {
            reportRemovedFromShare(successfulEntities, cancelledEntities, failedEntities, errors);
        }
        finishAction(action);
    }

    @Override
    public void onStoryActionResult(RealTimesGroup oldStory, RealTimesGroup newStory, Exception error) {
        // Both direct story results and those relayed by shareRealTimes end here.
        handleShareResult(oldStory, newStory, error);
    }

    private void reportPublished(List<MediaRecord> successfulEntities, List<MediaRecord> cancelledEntities,
                                 List<MediaRecord> failedEntities, List<Exception> errors) {

        Resources res = getAppResources();

        // One toast per successful record; failures are not reported here.
        for (MediaRecord entity : successfulEntities) {
            MediaEntity actionEntity = (MediaEntity) entity;

            String message = res.getString(R.string.actionmanager_rt_published,
                    actionEntity.getTitle());

            Toaster.getInstance().show(message);
        }

    }

    private void handleDownloadResult(String groupID, List<MediaRecord> successfulEntities,
                                      List<MediaRecord> cancelledEntities, List<MediaRecord> failedEntities,
                                      List<Exception> errors) {
        // Same byte summing as the download handler; after any alert, the registry entry for the
        // group is dropped.
        if (errors != null) {
            long goodByteCount = 0;
            for (Exception exception : errors) {
                if (exception instanceof NotEnoughStorageException)
                    goodByteCount += ((NotEnoughStorageException) exception).getBytesNeeded();
            }
            if (goodByteCount > 0)
                showLocalStorageFull(goodByteCount);
        }
        GroupTransferRegistry.getInstance().remove(groupID);
    }

    private boolean allEntitiesAllowed(List<MediaContainer> entities) {
        // A null list counts as allowed; the loop stops at the first disallowed entity, so at most
        // one alert appears.
        if (entities != null) {
            for (MediaContainer entity : entities) {
                if (!isEntityAllowed(entity)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isEntityAllowed(MediaContainer entity) {

        // Only stories are checked; any other container is allowed.
        if (entity instanceof RealTimesGroup) {
            RealTimesGroup group = (RealTimesGroup) entity;
            if (group.getDescriptor().isIncomplete()) {
                showIncompleteStoryAlert();
                return false;
            }
        }
        return true;
    }

    private void showIncompleteStoryAlert() {
        AlertPresenter.showAlert(R.string.realtimes_inadequate_connection_title,
                R.string.realtimes_incomplete_story_save, R.string.ok, new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        // OK only.
                    }
                });
    }

    private void handleShareResult(RealTimesGroup oldStory, RealTimesGroup newStory, Exception error) {
        // Errors end silently, with no toast and no listener call; on success the listener
        // receives 37 with the new story as data.
        if (error == null) {
            if (showFeedback) {
                Toaster.getInstance().show(AppConfiguration.getInstance().getSavedMessage());
            }
            if (listener != null) {
                listener.mediaActionViewControllerActionDidComplete(this, 37, newStory);
            }
        }
    }

    // do the delete
    private void showDeviceChooser(List<MediaEntity> entities) {
        Selection actionSelection;
        List<Device> actionDevices;
        // While a mixed delete is pending, the cached items and devices replace the entities
        // argument.
        if (useCachedSelection) {
            actionSelection = new Selection(cachedSelection);
            actionDevices = cachedDevices;
        } else {
            actionSelection = new Selection(entities);
            actionDevices = devices;
        }

        final Selection finalActionSelection = actionSelection;
        final DeviceChooserDialog dialog = new DeviceChooserDialog();
        dialog.setEntities(actionSelection.getItems(), actionDevices);

        dialog.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                            int result) {
                // Cleared for any result, so cancelling the chooser also drops the items that were
                // held back.
                useCachedSelection = false;
                cachedSelection.clear();
                if (result == 1) {
                    // The devices picked in the dialog replace the stored list for this delete,
                    // and option 2 is always sent.
                    List<Device> actionDevices = dialog.getSelectedDevices();
                    beginAction(5);
                    HashMap<String, Object> extraData = new HashMap<String, Object>();
                    extraData.put("delete_option", 2);
                    ActionManager.getInstance().deleteFromDevices(finalActionSelection, actionDevices, extraData,
                            MediaActionViewController.this);

                }
            }
        });

    }

    public void prepareAndShare() {
        // The filtered copy, with groups and stories expanded to their shareable items, is what
        // the album picker receives.
        final Selection copy = new Selection(filterActionable(selection));
        sumItemSizes(copy);
        showAlbumPicker(copy);
    }

    /**
     * Counts only items that still need upload; groups are expanded one level. A group of items
     * needing 10 MB and 5 MB plus a loose item that needs no upload gives 15 MB; other entity
     * types add nothing.
     */
    private long sumItemSizes(Selection selection) {
        long result = 0;
        for (MediaEntity mediaEntity : selection.getItems()) {
            if (mediaEntity instanceof MediaItemGroup) {
                for (MediaItem item : ((MediaItemGroup) mediaEntity).getItems()) {
                    if (item.needsUpload()) {
                        result = result + item.getFileSize();
                    }
                }
            } else if (mediaEntity instanceof MediaItem) {
                MediaItem item = (MediaItem) mediaEntity;
                if (item.needsUpload()) {
                    result = result + item.getFileSize();
                }
            }
        }
        return result;
    }

    public void purchaseAndShare() {
        // Copies the selection so the purchase dialog's callback acts on it even if the field
        // changes meanwhile.
        final Selection copy = new Selection(selection);

        long sum = sumItemSizes(copy);

        if (needsPurchase(sum)) {
            // The 2 selects the dialog variant passed to PurchaseDialog; the summed bytes are
            // shown with it.
            final PurchaseDialog dialog = new PurchaseDialog(2,
                    getAppResources());
            dialog.show(sum, new PurchaseDialog.PurchaseListener() {
                @Override
                public void onPurchased() {
                    prepareSharing(copy);
                }

                @Override
                public void onCancelled() {
                    Toast.makeText(App.getInstance(), R.string.share_canceled, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            prepareSharing(copy);
        }
    }

    private void prepareSharing(final Selection actionPrepareSelection) {
        // Runs on a new thread because the library query below is synchronous; the share itself
        // also starts from this thread.
        Thread thread = new Thread(() -> {
            final ArrayList<MediaItem> itemsToDownload = new ArrayList<>();
            final ArrayList<MediaItem> itemsToShare = new ArrayList<>();
            final List<String> itemIDsToDownload = new ArrayList<>();
            for (MediaEntity mediaEntity : actionPrepareSelection.getItems()) {
                if (mediaEntity instanceof MediaItem) {
                    MediaItem mediaItem = (MediaItem) mediaEntity;
                    if (mediaItem.isAvailableLocally()) {
                        itemsToShare.add(mediaItem);
                    } else {
                        // Items not on this device are queued by persistent ID so one query can
                        // resolve them all.
                        itemIDsToDownload.add(mediaEntity.getPersistentId());
                    }
                } else if (mediaEntity instanceof Album) {
                    for (MediaItem item : ((Album) mediaEntity).getItems()) {
                        if (item.isAvailableLocally()) {
                            itemsToShare.add(item);
                        } else {
                            itemIDsToDownload.add(item.getPersistentId());
                        }
                    }
                } else if (mediaEntity instanceof MediaItemGroup) {
                    // Any other item group hands the whole original selection to
                    // startSelectionAction and ends the thread, discarding the lists built so far.
                    startSelectionAction(actionPrepareSelection);
                    return;
                }
            }
            if (!itemIDsToDownload.isEmpty()) {
                MediaQuery query = MediaQuery.forIds(itemIDsToDownload);
                query.setResolveItems(true);
                MediaQueryResult<MediaItem> result = MediaLibrary.getInstance().runQuery(query);
                // Resolved items that are local are shared through their original item; others are
                // downloaded through their source item, or themselves when there is none.
                for (MediaItem mediaItem : MediaQueryResult.toList(result)) {
                    if (mediaItem.isAvailableLocally()) {
                        itemsToShare.add(mediaItem.getOriginalItem());
                    } else {
                        MediaItem shareItem = mediaItem.getSourceItem();
                        if (shareItem == null)
                            shareItem = mediaItem;
                        itemsToDownload.add(shareItem);
                    }
                }
            }

            // Without downloads the share starts at once with the local items; otherwise it waits
            // for the download dialog.
            if (itemsToDownload.isEmpty()) {
                startSelectionAction(new Selection(itemsToShare));
            } else {
                final MediaItemDownloadViewController cloudDownloadDialog = new MediaItemDownloadViewController();
                cloudDownloadDialog.setItems(itemsToDownload);
                cloudDownloadDialog.setDevice(DeviceManager.getInstance().getDevice(1));
                cloudDownloadDialog.setMessageResId(R.string.downloading_cloud_items_for_share);
                // Only result 1 continues, adding the completed downloads to the local items; any
                // other result ends the share with no listener callback.
                cloudDownloadDialog.showModal((viewController, result1) -> {
                    if (result1 == 1) {
                        itemsToShare.addAll(cloudDownloadDialog.getCompletedItems());
                        startSelectionAction(new Selection(itemsToShare));
                    }
                });
            }
        });
        thread.start();
    }

    public void startSelectionAction(Selection selection) {
        // Starts only when every container passes isEntityAllowed; there is no finishAction here,
        // so completion arrives through onActionResult.
        if (allEntitiesAllowed(selection.getContainers())) {
            beginAction(1);
            actionManager.handleEntity(selection, this);
        }
    }

    private Selection filterActionable(Selection selection) {
        Selection filterSelection = new Selection();
        // A MediaItem is kept if ActionManager deems it shareable; item groups and non-transient
        // stories are replaced by their shareable items; any other entity is kept if it is
        // shareable itself.
        for (MediaEntity mediaEntity : selection.getItems()) {
            if (mediaEntity instanceof MediaItem) {
                if (ActionManager.getInstance().isShareable(mediaEntity))
                    filterSelection.add(mediaEntity);
            } else if (mediaEntity.isItemGroup()) {
                for (MediaItem item : ((MediaItemGroup) mediaEntity).getItems()) {
                    if (ActionManager.getInstance().isShareable(item))
                        filterSelection.add(item);
                }
            } else if (mediaEntity.isRealTimes() && !mediaEntity.isTransient()) {
                for (MediaItem item : ((RealTimesGroup) mediaEntity).getItems()) {
                    if (ActionManager.getInstance().isShareable(item))
                        filterSelection.add(item);
                }
            } else if (mediaEntity.isShareable()) {
                filterSelection.add(mediaEntity);
            }
        }
        return filterSelection;
    }

    public void transferToDevice() {
        // Both branches need a connection and target device 8; cloud upload support chooses
        // between uploading the selection as is and resolving it first.
        if (NetworkManager.getInstance().isConnected()) {
            Device cloudDevice = DeviceManager.getInstance().getDevice(8);
            if (UIUtils.isCloudUploadEnabled()) {
                uploadOrPurchase(selection, cloudDevice, this);
            } else {
                selectDeviceAndUpload(cloudDevice, this);
            }
        } else {
            AlertPresenter.showAlert(R.string.cloud_no_conn, R.string.generic_not_connected_error,
                    R.string.ok, null);
        }
    }

    public void uploadToCloud() {
        if (NetworkManager.getInstance().isConnected()) {
            // Goes through the quality picker, so only a single editable item can be uploaded this
            // way.
            chooseQualityAndUpload(DeviceManager.getInstance().getDevice(8), this);
        } else {
            AlertPresenter.showAlert(R.string.cloud_no_conn, R.string.generic_not_connected_error,
                    R.string.ok, null);
        }
    }

    private void chooseQualityAndUpload(final Device device, final MediaActionViewController actionController) {
        // Copies the selection so the picker's callback acts on what was selected when it opened.
        final Selection copy = new Selection(selection.getItems());
        QualityPicker picker = new QualityPicker();
        MediaEntity entity = copy.first();
        // Anything but an EditableMediaItem is logged and dropped, with no listener callback.
        if (!(entity instanceof EditableMediaItem)) {
            Logger.warn("RP-Transfer", "Trying to upload non-virtual item with higher quality");
            return;
        }
        picker.show((EditableMediaItem) entity, new QualityPicker.QualityListener() {
            @Override
            public void onQualitySelected(VideoQuality quality, boolean wasCancelled) {
                // Cancelling the picker ends the action silently; otherwise the chosen quality
                // becomes a transcoder profile.
                if (!wasCancelled) {
                    uploadWithQuality(copy, device, MediaActionViewController.this, quality.toProfile());
                }
            }
        });
    }

    private void uploadWithQuality(Selection selection, Device device, MediaActionViewController actionController,
                                   HelixVideoTranscoder.Profile profile) {
        actionController.beginAction(28);
        // Only the first selected entity is transcoded, and finishAction(28) follows the call at
        // once.
        ActionManager.getInstance().transcodeEntity(selection.first(), device, profile, actionController);
        actionController.finishAction(28);
    }

    private void uploadOrPurchase(Selection selection,
                                  final Device device, final MediaActionViewController actionController) {
        // The copy is what uploads after a purchase; without a purchase the original argument is
        // used.
        final Selection copy = new Selection(selection);
        long transferBytes = sumItemSizes(copy);
        if (needsPurchase(transferBytes)) {
            // The 1 selects the upload variant of the purchase dialog.
            final PurchaseDialog dialog = new PurchaseDialog(1,
                    getAppResources());
            dialog.show(transferBytes, new PurchaseDialog.PurchaseListener() {
                @Override
                public void onPurchased() {
                    Toast.makeText(App.getInstance(), R.string.transfermanager_resume_upload,
                            Toast.LENGTH_SHORT).show();
                    uploadSelection(copy, device, MediaActionViewController.this);
                    // The dialog is finished after the upload starts on purchase, and cancelled
                    // after the toast on cancel.
                    dialog.finish();
                }

                @Override
                public void onCancelled() {
                    Toast.makeText(App.getInstance(), R.string.upload_canceled, Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });
        } else {
            uploadSelection(selection, device, actionController);
        }
    }

    private void uploadSelection(Selection selection, Device device, MediaActionViewController actionController) {
        actionController.beginAction(9);
        // finishAction(9) follows right after the call; results reach this controller's
        // onActionResult.
        ActionManager.getInstance().transferSelection(selection, device, actionController);
        actionController.finishAction(9);
    }

    private boolean needsPurchase(long transferBytes) {
        // Order of checks: purchase disabled gives false, video-export mode gives true, cloud
        // upload disabled gives false, and no quota gives true. With a quota, a FREE account with
        // limit 5 GB, 4.5 GB used and 0.8 GB to send needs a purchase, since 5 < 5.3; a non-FREE
        // account does not.
        if (!AppConfiguration.getInstance().isPurchaseEnabled()) {
            return false;
        } else if (AppConfiguration.getInstance().isVideoExportMode()) {
            return true;
        } else {
            CloudDevice cloudDevice = ((CloudDevice) DeviceManager.getInstance()
                    .getDevice("RPCLOUD"));
            if (UIUtils.isCloudUploadEnabled()) {
                if (UIUtils.hasUploadQuota() || UIUtils.hasStorageQuota()) {
                    return cloudDevice.getStorageLimit() < cloudDevice.getStorageUsed() + transferBytes
                        && cloudDevice.getUser().getAccountType() == User.AccountType.FREE;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    private void selectDeviceAndUpload(final Device uploadDevice,
                                       final MediaActionViewController actionController) {
        // Only MediaItems are collected by persistent ID; groups in the selection are skipped.
        final Set<MediaEntity> copy = actionController.selection.getItems();
        final List<String> itemIDs = new ArrayList<String>();

        for (MediaEntity mediaEntity : copy) {
            if (mediaEntity instanceof MediaItem) {
                itemIDs.add(mediaEntity.getPersistentId());
            }
        }

        ((Home) App.getInstance().getCurrentActivity()).runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Runs once the Home activity is ready, passing 2 to runWhenReady, so the current
                // activity must be a Home.
                final MediaQuery mixDownloadQuery = MediaQuery.forIds(itemIDs);
                mixDownloadQuery.setResolveItems(true);
                MediaLibrary.getInstance().runQueryAsync(mixDownloadQuery, new MediaQueryListener<MediaItem>() {

                    @Override
                    public void mediaLibraryDidFinishQuery(MediaLibrary library,
                                                           MediaQuery query, MediaQueryResult<MediaItem> result, Exception e) {
                        Selection copySelection = new Selection();
                        for (MediaItem mediaItem : result) {
                            // Items with bit 8 set are skipped; a mask of 0x9 is dropped (0x9 & 8
                            // is 8) while 0x1 is kept.
                            if ((mediaItem.getDeviceMask() & 8) == 0) {
                                copySelection.add(mediaItem);
                            }
                        }
                        // Nothing uploads when every item is filtered out, and no alert is shown.
                        if (!copySelection.isEmpty()) {
                            uploadOrPurchase(copySelection, uploadDevice, actionController);
                        }
                    }
                });
            }
        }, 2);
    }

    public void handleEightAction(Object data) {
        // Ignores data and only reports the start and end of action 8 to the listener.
        beginAction(8);
        finishAction(8);
    }

    /**
     * Shows the publish dialog for a story unless the given item shows it was already published.
     *
     * @param realTimesGroup RealTimesGroup item which is being published
     * @param mediaItem published item of the story, or null
     * @param entityName Name of realTimesGroup, which is used while showing the dialog
     */

    private void publishIfNeeded(final RealTimesGroup realTimesGroup,
                                 final MediaItem mediaItem, final String entityName) {
        // if already published, we don't need to publish again.
        if ((mediaItem != null ? mediaItem.getSourceItem() : null) == null) {
            // The dialog opens when there is no published item or that item has no source item;
            // otherwise only a toast says the story was already published.
            final StoryPublishDialog publishDialog = new StoryPublishDialog();
            publishDialog.setMessage(R.string.rt_preparing_for_publishing);
            publishDialog.setTitle(entityName);
            publishDialog.setPublishSettings(AppConfiguration.getInstance().getPublishSettings());
            publishDialog.publish(realTimesGroup, false,
                    new StoryPublishTask.PublishListener() {

                        @Override
                        public void onPublishFinished(StoryPublishTask task,
                                                      List<MediaItem> uploadedItems,
                                                      List<RealTimesGroup> expandedRealTimesGroups,
                                                      final Throwable uploadError,
                                                      final boolean wasCancelled) {
                            // A clean publish only clears the premium flag and returns, so the
                            // listener hears nothing more.
                            if (!wasCancelled && uploadError == null) {
                                if (realTimesGroup.isPremium()) {
                                    realTimesGroup.setPremium(false);
                                }
                                return;
                            }
                            // notify completion
                            notifyPresentationComplete(31, wasCancelled);
                        }

                    }, this);

        } else {
            String message = getAppResources().getString(R.string.actionmanager_rt_already_published, entityName);
            Toaster.getInstance().show(message);
        }

        // Runs right after publish is called, so a failed publish can produce a second
        // presentation-complete callback for 31 later.
        finishAction(31);
    }

    private void notifyPresentationComplete(
            int action, boolean wasCancelled) {
        // Every presentation-complete callback passes through here, including those from
        // finishAction.
        if (listener != null) {

            listener.mediaActionViewControllerPresentationDidComplete(this, action, wasCancelled);
        }
    }

    private void publishStory(RealTimesGroup story) {
        // Marks the start of action 31; publishIfNeeded then looks for the story's item on device
        // 32779.
        beginAction(31);
        publishIfNeeded(story, story.queryMediaItemForDevice(32779), story.getTitle());
    }


    public void openSubtitlePicker() {
        beginAction(27);
        final SubtitleChooser dialog = new SubtitleChooser();
        dialog.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                // On confirm a chosen subtitle is applied, and the dialog's list and options are
                // saved even when none was chosen; finishAction runs for any result.
                if (result == 1) {
                    Subtitle subtitle = dialog.getSelectedSubtitle();
                    if (subtitle != null) {
                        SubtitlesManager.getInstance().chooseSubtitles(subtitle);
                    }
                    SubtitlesManager.getInstance().updateSubtitleList(dialog.getSubtitleList(), dialog.getSubtitleOptions());
                }
                finishAction(27);
            }
        });
    }

    public void chooseSubtitle(Subtitle subtitle) {
        beginAction(26);
        // Applies the subtitle with no dialog.
        SubtitlesManager.getInstance().chooseSubtitles(subtitle);

        finishAction(26);
    }

    /**
     * Notifies the listener that the action is about to be performed.
     */
    private void beginAction(int action) {
        if (listener != null) {

            listener.mediaActionViewControllerWillPerformAction(this, action);
        }
    }

    /**
     * Notifies the listener that the presentation of the action has completed.
     */
    private void finishAction(int action) {
        // wasCancelled is always false here; only the publish path reports a real cancellation.
        notifyPresentationComplete(action, false);
    }


    private void updateActionSet(ActionSet actionSet) {

        // With no set given, the union of every selected entity's own actions is used, minus 9
        // when device transfer is not supported; a given set is copied, never shared.
        if (actionSet == null) { // try to create automatically
            this.actionSet = new ActionSet();
            Set<MediaEntity> entities = selection.getItems(); // Actual selection.
            for (MediaEntity mediaEntity : entities) {
                this.actionSet.addAll(ActionSet.forEntity(mediaEntity));
            }
            if (!UIUtils.isDeviceTransferSupported()) {
                this.actionSet.remove(9);
            }
        } else {
            this.actionSet = new ActionSet(actionSet);
        }

        // Lite mode removes a fixed list of thirteen action numbers whichever way the set was
        // built.
        if (AppSettings.getInstance().isLiteMode()) {
            this.actionSet.remove(23);
            this.actionSet.remove(12);
            this.actionSet.remove(6);
            this.actionSet.remove(22);
            this.actionSet.remove(7);
            this.actionSet.remove(8);
            this.actionSet.remove(9);
            this.actionSet.remove(20);
            this.actionSet.remove(18);
            this.actionSet.remove(1);
            this.actionSet.remove(2);
            this.actionSet.remove(4);
            this.actionSet.remove(17);
        }

        // 18 is also removed when add-to-album is off, even outside lite mode.
        if (!AppConfiguration.getInstance().isAddToAlbumEnabled()) {
            this.actionSet.remove(18);
        }
    }

    private void reportRemovedFromShare(final List<MediaRecord> successfulEntities,
                                        final List<MediaRecord> cancelledEntities, final List<MediaRecord> failedEntities,
                                        final List<Exception> errors) {

        Resources res = getAppResources();

        // Any failure shows an alert and the successes go unreported; the title comes from the
        // first item or first group seen and is used only when one kind failed, once.
        if (failedEntities.size() > 0) {
            int itemsDeleted = 0;
            int groupsDeleted = 0;
            String title = null;

            for (MediaRecord me : failedEntities) {

                if (me instanceof MediaItem) {

                    MediaItem mi = (MediaItem) me;

                    ++itemsDeleted;

                    if (itemsDeleted == 1)
                        title = mi.getTitle();

                } else if (me instanceof MediaItemGroup) {

                    MediaItemGroup mi = (MediaItemGroup) me;

                    ++groupsDeleted;

                    if (groupsDeleted == 1)
                        title = mi.getTitle();
                }
            }

            String message = null;

            // Only items: one gives a titled message, more give a count; only groups works the
            // same way; a mix of 2 items and 1 group reports a total of 3.
            if (groupsDeleted == 0) {

                if (itemsDeleted == 1)
                    message = res.getString(R.string.actionmanager_error_videoremovedfromshare,
                            title);
                else
                    message = res.getString(R.string.actionmanager_error_videosremovedfromshare,
                            itemsDeleted);

            } else if (itemsDeleted == 0) {

                if (groupsDeleted == 1)
                    message = res.getString(R.string.actionmanager_error_albumremovedfromshare,
                            title);
                else
                    message = res.getString(R.string.actionmanager_error_albumsremovedfromshare,
                            groupsDeleted);

            } else {

                int totalDeleted = itemsDeleted + groupsDeleted;
                message = res.getString(R.string.actionmanager_error_itemsremovedfromshare,
                        totalDeleted);

            }

            AlertPresenter.showAlert(R.string.actionmanager_errortitle_removed_from_share, message,
                    R.string.dialog_button_ok, null);

        } else {

            int itemsDeleted = 0;
            int groupsDeleted = 0;
            int sharedDeleted = 0;
            String title = null;

            // Items with flag bit 0x10000 are counted apart as shared; the single-item message
            // carries no title, so only a single group's title is shown.
            for (MediaRecord me : successfulEntities) {
                if (me instanceof MediaItem) {

                    MediaItem mi = (MediaItem) me;
                    if ((mi.getFlags() & 0x10000) != 0) {
                        ++sharedDeleted;
                    } else {
                        ++itemsDeleted;
                    }

                    if (itemsDeleted == 1 || sharedDeleted == 1)
                        title = mi.getFileName();

                } else if (me instanceof MediaItemGroup) {

                    MediaItemGroup mi = (MediaItemGroup) me;

                    ++groupsDeleted;

                    if (groupsDeleted == 1)
                        title = mi.getTitle();
                }
            }

            String message = null;

            // Nothing is toasted when no success is recorded.
            if (itemsDeleted > 0 || sharedDeleted > 0 || groupsDeleted > 0) {

                if (groupsDeleted == 0) {

                    if (itemsDeleted == 1 && sharedDeleted == 0 || (sharedDeleted == 1
                            && itemsDeleted == 0))
                        message = res
                                .getString(R.string.actionmanager_videoorphotoremovedfromshare);
                    else
                        message = res.getString(R.string.actionmanager_itemsremovedfromshare,
                                itemsDeleted + sharedDeleted);

                } else if (itemsDeleted == 0 && sharedDeleted == 0) {

                    if (groupsDeleted == 1)
                        message = res.getString(R.string.actionmanager_albumremovedfromshare, title);
                    else
                        message = res.getString(R.string.actionmanager_albumsremovedfromshare,
                                groupsDeleted);

                } else {

                    int totalDeleted = itemsDeleted + sharedDeleted + groupsDeleted;
                    message = res.getString(R.string.actionmanager_itemsremovedfromshare,
                            totalDeleted);

                }

                Toaster.getInstance().show(message);

            }
        }
    }

    private void reportRenameError(final List<MediaRecord> successfulEntities,
                                   final List<MediaRecord> cancelledEntities, final List<MediaRecord> failedEntities,
                                   final List<Exception> errors) {

        Resources res = getAppResources();
        // One alert per failed record; a record that is neither a group nor an item passes a null
        // title to the format.
        for (MediaRecord me : failedEntities) {
            MediaEntity actionEntity = null;
            if (me instanceof MediaItemGroup) {
                actionEntity = (MediaItemGroup) me;
            } else {
                if (me instanceof MediaItem) {
                    actionEntity = (MediaItem) me;
                }
            }
            String message = res.getString(R.string.actionmanager_error_rename,
                    actionEntity != null ? actionEntity.getTitle() : null);

            AlertPresenter.showAlert(R.string.actionmanager_errortitle_rename, message,
                    R.string.dialog_button_ok, null);

        }
    }

    private void reportDeleted(List<MediaRecord> successfulEntities,
                               List<MediaRecord> cancelledEntities, List<MediaRecord> failedEntities,
                               List<Exception> errors) {
        Resources res = getAppResources();

        // While a mixed delete is pending, failures are not alerted and the success branch runs
        // instead.
        if (failedEntities.size() > 0 && !hasPartialSelection) {

            int itemsDeleted = 0;
            int groupsDeleted = 0;
            String title = null;

            for (MediaRecord me : failedEntities) {

                if (me instanceof MediaItem) {

                    MediaItem mi = (MediaItem) me;

                    ++itemsDeleted;

                    if (itemsDeleted == 1)
                        title = mi.getTitle();

                } else if (me instanceof MediaItemGroup) {

                    MediaItemGroup mi = (MediaItemGroup) me;

                    ++groupsDeleted;

                    if (groupsDeleted == 1)
                        title = mi.getTitle();
                }
            }

            String message = null;

            if (groupsDeleted == 0) {

                // A single failed item with an empty title uses the unknown-title message rather
                // than formatting an empty name.
                if (itemsDeleted == 1)
                    message = IMPUtil.isNotEmpty(title) ? res
                            .getString(R.string.actionmanager_error_videodeleted, title) : res
                            .getString(R.string.actionmanager_error_videodeleted_unknown_title);
                else
                    message = res.getString(R.string.actionmanager_error_videosdeleted,
                            itemsDeleted);

            } else if (itemsDeleted == 0) {

                if (groupsDeleted == 1)
                    message = res.getString(R.string.actionmanager_error_albumdeleted, title);
                else
                    message = res.getString(R.string.actionmanager_error_albumsdeleted,
                            groupsDeleted);

            } else {

                int totalDeleted = itemsDeleted + groupsDeleted;
                message = res.getString(R.string.actionmanager_error_itemsdeleted, totalDeleted);

            }

            AlertPresenter.showAlert(R.string.actionmanager_errortitle_delete,

                    message, R.string.dialog_button_ok, null);

        } else {

            int itemsDeleted = 0;
            int groupsDeleted = 0;
            int sharedDeleted = 0;
            String title = null;

            // Same counting as reportRemovedFromShare: items with flag bit 0x10000 are counted
            // apart, and one group's title is shown only for a single-group delete.
            for (MediaRecord me : successfulEntities) {
                if (me instanceof MediaItem) {

                    MediaItem mi = (MediaItem) me;
                    if ((mi.getFlags() & 0x10000) != 0) {
                        ++sharedDeleted;
                    } else {
                        ++itemsDeleted;
                    }

                    if (itemsDeleted == 1 || sharedDeleted == 1)
                        title = mi.getFileName();

                } else if (me instanceof MediaItemGroup) {

                    MediaItemGroup mi = (MediaItemGroup) me;

                    ++groupsDeleted;

                    if (groupsDeleted == 1)
                        title = mi.getTitle();
                }
            }

            String message = null;

            // A delete with no successes shows nothing.
            if (itemsDeleted > 0 || sharedDeleted > 0 || groupsDeleted > 0) {

                if (groupsDeleted == 0) {

                    if (itemsDeleted == 1 && sharedDeleted == 0 || (sharedDeleted == 1
                            && itemsDeleted == 0))
                        message = getAppResources()
                                .getString(R.string.actionmanager_videoorphotodeleted);
                    else
                        message = getAppResources().getString(R.string.actionmanager_itemsdeleted,
                                itemsDeleted + sharedDeleted);

                } else if (itemsDeleted == 0 && sharedDeleted == 0) {

                    if (groupsDeleted == 1)
                        message = getAppResources()
                                .getString(R.string.actionmanager_albumdeleted, title);
                    else
                        message = getAppResources().getString(R.string.actionmanager_albumsdeleted,
                                groupsDeleted);

                } else {

                    int totalDeleted = itemsDeleted + sharedDeleted + groupsDeleted;
                    message = getAppResources().getString(R.string.actionmanager_itemsdeleted,
                            totalDeleted);

                }

                Toaster.getInstance().show(message);

            }
        }
    }

    private void reportAddResult(final String albumID, final List<MediaRecord> successfulEntities,
                                 final List<MediaRecord> cancelledEntities, final List<MediaRecord> failedEntities,
                                 final List<Exception> errors) {
        Resources res = getAppResources();

        if (failedEntities.size() > 0) {

            int videosBlocked = 0;
            int groupsBlocked = 0;
            String title = null;

            for (MediaRecord me : failedEntities) {

                if (me instanceof MediaItem) {
                    MediaItem mi = (MediaItem) me;
                    Transfer transfer = TransferQueue.getInstance()
                            .getTransfer(mi);

                    // && binds tighter than ||: an item counts as blocked when it has no transfer,
                    // or when its transfer has flag 0x10 and is not in state 1. A flagged transfer
                    // in state 1 is not blocked.
                    if (transfer == null || (transfer.getFlags() & 0x10) != 0
                            && transfer.getState() != 1) {
                        ++videosBlocked;
                    }

                    if (videosBlocked == 1) {
                        title = mi.getTitle();
                    }

                } else if (me instanceof MediaItemGroup) {

                    MediaItemGroup mi = (MediaItemGroup) me;

                    // Every failed group counts as blocked.
                    ++groupsBlocked;

                    if (groupsBlocked == 1)
                        title = mi.getTitle();
                }
            }

            int blocked = videosBlocked + groupsBlocked;

            // When no failure counts as blocked, the method returns without any message.
            if (blocked == 0)
                return;

            String message = null;

            // The specific message applies only when exactly one error came back and it is a
            // DeviceException of type 7040500; otherwise the default text below is used.
            if (errors != null && errors.size() == 1) {
                Exception exception = errors.get(0);
                if (exception instanceof DeviceException
                        && ((DeviceException) exception)
                        .getMessageType() == 7040500) {

                    if (blocked == 1) {
                        message = res.getString(R.string.actionmanager_error_item_cannot_be_added,
                                title, albumID);
                    } else {
                        // The count passed for several blocked entries is videosBlocked, not the
                        // total including groups.
                        message = res.getString(R.string.actionmanager_error_items_cannot_be_added,
                                videosBlocked, albumID);
                    }
                }
            }
            // Default error message
            if (message == null) {
                if (blocked == 1)
                    message = res.getString(R.string.actionmanager_error_itemadded, title, albumID);
                else
                    message = res.getString(R.string.actionmanager_error_itemsadded, videosBlocked,
                            albumID);
            }

            // While the toaster is active, a short add-to-album message replaces the built one and
            // is shown only if the toaster can take it; otherwise an alert shows the full message.
            if (Toaster.getInstance().isActive()) {
                if (Toaster.getInstance().canShowMessage()) {
                    message = res.getString(R.string.actionmanager_error_add_to_album, albumID);
                    Toaster.getInstance().showMessage(message);
                }
            } else {
                AlertPresenter.showAlert(R.string.actionmanager_errortitle_itemadd,
                        message, R.string.dialog_button_ok, null);
            }

        } else {
            int photosAdded = 0;
            int videosAdded = 0;
            int groupsAdded = 0;

            for (MediaRecord me : successfulEntities) {
                if (me instanceof MediaItem) {

                    MediaItem mi = (MediaItem) me;
                    // Items with flag bit 0x10000 are counted as videos, all others as photos;
                    // both counts feed the same messages.
                    if ((mi.getFlags() & 0x10000) != 0) {
                        ++videosAdded;
                    } else {
                        ++photosAdded;
                    }

                    if (photosAdded == 1 || videosAdded == 1)
                        mi.getFileName();
                } else if (me instanceof MediaItemGroup) {

                    ++groupsAdded;
                }
            }

            if (photosAdded > 0 || videosAdded > 0 || groupsAdded > 0) {
                String message = null;
                if (groupsAdded == 0) {
                    if (photosAdded == 1 && videosAdded == 0 || (videosAdded == 1
                            && photosAdded == 0))
                        message = getAppResources().getString(
                                R.string.actionmanager_videoorphotoadded);
                    else
                        message = getAppResources().getString(R.string.actionmanager_itemsadded,
                                photosAdded + videosAdded);

                } else {
                    // With any group added, one combined total is reported: 1 uses the singular
                    // text, 2 or more the plural.
                    int totalItemAdded = photosAdded + videosAdded + groupsAdded;
                    if (totalItemAdded == 1)
                        message = res.getString(R.string.actionmanager_itemadded, totalItemAdded);
                    else
                        message = res.getString(R.string.actionmanager_itemsadded, totalItemAdded);
                }

                Toaster.getInstance().show(message);
            }
        }
    }

    private void reportCreateAlbumResult(final List<MediaRecord> successfulEntities,
                                         final List<MediaRecord> cancelledEntities, final List<MediaRecord> failedEntities,
                                         final List<Exception> errors) {
        // notify user of success
        for (MediaRecord me : successfulEntities) {
            // Only the first group among the successes gets a created toast; the loop stops there.
            if (me instanceof MediaItemGroup) {

                Resources res = getAppResources();
                MediaItemGroup mi = (MediaItemGroup) me;
                String message = res.getString(R.string.actionmanager_albumcreated, mi.getTitle());
                Toaster.getInstance().show(message);
                break;
            }
        }

        // report errors to user
        if (successfulEntities.size() == 0 && cancelledEntities.size() == 0
                && failedEntities.size() == 0 && errors.size() == 1) {
            Exception e = errors.get(0);
            String m = e.getMessage();

            if (m != null && m.length() != 0) {
                AlertPresenter.showAlert(R.string.dovc_action_create_album, m,
                        R.string.dialog_button_ok, null);
            }
        } else {
            for (Exception e : errors) {
                String m = e.getMessage();

                if (m == null || m.length() == 0)
                    continue;

                if (e instanceof DeviceException) {
                    DeviceException de = (DeviceException) e;

                    if (de.getMessageType() == 7) {
                        continue;
                    }
                }

                Toaster.getInstance().show(m);
            }
        }
    }

    // Show storage full message
    private void showStorageFullMessage(String username, long storageRequired) {
        Resources res = getAppResources();
        // username is used as the device key here, so it must name a known device.
        Device d = DeviceManager.getInstance().getDevice(username);
        // Type 8 devices get cloud messages; in non-lite mode a fixed confirm dialog is shown, and
        // the formatted byte count is used only in lite mode.
        if (d.getType() == 8) {
            String amount = UIUtils.formatBytes(storageRequired);
            String message = res.getString(R.string.actionmanager_more_cloud_space_needed_text,
                    amount);

            if (!AppSettings.getInstance().isLiteMode()) {
                AlertPresenter.showConfirm(R.string.insuficient_storage_popup_title,
                        R.string.insuficient_storage_popup_msg, R.string.coachmark_got_it_caps,
                        null);
            } else {
                AlertPresenter.showAlert(R.string.actionmanager_coud_storage_full_title, message,
                        R.string.dialog_button_ok, null);
            }

        } else {

            String message = res.getString(R.string.actionmanager_remote_device_full_text,
                    UIUtils.formatBytes(storageRequired));

            AlertPresenter.showAlert(R.string.actionmanager_remote_device_full_title, message,
                    R.string.dialog_button_ok, null);
        }
    }

    private void showLocalStorageFull(long goodByteCount) {
        Resources res = getAppResources();
        // The needed byte count is formatted for display in the alert text.
        String message = res.getString(R.string.actionmanager_local_storage_full_text,
                UIUtils.formatBytes(goodByteCount));
        AlertPresenter.showAlert(R.string.actionmanager_local_storage_full_title, message,
                R.string.dialog_button_ok, null);
    }

    private void beginStoryEdit() {
        // No finishAction follows; completion comes through onStoryActionResult, where the saved
        // toast is forced on by the next line.
        beginAction(37);
        RealTimesGroup story = (RealTimesGroup) selection.first();
        setShowFeedback(true);
        shareRealTimes(story);
    }

    private void shareRealTimes(RealTimesGroup story) {
        final RealTimesGroup finalRealTimesGroup = story;
        final String title = story.getTitle();
        AsyncTask<Void, Void, MediaRecord> task = new AsyncTask<Void, Void, MediaRecord>() {

            @Override
            protected MediaRecord doInBackground(Void... params) {
                // A story with no items skips the title query and is duplicated directly.
                if (IMPUtil.isEmpty(finalRealTimesGroup.getItems())) {
                    return null;
                } else {
                    MediaQuery realtimesQuery = MediaQuery.forTitle(title, finalRealTimesGroup.getGroupType());
                    MediaQueryResult<MediaEntity> result = MediaLibrary.getInstance().runQuery(realtimesQuery);
                    // The first library entity with the same title and group type counts as an
                    // existing copy; null means none was found.
                    return (MediaRecord) result.getFirst();
                }
            }

            @Override
            protected void onPostExecute(final MediaRecord sharedRecord) {
                if (sharedRecord != null) {
                    // story already exists, share it as well
                    ActionManager.getInstance().duplicateStory(finalRealTimesGroup, title, new ActionManager.StoryActionListener() {
                        @Override
                        public void onStoryActionResult(RealTimesGroup old, RealTimesGroup story,
                                                        Exception error) {
                            if (story != null && error == null) {
                                List<MediaEntity> sharedEntities = new ArrayList<>(1);
                                sharedEntities.add((MediaEntity) sharedRecord);
                                ActionManager.getInstance().deleteEntitiesInBackground(sharedEntities, MediaActionViewController.this.getDevices(),
                                        null);

                            }
                            // Forwarded for success and failure alike, so handleShareResult
                            // decides the feedback.
                            MediaActionViewController.this.onStoryActionResult(old, story, error);
                        }
                    });
                } else {
                    ActionManager.getInstance().duplicateStory(finalRealTimesGroup, title, MediaActionViewController.this);
                }
            }
        };

        task.execute();
    }

    public void saveItems(List<MediaItem> items) {
        beginAction(36);

        final RealTimesGroup finalRealTimesGroup = ((RealTimesGroup) selection.first());
        // The version is copied from the descriptor and the story marked modified on the calling
        // thread before the background save starts.
        finalRealTimesGroup.setVersion(finalRealTimesGroup.getDescriptor().getVersion());
        finalRealTimesGroup.markModified();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private boolean saveFailed;

            @Override
            protected Void doInBackground(Void... params) {
                List<RealTimesGroup> mediaRecords = new ArrayList<>();
                mediaRecords.add(finalRealTimesGroup);
                try {
                    List<MediaItem> mediaItems = finalRealTimesGroup.getItems();
                    List<MediaItem> clone = new ArrayList<>(mediaItems);
                    // Replaces the story's item list in place: [virtual V1 with original O1,
                    // virtual V2 with only source S2, plain P3] becomes [O1, S2, P3]. Virtual
                    // items are cast to EditableMediaItem.
                    mediaItems.clear();
                    for (MediaItem item : clone) {
                        if (item.isVirtual()) {
                            EditableMediaItem virtualItem = (EditableMediaItem) item;
                            MediaItem original = virtualItem.getOriginalItem();
                            if (original != null) {
                                mediaItems.add(original);
                            } else {
                                mediaItems.add(virtualItem.getSourceItem());
                            }
                        } else {
                            mediaItems.add(item);
                        }
                    }
                    // Saves the one story through the library with fixed arguments; an
                    // AbortedException marks the save as failed.
                    MediaLibrary.getInstance().reconcileChangesForStories(mediaRecords, null, 8, 64,
                            4, null);
                } catch (AbortedException e) {
                    // A failed save is logged, and onPostExecute then skips completion and the
                    // saved message.
                    saveFailed = true;
                    Logger.log("RP-RealTimes", "RealTimes save failed.", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A failed save shows no toast and calls no listener method.
                if (saveFailed) {
                    return;
                }
                if (listener != null) {
                    listener.mediaActionViewControllerActionDidComplete(MediaActionViewController.this, 36, finalRealTimesGroup);
                }
                if (showFeedback) {
                    Toaster.getInstance().show(AppConfiguration.getInstance().getSavedMessage());
                }
            }
        };

        task.execute();

        // Runs right after the task is started, so the listener hears the presentation end for 36
        // before the save completes.
        finishAction(36);
    }

    public List<Device> getDevices() {
        // May be null when the controller was built without a device list.
        return devices;
    }

    public void showActions() {
        // Opens the action menu for the current selection; the listener is not notified.
        new ActionMenu(selection, App.getInstance()).show();
    }

    private void showAlbumPicker(final Selection selection) {
        beginAction(18);
        final AlbumChooserViewController chooserDialog = new AlbumChooserViewController();
        chooserDialog.setSelection(selection);
        chooserDialog.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                            int result) {
                // On confirm, either a new collection is created, with collectionGroup's ID as
                // parent when present, or the items are added to the chosen album; both report to
                // onActionResult. Other results end with finishAction(18).
                if (result == 1) {
                    String selectedAlbum = null;
                    if(collectionGroup != null) {
                        selectedAlbum = collectionGroup.getGlobalId();
                    }
                    if (chooserDialog.getNewAlbumRequested()) {
                        ActionManager.getInstance().createCollection(chooserDialog.getSelection(),
                                chooserDialog.getAlbumName(), selectedAlbum, null,
                                false, MediaActionViewController.this);
                    } else {
                        MediaEntity item = chooserDialog.getSelectedAlbum();
                        ActionManager.getInstance().addToCollection(chooserDialog.getSelection(),
                                item.getGlobalId(), item.getTitle(),
                                false, MediaActionViewController.this);
                    }
                } else {
                    finishAction(18);
                }
            }
        });
    }

    private void showRemoveDialog(List<MediaEntity> entities) {
        // show delete options
        final Selection actionSelection = new Selection(entities);
        // devices must be non-null for this copy.
        final List<Device> actionDevices = new ArrayList<Device>(devices);
        final Set<MediaEntity> selectedItems = actionSelection.getItems();
        final RemoveOptionsDialog dialog = new RemoveOptionsDialog();

        dialog.setEntities(selectedItems);

        ViewController.PresentationCompletionHandler handler = new ViewController.PresentationCompletionHandler() {

            private void removeEntities() {
                beginAction(5);
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                // Option 1 is always sent here; beginAction(5) runs only after the user confirms.
                extraData.put("delete_option", 1);
                actionManager.deleteFromDevices(actionSelection, actionDevices, extraData,
                        MediaActionViewController.this);
            }

            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                if (result == 1) {
                    removeEntities();
                }
            }
        }
                ;

        dialog.showModal(handler);
    }

    private void confirmDeleteEntities(List<MediaEntity> entities) {
        // create use warning
        final List<MediaEntity> finalEntity = entities;
        Resources res = App.getInstance().getResources();
        int title;
        String message;

        // One entity picks a collage, stickered-photo or story wording, with its title when it has
        // one; several entities get the plural story wording.
        if (entities.size() == 1) {
            // The single entity must be a MediaContainer.
            MediaContainer container = (MediaContainer) entities.get(0);
            String name = container.getTitle();
            boolean hasName = IMPUtil.isNotEmpty(name);
            if (container.isCollage()) {
                title = R.string.delete_collage;
                message = hasName ? res.getString(R.string.delete_saved_collage_with_title, name)
                        : res.getString(R.string.delete_saved_collage);
            } else if (container.isStickeredPhoto()) {
                title = R.string.delete_photo;
                message = hasName ? res.getString(R.string.delete_saved_stickered_photo_with_title,
                        name) : res.getString(R.string.delete_saved_stickered_photo);
            } else {
                title = R.string.delete_story;
                message = hasName ? res.getString(R.string.delete_saved_story_with_title, name)
                        : res.getString(R.string.delete_saved_story);
            }
        } else {
            title = R.string.delete_stories;
            message = res.getString(R.string.delete_saved_stories);
        }

        AlertPresenter.showConfirm(title, message, R.string.action_delete, R.string.cancel,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(
                            final ViewController viewController, final int result) {
                        // if confirmed, delete all entities
                        if (result == 1) {
                            ActionManager actionManager = ActionManager.getInstance();
                            // Runs only on confirmation and reports to this controller's
                            // onActionResult; no beginAction is sent.
                            actionManager.deleteEntitiesInBackground(finalEntity, getDevices(), MediaActionViewController.this);
                        }
                    }
                });
    }

    private void applyToEntities(final Set<MediaEntity> entities, final boolean singleItem, final String value, final Runnable completionCallback) {
        // Resets both counters, so a new batch started before the previous one finishes replaces
        // its count.
        expectedCount = 0;
        completedCount = 0;
        ArrayList<MediaEntity> mediaEntities = new ArrayList<>();
        int selectedItems = entities.size();
        for (MediaEntity selectedEntity : entities) {
            // groups are only included for a single selection or when single items are requested
            if (selectedItems == 1 || !(selectedEntity instanceof MediaItemGroup) || singleItem) {
                if (selectedEntity.isVirtual()) {
                    // Virtual entities are replaced by those cloud items whose device exists and
                    // supports them.
                    for (MediaItem mediaItem : ((EditableMediaItem) selectedEntity).getCloudItems()) {
                        Device device = mediaItem.getDevice();
                        if (device != null && device.supportsItem(mediaItem)) {
                            mediaEntities.add(mediaItem);
                        }
                    }
                } else {
                    mediaEntities.add(selectedEntity);
                }
            }
        }

        expectedCount = mediaEntities.size();
        for (MediaEntity mediaEntity : mediaEntities) {
            ActionManager.getInstance().renameEntity(mediaEntity, value, new ActionManager.ActionResultListener() {

                @Override
                public void onActionResult(ActionManager actionManager, int action,
                                           String username, List<MediaRecord> successfulEntities,
                                           List<MediaRecord> cancelledEntities,
                                           List<MediaRecord> failedEntities,
                                           List<Exception> errors) {
                    // Each rename result is handed to the main thread before counting, so
                    // runWhenDone always runs there.
                    App.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            runWhenDone(completionCallback);
                        }
                    });
                }
            });
        }

        // With nothing to rename, the completion is counted at once, and since 1 is not 0 it does
        // not run.
        if (expectedCount == 0) {
            runWhenDone(completionCallback);
        }

    }

    private void runWhenDone(Runnable completionCallback) {
        // A null callback never advances the count.
        if (completionCallback != null) {
            ++completedCount;
            // The callback fires exactly when the count reaches expectedCount: with 3 renames, on
            // the third result.
            if (expectedCount == completedCount) {
                completionCallback.run();
            }
        }
    }

    private void notifyActionComplete(int action) {
        notifyActionCompleteWithData(action, null);
    }

    /**
     * Public so other code can report a result for any action number through the same listener.
     */
    public void notifyActionCompleteWithData(int action, Object data) {
        if (listener != null) {
            listener.mediaActionViewControllerActionDidComplete(this, action, data);
        }
    }

    private void startCollectionAction() {
        // Only notifies the listener that action 35 will run; nothing else happens here.
        beginAction(35);
    }

    private MediaPresentationInfo getPresentationInfo() {
        List<MediaEntity> list = new ArrayList<>(selection.getItems());
        // The selection must not be empty; list.get(0) throws on an empty list.
        return MediaPresentationInfo.getPresentationInfoForEntities(list.get(0), null);
    }

    private Resources getAppResources() {
        return App.getInstance().getResources();
    }

    private void showPurchaseModal() {
        PurchaseModal dialog = new PurchaseModal();
        // Shown with a null completion handler, so its result is not reported.
        dialog.showModal(null);
    }

    public void shareWithCoVi(final CoViCallback callback) {
        // Runs on a new thread; the network check and the dialog both start from it.
        new Thread(() -> {
            if (NetworkManager.getInstance().isConnected()) {
                beginAction(4);
                final CoViShareDialog dialog = new CoViShareDialog();
                dialog.setMedia(coviMedia);
                dialog.showModal((viewController, result) -> {
                    // finishAction(4) runs for any result; only result 1 sends the share and
                    // records the event.
                    finishAction(4);
                    if (result == 1) {
                        shareToCoVi(dialog.getMedia(), dialog.getMessage(), callback);
                        EventTracker.getInstance().trackCoViShare();
                    }
                });
            } else {
                // Offline, only an alert is shown, with no beginAction.
                AlertPresenter.showAlert(R.string.covi_no_internet_warning_title, R.string.covi_no_internet_warning_message,
                        R.string.coach_mark_got_it, null);
            }
        }).start();
    }

    private void shareToCoVi(Person media, String message, CoViCallback callback) {
        // The message entered in the dialog is passed to updatePersonName together with the person
        // and callback.
        CoViManager.getInstance().updatePersonName(media, message, callback);
    }
}
