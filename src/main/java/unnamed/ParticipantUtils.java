package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * utility methods for media participants
 *  
 */

public final class ParticipantUtils {

	private static Bitmap[] avatarCache = null;
	private static Bitmap defaultAvatar = null;
	private static Bitmap alternateAvatar = null;
	private static Bitmap everyoneAvatar = null;

	/**
	 * gets the share mode for a property predicate
	 * @param	prop	predicate for share property
	 * @return	int		share mode: 1, 2 or 4
	 */
	public static int getShareMode(PropertyPredicate prop) {

		// Any predicate that is neither comparison 6 nor comparison 4 on sharedFromIdsKey gives 1.
		int result = 1;

		if (prop.getComparison() == 6) {			
			Object value = prop.getValue();
			if (value instanceof Integer) {
				Integer intValue = (Integer) value;
				// Only 4 and 2 are kept. Any other integer maps to 1, e.g. 3 gives 1.
				result = (intValue.intValue() == 4) ? 4 
						: ((intValue.intValue() == 2) ? 2 : 1);
			} else {
				// Comparison 6 with a non-Integer value is rejected rather than defaulted.
				throw new IllegalArgumentException();
			}
		} else if (prop.getComparison() == 4 && prop.getProperty().equals(MediaItem.sharedFromIdsKey)) {
			result = 4;
		}

		return result;
	}

