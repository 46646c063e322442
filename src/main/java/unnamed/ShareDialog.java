/*
 * Dialog for sharing a set of media items by email, Facebook and Twitter. setShareData stores the
 * items and initial flags and shows the dialog. createContentView then inflates the layout and
 * calls setupViews, which installs the helper listeners, starts loading recent contacts and
 * applies the flags. The dialog is also the adapter for the recent-contacts list. Selection is
 * kept in selectedItems, keyed by email, and changes through the recipient entry's delegate
 * callbacks, which notify dataObservable so rows rebind. The helper classes read and write the
 * package-visible fields directly. sendShare turns valid selected emails into participants and
 * hands everything to ShareOperation.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.twitter.TwitterDevice;
import com.altarel.util.URL;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.ui.view.RPEditText;
import com.altarel.IMP.ui.view.ShareRecipientEditTextView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareDialog extends BaseDialog implements ItemFilter, View.OnClickListener, ListAdapter, RecipientDelegate
{
	ReceiverAdapter receiverAdapter;
	private TextView shareButton;
	ViewGroup buttonFrame;
	TextView itemTitle;
	private TextView recipientTitle;
	private TextView cancelButton;
	ToggleButton emailToggle;
	ToggleButton facebookToggle;
	ToggleButton twitterToggle;
	RPEditText messageEdit;
	com.altarel.IMP.ui.view.ImageView mediaImage;
	ShareRecipientEditTextView receiverEntry;
	ImageView contactsAddButton;
	FadingProgressBar progressView;
	private ViewGroup headerFrame;
	ViewGroup recentFrame;

	private LayoutInflater inflater;
	private Bitmap avatarBitmap;
	private Context context;
	/**
	 * Matches updatePanelVisibility's states: 0 means the recent panel is shown, 1 means it is
	 * hidden.
	 */
	private int panelState = 0;
	private ListView recentList;
	private DialogHideListener shareListener;
	private View rootView;
	private Set<MediaItem> mediaItems;
	/**
	 * Non-null while a delayed sign-in is posted or running; it stops scheduleDelayedAction from
	 * posting twice and is cleared by the auth callbacks and dismissDialog.
	 */
	Handler pendingHandler;
	private String ownerId;
	final DataSetObservable dataObservable = new DataSetObservable();
	ArrayList<CloudItem> shareItems = new ArrayList<CloudItem>();
	/**
	 * Keyed by email, so two contacts with the same address count as one selection.
	 */
	private HashMap<String,CloudItem> selectedItems = new HashMap<String,CloudItem>();
	/**
	 * Set by accept and cleared on the next key release, so that release cannot dismiss the dialog
	 * through the back key.
	 */
	private boolean ignoreBackKey;
	private int savedOrientation;
	/**
	 * Last view touched, as recorded by the touch listeners; null means focus changed without a
	 * recorded touch.
	 */
	View focusedView;
	private int shareFlags;
	private boolean emailPickAvailable;
	private Intent pickIntent;

	public ShareDialog()
	{
		resolvePickIntent();
	}

	private void loadEmailContact(Uri contactUri)
	{
		Cursor cur = null;
		try
		{
			ContentResolver cr = context.getContentResolver();
			cur = cr.query(contactUri, null, null, null, null);
			// Used when no email picker exists: the picked contact's _ID selects that contact's
			// email rows. Any exception leaves the recipients unchanged.
			if (cur.moveToFirst())
			{
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				loadContactById(ContactsContract.CommonDataKinds.Email.CONTENT_URI, id);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
	}

	/**
	 * Reads only the first matching row and adds it as a recipient. Columns are read by their
	 * position in the projection: data1 is the address, data2 its type and data3 its label.
	 */
	private void loadContactById(Uri contentUri, String id)
	{
		Cursor cur = null;
		try
		{
			String[] projection =
			{
				"display_name",
				"data1",
				"data2",
				"data3",
				"contact_id",
				"_id",
				"photo_thumb_uri",
				"display_name_source"
			};
			ContentResolver cr = context.getContentResolver();
			// With a null id the given URI, such as a picked email row, is queried unfiltered;
			// with id "42" the filter is contact_id = 42.
			String where = null;
			if (id != null)
			{
				where = "contact_id = " + id;
			}
			cur = cr.query(contentUri, projection, where, null, null);
			if (cur.moveToFirst())
			{
				String displayName = cur.getString(0);
				String email = cur.getString(1);
				int type = cur.getInt(2);
				String label = cur.getString(3);
				long contactId = cur.getLong(4);
				long thumbId = cur.getLong(5);
				String photoUrl = cur.getString(6);
				int displaySource = cur.getInt(7);
				receiverEntry.addRecipient(CloudItem.fromContact(displayName, displaySource, email, type, label, contactId, thumbId, photoUrl));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
	}

	private void bindContactRow(ContactViewHolder viewHolder, int position)
	{
		CloudItem item = shareItems.get(position);
		TextView textView = viewHolder.nameView;
		String displayName = item.getDisplayName();
		textView.setText(displayName);
		viewHolder.emailView.setText(item.getEmail());
		viewHolder.avatarImage.setImageURL(item.getImageUrl());
		// The toggle mirrors selectedItems by email, so a recipient typed into the entry also
		// shows as checked in the list.
		viewHolder.checkBox.setChecked(selectedItems.containsKey(item.getEmail()));
		// ContactToggleClickListener reads this position back to find the item.
		viewHolder.checkBox.setTag(Integer.valueOf(position));
	}

	/**
	 * Changes go through receiverEntry, which has this dialog as its delegate, rather than through
	 * selectedItems directly.
	 */
	void setContactSelected(Integer tag, boolean on)
	{
		if (on)
		{
			receiverEntry.addRecipient(shareItems.get(tag.intValue()));
		}
		else
		{
			receiverEntry.removeRecipient(shareItems.get(tag.intValue()));
		}
	}

	/**
	 * Ready only when the device of type 512 exists and has extended access; otherwise, if
	 * startAuth is set, Facebook sign-in is scheduled and false is returned.
	 */
	boolean isFacebookReady(boolean startAuth)
	{
		boolean ready;
		FacebookDevice device = (FacebookDevice)DeviceManager.getInstance().getDeviceByType(512);
		if ((device != null) && (device.hasExtendedAccess()))
		{
			ready = true;
		}
		else
		{
			ready = false;
			if (startAuth)
			{
				scheduleDelayedAction(2);
			}
		}
		return ready;
	}

	// Action 2 starts the Facebook sign-in, action 4 the Twitter sign-in.
	private void scheduleDelayedAction(int action)
	{
		// A request made while another is pending is dropped; otherwise the keyboard is hidden and
		// focus parked before the 70 ms delay.
		if (pendingHandler == null)
		{
			hideKeyboard(0);
			contactsAddButton.requestFocus();
			pendingHandler = new Handler();
			pendingHandler.postDelayed(new DelayedPanelAction(this, action), 70);
		}
	}

	/**
	 * Ready only when the device of type 4096 exists and is signed in; otherwise, if startAuth is
	 * set, Twitter sign-in is scheduled.
	 */
	boolean isTwitterReady(boolean startAuth)
	{
		boolean ready;
		TwitterDevice device = (TwitterDevice)DeviceManager.getInstance().getDeviceByType(4096);
		if ((device != null) && (device.isSignedIn()))
		{
			ready = true;
		}
		else
		{
			ready = false;
			if (startAuth)
			{
				scheduleDelayedAction(4);
			}
		}
		return ready;
	}

	/**
	 * Looks up and caches the owner's fallback name once. It returns false while no account
	 * manager is available, which makes onRecipientAdded reject the recipient.
	 */
	private boolean ensureOwnerId(CloudItem item)
	{
		boolean ready = true;
		if (ownerId == null)
		{
			AccountInfo info = DeviceManager.getInstance().getDeviceByType(8).getManager();
			if (info != null)
			{
				ownerId = info.getFallbackName();
			}
			else
			{
				ready = false;
			}
		}
		return ready;
	}

	private void setupViews()
	{
		String title = null;
		URL imageUrl = null;
		// Takes the first item that has both a title and artwork. If none has both, the last item
		// iterated supplies them, and HashSet order decides which item that is.
		for (MediaItem mediaItem : mediaItems)
		{
			title = mediaItem.getTitle();
			imageUrl = mediaItem.getArtworkUrl();
			if ((title != null) && (imageUrl != null))
			{
				break;
			}
		}
		itemTitle.setText(title);
		recipientTitle.setOnClickListener(new RecipientTitleClickListener(this));
		messageEdit.setSoftKeyboardListener(this);
		receiverEntry.setSoftKeyboardListener(this);
		receiverEntry.setOnEditorActionListener(new MessageEditorActionListener(this));
		receiverEntry.setOnTouchListener(new RecipientTouchListener(this));
		messageEdit.setOnTouchListener(new MessageTouchListener(this));
		receiverEntry.setOnFocusChangeListener(new RecipientFocusListener(this));
		// The message focus listener and the forced portrait orientation apply only to small
		// screens.
		if (!isLargeScreen())
		{
			messageEdit.setOnFocusChangeListener(new MessageFocusListener(this));
		}
		recentList.setAdapter(this);
		progressView.show();
		receiverAdapter = new ReceiverAdapter(context);
		receiverEntry.setAdapter(receiverAdapter);
		avatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_03);
		mediaImage.setPlaceholderImage(BitmapFactory.decodeResource(getResources(), R.drawable.missing_video));
		mediaImage.setImageURL(imageUrl);
		loadRecentContacts();
		// The toggles are enabled after 250 ms, or 350 ms when portrait is being forced here.
		long delay = 250;
		if (!isLargeScreen())
		{
			savedOrientation = getActivity().getRequestedOrientation();
			if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			{
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				delay += 100;
			}
		}
		// Flag bits: 1 email, 2 Facebook, 4 Twitter
		emailToggle.setChecked((shareFlags & 1) != 0);
		if ((shareFlags & 2) != 0)
		{
			new Handler().postDelayed(new EnableFacebookRunnable(this), delay);
		}
		if ((shareFlags & 4) != 0)
		{
			new Handler().postDelayed(new EnableTwitterRunnable(this), delay);
		}
		if (!emailToggle.isChecked() && (facebookToggle.isChecked() || twitterToggle.isChecked()))
		{
			new Handler().postDelayed(new FocusMessageRunnable(this), 200);
		}
		// Brings the recent panel and the share button in line with the email toggle.
		updatePanelVisibility();
	}

	final void loadRecentContacts()
	{
		// Each call starts a new task; it runs here and again after a successful email sign-in.
		new LoadRecentContactsTask2(this).execute();
	}

	final void startTwitterAuth()
	{
		new TwitterAuthFlow(twitterToggle, new TwitterAuthCallback(this)).start();
	}

	final void startFacebookAuth()
	{
		FacebookAuthFlow flow = new FacebookAuthFlow(facebookToggle, new FacebookAuthCallback(this));
		flow.setAuthMode(4);
		flow.start();
	}

	/**
	 * Returns true when the user is cloud-signed-in. Otherwise it starts email sign-in and returns
	 * false, so callers back out of the action that needed sign-in.
	 */
	final boolean ensureLoggedIn()
	{
		boolean validCloudLogin = true;
		if (LibraryUtils.isCloudSignedIn())
		{
			validCloudLogin = true;
		}
		else {
			MediaAnalytics.getInstance().setTriggerSource(14);
			new EmailAuthFlow(emailToggle, new EmailAuthCallback(this)).start();
			validCloudLogin = false;
		}
		return validCloudLogin;
	}

	private void sendShare()
	{
		String messageText = messageEdit.getText().toString();
		Collection<CloudItem> items = selectedItems.values();
		List<MediaShareParticipant> participants = new ArrayList<MediaShareParticipant>();
		for (CloudItem item : items)
		{
			String itemEmail = item.getEmail();
			// Items whose email fails validation are left out, even though they still enable the
			// share button.
			if (AppUtils.isValidEmail(itemEmail))
			{
				MediaShareParticipant participant = new MediaShareParticipant();
				participant.setEmail(itemEmail);
				participant.setFirstName(item.getFirstName());
				participant.setLastName(item.getLastName());
				participant.setShareIdType(2);
				participants.add(participant);
			}
		}
		// Flag bits: 1 email, 2 Facebook, 4 Twitter
		int flags = 0;
		if (facebookToggle.isChecked())
		{
			flags = 2;
		}
		if (twitterToggle.isChecked())
		{
			flags |= 4;
		}
		// Email is flagged only with at least one valid participant. For example, email with one
		// valid address plus Twitter gives 1 | 4 = 5.
		if (emailToggle.isChecked() && participants.size() != 0)
		{
			flags |= 1;
		}
		new ShareOperation(mediaItems, flags, messageText, shareListener).share(participants, "");
		// Result 1 marks a share; cancel and back dismiss with 0.
		dismissDialog(1);
	}

	final void updateShareButton()
	{
		boolean emailChecked = emailToggle.isChecked();
		boolean facebookChecked = facebookToggle.isChecked();
		boolean twitterChecked = twitterToggle.isChecked();
		// For example, email checked with nothing selected and no social toggle leaves the button
		// disabled.
		boolean canShare = (((emailChecked) && (hasSelection())) || (facebookChecked) || (twitterChecked));
		shareButton.setEnabled(canShare);
	}

	private void updatePanelVisibility()
	{
		boolean emailChecked = emailToggle.isChecked();
		updateShareButton();
		// 0 shows the recent contacts panel, 1 hides it
		int state = (emailChecked) ? 0 : 1;
		// Nothing changes unless the email state differs from the last applied state; focus and
		// keyboard are reset before the panel switches.
		if (panelState != state)
		{
			contactsAddButton.requestFocus();
			hideKeyboard(0);
			if (state == 0)
			{
				showRecentPanel();
			}
			else
			{
				hideRecentPanel();
			}
			panelState = state;
		}
	}

	private boolean hasSelection()
	{
		return selectedItems.size() != 0;
	}

	private void hideRecentPanel()
	{
		headerFrame.setVisibility(View.GONE);
		recentFrame.setVisibility(View.GONE);
	}

	private void showRecentPanel()
	{
		headerFrame.setVisibility(View.VISIBLE);
		recentFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Prefers a picker of email rows. Without one it picks whole contacts, and onActivityResult
	 * then resolves the email through loadEmailContact.
	 */
	private void resolvePickIntent()
	{
		Intent intent = new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Email.CONTENT_URI);
		if (AppUtils.isIntentResolvable(intent))
		{
			emailPickAvailable = true;
			pickIntent = intent;
		}
		else
		{
			emailPickAvailable = false;
			pickIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState)
	{
		// Kept for later contact queries and for inflating rows in getView.
		this.context = context;
		this.inflater = inflater;
		rootView = (ViewGroup)this.inflater.inflate(R.layout.share_dialog, null);
		cancelButton = (TextView)rootView.findViewById(R.id.sd_button_cancel);
		shareButton = (TextView)rootView.findViewById(R.id.sd_button_share);
		buttonFrame = (ViewGroup)rootView.findViewById(R.id.sd_button_frame);
		emailToggle = (ToggleButton)rootView.findViewById(R.id.sd_email_share);
		facebookToggle = (ToggleButton)rootView.findViewById(R.id.sd_fb_share);
		twitterToggle = (ToggleButton)rootView.findViewById(R.id.sd_twitter_share);
		contactsAddButton = (ImageView)rootView.findViewById(R.id.sd_contacts_add);
		mediaImage = (com.altarel.IMP.ui.view.ImageView)rootView.findViewById(R.id.sd_media_image);
		recentList = ((ListView)rootView.findViewById(R.id.sd_recent_list));
		recentList.setDividerHeight(0);
		itemTitle = ((TextView)rootView.findViewById(R.id.sd_itemtitle));
		recipientTitle = ((TextView)rootView.findViewById(R.id.sd_recipient_title));
		messageEdit = ((RPEditText)rootView.findViewById(R.id.sd_message));
		receiverEntry = ((ShareRecipientEditTextView)rootView.findViewById(R.id.sd_receiver_entry));
		receiverEntry.setDelegate(this);
		progressView = ((FadingProgressBar)rootView.findViewById(R.id.sd_progress_view));
		headerFrame = ((ViewGroup)rootView.findViewById(R.id.sd_header_frame));
		recentFrame = ((ViewGroup)rootView.findViewById(R.id.sd_recent_frame));
		shareButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		contactsAddButton.setOnClickListener(this);
		facebookToggle.setOnClickListener(this);
		emailToggle.setOnClickListener(this);
		twitterToggle.setOnClickListener(this);
		contactsAddButton.clearFocus();
		messageEdit.clearFocus();
		// Runs after every view is found and the click listeners are set, because it uses those
		// views.
		setupViews();
		return this.rootView;
	}

	@Override
	public void dismissDialog(int result)
	{
		super.dismissDialog(result);
		// Drops the pending handler, listener and avatar bitmap.
		this.pendingHandler = null;
		this.shareListener = null;
		this.avatarBitmap = null;
	}

	@Override
	public void onRecipientAdded(CloudItem item)
	{
		// A recipient that arrives before an owner id is available is removed from the entry
		// again.
		if (!ensureOwnerId(item))
		{
			receiverEntry.removeRecipient(item);
		}
		else
		{
			selectedItems.put(item.getEmail(), item);
			dataObservable.notifyChanged();
			updateShareButton();
		}
	}

	public void setShareData(Set<MediaItem> set, DialogHideListener listener, DialogCallback callback, int shFlags)
	{
		shareListener = listener;
		mediaItems = new HashSet<MediaItem>();
		mediaItems.addAll(set);
		shareFlags = shFlags;
		showDialog(callback);
	}

	/**
	 * Never accepts an item. It parks focus on the contacts-add button and arms ignoreBackKey.
	 */
	@Override
	public boolean accept(Object item)
	{
		contactsAddButton.requestFocus();
		ignoreBackKey = true;
		return false;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public void onRecipientRemoved(CloudItem item)
	{
		String email = item.getEmail();
		selectedItems.remove(email);
		dataObservable.notifyChanged();
		updateShareButton();
	}

	public void pickContacts()
	{
		// Request code 0 is the one onActivityResult handles.
		startActivityForResult(pickIntent, 0);
	}

	@Override
	protected void onDetached()
	{
		// Detaching the list lets its observers unregister from dataObservable.
		recentList.setAdapter(null);
		receiverAdapter = null;
	}

	@Override
	public int getCount()
	{
		return shareItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return shareItems.get(position);
	}

	@Override
	public long getItemId(int id)
	{
		// The position serves as the id, which is why hasStableIds returns false.
		return id;
	}

	@Override
	public int getItemViewType(int id)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ContactViewHolder viewHolder = null;
		// Only freshly inflated rows get listeners and a holder; recycled rows reuse both through
		// the tag.
		if (convertView == null)
		{
			convertView = this.inflater.inflate(R.layout.contact_item, null);
			viewHolder = new ContactViewHolder();
			viewHolder.checkBox = ((ToggleButton)convertView.findViewById(R.id.ci_toggle_button));
			viewHolder.avatarImage = ((com.altarel.IMP.ui.view.ImageView)convertView.findViewById(R.id.ci_contact_image));
			viewHolder.nameView = ((TextView)convertView.findViewById(R.id.ci_contact_name));
			viewHolder.emailView = ((TextView)convertView.findViewById(R.id.ci_contact_email));
			viewHolder.avatarImage.setPlaceholderImage(avatarBitmap);
			viewHolder.avatarImage.setContentMode(0);
			viewHolder.checkBox.setOnClickListener(new ContactToggleClickListener(this));
			convertView.setOnClickListener(new ContactRowClickListener(this));
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ContactViewHolder)convertView.getTag();
		}
		bindContactRow(viewHolder, position);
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
		// Always reports non-empty, even when shareItems has no entries.
		return false;
	}

	@Override
	public boolean isEnabled(int id)
	{
		return true;
	}

	@Override
	protected void onHidden()
	{
		// Restores the orientation only on small screens where setupViews forced portrait.
		if ((!isLargeScreen()) && (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
		{
			getActivity().setRequestedOrientation(savedOrientation);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 0:
				// A cancelled pick adds nothing.
				if (resultCode == Activity.RESULT_OK)
				{
					// The choice matches the intent resolvePickIntent picked: an email row is read
					// directly, a whole contact goes through loadEmailContact.
					if (emailPickAvailable)
					{
						loadContactById(data.getData(), null);
					}
					else
					{
						loadEmailContact(data.getData());
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (cancelButton == v)
		{
			dismissDialog(0);
		}
		else if (shareButton == v)
		{
			sendShare();
		}
		else if (contactsAddButton == v)
		{
			if (ensureLoggedIn())
			{
				pickContacts();
			}
		}
		else
		{
			// A social toggle that is not ready is unchecked at once and skips the panel update;
			// its auth callback clicks it again after sign-in.
			if (facebookToggle == v)
			{
				if (!isFacebookReady(true))
				{
					facebookToggle.setChecked(false);
					return;
				}
			}
			else if ((twitterToggle == v) && (!isTwitterReady(true)))
			{
				twitterToggle.setChecked(false);
				return;
			}
			updatePanelVisibility();
		}
	}

	@Override
	public boolean onKey(DialogInterface dlg, int key, KeyEvent event)
	{
		boolean press = false;
		// Only key releases are handled, and every release clears ignoreBackKey.
		if ((event != null) && (event.getAction() == KeyEvent.ACTION_UP))
		{
			if ((key == KeyEvent.KEYCODE_BACK) && (!ignoreBackKey))
			{
				press = true;
				dismissDialog(0);
			}
			ignoreBackKey = false;
		}
		return press;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		// Observers from the recent list are notified through dataObservable when contacts load or
		// the selection changes.
		dataObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		dataObservable.unregisterObserver(observer);
	}
}
