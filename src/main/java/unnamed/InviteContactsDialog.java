/*
 * Builds an invitation form with email, Facebook and Twitter toggles, a chip-based recipient
 * entry, and a list of recent contacts for which this class itself serves as the ListAdapter.
 * Recent contacts load in a background AsyncTask from the current share participants.
 * recipientEntry gets this class as its delegate, and the overridden addRecipient and
 * removeRecipient keep selectedRecipients keyed by email and refresh the list through
 * dataSetObservable. Social toggles check sign-in state first; when it is missing they schedule a
 * delayed login whose success clicks the toggle again. sendInvites turns the selection and toggles
 * into a flag mask for ReferralSubmitter, then dismisses with code 1.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.twitter.TwitterDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.ShareRecipientEditTextView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InviteContactsDialog extends Dialog2
        implements ItemFilter, View.OnClickListener, ListAdapter, CloudListener
{
    /**
     * Backs the ListAdapter observer methods below. A notifyChanged here makes recentList rebind
     * its rows, so checkbox states follow selectedRecipients.
     */
    final DataSetObservable dataSetObservable = new DataSetObservable();
    private TextView explanationText, cancelButton, inviteButton, inviteTitleText;
    ToggleButton facebookToggle, twitterToggle, emailToggle;
    ImageView contactsAddButton;
    ShareRecipientEditTextView recipientEntry;
    FadingProgressBar progressView;
    ReceiverAdapter contactsAdapter;
    Handler pendingFocusHandler;
    private ReferralResultCallback inviteListener;
    private Bitmap placeholderBitmap;
    private boolean hasEmailPicker;
    private LayoutInflater inflater;
    private ViewGroup headerFrame;
    /**
     * Current form mode used by updateFormVisibility: 0 shows the recent-contacts frames and 1
     * hides them. It starts at 0, so only a switch away from email mode triggers the first change.
     */
    private int savedOrientationFlag = 0;
    private ViewGroup recentFrame;
    private ListView recentList;
    private View rootView;
    /**
     * Orientation that was requested before setupListeners forced portrait on a small screen;
     * onHidden restores it.
     */
    private int savedOrientation;
    private Context context;
    private Intent contactPickIntent;
    /**
     * Bit mask of initial toggle states: 0x1 presets email, 0x2 tries Facebook and 0x4 tries
     * Twitter. These are the same bit values sendInvites builds.
     */
    private int inviteFlags;
    /**
     * Set by accept so that the next key-up in onKey clears it instead of letting a back press
     * dismiss the dialog.
     */
    private boolean focusSuppressed;
    private String currentUserAddress;
    ArrayList<CloudItem> recentContacts;
    /**
     * Keyed by email, so a second recipient with the same address replaces the first one.
     * bindContactRow checks selection by the row's email.
     */
    private HashMap<String, CloudItem> selectedRecipients;

    /**
     * The pick intent is chosen once here, before any view exists.
     */
    public InviteContactsDialog()
    {
        recentContacts = new ArrayList();
        selectedRecipients = new HashMap();
        resolveContactIntent();
    }

    /**
     * The checkbox tag holds the row position, so the checkbox click listener can look up the
     * contact in recentContacts.
     */
    private void bindContactRow(ContactViewHolder holder, int position)
    {
        CloudItem curRecipient = recentContacts.get(position);
        holder.nameView.setText(curRecipient.getDisplayName());
        holder.emailView.setText(curRecipient.getEmail());
        holder.avatarImage.setImageURL(curRecipient.getImageUrl());
        boolean isSelected = selectedRecipients.containsKey(curRecipient.getEmail());
        holder.checkBox.setChecked(isSelected);
        holder.checkBox.setTag(position);
    }

    /**
     * Used when no email picker resolves. The picked URI is then a whole contact, so its _id is
     * read and its email rows are looked up through addContactFromPickerUri. Any exception,
     * including one from a null cursor, is swallowed and adds nothing, and the cursor is closed
     * whenever one was obtained.
     */
    private void addEmailFromPickerUri(Uri uri)
    {
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor.moveToFirst())
            {
                String contactId = cursor.getString(cursor.getColumnIndex("_id"));
                addContactFromPickerUri(ContactsContract.CommonDataKinds.Email.CONTENT_URI, contactId);
            }
        }
        catch (Exception e)
        {
            // the picked contact could not be read; nothing is added
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Only the first row of the result becomes a chip. Values are read by column index, so the
     * projection order and the getX indices must change together. A null contactId means uri
     * already names one email row, and no selection is applied.
     */
    private void addContactFromPickerUri(Uri uri, String contactId)
    {
        Cursor cursor = null;
        try
        {
            String[] projection = { "display_name", "data1", "data2", "data3", "contact_id", "_id", "photo_thumb_uri", "display_name_source" };

            String selection = contactId != null ? "contact_id = " + contactId : null;
            cursor = context.getContentResolver().query(uri, projection, selection, null, null);
            if (cursor.moveToFirst())
            {
                String displayName = cursor.getString(0);
                String email = cursor.getString(1);
                int type = cursor.getInt(2);
                String customLabel = cursor.getString(3);
                long emailId = cursor.getLong(4);
                long contactId2 = cursor.getLong(5);
                String photoThumbUri = cursor.getString(6);
                int displayNameSource = cursor.getInt(7);
                recipientEntry.addRecipientChip(CloudItem.fromContact(displayName, displayNameSource, email, type, customLabel, emailId, contactId2, photoThumbUri));
            }
        }
        catch (Exception e)
        {
            // the picked contact could not be read; nothing is added
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Ready means a device of type 512 exists and has extended access. When it is not ready and
     * forceLogin is set, focus action 2 is scheduled; that runs runTwitterLogin, which starts a
     * FacebookAuthFlow on facebookToggle.
     */
    private boolean checkDisplayReady(boolean forceLogin)
    {
        FacebookDevice fbPt = (FacebookDevice)DeviceManager.getInstance().getDeviceByType(512);
        boolean fbReady;
        if ((fbPt != null) && (fbPt.hasExtendedAccess()))
        {
            fbReady = true;
        }
        else
        {
            if (forceLogin)
                scheduleFocusAction(2);
            fbReady = false;
        }

        return fbReady;
    }

    /**
     * Only one login can be pending at a time. While pendingFocusHandler is non-null, further
     * requests are dropped until an auth callback or dismissDialog clears it. The keyboard is
     * hidden and focus is moved off the entry before the login starts 70 ms later. Value 2 leads
     * to runTwitterLogin and 4 to runFacebookLogin; any other value does nothing.
     */
    private void scheduleFocusAction(final int accessLevel)
    {
        if (pendingFocusHandler == null)
        {
            hideKeyboard(0);
            contactsAddButton.requestFocus();
            pendingFocusHandler = new Handler();
            pendingFocusHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (accessLevel == 2)
                    {
                        runTwitterLogin();
                    }
                    else if (accessLevel == 4)
                    {
                        runFacebookLogin();
                    }
                }
            }
                    , 70L);
        }
    }

    /**
     * Only the chips in recipientEntry change here; selectedRecipients is updated through
     * addRecipient and removeRecipient instead.
     */
    private void setRecipientSelected(Integer index, boolean selected)
    {
        if (selected)
        {
            recipientEntry.addRecipientChip(recentContacts.get(index));
        }
        else
        {
            recipientEntry.removeRecipientChip(recentContacts.get(index));
        }
    }

    /**
     * Follows the same pattern as checkDisplayReady, for a device of type 4096 that is signed in.
     * The login it schedules is action 4, which is runFacebookLogin, and that starts a
     * TwitterAuthFlow.
     */
    private boolean checkAltReady(boolean forceLogin)
    {
        TwitterDevice twPt = (TwitterDevice)DeviceManager.getInstance().getDeviceByType(4096);
        boolean twitterReady;
        if ((twPt != null) && (twPt.isSignedIn()))
        {
            twitterReady = true;
        }
        else
        {
            if (forceLogin)
                scheduleFocusAction(4);
            twitterReady = false;
        }
        return twitterReady;
    }

    /**
     * The current user's address is fetched once and then cached. If the type-8 device has no
     * manager user, every recipient is rejected without a message. A recipient whose email matches
     * the user's address, ignoring case, triggers an alert and is rejected.
     */
    private boolean isValidRecipient(CloudItem recipient)
    {
        boolean isValid = false;
        if (currentUserAddress == null)
        {
            CloudUser user = DeviceManager.getInstance().getDeviceByType(8).getManager();
            if (user != null)
            {
                currentUserAddress = user.getFallbackName();
            }
            else
            {
                return isValid;
            }
        }
        if (recipient.getEmail().compareToIgnoreCase(currentUserAddress) == 0)
        {
            Resources resources = getResources();
            String title = resources.getString(R.string.invitation_error_title);
            String message = resources.getString(R.string.invitation_invalid_recipient_current_user);
            String buttonOkTxt = resources.getString(R.string.ok);
            AlertDialogFragment.show(title, message, buttonOkTxt, null);
        }
        else
        {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Puts the cloud cache size, passed with the 2^30 divisor, into the localized explanation
     * template.
     */
    private void updateExplanationText()
    {
        CloudSession offerings = (CloudSession)DeviceManager.getInstance().getDeviceById("RPCLOUD");
        long cacheSizeLong = offerings.getCacheSize();
        String quota = LibraryUtils.formatRoundedSize(cacheSizeLong, 1.073741824E9D);
        Object[] rawArgs = { quota };
        String format = App.getInstance().getResources().getString(R.string.invite_friends_explanation_text);
        String output = String.format(format, rawArgs);
        explanationText.setText(output);
    }

    private void setupListeners()
    {
        inviteTitleText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recipientEntry.requestFocus();
                if (LibraryUtils.isCloudSignedIn())
                {
                    showKeyboard(recipientEntry, 0);
                }
            }
        });

        recipientEntry.setSoftKeyboardListener(this);
        recipientEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;
                // Counts as submit when actionId is 6 (EditorInfo.IME_ACTION_DONE) or the event is
                // a key-down (action 0) of Enter (key code 66). Submit only moves focus to the add
                // button and consumes the action.
                if ((actionId != 6) && ((event == null) || (event.getAction() != 0) || (event.getKeyCode() != 66)))
                {
                    result = false;
                }
                else
                {
                    contactsAddButton.requestFocus();
                    result = true;
                }
                return result;
            }
        });

        // This class is the recent list's adapter, while contactsAdapter feeds the recipient
        // entry's suggestions.
        recentList.setAdapter(this);
        progressView.show();
        contactsAdapter = new ReceiverAdapter(context);
        recipientEntry.setAdapter(contactsAdapter);
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_03);
        // The participant list is built off the UI thread. onPostExecute applies it only if the
        // dialog is still shown, so a dialog closed before loading finishes drops the result.
        new AsyncTask()
        {
            private ArrayList<CloudItem> loadContacts(Void[] params)
            {
                ArrayList<CloudItem> contactList = new ArrayList();
                List participants = ParticipantUtils.getCurrentParticipants();
                for (MediaShareParticipant participant : (List<MediaShareParticipant>)participants)
                {
                    CloudItem item = CloudItem.fromParticipant(participant.getDisplayName(), participant.getFirstName(), participant.getLastName(), participant.getEmail(), participant.getUserId(), participant.getImageUrl());
                    contactList.add(item);
                }
                return contactList;
            }

            private void onContactsLoaded(ArrayList<CloudItem> result)
            {
                if (isShown())
                {
                    recentContacts.clear();
                    recentContacts.addAll(result);
                    // contactsAdapter is given the same list object, so the suggestions and the
                    // recent list read one list.
                    contactsAdapter.setItems(recentContacts);
                    progressView.hide();
                    dataSetObservable.notifyChanged();
                }
            }

            @Override
            protected Object doInBackground(Object[] params)
            {
                return loadContacts((Void[])params);
            }

            @Override
            protected void onPostExecute(Object result)
            {
                onContactsLoaded((ArrayList)result);
            }
        }.execute(new Void[0]);

        // Delayed social checks wait 250 ms, or 350 ms when a small screen is switched here to
        // orientation 1, which is SCREEN_ORIENTATION_PORTRAIT.
        long delayMillis = 250;
        if (!isLargeScreen())
        {
            savedOrientation = getActivity().getRequestedOrientation();
            if (savedOrientation != 1)
            {
                getActivity().setRequestedOrientation(1);
                // give the orientation change time to settle
                delayMillis += 100;
            }
        }

        // Bit 0x1 presets the email toggle. Bits 0x2 and 0x4 try Facebook and Twitter after the
        // delay and check the toggle only if that account is ready; otherwise the readiness check
        // schedules a login.
        emailToggle.setChecked((inviteFlags & 0x1) != 0);
        if ((inviteFlags & 0x2) != 0)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (checkDisplayReady(true))
                    {
                        facebookToggle.setChecked(true);
                        updateInviteButtonState();
                    }
                }
            }, delayMillis);
        }
        if ((inviteFlags & 0x4) != 0)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (checkAltReady(true))
                    {
                        twitterToggle.setChecked(true);
                        updateInviteButtonState();
                    }
                }
            }, delayMillis);
        }
        // Runs last, so the invite button and frames match the toggles set above.
        updateFormVisibility();
    }

    /**
     * Starts a TwitterAuthFlow on twitterToggle. On success the toggle is clicked again so that
     * onClick reruns with the account ready, and the email toggle is clicked off when there is no
     * cloud sign-in. pendingFocusHandler is cleared on every result, so another login can be
     * scheduled.
     */
    final void runFacebookLogin()
    {
        new TwitterAuthFlow(twitterToggle, new AuthCallback()
        {
            @Override
            public void onResult(boolean result)
            {
                if (result)
                {
                    twitterToggle.performClick();
                    if ((!LibraryUtils.isCloudSignedIn()) && (emailToggle.isChecked()))
                    {
                        emailToggle.performClick();
                    }
                }
                pendingFocusHandler = null;
            }
        }).start();
    }

    /**
     * The same flow, but with a FacebookAuthFlow on facebookToggle in auth mode 4; it is reached
     * from checkDisplayReady.
     */
    final void runTwitterLogin()
    {
        FacebookAuthFlow task = new FacebookAuthFlow(facebookToggle, new AuthCallback()
        {
            @Override
            public void onResult(boolean result)
            {
                if (result)
                {
                    facebookToggle.performClick();
                    if ((!LibraryUtils.isCloudSignedIn()) && (emailToggle.isChecked()))
                    {
                        emailToggle.performClick();
                    }
                }
                pendingFocusHandler = null;
            }
        });
        task.setAuthMode(4);
        task.start();
    }

    /**
     * Returns whether the cloud account is signed in. If it is not, it records trigger source 14,
     * starts an EmailAuthFlow on emailToggle and returns false, so the caller abandons its action.
     */
    final boolean ensureNetworkAvailable()
    {
        boolean succeeded;
        if (LibraryUtils.isCloudSignedIn())
        {
            succeeded = true;
        }
        else
        {
            MediaAnalytics.getInstance().setTriggerSource(14);
            new EmailAuthFlow(emailToggle, null).start();
            succeeded = false;
        }

        return succeeded;
    }

    /**
     * Only selected recipients whose email passes AppUtils.isValidEmail become email referrals;
     * the rest are skipped without notice. The flags are Facebook 2, Twitter 4, and email 1 only
     * when at least one referral exists. For example, email and Twitter checked with two valid
     * recipients gives 1|4 = 5, while email alone with no valid recipient gives 0.
     */
    private void sendInvites()
    {
        Collection<CloudItem> recipients = selectedRecipients.values();
        List<Referral> referrals = new ArrayList<Referral>();
        Iterator<CloudItem> localIterator  = recipients.iterator();

        while (localIterator.hasNext())
        {
            CloudItem cloudItem = localIterator.next();
            String email =  cloudItem.getEmail();
            if (AppUtils.isValidEmail(email))
            {
                Referral referral = new Referral("email", email, cloudItem.getFirstName(), cloudItem.getLastName());
                referrals.add(referral);
            }
        }
        int flags = 0;
        if (facebookToggle.isChecked())
        {
            flags |= 2;
        }
        if (twitterToggle.isChecked())
        {
            flags |= 4;
        }
        if ((emailToggle.isChecked()) && (referrals.size() != 0))
        {
            flags |= 1;
        }
        String message = getResources().getString(R.string.default_invite_message);
        // inviteListener is handed over here, before dismissDialog clears the field.
        new ReferralSubmitter(flags, referrals, message, inviteListener).send();
        dismissDialog(1);
    }

    /**
     * Enabled when email is on with at least one selected recipient, or when either social toggle
     * is on, whatever the recipients.
     */
    final void updateInviteButtonState()
    {
        boolean email = emailToggle.isChecked();
        boolean fb = facebookToggle.isChecked();
        boolean twitter = twitterToggle.isChecked();
        boolean enabled = ((email) && (hasRecipients())) || (fb) || (twitter);
        inviteButton.setEnabled(enabled);
    }

    /**
     * Acts only when the mode changes. Email on means mode 0 with the recent frames shown; email
     * off means mode 1 with them hidden. Focus moves to the add button and the keyboard is hidden
     * before the layout changes.
     */
    private void updateFormVisibility()
    {
        boolean emailMode = emailToggle.isChecked();
        updateInviteButtonState();
        int newOrientation = emailMode ? 0 : 1;
        if (savedOrientationFlag != newOrientation)
        {
            contactsAddButton.requestFocus();
            hideKeyboard(0);
            if (newOrientation == 0)
            {
                showRecentFrame();
            }
            else
            {
                hideRecentFrame();
            }
            savedOrientationFlag = newOrientation;
        }
    }

    private boolean hasRecipients()
    {
        return selectedRecipients.size() != 0;
    }

    private void hideRecentFrame()
    {
        // 8 is View.GONE.
        headerFrame.setVisibility(8);
        recentFrame.setVisibility(8);
    }

    private void showRecentFrame()
    {
        // 0 is View.VISIBLE.
        headerFrame.setVisibility(0);
        recentFrame.setVisibility(0);
    }

    /**
     * Prefers a picker that returns an email row directly. If nothing resolves it, a whole contact
     * is picked and its email is looked up afterwards; hasEmailPicker tells onActivityResult which
     * of the two paths to take.
     */
    private void resolveContactIntent()
    {
        Intent contactIntent = new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        if (AppUtils.isIntentResolvable(contactIntent))
        {
            hasEmailPicker = true;
            contactPickIntent = contactIntent;
        }
        else
        {
            hasEmailPicker = false;
            contactPickIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle args)
    {
        // Every view field is assigned before setupListeners, which uses them, and explanationText
        // is assigned before updateExplanationText.
        this.context = context;
        this.inflater = inflater;
        rootView = (ViewGroup)this.inflater.inflate(R.layout.invite_dialog, null);
        explanationText = ((TextView)rootView.findViewById(R.id.id_text_explanation));
        updateExplanationText();
        cancelButton = ((TextView)rootView.findViewById(R.id.id_button_cancel));
        inviteButton = ((TextView)rootView.findViewById(R.id.id_button_invite));
        emailToggle = ((ToggleButton)rootView.findViewById(R.id.id_email_invite));
        facebookToggle = ((ToggleButton)rootView.findViewById(R.id.id_fb_invite));
        twitterToggle = ((ToggleButton)rootView.findViewById(R.id.id_twitter_invite));
        contactsAddButton = ((ImageView)rootView.findViewById(R.id.id_contacts_add));
        recentList = ((ListView)rootView.findViewById(R.id.id_recent_list));
        recentList.setDividerHeight(0);
        inviteTitleText = ((TextView)rootView.findViewById(R.id.id_recipient_title));
        recipientEntry = ((ShareRecipientEditTextView)rootView.findViewById(R.id.id_receiver_entry));
        recipientEntry.setDelegate(this);
        progressView = ((FadingProgressBar)rootView.findViewById(R.id.id_progress_view));
        headerFrame = ((ViewGroup)rootView.findViewById(R.id.id_header_frame));
        recentFrame = ((ViewGroup)rootView.findViewById(R.id.id_recent_frame));
        inviteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        contactsAddButton.setOnClickListener(this);
        facebookToggle.setOnClickListener(this);
        emailToggle.setOnClickListener(this);
        twitterToggle.setOnClickListener(this);
        contactsAddButton.clearFocus();
        setupListeners();
        return rootView;
    }

    @Override
    public void dismissDialog(int returnCode)
    {
        // After the base dismissal, clears the pending-login guard, the result listener and the
        // placeholder bitmap.
        super.dismissDialog(returnCode);
        pendingFocusHandler = null;
        inviteListener = null;
        placeholderBitmap = null;
    }

    /**
     * Sets inviteFlags to 1, so the dialog opens with only email preset and no social login
     * attempted.
     */
    public void inviteWithCallbacks(ReferralResultCallback inviteCallback, DialogCallback dialogCallback)
    {
        inviteListener = inviteCallback;
        inviteFlags = 1;
        showDialog(dialogCallback);
    }

    @Override
    public void addRecipient(CloudItem recipient)
    {
        if (isValidRecipient(recipient))
        {
            selectedRecipients.put(recipient.getEmail(), recipient);
            dataSetObservable.notifyChanged();
            updateInviteButtonState();
        }
        else
        {
            recipientEntry.removeRecipientChip(recipient);
        }
    }

    @Override
    public boolean accept(Object object)
    {
        contactsAddButton.requestFocus();
        focusSuppressed = true;
        return false;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public void removeRecipient(CloudItem pt)
    {
        selectedRecipients.remove(pt.getEmail());
        dataSetObservable.notifyChanged();
        updateInviteButtonState();
    }

    public void onResume2()
    {
        // Request code 0 is the only one onActivityResult handles.
        startActivityForResult(contactPickIntent, 0);
    }

    @Override
    protected void onDetached()
    {
        recentList.setAdapter(null);
        contactsAdapter = null;
    }

    @Override
    public int getCount()
    {
        return recentContacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return recentContacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int index)
    {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parentView)
    {
        ContactViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.contact_item, null);
            holder = new ContactViewHolder();
            holder.checkBox = ((ToggleButton)convertView.findViewById(R.id.ci_toggle_button));
            holder.avatarImage = ((com.altarel.IMP.ui.view.ImageView)convertView.findViewById(R.id.ci_contact_image));
            holder.nameView = ((TextView)convertView.findViewById(R.id.ci_contact_name));
            holder.emailView = ((TextView)convertView.findViewById(R.id.ci_contact_email));
            holder.avatarImage.setPlaceholderImage(placeholderBitmap);
            holder.avatarImage.setContentMode(0);
            holder.checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Without a cloud sign-in, the toggle is reset to unchecked and an email login
                    // starts instead of a selection change.
                    if (ensureNetworkAvailable())
                    {
                        Integer index = (Integer)view.getTag();
                        boolean selected = ((ToggleButton)view).isChecked();
                        setRecipientSelected(index, selected);
                    }
                    else
                    {
                        ((ToggleButton)view).setChecked(false);
                    }
                }
            });

            // A tap anywhere on the row clicks its checkbox, so both paths go through the same
            // sign-in check.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ContactViewHolder holder = (ContactViewHolder)view.getTag();
                    holder.checkBox.performClick();
                }
            });

            convertView.setTag(holder);
        }
        else
        {
            holder = (ContactViewHolder)convertView.getTag();
        }

        bindContactRow(holder, index);



        return convertView;

    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int i)
    {
        return true;
    }

    @Override
    protected void onHidden()
    {
        if ((!isLargeScreen()) && (savedOrientation != 1))
        {
            getActivity().setRequestedOrientation(savedOrientation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // -1 is Activity.RESULT_OK; cancelled picks and other request codes are ignored. With the
        // email picker, the returned URI is an email row, so no contact id is needed; otherwise it
        // is a contact and goes through addEmailFromPickerUri.
        if (resultCode == -1)
        {
            switch (requestCode)
            {
                case 0:
                    if (hasEmailPicker)
                    {
                        addContactFromPickerUri(data.getData(), null);
                    }
                    else
                    {
                        addEmailFromPickerUri(data.getData());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (cancelButton == view)
        {
            dismissDialog(0);
        }
        else
        {
            if (inviteButton == view)
            {
                sendInvites();
            }
            else if (contactsAddButton == view)
            {
                if (ensureNetworkAvailable())
                {
                    onResume2();
                }
            }
            else
            {
                if (facebookToggle == view)
                {
                    if (!checkDisplayReady(true))
                    {
                        facebookToggle.setChecked(false);
                        return;
                    }
                }
                else if ((twitterToggle == view) &&
                        (!checkAltReady(true)))
                {
                    twitterToggle.setChecked(false);
                    return;
                }
                updateFormVisibility();
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        boolean rval = false;
        if ((event != null) && (event.getAction() == 1))
        {
            if ((keyCode == 4) && (!focusSuppressed))
            {
                dismissDialog(0);
                rval = true;
            }
            else
            {
                focusSuppressed = false;
            }
        }
        return rval;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        dataSetObservable.unregisterObserver(observer);
    }

}