	/**
	 * returns the default avatar bitmap
	 * @return	Bitmap				the default avatar bitmap
	 */
	public static Bitmap getDefaultAvatar() {

		// Decoded on first use and reused afterwards.
		if (defaultAvatar == null) {
			defaultAvatar = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.avatar_03);
		}
		return defaultAvatar;
	}

	/**
	 * returns the avatar image for a participant
	 * @param	participant		participant object
	 * @return	Bitmap			avatar
	 */
	public static Bitmap getAvatarForParticipant(MediaShareParticipant participant) {

		String name = participant.getSharedId();
		return getAvatarForName(name);
	}

	/**
	 * returns the avatar image for a person named by their identifier
	 * @param	id				participant identifier
	 * @return	Bitmap			avatar
	 */
	public static Bitmap getAvatarForName(String id) {

		// The index depends only on the id, so the same id always gets the same one of the seven
		// bitmaps.
		int avatarIndex = getAvatarIndex(id);

		// All seven entries are decoded together on first use. The array length must match the
		// modulus in getAvatarIndex.
		if (avatarCache == null) {
			Resources resource = App.getInstance().getResources();
			avatarCache = new Bitmap[7];
			avatarCache[0] = BitmapFactory.decodeResource(resource, R.drawable.avatar_01);
			avatarCache[1] = BitmapFactory.decodeResource(resource, R.drawable.avatar_02);
			avatarCache[2] = BitmapFactory.decodeResource(resource, R.drawable.avatar_03);
			avatarCache[3] = BitmapFactory.decodeResource(resource, R.drawable.avatar_04);
			avatarCache[4] = BitmapFactory.decodeResource(resource, R.drawable.avatar_05);
			avatarCache[5] = BitmapFactory.decodeResource(resource, R.drawable.avatar_06);
			avatarCache[6] = BitmapFactory.decodeResource(resource, R.drawable.avatar_07);
		}

		return avatarCache[avatarIndex];
	}

	/**
	 * returns the MediaShareParticipant instance for the given user information
	 * @param	email			sharedId of the participant
	 * @param	firstName		first name of the participant
	 * @param	lastName		last name of the participant
	 * @return MediaShareParticipant media share participant object
	 */
	public static MediaShareParticipant getOrCreateParticipant(String email, String firstName, String lastName) {

		// Null when the account has no manager. saveParticipant then returns null without
		// querying.
		String ownerId = getCurrentUserId();
		return saveParticipant(ownerId, email, firstName, lastName);
	}

	/**
	 * Saves the MediaShareParticipant object. If one already exist based on email address, it updates it accordingly.
	 * @param	ownerId						owner of the MediaShareParticipant
	 * @param	email						email of the MediaShareParticipant
	 * @param	firstName					first name of the MediaShareParticipant
	 * @param	lastName					last name of the MediaShareParticipant
	 * @return							the saved MediaShareParticipant 		
	 */
	public static MediaShareParticipant saveParticipant(String ownerId, String email, String firstName, String lastName) {

		MediaShareParticipant participant = null;

		if (ownerId != null && "" != ownerId) {
			// A null or empty email falls back to the owner id, so that participant is keyed by
			// the owner id.
			String sharedId = ((email == null) || ("".equals(email)) ? ownerId : email);
			LibraryQuery qry = LibraryQuery.forParticipantValues(new ArrayList<String>(Arrays.asList(ownerId)), null);
			qry.addCondition(new PropertyPredicate(sharedId, MediaShareParticipant.sharedId, 0));

			MediaLibrary mediaLibrary = MediaLibrary.getInstance();
			List results = mediaLibrary.queryEntities(qry);

			boolean persist = false;
			// An existing record keeps its email, shared id and id type. Only the non-empty names
			// passed in are overwritten.
			if (results.size() > 0) {
				// this participant record already exists, update first/last name if necessary
				participant = (MediaShareParticipant) results.get(0);
				if (firstName != null && !"".equals(firstName)) {
					participant.setFirstName(firstName);
				}
				if (lastName != null && !"".equals(lastName)) {
					participant.setLastName(lastName);
				}
				persist = true;
			} else {
				// participant does not exist, create & save a new person
				participant = new MediaShareParticipant();
				participant.setEmail(email);
				participant.setFirstName(firstName);
				participant.setLastName(lastName);
				participant.setSharedId(sharedId);
				participant.setOwnerId(ownerId);
				participant.setShareIdType(2);
			}

			// Both paths stamp the last-shared-to date. getUniqueParticipants sorts on this date,
			// so a participant saved here comes first there.
			participant.setLastSharedToDate(new Date());

			List participants = new ArrayList(1);
			participants.add(participant);
			// Existing records go through persistEntities, new ones through saveEntities.
			if (persist) {
				mediaLibrary.persistEntities(participants);
			} else {
				mediaLibrary.saveEntities(participants);
			}
		}

		return participant;
	}

	/**
	 * creates a predicate for share state
	 * @param	value	share mode: 4 or 2
	 * @return	PropertyPredicate				predicate on the share state property, or null for other values 			
	 */
	public static PropertyPredicate makeShareModeProperty(int value) {

		PropertyPredicate predicate = null;

		// Any value other than 4 or 2 returns null.
		if (value == 4) {
			predicate = new PropertyPredicate(Integer.valueOf(4), MediaItem.shareStateKey, 6);
		} else if (value == 2) {
			predicate = new PropertyPredicate(Integer.valueOf(2), MediaItem.shareStateKey, 6);
		}

		return predicate;
	}

	/**
	 * checks if an item is shared
	 * @param	item	media item 
	 * @return	true if the item is shared
	 */
	public static boolean isSharedItem(MediaItem item) {

		int shareState = item.getShareState();
		// Shared means bit value 4 set and bit value 1 clear. For example, states 4 and 6 are
		// shared; 5 is not.
		return ((shareState & 4) != 0 && (shareState & 1) == 0);
	}

	/**
	 * checks of a media item matches specified share flags
	 * @param	item 	media item
	 * @param	flags	specified share state flags
	 * @return	boolean	true if the item matches the criteria in the filter
	 */
	public static boolean matchesShareFlags(MediaItem item, int flags) {

		// Flags of 0 match nothing on their own. A shared item from device type 8 matches whatever
		// the flags are.
		return ((flags != 0 && (item.getShareState() & flags) != 0) || isSharedCloudItem(item));
	}

	/**
	 * gets an alternate avatar resource
	 * @return	Bitmap	 
	 */
	public static Bitmap getAlternateAvatar() {
		if (alternateAvatar == null) {
			alternateAvatar = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.avatar_alternate);
		}
		return alternateAvatar;
	}

	/**
	 * fetches list of unique participants a user has shared with or received shared items from
	 * @param	ownerId						cloud id of the owner
	 * @return ArrayList<MediaShareParticipant> 	participants of the owner
	 */
	public static List<MediaShareParticipant> getUniqueParticipants(String ownerId) {

		List<MediaShareParticipant> participantList = new ArrayList<MediaShareParticipant>();

		if (ownerId != null && "" != ownerId) {
			LibraryQuery qry = LibraryQuery.forParticipantValues(new ArrayList<String>(Arrays.asList(ownerId)), null);

			// Newest shared-to first, then newest shared-from. Because deduplication keeps the
			// first record per email, the most recent one wins.
			SortDescriptor sd1 = new SortDescriptor(MediaShareParticipant.lastSharedToDate, false);
			SortDescriptor sd2 = new SortDescriptor(MediaShareParticipant.lastSharedFromDate, false);
			qry.addSortDescriptor(sd1, 2);
			qry.addSortDescriptor(sd2, 2);

			List results = MediaLibrary.getInstance().queryEntities(qry);

			HashSet<String> emails = new HashSet<String>();

			// uniquify the result set on email, skipping participants with status 3 or 4
			for (MediaShareParticipant participant : (List<MediaShareParticipant>) results) {
				int status = participant.getStatus();
				// Status 3 and 4 are dropped. Participants without an email are skipped before
				// deduplication.
				if ((status != 4 && status != 3)) {
					String participantEmail = participant.getEmail();
					if (participantEmail != null) {
						if (emails.add(participantEmail)) {
							participantList.add(participant);
						}
					}
				}
			}
		}

		return participantList;
	}

	private static boolean isSharedCloudItem(MediaItem item) {
		return (item.getDeviceType() == 8 && isSharedItem(item));
	}

	/**
	 * gets an index into the avatar collection
	 * @param	id		participant id
	 * @return	int		avatar index 			
	 */
	private static int getAvatarIndex(String id) {
		// Sums the char codes of at most the first 32 characters, then takes the sum modulo 7. For
		// example, "ab" gives 97 + 98 = 195, and 195 % 7 = 6. A null or empty id gives 0. The
		// 32-character cap keeps the sum well inside int range.
		int index = 0;

		int id_length = (id != null) ? id.length() : 0;
		for (int i = 0; i < Math.min(id_length, 32); i++) {
			index += id.charAt(i);
		}
		return index % 7;
	}

	/**
	 * gets an public "everyone" avatar resource
	 * @return	Bitmap	 
	 */
	public static Bitmap getEveryoneAvatar() {
		if (everyoneAvatar == null) {
			everyoneAvatar = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.avatar_everyone);
		}
		return everyoneAvatar;
	}

	/**
	 * gets the base set of share status filter criteria
	 * @return	HashSet<PropertyPredicate>		set with a predicate on the Facebook device id, if that device exists 			
	 */
	public static Set<PropertyPredicate> getShareStatusSet() {

		PropertyPredicate pred;
		Set<PropertyPredicate> states = new HashSet<PropertyPredicate>(1);

		// Assumes type 512 yields a FacebookDevice. If there is no such device, the set is empty.
		FacebookDevice device = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
		if (device != null) {
			pred = new PropertyPredicate(device.getId(), MediaItem.deviceIdKey, 0);
			states.add(pred);
		}

		return states;
	}

	/**
	 * returns a set of filters for public items
	 * @return	Set<PropertyPredicate>	property collection uniquely identifying public items
	 */
	public static Set<PropertyPredicate> getCloudShareSet() {

		Set<PropertyPredicate> propertySet = new HashSet<PropertyPredicate>(1);
		// Always exactly one predicate, on share state 4.
		propertySet.add(ParticipantUtils.makeShareModeProperty(4));

		return propertySet;
	}

	/**
	 * returns a set of filters for shared items
	 * @return	Set<PropertyPredicate>	property collection uniquely shared items
	 */
	public static Set<PropertyPredicate> getPersonalShareSet() {

		Set<PropertyPredicate> propertySet = new HashSet<PropertyPredicate>(1);
		// Always exactly one predicate, on share state 2.
		propertySet.add(ParticipantUtils.makeShareModeProperty(2));

		return propertySet;
	}

	/**
	 * fetches the list of all unique Participants; this does not filter the set by user
	 * @return ArrayList<MediaShareParticipant> 	participants
	 */
	public static List<MediaShareParticipant> getAllParticipants() {

		List<MediaShareParticipant> participantList = new ArrayList<MediaShareParticipant>();

		// Not filtered by owner. Sorted by email ascending, and the first record seen per email is
		// kept.
		LibraryQuery qry = LibraryQuery.forParticipantAll(new SortDescriptor(MediaShareParticipant.email, true));

		List results = MediaLibrary.getInstance().queryEntities(qry);

		// uniquify the result set on email
		HashSet<String> emails = new HashSet<String>(); 
		for (MediaShareParticipant participant : (List<MediaShareParticipant>) results) {

			String participantEmail = participant.getEmail();
			if (participantEmail != null) {
				if (emails.add(participantEmail)) {
					participantList.add(participant);
				}
			}
		}

		return participantList;
	}

	/**
	 * fetches list of participants owned by the currently logged in user
	 * @return ArrayList<MediaShareParticipant> 	participants
	 */
	public static List<MediaShareParticipant> getCurrentParticipants() {

		return getUniqueParticipants(getCurrentUserId());
	}

	private static String getCurrentUserId() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		// The manager's cloud user id is used as the user id. The result is null only when there is
		// no manager.
		AccountInfo mgr = (deviceManager.getDeviceByType(8).getManager());
		return (mgr != null) ? mgr.getCloudUserId() : null;
	}
}
