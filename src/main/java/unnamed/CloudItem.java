package unnamed;

/**
 * One share recipient: a phone contact (email or phone entry) or a cloud participant. Chips,
 * recipient lists and the share dialogs hold these.
 */
public class CloudItem {
    /** Contact ids at or below this are temporary entries typed by the user, not from the provider. */
    public static final long TEMPORARY_CONTACT_ID = -1;

    private String displayName;
    private int displayNameSource;
    private String emailAddress;
    private int destinationType;
    private String destinationLabel;
    private long contactId = TEMPORARY_CONTACT_ID;
    private long dataId = TEMPORARY_CONTACT_ID;
    private String photoThumbUri;
    private String firstName;
    private String lastName;
    private String userName;
    private String resolvedId;
    private com.altarel.util.URL avatarUrl;

    public static CloudItem fromContact(String displayName, int displayNameSource, String emailAddress, int destinationType,
            String destinationLabel, long contactId, long dataId, String photoThumbUri) {
        CloudItem item = new CloudItem();
        item.displayName = displayName;
        item.displayNameSource = displayNameSource;
        item.emailAddress = emailAddress;
        item.destinationType = destinationType;
        item.destinationLabel = destinationLabel;
        item.contactId = contactId;
        item.dataId = dataId;
        item.photoThumbUri = photoThumbUri;
        return item;
    }

    public static CloudItem fromParticipant(String displayName, String firstName, String lastName, String emailAddress,
            String userName, com.altarel.util.URL imageUrl) {
        CloudItem item = new CloudItem();
        item.displayName = displayName;
        item.firstName = firstName;
        item.lastName = lastName;
        item.emailAddress = emailAddress;
        item.userName = userName;
        item.avatarUrl = imageUrl;
        return item;
    }

    public static boolean isTemporary(long contactId) {
        return contactId <= TEMPORARY_CONTACT_ID;
    }

    public static boolean isValidKey(String key) {
        return key != null && key.length() > 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDisplayNameSource() {
        return displayNameSource;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public int getDestinationType() {
        return destinationType;
    }

    public String getDestinationLabel() {
        return destinationLabel;
    }

    public long getContactId() {
        return contactId;
    }

    public long getDataId() {
        return dataId;
    }

    public String getPhotoThumbUri() {
        return photoThumbUri;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserName() {
        return userName;
    }

    /** The key a recipient is known by: its email address or phone number, lower case. */
    public String getKey() {
        return emailAddress == null ? null : emailAddress.toLowerCase();
    }

    public String getResolvedId() {
        return resolvedId;
    }

    public void setResolvedId(String resolvedId) {
        this.resolvedId = resolvedId;
    }

    /** Chip title: the name, else the address. */
    public String getTitle() {
        return displayName != null && displayName.length() > 0 ? displayName : emailAddress;
    }

    public String getDisplayText() {
        return getTitle() == null ? "" : getTitle();
    }
    public String getEmail() {
        return emailAddress;
    }

    /** The address shown under the name in completion lists. */
    public String getAddress() {
        return emailAddress;
    }

    public String getName() {
        return displayName;
    }

    /** The participant's avatar, else the contact's thumbnail. */
    public com.altarel.util.URL getImageUrl() {
        if (avatarUrl != null) {
            return avatarUrl;
        }
        return photoThumbUri == null ? null : new com.altarel.util.URL(photoThumbUri);
    }

    /** The cloud user name this recipient is also known by. */
    public String getAlias() {
        return userName;
    }

    /** First name, as people are called in short. */
    public String getNickname() {
        return firstName;
    }

    /** Recipients have no time range; a chip's span copies these as 0. */
    public long getStartTime() {
        return 0;
    }

    public long getEndTime() {
        return 0;
    }
}
