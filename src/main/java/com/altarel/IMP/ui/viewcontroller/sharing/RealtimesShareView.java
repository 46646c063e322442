/*
 * Shows a sharing panel where the user picks recipients for a set of media entities and sends the
 * share, with its layout inflated lazily on the first measure or layout pass. Recent and cloud
 * share participants are loaded in the background and turned into recipient entries. These feed
 * both the recent list and the chip field's suggestions. Chosen recipients live in a map keyed by
 * destination, which the chip field's delegate callbacks keep current. A share click refreshes the
 * participants first and then sends: e-mail recipients and RealTimes users go through
 * ShareParticipantsAction, and other phone recipients go by SMS. Keyboard-visibility and
 * media-library notifications drive the panel's visibility and reloads, and configure must be
 * called before the view is first measured or laid out.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.ex.chips.BaseRecipientAdapter;
import android.ex.chips.ContactsRecipientEditTextView;
import android.ex.chips.RecipientEntry;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigurationManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudContactMatcher;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.DynamicGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.sms.SmsSender;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareParticipantsAction;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.NotificationCenter;
import com.altarel.IMP.ui.application.PermissionCallbacks;
import com.altarel.IMP.ui.view.FocusRequestDelegate;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.RPEditText;
import com.altarel.IMP.ui.view.ShareRecipientEditTextView;
import com.altarel.IMP.ui.view.SpacingItemDecoration;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ShareParticipantStore;
import com.altarel.IMP.ui.viewcontroller.popover.SignInPopover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.EventTracker2;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationObserver;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class RealtimesShareView extends ViewGroup implements ContactsRecipientEditTextView.Delegate,
        View.OnClickListener, FocusRequestDelegate, NotificationObserver {

    /**
     * Notified by updateShareButton only when the selection flips between empty and non-empty, not
     * on every added or removed recipient.
     */
    public interface SelectionListener {
        void onSelectionChanged(boolean hasSelected);
    }

    private LayoutInflater inflater;
    private Context context;
    private ViewGroup contentView;
    /**
     * Set by ensureInflated just before bindViews runs, so onMeasure and onLayout inflate only
     * once.
     */
    private boolean inflated;

    /**
     * 0 limits recent and cloud recipients to those with an e-mail address and picks the e-mail
     * hint; any other value admits phone recipients too, and 1 picks the all-contacts hint.
     */
    private int shareMode;
    private SelectionListener selectionListener;
    private int hintResId;

    /**
     * Run by the cancel button when the keyboard is hidden.
     */
    private Runnable shareAction;
    /**
     * Run once by sendToParticipants and then cleared, so a later send does not run it again.
     */
    private Runnable completionAction;
    /**
     * The caller's listener; a wrapper in sendToParticipants forwards the result of the non-SMS
     * share to it.
     */
    private ActionManager.ActionCompletionListener actionCallback;

    private View cancelButton;
    private TextView shareButton;
    private TextView doneButton;

    private View recentInfoText;
    private RecyclerView recentList;
    private ImageButton addContactsButton;

    private View kddiAddContacts;

    private RPEditText messageEditText;
    private ViewGroup recentFrame;
    private ViewGroup contactsFrame;
    private ViewGroup messageFrame;

    private ShareRecipientEditTextView receiverEntry;

    private FadingProgressBar progressView;

    /**
     * Suggestion source for the chip field; its recent list is the full, non-deduplicated
     * recipient list built by loadRecentRecipients.
     */
    private RecentRecipientAdapter recipientAdapter;
    private ParticipantAdapter adapter;
    /**
     * Keyed by destination, so two entries with the same address count as one selection and the
     * later one replaces the earlier.
     */
    private HashMap<String, RecipientEntry> selectedRecipients;
    /**
     * Backs the recent list rows; holds only recent participants, deduplicated by RealTimes user
     * id.
     */
    private ArrayList<RecipientEntry> recentEntries;
    /**
     * Filled only when the Au configuration is on, with the cloud participants flagged as Au
     * users; findExistingEntry and the contact picker read it.
     */
    private ArrayList<RecipientEntry> extraRecipients;

    private Set<MediaEntity> mediaEntities;
    /**
     * Mirrors whether selectedRecipients is non-empty; updated only by updateShareButton.
     */
    private boolean hasSelection;

    private RefreshShareParticipantsAsyncTask refreshTask;

    /**
     * Non-null while a sign-in popover is scheduled or showing, which keeps requireSignIn from
     * stacking more popovers.
     */
    private Handler pendingHandler;
    /**
     * Last value from the keyboard visibility notification; it decides which frames and buttons
     * show.
     */
    private boolean keyboardVisible;
    /**
     * Created on the thread that builds the view, so delayed messages are shown there.
     */
    private Handler uiHandler = new Handler();

    /**
     * Both constructors do the same setup; neither calls configure, so the owner has to do that
     * before the first layout pass.
     */
    public RealtimesShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RealtimesShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * The given set is copied, so later changes to the caller's set do not alter what is shared;
     * the hint chosen here only reaches the chip field if this runs before bindViews.
     */
    public void configure(Set<MediaEntity> mediaEntities, int shareMode, Runnable shareAction, Runnable completionAction, ActionManager.ActionCompletionListener actionCallback,
            SelectionListener selectionListener) {
        this.shareMode = shareMode;
        this.hintResId = (this.shareMode == 1) ? R.string.search_contacts_hint_all : R.string.search_contacts_hint_email;
        this.actionCallback = actionCallback;
        this.mediaEntities = new HashSet<MediaEntity>();
        this.mediaEntities.addAll(mediaEntities);
        this.shareAction = shareAction;
        this.completionAction = completionAction;
        this.selectionListener = selectionListener;
    }

    /**
     * Creates the collections before anything else, so notifications and clicks never find them
     * null. In the layout editor it stops there and registers no observers. Otherwise it registers
     * for keyboard and media library notifications and, when contacts access is still missing,
     * schedules a permission request.
     */
    private void initialize(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        recentEntries = new ArrayList<RecipientEntry>();
        extraRecipients = new ArrayList<RecipientEntry>();
        selectedRecipients = new HashMap<String, RecipientEntry>();
        if (isInEditMode()) {
            return;
        }
        EventTracker2.getInstance().addObserver(this, "app.keyboard_visibility_changed");
        EventTracker2.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");

        final App app = App.getInstance();
        // When the contacts permission is already granted there is nothing to ask for.
        if (!app.needsPermission(Manifest.permission.READ_CONTACTS)) {
            return;
        }

        // Posted so the request runs after construction, from the message queue. The first request
        // stores its time; a repeat is made only when the app says to ask again and at least a day
        // has passed since the stored time.
        post(new Runnable() {
            @Override
            public void run() {
                if (!app.wasPermissionRequested(Manifest.permission.READ_CONTACTS)) {
                    app.requestPermission(Manifest.permission.READ_CONTACTS, null);
                    AppConfig.putLong("last.contacts.permission.request.time", System.currentTimeMillis());
                } else if (app.shouldRequestPermissionAgain(Manifest.permission.READ_CONTACTS)) {
                    long lastRequest = AppConfig.getLong("last.contacts.permission.request.time", 0);
                    long now = System.currentTimeMillis();
                    // ask again at most once a day
                    if (now - lastRequest >= DateUtils.DAY_IN_MILLIS) {
                        AppConfig.putLong("last.contacts.permission.request.time", now);
                        app.requestPermission(Manifest.permission.READ_CONTACTS, null);
                    }
                }
            }
        });
    }

    /**
     * Measures the single wrapper child with the parent's specs and takes the larger of its size
     * and the suggested minimum. It passes the child's measured state on, shifting the height part
     * into the height position as resolveSizeAndState expects.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!inflated) {
            ensureInflated();
        }
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = contentView.getMeasuredWidth();
        int measuredHeight = contentView.getMeasuredHeight();
        int childState = contentView.getMeasuredState();
        measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
        measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, childState), resolveSizeAndState(measuredHeight, heightMeasureSpec, childState << View.MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Places the wrapper at the padding offset and stretches it to this view's full width and
     * height.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!inflated) {
            ensureInflated();
        }
        int parentWidth = right - left;
        int parentHeight = bottom - top;
        contentView.layout(getPaddingLeft(), getPaddingTop(), parentWidth, parentHeight);
    }
    
    /**
     * Keyboard changes carry a Boolean and re-run every visibility rule. Media library changes
     * reload the recent recipients only when hasShareParticipants finds participants among the
     * changed objects.
     */
    @Override
    public void handleNotification(String notification, Object data, Object sender) {
        if (notification == "app.keyboard_visibility_changed") {
            keyboardVisible = (Boolean) data;
            updateAllVisibility();
        } else if (notification == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE") {
            if (hasShareParticipants(data)) {
                loadRecentRecipients();
            }
        }
    }
    
    /**
     * Looks only at the first element of each list: a notification whose added list starts with a
     * ShareParticipant returns true even if later items are other types. A failed cast, a null
     * list or any other exception yields false.
     */
    private boolean hasShareParticipants(Object data) {
        try {
            MediaLibraryNotification n = (MediaLibraryNotification) data;
            if (n != null) {
                List<?> addedObjects = n.getAddedObjects();
                List<?> removedObjects = n.getRemovedObjects();
                List<?> changedObjects = n.getChangedObjects();
                boolean hasAddedShareParticipants = addedObjects.isEmpty() ? false : addedObjects.get(0) instanceof ShareParticipant ? true : false;
                boolean hasRemovedShareParticipants = removedObjects.isEmpty() ? false : removedObjects.get(0) instanceof ShareParticipant ? true : false;
                boolean hasChangedShareParticipants = changedObjects.isEmpty() ? false : changedObjects.get(0) instanceof ShareParticipant ? true : false;
                if (hasAddedShareParticipants || hasRemovedShareParticipants || hasChangedShareParticipants) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * With the keyboard up, the cancel button only hides the keyboard and a second tap runs the
     * share action. Share needs a signed-in user and at least one selected recipient, and starts
     * the first of the two share passes with an empty list for new participants.
     */
    @Override
    public void onClick(View view) {
        if (cancelButton == view) {
            if (shareAction != null) {
                if (keyboardVisible) {
                    hideKeyboard();
                } else {
                    shareAction.run();
                }
            }
        } else if (shareButton == view) {
            // requireSignIn shows the sign-in popover as a side effect when it returns false.
            if (!requireSignIn() || !hasSelection) {
                return;
            }
            shareToRecipients(true, selectedRecipients.values(), new ArrayList<ShareParticipant>());
        } else if (addContactsButton == view) {
            if (requireSignIn()) {
                deprecatedNoOp();
            }
        } else if (doneButton == view) {
            // Turns any typed text into a recipient chip before the keyboard goes away.
            commitPendingRecipient();
            hideKeyboard();
        } else if (kddiAddContacts == view) {
            showContactPicker();
        }

    }

    /**
     * Reports the back key as handled on both down and up; every other key returns false and is
     * left to other handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Unregisters both notifications, drops a scheduled sign-in popover and cancels a running
     * staleness refresh, so none of them reach this view after it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        EventTracker2.getInstance().removeObserver(this, "app.keyboard_visibility_changed");
        EventTracker2.getInstance().removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        if (pendingHandler != null) {
            pendingHandler.removeCallbacksAndMessages(null);
            pendingHandler = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Wraps the inflated layout in a FrameLayout that becomes this view's only child; the null
     * check on contentView keeps it from inflating twice.
     */
    private void ensureInflated() {
        if (contentView == null) {
            contentView = new FrameLayout(getContext());
            inflater.inflate(R.layout.realtimes_share_view, contentView);
            addView(contentView);
            inflated = true;
            bindViews();
        }
    }

    /**
     * Finds the child views, wires the click and focus listeners and sets up the recent list. It
     * picks the artwork shown, then starts the recent recipient load, which hides the progress bar
     * when done. It reads mediaEntities, shareMode and hintResId, so configure must already have
     * run.
     */
    private void bindViews() {
        if (isInEditMode()) {
            return;
        }
        
        // the kddi buttons are only shown when the configuration enables them
        View kddiButtonsFrame = contentView.findViewById(R.id.kddi_buttons_frame);
        kddiButtonsFrame.setVisibility(ConfigurationManager.getInstance().isKddiEnabled() ? View.VISIBLE : View.GONE);
        kddiAddContacts = contentView.findViewById(R.id.kddi_add_contacts);
        kddiAddContacts.setOnClickListener(this);

        cancelButton = contentView.findViewById(R.id.cancel_button);
        shareButton = (TextView) contentView.findViewById(R.id.share_button);
        // Stays disabled until updateShareButton sees a selected recipient.
        shareButton.setEnabled(false);
        doneButton = (TextView) contentView.findViewById(R.id.done_button);
        recentInfoText = contentView.findViewById(R.id.recent_contacts_info_text);

        addContactsButton = (ImageButton) contentView.findViewById(R.id.contacts_add);
        addContactsButton.setVisibility(View.GONE);
        ImageView mediaImage = (ImageView) contentView.findViewById(R.id.media_image);

        // Both values are 8dp converted to pixels and truncated, e.g. 16 px at a density of 2.0.
        int recentRowSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int recentRowHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        adapter = new ParticipantAdapter();
        recentList = (RecyclerView)contentView.findViewById(R.id.recent_list);
        recentList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recentList.setLayoutManager(layoutManager);
        recentList.addItemDecoration(new SpacingItemDecoration(recentRowHeight, recentRowSpacing, recentRowHeight));
        recentList.setAdapter(adapter);

        messageFrame = (ViewGroup) contentView.findViewById(R.id.message_frame);
        messageEditText = (RPEditText) contentView.findViewById(R.id.message);
        contactsFrame = (ViewGroup) contentView.findViewById(R.id.contacts_frame);
        receiverEntry = (ShareRecipientEditTextView) contentView.findViewById(R.id.receiver_entry);
        receiverEntry.setHint(hintResId);
        receiverEntry.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_sharing_searchbar, 0, 0, 0);
        receiverEntry.setDelegate(this);
        // When the chip field gains focus without a signed-in user, requireSignIn schedules the
        // popover and focus moves to the contacts frame, so nothing can be typed.
        receiverEntry.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (requireSignIn()) {
                        return;
                    }
                    // move the focus away while the user is not signed in
                    contactsFrame.requestFocus();
                }
            }
        });
        progressView = (FadingProgressBar) contentView.findViewById(R.id.progress_view);

        shareButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        addContactsButton.setOnClickListener(this);

        addContactsButton.clearFocus();
        messageEditText.clearFocus();

        // With one entity, an item gives its own artwork and a group its first artwork URL, or
        // null when it has none. With several, the first item or group met in the set's iteration
        // order decides, and HashSet order is not fixed. Other entity types leave the URL null.
        URL mediaURL = null;
        if (mediaEntities.size() == 1) {
            MediaEntity entity = mediaEntities.iterator().next();
            if (entity instanceof MediaItem) {
                mediaURL = ((MediaItem)entity).getArtworkURL();
            } else {
                if (entity instanceof MediaItemGroup) {
                    List<URL> urls = ((MediaItemGroup)entity).getArtworkURLs(1);
                    mediaURL = (urls.size() > 0) ? urls.get(0) : null;
                }
            }
        } else {
            for (MediaEntity entity : mediaEntities) {
                if (entity instanceof MediaItem) {
                    mediaURL = ((MediaItem)entity).getArtworkURL();
                    break;
                } else {
                    if (entity instanceof MediaItemGroup) {
                        List<URL> urls = ((MediaItemGroup)entity).getArtworkURLs(1);
                        mediaURL = (urls.size() > 0) ? urls.get(0) : null;
                        break;
                    }
                }
            }
        }

        messageEditText.setSoftKeyboardListener(this);
        receiverEntry.setSoftKeyboardListener(this);
        recentFrame = (ViewGroup) contentView.findViewById(R.id.recent_frame);

        progressView.show();
        recipientAdapter = new RecentRecipientAdapter(shareMode, context);
        receiverEntry.setAdapter(recipientAdapter);
        mediaImage.setImageURL(mediaURL);

        loadRecentRecipients();

        // Address book matching runs each time the layout is bound, when the configuration enables
        // it.
        if (ConfigurationManager.getInstance().isAddressBookMatchingEnabled()) {
            CloudContactMatcher.getInstance().matchContacts(getContext(), true);
        }
    }

    /**
     * Builds the recipient lists off the UI thread and applies them in onPostExecute. A new task
     * starts on each call, and the list applied last wins.
     */
    private void loadRecentRecipients() {
        new AsyncTask<Void, Void, List<ShareParticipant>>() {

            // Filled in doInBackground and read in onPostExecute; AsyncTask makes the background
            // results visible to the UI thread.
            ArrayList<RecipientEntry> recentUnique = new ArrayList<RecipientEntry>();
            ArrayList<RecipientEntry> allRecipients = new ArrayList<RecipientEntry>();
            ArrayList<RecipientEntry> favoriteRecipients = new ArrayList<RecipientEntry>();

            @Override
            protected List<ShareParticipant> doInBackground(Void... params) {
                // RealTimes user ids already taken; shared by both loops so a cloud participant
                // whose id appeared among the recent ones is dropped.
                Set<String> idSet = new HashSet<String>();
                String phone, email, destination;
                List<ShareParticipant> recent = ShareParticipantStore.getRecentShareParticipants();
                // Every usable recent participant goes into allRecipients, duplicates included,
                // while recentUnique keeps only the first entry per RealTimes user id.
                // Participants without an id are never deduplicated.
                for (ShareParticipant sp : recent) {
                    RecipientEntry.DestinationType destinationType;
                    email = sp.getEmail();
                    phone = sp.getPhoneNumber();
                    // share mode 0 only offers e-mail recipients
                    if ((shareMode == 0) && (email == null)) {
                        continue;
                    }
                    // E-mail wins over phone; with neither, the account name is used only when
                    // flag bit 8 is set.
                    destination = email == null ? phone : email;
                    if (destination == null && (sp.getFlags() & 8) != 0) {
                        destination = sp.getAccountName();
                    }
                    String id = sp.getRealtimesUserId();
                    // && binds tighter than ||, so a phone number alone gives PHONE. Without a
                    // number, PHONE needs both a valid phone-shaped destination and flag bit 8.
                    // For example, a participant with only an account name that is a valid number
                    // and bit 8 set becomes PHONE; the same name without bit 8 becomes UNKNOWN and
                    // is skipped.
                    destinationType = email != null ? RecipientEntry.DestinationType.EMAIL : (phone != null || IMPUtil.isValidPhoneNumber(destination) && (sp.getFlags() & 8) != 0) ? RecipientEntry.DestinationType.PHONE
                            : RecipientEntry.DestinationType.UNKNOWN;
                    if (destinationType == RecipientEntry.DestinationType.UNKNOWN) {
                        continue;
                    }
                    RecipientEntry entry = RecipientEntry.constructRecentEntry(sp.getContactId(), sp.getFirstName(), sp.getLastName(), destination, destinationType, sp.getId(), sp.getArtworkURL(), id != null, sp);
                    allRecipients.add(entry);
                    if (id != null) {
                        if (idSet.contains(id)) {
                            continue;
                        }
                        idSet.add(id);
                    }
                    recentUnique.add(entry);
                }
                // Cloud participants only add to allRecipients, after the same destination rules,
                // and skip any RealTimes user whose id was already seen. Au users are collected as
                // favorites before that check, so a duplicate can still be a favorite.
                for (ShareParticipant sp : ShareParticipantStore.getCloudShareParticipants()) {
                    RecipientEntry.DestinationType destinationType;
                    boolean isRealtimesUser;
                    String id = sp.getRealtimesUserId();
                    email = sp.getEmail();
                    phone = sp.getPhoneNumber();
                    if ((shareMode == 0) && (email == null)) {
                        continue;
                    }
                    destination = email == null ? phone : email;
                    if (destination == null && (sp.getFlags() & 8) != 0) {
                        destination = sp.getAccountName();
                    }
                    isRealtimesUser = id != null;
                    destinationType = email != null ? RecipientEntry.DestinationType.EMAIL : (phone != null || IMPUtil.isValidPhoneNumber(destination) && (sp.getFlags() & 8) != 0) ? RecipientEntry.DestinationType.PHONE
                            : RecipientEntry.DestinationType.UNKNOWN;
                    if (destinationType == RecipientEntry.DestinationType.UNKNOWN) {
                        continue;
                    }
                    RecipientEntry entry = RecipientEntry.constructRecentEntry(sp.getContactId(), sp.getFirstName(), sp.getLastName(), destination, destinationType, sp.getId(), sp.getArtworkURL(), isRealtimesUser, sp);
                    if (ConfigurationManager.getInstance().isAuEnabled()) {
                        if (sp.isAuUser()) {
                            favoriteRecipients.add(entry);
                        }
                    }
                    if (isRealtimesUser) {
                        if (idSet.contains(id)) {
                            continue;
                        }
                        idSet.add(id);
                    }
                    allRecipients.add(entry);
                }
                // The raw recent list goes to onPostExecute for the staleness refresh, not the
                // filtered entries.
                return recent;
            }

            @Override
            protected void onPostExecute(List<ShareParticipant> result) {
                updateViews(result);
            }

            // Skips everything when the layout has not been inflated yet, which happens when a
            // media library notification arrives before the first measure. The info text is only
            // ever hidden here, never shown again. Favorites replace extraRecipients only when the
            // Au configuration is on.
            protected void updateViews(List<ShareParticipant> result) {
                if (contentView == null) {
                    return;
                }
                refreshParticipantsIfStale(result);
                if (!recentUnique.isEmpty()) {
                    recentInfoText.setVisibility(View.GONE);
                }
                if (ConfigurationManager.getInstance().isAuEnabled()) {
                    extraRecipients.clear();
                    extraRecipients.addAll(favoriteRecipients);
                }
                recentEntries.clear();
                recentEntries.addAll(recentUnique);
                recipientAdapter.setRecentRecipients(allRecipients);
                progressView.hide();
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Caches the views of one recent-recipient row so binding does not look them up again.
     */
    private static final class ContactViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarImage;
        TextView nameText;
        TextView destinationText;
        ViewGroup rtUserFrame;
        android.widget.ImageView rtForAuIcon;
        TextView labelText;
        ToggleButton toggleButton;

        ContactViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapts recentEntries to rows; a row's toggle state is derived from selectedRecipients on
     * each bind rather than stored in the row.
     */
    private final class ParticipantAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns the row layout id, so the view type doubles as the layout to
            // inflate.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            ContactViewHolder holder = new ContactViewHolder(itemView);
            holder.avatarImage = (ImageView) itemView.findViewById(R.id.contact_image);
            holder.avatarImage.setPlaceholderImage(R.drawable.icn_avatar_06);
            holder.nameText = (TextView) itemView.findViewById(R.id.contact_name);
            holder.destinationText = (TextView) itemView.findViewById(R.id.contact_destination);
            holder.rtUserFrame = (ViewGroup) itemView.findViewById(R.id.is_rt_user_frame);
            holder.rtForAuIcon = (android.widget.ImageView) itemView.findViewById(R.id.rt_for_au_icon);
            holder.labelText = (TextView) itemView.findViewById(R.id.label);
            holder.toggleButton = (ToggleButton) itemView.findViewById(R.id.toggle_button);
            holder.toggleButton.setVisibility(View.VISIBLE);
            // The toggle's tag holds the bound position. Without a signed-in user the toggle is
            // unchecked again at once, so the row never looks selected.
            holder.toggleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (requireSignIn()) {
                        Integer position = (Integer) view.getTag();
                        toggleRecipient(position, ((ToggleButton) view).isChecked());
                    } else {
                        ((ToggleButton) view).setChecked(false);
                    }
                }
            });
            // A tap anywhere on the row is forwarded to the toggle, so both take the same sign-in
            // and selection path.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactViewHolder holder = (ContactViewHolder) v.getTag();
                    holder.toggleButton.performClick();
                }
            });
            itemView.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ContactViewHolder holder = (ContactViewHolder) viewHolder;
            RecipientEntry entry = recentEntries.get(position);
            ShareParticipant sp = entry.getShareParticipant();
            boolean isRealtimesUser = entry.isRealtimesUser();
            boolean isAuUser = (sp != null) && sp.isAuUser();
            String defaultLabel = ConfigurationManager.getInstance().getRecipientAddress(entry);
            holder.nameText.setText(entry.getDisplayName());
            holder.destinationText.setText(defaultLabel);
            holder.destinationText.setVisibility(entry.isRealtimesUser() ? View.GONE : View.VISIBLE);
            holder.avatarImage.setImageURL(entry.getPhotoThumbnailURL());
            holder.rtUserFrame.setVisibility(isRealtimesUser ? View.VISIBLE : View.GONE);
            holder.rtForAuIcon.setVisibility(isRealtimesUser && isAuUser ? View.VISIBLE : View.GONE);
            holder.labelText.setText(isRealtimesUser && isAuUser ? R.string.rt_for_au_user_label : R.string.rt_user_label);
            holder.toggleButton.setChecked(selectedRecipients.containsKey(entry.getDestination()));
            holder.toggleButton.setTag(position);
            // sp is non-null here because isAuUser requires it. With extended flag bit 4 set, the
            // label shows the configured recipient address, or the e-mail when that is blank. When
            // both are blank the label set above stays.
            if (isAuUser && (sp.getExtendedFlags() & 4) != 0) {
                String accountName = defaultLabel;
                if (!IMPUtil.hasText(accountName)) {
                    accountName = sp.getEmail();
                }
                if (IMPUtil.hasText(accountName)) {
                    holder.labelText.setText(accountName);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.contact_item;
        };

        @Override
        public int getItemCount() {
            return recentEntries.size();
        }
    }

    /**
     * Mode 1 (all contacts) offers the address book's e-mail addresses as well as its phone
     * numbers, as the share's e-mail and SMS paths both take them; mode 0 offers e-mail only.
     */
    private static final class RecentRecipientAdapter extends BaseRecipientAdapter {

        private final BaseRecipientAdapter emails;

        public RecentRecipientAdapter(int entryType, Context context) {
            super(entryType, context);
            // The second adapter exists only when the entry type equals QUERY_TYPE_PHONE; for any
            // other type query returns the base adapter's results alone.
            emails = entryType == QUERY_TYPE_PHONE ? new BaseRecipientAdapter(QUERY_TYPE_EMAIL, context) : null;
        }

        @Override
        public List<RecipientEntry> query(CharSequence text, int limit) {
            List<RecipientEntry> result = super.query(text, limit);
            if (emails != null && result.size() < limit) {
                result.addAll(emails.query(text, limit - result.size()));
            }
            return result;
        }
    }

    /**
     * Returns true when the user is signed in. Otherwise it hides the keyboard and returns false;
     * if no popover is pending, it tracks the event and shows the sign-in popover 70 ms later. The
     * pending handler is cleared when the popover completes, and a successful sign-in reloads the
     * recipients.
     */
    private boolean requireSignIn() {
        if (UIUtils.isUserSignedIn()) {
            return true;
        }
        hideKeyboard();
        if (pendingHandler == null) {
            EventTracker.getInstance().trackEvent(14);
            pendingHandler = new Handler();
            pendingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final SignInPopover iosSignInSheetController = new SignInPopover();
                    iosSignInSheetController.show(shareButton, new SignInPopover.SignInPopoverListener() {
                        @Override
                        public void signInPopoverDidComplete(boolean success) {
                            if (success) {
                                loadRecentRecipients();
                            }
                            pendingHandler = null;
                        }

                    });
                }
            }, 70);
        }
        return false;
    }

    /**
     * Returns the input method manager's answer, or false when the layout is not inflated and
     * there is no window token to use.
     */
    private boolean hideKeyboard() {
        if (contentView != null) {
            InputMethodManager imm = (InputMethodManager) contentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Runs the participant refresh at most once per two days. The time is stored before the task
     * starts, so the wait restarts whatever the task's outcome. For example, a last refresh 47
     * hours ago does nothing, while one 48 hours ago starts a new task and cancels any earlier
     * one.
     */
    private void refreshParticipantsIfStale(List<ShareParticipant> shareParticipants) {
        long lastRefreshTime = AppConfig.getLong("share.recipients.last.refresh.time", 0);
        final long now = System.currentTimeMillis();
        if (now - lastRefreshTime >= 2 * DateUtils.DAY_IN_MILLIS) {
            AppConfig.putLong("share.recipients.last.refresh.time", now);
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            refreshTask = new RefreshShareParticipantsAsyncTask(shareParticipants, false);
            refreshTask.execute();
        }
    }

    /**
     * Runs in two passes. With isNewShare true, every recipient's participant is collected and
     * refreshed first. When that refresh finishes, the method runs again on the UI thread with
     * isNewShare false over the same entries, and only then sends. Participants created in the
     * first pass are stored on their entries, so the second pass reuses them instead of creating
     * new ones; the non-user phone ones among them reach the second pass in newParticipants.
     */
    private void shareToRecipients(boolean isNewShare, Collection<RecipientEntry> recipients, final List<ShareParticipant> newParticipants) {

        // A copy, so resolveUnmatchedEntries can swap entries without changing selectedRecipients.
        ArrayList<RecipientEntry> entries = new ArrayList<RecipientEntry>(recipients);
        resolveUnmatchedEntries(entries);

        List<ShareParticipant> rtUserParticipants = new ArrayList<ShareParticipant>();
        List<ShareParticipant> smsParticipantCandidates = new ArrayList<ShareParticipant>();
        List<ShareParticipant> pendingParticipantsToUpdate = new ArrayList<ShareParticipant>();
        ShareParticipant sp;
        boolean isEmail;
        boolean isRealtimesUser;
        String extId;
        final Date now = new Date();
        final String extIdType = UIUtils.getExternalIdType();

        for (RecipientEntry entry : entries) {
            extId = entry.getDestination();
            isEmail = entry.getDestinationType() == RecipientEntry.DestinationType.EMAIL;
            isRealtimesUser = entry.isRealtimesUser();
            sp = entry.getShareParticipant();
            // An entry that already has a participant takes its RealTimes status from that
            // participant, so a user id set by the first pass's refresh reroutes it in the second
            // pass. E-mail recipients and RealTimes users go to the share action and the rest to
            // SMS.
            if (sp != null) {
                boolean spIsRtUser = sp.getRealtimesUserId() != null;
                if (spIsRtUser != isRealtimesUser) {
                    entry.setIsRealtimesUser(spIsRtUser);
                    isRealtimesUser = spIsRtUser;
                }
                if (isRealtimesUser || isEmail) {
                    rtUserParticipants.add(sp);
                } else {
                    smsParticipantCandidates.add(sp);
                }
            } else {
                sp = new ShareParticipant();
                entry.setShareParticipant(sp);
                sp.setStatus(1);
                sp.setSyncState(1);
                // Phone ids are stripped and normalized so the same number written in different
                // ways gives the same external id; e-mail ids are kept as typed.
                sp.setExternalId(isEmail ? extId : IMPUtil.normalizePhoneNumber(IMPUtil.stripPhoneNumber(extId)));
                sp.setExternalIdType(extIdType);
                sp.setShareDate(now);
                sp.setFirstName(entry.getFirstName());
                sp.setLastName(entry.getLastName());
                if (isEmail) {
                    sp.setEmail(extId);
                    // The destination flags depend on both the address kind and the RealTimes
                    // status: e-mail picks one of two values and phone picks another two.
                    sp.setDestinationFlags(isRealtimesUser ? 1024 : 4);
                    rtUserParticipants.add(sp);
                } else {
                    sp.setPhoneNumber(extId);
                    sp.setDestinationFlags(isRealtimesUser ? 512 : 128);
                    if (isRealtimesUser) {
                        rtUserParticipants.add(sp);
                    } else {
                        // fall back to the display name when the contact has no name parts
                        if (IMPUtil.isEmpty(sp.getFirstName()) && IMPUtil.isEmpty(sp.getLastName())) {
                            sp.setFirstName(entry.getDisplayName());
                        }
                        smsParticipantCandidates.add(sp);
                        newParticipants.add(sp);
                    }
                }
            }
            // Only the first pass collects participants to refresh; the second pass leaves the
            // list empty and so falls through to sending.
            if (isNewShare) {
                pendingParticipantsToUpdate.add(sp);
            }
        }
        if (!pendingParticipantsToUpdate.isEmpty()) {
            // The error passed to onFinished is not checked, so the second pass runs even after a
            // failed refresh. It runs on the UI thread of the current activity, and when that
            // lookup or the post throws, the exception is swallowed and nothing is sent.
            RefreshShareParticipantsAsyncTask refreshTask = new RefreshShareParticipantsAsyncTask(pendingParticipantsToUpdate, true, new RefreshShareParticipantsAsyncTask.Callback() {
                @Override
                public void onFinished(Exception e) {
                    try {
                        Activity activity = App.getInstance().getCurrentActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shareToRecipients(false, entries, newParticipants);
                            }
                        });
                    } catch (Exception ignore) {
                    }
                }
            });
            refreshTask.execute();
        } else {
            sendToParticipants(rtUserParticipants, smsParticipantCandidates, newParticipants);
        }
    }

    /**
     * Entries without a participant, such as typed addresses, are swapped for a stored entry with
     * the same destination, which already carries one. The swapped entry moves to the end of the
     * list. Entries with no match keep a null participant and get a new one in shareToRecipients.
     */
    private void resolveUnmatchedEntries(ArrayList<RecipientEntry> entries) {
        ArrayList<RecipientEntry> unmatchedEntries = new ArrayList<RecipientEntry>();
        for (RecipientEntry entry : entries) {
            if (entry.getShareParticipant() == null) {
                unmatchedEntries.add(entry);
            }
        }
        if (!unmatchedEntries.isEmpty()) {
            for (RecipientEntry entry : unmatchedEntries) {
                RecipientEntry existingEntry = findExistingEntry(entry);
                if (existingEntry != null) {
                    entries.remove(entry);
                    entries.add(existingEntry);
                }
            }
        }
    }

    /**
     * Au favorites are searched before recent entries, and the first entry equal by destination is
     * returned; null input or no match gives null.
     */
    private RecipientEntry findExistingEntry(RecipientEntry entry) {
        if (entry != null) {
            if (ConfigurationManager.getInstance().isAuEnabled()) {
                for (RecipientEntry extra : extraRecipients) {
                    if (entry.equalsByDestination(extra)) {
                        return extra;
                    }                    
                }
            }
            for (RecipientEntry recent : recentEntries) {
                if (entry.equalsByDestination(recent)) {
                    return recent;
                }
            }
        }
        return null;
    }

    /**
     * Starts the share action for e-mail recipients and RealTimes users. When SMS recipients also
     * exist, SMS is sent only after that share succeeds, and a failure goes to the caller's
     * listener instead; after a successful SMS hand-off the caller's listener is not called here.
     * With only SMS recipients, SMS goes out at once. The completion action runs right away,
     * without waiting for either.
     */
    private void sendToParticipants(final List<ShareParticipant> rtUserParticipants, final List<ShareParticipant> smsParticipantCandidates, final List<ShareParticipant> newParticipants) {
        if (!rtUserParticipants.isEmpty()) {
            final ActionManager.ActionCompletionListener fallback = actionCallback;
            ActionManager.ActionCompletionListener callback;
            if (!smsParticipantCandidates.isEmpty()) {
                callback = new ActionManager.ActionCompletionListener() {
                    @Override
                    public void actionManagerDidCompleteAction(ActionManager manager, int action, String info1, List<MediaEntity> sharedMedia, List<MediaEntity> failedMedia, List<MediaEntity> failedSharedMedia, List<Exception> errors) {
                        // Success means no failed shared media and no errors, with null lists
                        // counting as empty.
                        boolean success = (failedSharedMedia == null || failedSharedMedia.size() == 0) && (errors == null || errors.size() == 0);
                        // the SMS recipients are only served after the share succeeded
                        if (success) {
                            sendBySms(smsParticipantCandidates, newParticipants);
                        } else if (fallback != null) {
                            fallback.actionManagerDidCompleteAction(manager, action, info1, sharedMedia, failedMedia, failedSharedMedia, errors);
                        }
                    }
                };
            } else {
                callback = new ActionManager.ActionCompletionListener() {
                    @Override
                    public void actionManagerDidCompleteAction(ActionManager manager, int action, String info1, List<MediaEntity> sharedMedia, List<MediaEntity> failedMedia, List<MediaEntity> failedSharedMedia, List<Exception> errors) {
                        if (fallback != null) {
                            fallback.actionManagerDidCompleteAction(manager, action, info1, sharedMedia, failedMedia, failedSharedMedia, errors);
                        }
                    }
                };
            }
            String message = messageEditText.getText().toString();
            ShareParticipantsAction action = new ShareParticipantsAction(mediaEntities, 1, message, callback);
            action.share(rtUserParticipants, "");
        }
        if (rtUserParticipants.isEmpty() && !smsParticipantCandidates.isEmpty()) {
            sendBySms(smsParticipantCandidates, newParticipants);
        }
        if (completionAction != null) {
            completionAction.run();
            completionAction = null;
        }
    }

    /**
     * The SMS manager path checks the SIM and airplane mode first and shows a message 250 ms later
     * when either blocks sending; nothing is sent in that case. Without that sender the
     * participants go to shareDirect, which skips both checks.
     */
    private void sendBySms(List<ShareParticipant> smsParticipants, List<ShareParticipant> newParticipants) {
        HashSet<MediaEntity> set = new HashSet<MediaEntity>(mediaEntities);
        Activity activity = App.getInstance().getCurrentActivity();
        if (SmsSender.isSenderAvailable(SmsSender.SmsSenderType.SMS_MANAGER_SENDER, activity)) {
            if (!hasSimCard()) {
                showMessage(R.string.no_sim_card_in_device, 250);
            } else {
                if (isAirplaneModeOn()) {
                    showMessage(R.string.airplane_mode_on, 250);
                } else {
                    shareWithSms(set, smsParticipants, newParticipants);
                }
            }
        } else {
            shareDirect(set, smsParticipants);
        }
    }

    /**
     * Reads the global airplane mode setting, taking 0, off, when it is absent.
     */
    private boolean isAirplaneModeOn() {
        return Settings.System.getInt(getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Only SIM_STATE_READY counts as a usable SIM; every other state, and a missing telephony
     * service, returns false.
     */
    private boolean hasSimCard() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int state = telephonyManager.getSimState();
            switch (state) {
                case TelephonyManager.SIM_STATE_ABSENT:
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    return false;
                case TelephonyManager.SIM_STATE_READY:
                    return true;
            }
        }
        return false;
    }

    /**
     * Posted with a delay on the handler created with this view rather than shown at once.
     */
    private void showMessage(final int msg, int delay) {
        Runnable showMessage = new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().showMessageResource(msg);
            }
        };
        uiHandler.postDelayed(showMessage, delay);
    }

    /**
     * The first shared entity picks the message: photos and videos choose a special text when item
     * flag 0x400 or 0x100 is set, then dynamic groups and albums have their own texts. On failure,
     * no media or any other entity type the message stays empty and nothing is shown.
     */
    private void showShareConfirmation(boolean success, List<MediaEntity> sharedMedia) {
        String message = "";
        Activity activity = App.getInstance().getCurrentActivity();
        Resources res = activity.getResources();
        if (success && sharedMedia != null && !sharedMedia.isEmpty()) {
            MediaEntity entity = sharedMedia.get(0);
            if (entity.isPhoto()) {
                MediaItem item = (MediaItem)entity;
                message = (item.getItemFlags() & 0x400) != 0 ? res.getString(R.string.sharing_photo_collage_shared) : res.getString(R.string.sharing_item_shared);
            } else if (entity.isVideo()) {
                MediaItem item = (MediaItem)entity;
                message = (item.getItemFlags() & 0x100) != 0 ? res.getString(R.string.sharing_story_shared) : res.getString(R.string.sharing_item_shared);
            } else if (entity instanceof DynamicGroup) {
                message = res.getString(R.string.sharing_items_shared);
            } else if (entity.isAlbum()) {
                message = res.getString(R.string.sharing_album_shared);
            }
        }
        if (!message.isEmpty()) {
            NotificationCenter.getInstance().showMessage(message);
        }
    }

    /**
     * Starts a runner with no completion listener, so no confirmation is shown on this path.
     */
    private void shareDirect(Set<MediaEntity> set, List<ShareParticipant> smsParticipants) {
        new ShareActionRunner(set, null, null).start(smsParticipants);
    }

    /**
     * Sends through the runner, which shows a confirmation when done, and then stores the new
     * phone participants through updateParticipants. Without the SEND_SMS permission it asks for
     * it first and sends only when the first grant result is true; a refusal sends nothing.
     */
    private void shareWithSms(Set<MediaEntity> set, final List<ShareParticipant> smsParticipants, final List<ShareParticipant> newParticipants) {
        final ShareActionRunner runner = new ShareActionRunner(set, null, new ActionManager.ActionCompletionListener() {
            @Override
            public void actionManagerDidCompleteAction(ActionManager manager, int action, String info1, List<MediaEntity> sharedMedia, List<MediaEntity> failedMedia, List<MediaEntity> failedSharedMedia, List<Exception> errors) {
                boolean success = (failedSharedMedia == null || failedSharedMedia.size() == 0) && (errors == null || errors.size() == 0);
                showShareConfirmation(success, sharedMedia);
            }
        });

        final Runnable sendAction = new Runnable() {
            @Override
            public void run() {
                runner.startWithSms(smsParticipants);
                if (newParticipants != null && !newParticipants.isEmpty()) {
                    updateParticipants(newParticipants);
                }
            }
        };
        if (!App.getInstance().needsPermission(Manifest.permission.SEND_SMS)) {
            sendAction.run();
        } else {
            App.getInstance().requestPermission(Manifest.permission.SEND_SMS, new PermissionCallbacks.PermissionRequestListener() {
                @Override
                public void onRequestCompleted(String[] permissions, boolean[] grantResults) {
                    if (grantResults[0] == true) {
                        sendAction.run();
                    }
                }
            });
        }
    }

    /**
     * The recent list is hidden whenever the keyboard is up.
     */
    private void updateRecentVisibility() {
        boolean visible = !keyboardVisible;
        recentFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The contacts frame stays visible with the keyboard up only while it holds the focus.
     */
    private void updateContactsVisibility() {
        boolean visible = contactsFrame.hasFocus() || !keyboardVisible;
        contactsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The message frame needs a selection and the message configuration switch. With the keyboard
     * up it also has to hold the focus.
     */
    private void updateMessageVisibility() {
        boolean visible = hasSelection && (messageFrame.hasFocus() || !keyboardVisible);
        visible = visible &&  ConfigurationManager.getInstance().isShareMessageEnabled();
        messageFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * With the keyboard up, Done replaces Share so the user can leave typing first.
     */
    private void updateButtonVisibility() {
        boolean visible = keyboardVisible;
        doneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void updateAllVisibility() {
        updateMessageVisibility();
        updateRecentVisibility();
        updateContactsVisibility();
        updateButtonVisibility();
    }

    /**
     * The enabled state is set on every call, while the listener fires only on a change: adding a
     * second recipient leaves hasSelection true and stays silent.
     */
    private void updateShareButton() {
        boolean selected = hasSelectedRecipients();
        shareButton.setEnabled(selected);
        // hasSelection gates the share click and the message frame; a selection listener, where
        // set, hears each change.
        if (hasSelection != selected) {
            hasSelection = selected;
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(hasSelection);
            }
        }
        updateMessageVisibility();
    }

    private boolean hasSelectedRecipients() {
        return selectedRecipients.size() != 0;
    }

    /**
     * The position comes from the toggle's tag, set at bind time, so it indexes recentEntries as
     * bound; the chip field takes the change from there.
     */
    private void toggleRecipient(Integer position, boolean checked) {
        if (checked) {
            receiverEntry.addRecipientEntry(recentEntries.get(position));
        } else {
            receiverEntry.removeRecipientEntry(recentEntries.get(position));
        }
    }

    /**
     * An entry passes when its destination is either a valid e-mail address or a valid phone
     * number.
     */
    private boolean isValidDestination(RecipientEntry entry) {
        return IMPUtil.isValidEmail(entry.getDestination()) || IMPUtil.isValidPhoneNumber(entry.getDestination());
    }

    /**
     * For each given participant, looks for a recent participant with the same normalized phone
     * number. A match keeps it out of the store unless both contact keys are set and differ, and
     * no match marks it as new. New ones get a creation date if missing and are reconciled into
     * the media library together. Each element is removed from the given list, and any exception
     * ends the pass silently.
     */
    private void updateParticipants(final List<ShareParticipant> shareParticipants) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    List<ShareParticipant> newShareParticipants = new ArrayList<ShareParticipant>();
                    String referencePhone, spPhone;
                    boolean dirty;
                    List<ShareParticipant> recent = ShareParticipantStore.getRecentShareParticipants();
                    for (Iterator<ShareParticipant> it = shareParticipants.iterator(); it.hasNext();) {
                        ShareParticipant sp = it.next();
                        // With numbers written as different strings, e.g. with and without spaces,
                        // stripping and normalizing lets them compare equal.
                        referencePhone = IMPUtil.normalizePhoneNumber(IMPUtil.stripPhoneNumber(sp.getPhoneNumber()));
                        dirty = true;
                        for (ShareParticipant refParticipant : recent) {
                            spPhone = refParticipant.getPhoneNumber();
                            if (spPhone == null) {
                                continue;
                            }
                            if (referencePhone.compareTo(IMPUtil.normalizePhoneNumber(IMPUtil.stripPhoneNumber(spPhone))) == 0) {
                                if (!(sp.getContactKey() != null
                                        && refParticipant.getContactKey() != null && !sp.getContactKey().equals(
                                        refParticipant.getContactKey()))) {
                                    dirty = false;
                                }
                                break;
                            }
                        }
                        if (dirty) {
                            if (sp.getCreationDate() == null) {
                                sp.setCreationDate(new Date());
                            }
                            newShareParticipants.add(sp);
                        }
                        it.remove();
                    }
                    if (!newShareParticipants.isEmpty()) {
                        MediaLibrary medialibrary = MediaLibrary.getInstance();
                        DeviceManager devicemanager = DeviceManager.getInstance();
                        medialibrary.reconcileShareParticipants(devicemanager.getDevice(8).getDeviceId(), newShareParticipants, null, null, 1024);
                    }
                } catch (Exception ignore) {
                }
                return null;
            }
        }.execute();
    }

    /**
     * The picker offers the Au favorites; a result with status 1 adds the chosen entry to the chip
     * field unless its destination is already selected.
     */
    private void showContactPicker() {
        final ContactPickerController picker = new ContactPickerController();
        picker.setRecipients(extraRecipients);
        picker.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int status) {
                if (status == 1) {
                    RecipientEntry entry = picker.getSelectedRecipient();
                    if (!selectedRecipients.containsKey(entry.getDestination())) {
                        receiverEntry.addRecipientEntry(entry);
                    }
                }
            }
        });
    }

    @Deprecated
    private void deprecatedNoOp() {
    }

    private void commitPendingRecipient() {
        receiverEntry.commitTypedText();
    }

    /**
     * Moving focus to the cancel button takes it away from the text fields before the keyboard is
     * hidden; the result is hideKeyboard's.
     */
    @Override
    public boolean requestFocusAndHideKeyboard(Object iSender) {
        cancelButton.requestFocus();
        return hideKeyboard();
    }

    /**
     * Invalid destinations are taken back out of the chip field and an alert is shown. Valid ones
     * are keyed by destination, so re-adding the same address replaces the earlier entry, and the
     * list and share button are refreshed.
     */
    @Override
    public void onEntryAdded(RecipientEntry entry) {
        if (isValidDestination(entry)) {
            selectedRecipients.put(entry.getDestination(), entry);
            adapter.notifyDataSetChanged();
            updateShareButton();
        } else {
            receiverEntry.removeRecipientEntry(entry);
            AlertPresenter.showAlert(R.string.invalid_email_title, R.string.invalid_email_message, R.string.ok, null);
        }
    }

    /**
     * Removal goes by destination, so it clears the selection even when the removed entry is a
     * different object with the same address.
     */
    @Override
    public void onEntryRemoved(RecipientEntry entry) {
        selectedRecipients.remove(entry.getDestination());
        adapter.notifyDataSetChanged();
        updateShareButton();
    }
}
