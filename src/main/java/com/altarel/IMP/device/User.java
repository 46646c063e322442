/*
 * Holds one account's profile, plan and storage data, mostly as received from the server, behind
 * getters and setters that mostly lock on the instance. Linked external identities live in a list
 * guarded by a separate lock. A process-wide device override and account type override sit in
 * static fields guarded by a shared static lock, and the class's static initializer fills them
 * once. getAccountType prefers the static override to the per-instance type that updateAccountType
 * derives from plan type and storage quota. getActiveDevice likewise prefers the static override
 * device to the per-instance default.
 */
package com.altarel.IMP.device;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The class represents a user - mostly representation of data received
 * from the server.
 */
public class User 
{
    /**
     * External identity providers, each with the short code used for it.
     * 
     */
	public enum ExternaIdentityType {
		Facebook("FB"),
		Twitter ("TW"),
		Kddi ("KDDI"),
		Google ("GG"),
		Dropbox ("DBX"),
		Vivo("VV"),
		Verizon("VZW");

		/**
		 * Short code given at construction and returned unchanged by both getShortCode and
		 * getDeviceId, so a provider's device id and short code are the same string.
		 */
		private String mTypeShort;
		ExternaIdentityType(String shortCoode) {
			mTypeShort = shortCoode;
		}

		/**
		 * Return short code/"name" of external identity type provier.
		 * 
		 */
		public String getShortCode(){
			return mTypeShort;
		}

		/** The id of the device that stands for this provider's storage: its short code. */
		public String getDeviceId(){
			return mTypeShort;
		}
	}

    /**
     * Account device of the user.
     * 
     */
	public enum UserDevice {
		Kddi,
		Facebook,
		Twitter,
		RealTimes,
		Google,
		Dropbox,
		Vivo,
		Verizon,
		None
	}

    /**
     * NONE is also the value held in cachedAccountType when there is no override, which makes
     * getAccountType fall back to the instance's own type; updateAccountType reaches
     * UNLIMITED_STORIES only through upgradeToUnlimitedStories.
     */
    public enum AccountType 
    {
        NONE,
        UNKNOWN,
        FREE,
        PREMIUM,
        UNLIMITED,
        UNLIMITED_STORIES
    }
    
    private int syncVersion;
    private boolean termsAccepted;
    private boolean localStorage;
    private String nickname;
    private Date creationDate;
    private Date lastLoginDate;
    private String email;
    private String firstName;
    private String lastName;
    private String mobileNumber;
    private String accessToken;
    private String refreshToken;
    private String userId;
    private String cloudId;
    private String countryCode;
    private long libraryVersion;
    private long storageQuota;
    private List<ExternalIdentity> externalIdentities;
    private boolean cloudEnabled;
    private int approvalStatus;
    private String country;
    private String avatarId;
    private UserDevice userDevice;
    private boolean verified;
    private URL avatarUrl;
    private String planType;
    /**
     * Bit set read by hasSyncFlag; only the bit with value 2 is tested in this class.
     */
    private long featureFlags;
    private AccountType accountType;
    /**
     * Bit set that addEntitlements only adds to and resetEntitlements sets back to 0.
     */
    private int entitlements;
    private boolean emailVerified;
    private boolean subscribed;
    private boolean betaUser;
    private boolean unlimitedPass;
    private long storageUsed;
    /**
     * Shared by every User; null means no override, so getActiveDevice falls back to the
     * instance's defaultDevice. It is written only inside overrideLock, through setOverrideDevice.
     */
    private static String overrideDevice;
    private String defaultDevice;
    /**
     * Process-wide account type override, where NONE means none; package visible, and written
     * under overrideLock by refreshAccountTypeCache and setOverriddenAccountType.
     */
    static AccountType cachedAccountType;
    /**
     * Guards overrideDevice and cachedAccountType; it is taken last, nested inside the instance or
     * class lock where one is held, and no other lock is ever taken while it is held.
     */
    private static final Object overrideLock = new Object();
    /**
     * Guards externalIdentities apart from the instance monitor, so list operations don't contend
     * with the synchronized getters and setters.
     */
    private Object listLock = new Object();
    private long updateTime;
    private boolean storiesUnlocked;

    static {
        // Runs once when the class loads: the stored account type override and the home country
        // override device are read before any constructor runs.
        refreshAccountTypeCache();
        loadOverrideDevice();
    }

    /**
     * Default constructor
     */
    public User() {
        // Names start empty rather than null, and every constructor and setter keeps firstName and
        // lastName non-null, which getFullName relies on when it calls length().
        firstName = "";
        lastName = "";
        accountType = AccountType.UNKNOWN;
        // With plan "free" and the default zero storage quota, an updateAccountType call before
        // any server data arrives yields FREE.
        planType = "free";
        // create structure that holds list of external identities
        externalIdentities = new ArrayList<ExternalIdentity>();

        userDevice = UserDevice.None;
        cloudEnabled = false;
        approvalStatus = 0;
        featureFlags = 0;
        storageUsed = 0;
    }

    /**
     * Constructs user object out of parameters.
     * Please note that many parameters are set to default values and have to be set later in order to have all
     * values.
     * 
     * @param cloudId - user cloud id
     * @param email - user email
     * @param firstName - user first name
     * @param lastName - user last name
     * @param mobile - user mobile phone number
     * @param cloudEnabled - is cloud enabled for the user
     */
    public User(String cloudId, String email, String firstName, String lastName, String mobile, 
                boolean cloudEnabled) {


        // country code starts empty and approval status unknown
        this();

        // fill in the data
        this.email = email;
        // Null names become empty strings to keep the non-null invariant, while email, mobile and
        // cloud id are stored as given, so an empty cloud id stays empty here, unlike in
        // setCloudId.
        this.firstName = (firstName == null) ? "" : firstName;
        this.lastName = (lastName == null) ? "" : lastName;
        this.mobileNumber = mobile;
        this.cloudId = cloudId;
        this.cloudEnabled = cloudEnabled;
        this.countryCode = "";
        this.approvalStatus = 0;
    }

    /**
     * Copy constructor
     * @param user
     */
    public User(User user) {

        // Each field is read through the source's synchronized getters, taking that user's lock
        // once per call, so the copy is not one atomic snapshot. userId, syncVersion,
        // featureFlags, storageUsed, avatarUrl, termsAccepted, localStorage, updateTime,
        // unlimitedPass and storiesUnlocked are not copied and keep their Java defaults.
        nickname = user.getNickname();
        creationDate = user.getCreationDate();
        lastLoginDate = user.getLastLoginDate();
        email = user.getEmail();
        firstName = user.getFirstName();
        lastName = user.getLastName();
        mobileNumber = user.getMobileNumber();
        accessToken = user.getAccessToken();
        refreshToken = user.getRefreshToken();
        cloudId = user.getCloudId();
        countryCode = user.getCountryCode();
        libraryVersion = user.getLibraryVersion();
        storageQuota = user.getStorageQuota();
        // getExternalIdentities returns the source's own list, so both users share one list
        // object: adds or clears on either show in both, even though each user locks its own
        // listLock.
        externalIdentities = user.getExternalIdentities();
        cloudEnabled = user.isCloudEnabled();
        approvalStatus = user.getApprovalStatus();
        country = user.getCountry();
        avatarId = user.getAvatarId();
        userDevice = user.getUserDevice();
        verified = user.isVerified();
        setPlanType(user.getPlanType());
        // getAccountType returns the static override when one is set, so in that case the
        // override, not the source's own type, is stored in this copy.
        setAccountType(user.getAccountType());
        // getActiveDevice returns the static override device when set, so the copy's defaultDevice
        // may hold that override instead of the source's default.
        setDefaultDevice(user.getActiveDevice());
        entitlements = user.getEntitlements();
        emailVerified = user.isEmailVerified();
        subscribed = user.isSubscribed();
        betaUser = user.isBetaUser();
    }

    public synchronized UserDevice getUserDevice() {
		return userDevice;
	}
    
    /**
     * Status of an external identity.
     * 
     */
    public enum Status {
        active,
        deleted;
    } ;
    /**
     * A linked account at an external provider. Only identityType is fixed at construction; the
     * other fields are filled in through setters, and displayName starts as an empty string.
     */
    public static class ExternalIdentity {
        private String identityId;
        private String displayName = "";
        private String externalName;
        private String externalEmail;
        private String externalUsername;
        private String credential;
        private String externalHandle;
        private ExternaIdentityType identityType;
        private Date linkDate;
        
        /**
         * Default constructor
         * 
         */
        private ExternalIdentity() {
            // default
            ignoreStatus( Status.active );
        }
        
        /**
         * @param type
         */
        public ExternalIdentity(ExternaIdentityType type) {
            this();
            identityType = type;
        }
        
        public void ignoreDate(Date date) {
        }
        
        /**
         * @param type
         * @param displayName
         */
        public ExternalIdentity(ExternaIdentityType type, String displayName) {
            this(type);
            // Passing null here replaces the empty default, and equals then compares only the
            // provider type for this identity.
            this.displayName = displayName;
        }
        
        public void ignoreString(String string) {
        }
        
		public void ignoreStatus(Status status) {
		}
		
        /**
         * @return the external name
         */
        public String getExternalName() {
            return externalName;
        }
        
		public String getDisplayName() {
			return displayName;
		}
        
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		
        /**
         * @return the email
         */
        public String getExternalEmail() {
            return externalEmail;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the provider types match and, if both display names are non-null, the
            // names match too; if either name is null, only the types count. For example, a Google
            // identity named "a" equals a Google identity with a null name but not one named "b".
            boolean result = false;
            
            if (o != null) {
                if (o instanceof ExternalIdentity) {
                    if (displayName != null && ((ExternalIdentity)o).getDisplayName() != null) {
                        result = (identityType == ((ExternalIdentity)o).getIdentityType() &&
                                    displayName.equals(((ExternalIdentity)o).getDisplayName()));
                    } else {
                        result = (identityType == ((ExternalIdentity)o).getIdentityType());
                    }
                }
            }
            return result;
        }

        /**
         * @return the link date
         */
        public Date getLinkDate() {
            return linkDate;
        }
        
        /**
         * @return the identity type
         */
        public ExternaIdentityType getIdentityType() {
            return identityType;
        }
        
        /**
         * @return the identity id
         */
        public String getIdentityId() {
            return identityId;
        }
        
        /**
         * @param externalName the external name to set
         */
        public void setExternalName(String externalName) {
            this.externalName = externalName;
        }
        
        /**
         * @param linkDate the linkDate to set
         */
        public void setLinkDate(Date linkDate) {
            this.linkDate = linkDate;
        }
        
        /**
         * @return the external handle
         */
        public String getExternalHandle() {
            return externalHandle;
        }
        
        /**
         * @return the external username
         */
        public String getCredential() {
            // Returns the value stored by setCredential.
            return credential;
        }

        public void setCredential(String credential) {
            this.credential = credential;
        }

        public void setUsername(String username) {
            // Writes the same field as setExternalUsername.
            this.externalUsername = username;
        }

        public String getExternalUsername() {
            return externalUsername;
        }
        
        /**
         * @param username the external username to set
         */
        public void setExternalUsername(String username) {
            this.externalUsername = username;
        }
        
        /**
         * @param email the email to set
         */
        public void setExternalEmail(String email) {
            this.externalEmail = email;
        }
        
        /**
         * @param externalHandle the external handle to set
         */
        public void setExternalHandle(String externalHandle) {
            this.externalHandle = externalHandle;
        }
        
        /**
         * @param identityId the identityId to set
         */
        public void setIdentityId(String identityId) {
            this.identityId = identityId;
        }
    }

    /**
     * Returns user cloud id
     * 
     */
    public synchronized String getCloudId() {
        return cloudId;
    }

    /**
     * Returns user email
     * 
     * @return
     */
    public synchronized String getEmail() {
        return email;
    }
    
    /**
     * Raises only FREE or PREMIUM to UNLIMITED_STORIES, and only when stories are unlocked or an
     * unlimited pass is held. It takes no lock itself; its only caller, updateAccountType, already
     * holds the instance lock.
     */
    private void upgradeToUnlimitedStories() {
        if (storiesUnlocked || unlimitedPass){
            if (accountType == AccountType.FREE || accountType == AccountType.PREMIUM) {
                accountType = AccountType.UNLIMITED_STORIES;
            }
        }
    }
    
    public synchronized String getPlanType() {
        return planType;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public boolean hasLargeStorage() {
        // Uses the same 25000000000 threshold at which updateAccountType stops treating a quota as
        // free; a quota of exactly 25000000000 counts as large.
        return (getStorageQuota() >= 25000000000L);
    }

    public static AccountType detectAccountType() {
        // A value stored by setOverriddenAccountType wins. Without one, the product code decides:
        // "barp" gives UNLIMITED and anything else gives NONE, which getAccountType treats as no
        // override.
        AccountType accountType = (AccountType) AppSettings.getObject("overriden_account_type", null);
        if (accountType == null) {
        	if("barp".equals(CloudEnvironment.getInstance().getProductCode())) {
        		accountType = AccountType.UNLIMITED;
        	} else {
        		accountType = AccountType.NONE;
        	}
        }
        return accountType;
    }
    public synchronized boolean isUnlimitedPass() {
        return unlimitedPass;
    }
    public synchronized boolean isStoriesUnlocked(){
        return storiesUnlocked;
    }
    public synchronized boolean isEmailVerified() {
        return emailVerified;
    }

    public synchronized boolean isSubscribed() {
        return subscribed;
    }

    /**
     * @return true if feature flag 2 is set
     */
    public boolean hasSyncFlag() {
        // Tests the bit with value 2: flags 6 (binary 110) give true, and flags 5 (binary 101)
        // give false.
        return (getFeatureFlags() & 2) != 0;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isBetaUser() {
        return betaUser;
    }

    public synchronized void resetEntitlements() {
        entitlements = 0;
    }

    public void clearExternalIdentities() {
        synchronized (listLock) {
            if(externalIdentities != null) {
                // Empties the list in place rather than replacing it, so a user sharing this list
                // through the copy constructor loses the entries as well.
                externalIdentities.clear();
            }
        }
    }

    public synchronized void updateAccountType() {
        // The checks run in order. Plan "free" under 25000000000 gives FREE; "paid", or a quota of
        // at least 25000000000, under 10995116277760 gives PREMIUM; a quota of 10995116277760 or
        // more gives UNLIMITED whatever the plan. For example, plan "free" with quota 30000000000
        // fails the first test and lands in PREMIUM, while plan "trial" with quota 1000 gives
        // UNKNOWN. getAccountType shows this result only while no static override is set.
        String planType = getPlanType();
        if (planType != null) {
            if (planType.equals("free") && getStorageQuota() < 25000000000L) {
                accountType = AccountType.FREE;
                // FREE here, and PREMIUM below, may then be raised to UNLIMITED_STORIES by the
                // stories or pass flags.
                upgradeToUnlimitedStories();
            } else if ((planType.equals("paid") || getStorageQuota() >= 25000000000L) && (getStorageQuota() < 10995116277760L)) {
                accountType = AccountType.PREMIUM;
                upgradeToUnlimitedStories();
            } else if (getStorageQuota() >= 10995116277760L) {
                accountType = AccountType.UNLIMITED;
            } else {
                accountType = AccountType.UNKNOWN;
            }
        } else {
            accountType = AccountType.UNKNOWN;
        }
    }

    public void addExternalIdentity(ExternalIdentity ident) {
        synchronized (listLock) {
            // Creates the list lazily if it is null, and appends without a duplicate check, so
            // adding an equal identity twice keeps both.
            if(externalIdentities == null) {
                externalIdentities = new ArrayList<ExternalIdentity>();
            }
            externalIdentities.add(ident);
        }
    }
    
    public synchronized void setLastLoginDate(Date date) {
        lastLoginDate = date;
    }

    public synchronized void setMobileNumber(String number) {
        // Null and empty numbers are both stored as null.
        this.mobileNumber = (((number == null) || (number.length() <= 0))) ? null : number;
    }

    public synchronized void setFirstName(String firstName) {
        this.firstName = (firstName == null) ? "" : firstName;
    }

    public synchronized void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public synchronized void setLastName(String lastName) {
        this.lastName = (lastName == null) ? "" : lastName;
    }

	public synchronized void setAvatarId(String avatarId) {
		this.avatarId = avatarId;
	}

	public synchronized void setCountry(String country) {
		this.country = country;
	}

    public synchronized void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public synchronized void setCloudId(String id) {
        // Null and empty ids are both stored as null.
        this.cloudId = (((id == null) || (id.length() <= 0))) ? null : id;
    }

    public synchronized String getDisplayName() 
    {
        // Falls back from the full name to the cloud id when IMPUtil.isNotEmpty rejects the name,
        // then to an empty string, so this method never returns null.
        String displayName = getFullName();
        if (!IMPUtil.isNotEmpty(displayName)) {
            displayName = cloudId;
        }
        if (displayName == null) {
            displayName = "";
        }
        return displayName;        
    }

    public synchronized String getMobileNumber() {
        return mobileNumber;
    }

    /** The linked identity of that provider, or null. */
    public ExternalIdentity getExternalIdentity(ExternaIdentityType type) {
        // Returns the first identity of that provider in insertion order, so later identities of
        // the same type are never returned here. listLock is reentrant, so the nested lock taken
        // by getExternalIdentities does no harm.
        synchronized (listLock) {
            for (ExternalIdentity ident : getExternalIdentities()) {
                if (ident.getIdentityType() == type) {
                    return ident;
                }
            }
        }
        return null;
    }

    public synchronized void setTermsAccepted(boolean accepted) {
        this.termsAccepted = accepted;
    }

    /** Whether the account keeps its media on the phone's storage rather than the cloud's. */
    public synchronized void setLocalStorage(boolean local) {
        this.localStorage = local;
    }

    public List<ExternalIdentity> getExternalIdentities() {
        synchronized (listLock) {
            // Returns the live list, not a copy; the lock covers only reading the reference, not
            // the caller's later use of the list.
            return externalIdentities;
        }
    }

    public synchronized String getFirstName() {
        return firstName;
    }

    public synchronized String getFullName() {

        // handle possible 'empty' states first
        if (lastName.length() <= 0) {
            return (firstName.length() > 0) ? firstName : "";
        } else if (firstName.length() <= 0) {
            return (lastName.length() > 0) ? lastName : null;
        }

        String fullName;

        // handle names in the correct order, for the active locale
        if (UIUtils.isCjkLocale())
            fullName = lastName + " " + firstName;
        else 
            fullName = firstName + " " + lastName;
        
        return (fullName != null) ? fullName : "";
    }

    public synchronized String getCountryCode() {
        return countryCode;
    }

    public synchronized String getLastName() {
        return lastName;
    }

    public synchronized String getAvatarId() {
        return avatarId;
    }

    public synchronized URL getAvatarUrl() {
        return avatarUrl;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized String getRefreshToken() {
        return refreshToken;
    }

    public synchronized String getCountry() {
        return country;
    }
    
    public synchronized String getNickname() {
        return nickname;
    }

    public synchronized Date getCreationDate() {
        return creationDate;
    }

    public synchronized Date getLastLoginDate() {
        return lastLoginDate;
    }

    public synchronized long getLibraryVersion() {
        return libraryVersion;
    }
    
    public synchronized void setUserId(String userId) {
        // Ids that IMPUtil.isNotEmpty rejects are ignored and the previous id is kept, so this
        // setter can't clear the id.
        if(IMPUtil.isNotEmpty(userId)) {
            this.userId = userId;
        }
    }
    public synchronized void setSubscribed(boolean b) {
        subscribed = b;
    }

    public synchronized AccountType getAccountType() {
        synchronized (overrideLock) {
            // Any cached override other than NONE wins over this user's own accountType, so
            // setAccountType and updateAccountType have no visible effect here while an override
            // is in place.
            if (cachedAccountType != AccountType.NONE)
                return cachedAccountType;
        }
        return accountType;
    }

    public synchronized long getStorageQuota() {
        return storageQuota;
    }

    public synchronized void setLibraryVersion(long v) {
        libraryVersion = v;
    }

    public synchronized void setStoriesUnlocked(boolean isUnlocked) {
        storiesUnlocked = isUnlocked;
    }

    public synchronized long getFeatureFlags() {
        return featureFlags;
    }

    public long getUpdateTime() {
		return updateTime;
	}

	public synchronized int getSyncVersion() {
        return syncVersion;
    }

    public synchronized String getActiveDevice() 
    {
        String override;
        synchronized (overrideLock) {
            // The static override is copied to a local under overrideLock; null falls through to
            // this user's defaultDevice.
            override = overrideDevice;
        }

        return (override != null ? override : defaultDevice);
    }

    public synchronized static void refreshAccountTypeCache() {
        // Being static synchronized, this serializes on the class lock with
        // setOverriddenAccountType; it reloads the override from AppSettings or the product code
        // via detectAccountType.
        AccountType accountType = detectAccountType();
        synchronized (overrideLock) {
            User.cachedAccountType = accountType;
        }
    }

    private static void loadOverrideDevice() {
        String device = IMPUtil.getHomeCountryOverride();
        // The home country override from IMPUtil serves as the device override, and
        // setOverrideDevice turns "Automatic" into no override.
        setOverrideDevice(device);
    }
    
    public static void setOverrideDevice(String device) {
        // The comparison ignores case, so "automatic" also clears the override; null also leaves
        // no override.
        String localOverrideDevice = "Automatic".equalsIgnoreCase(device) ? null : device;
        synchronized (overrideLock) {
            overrideDevice = localOverrideDevice;
        }
    }

    public synchronized void setCloudEnabled(boolean cloudEnabled) {
        this.cloudEnabled = cloudEnabled;
    }

    public void setBetaUser(boolean betaUser) {
        this.betaUser = betaUser;
    }

    public synchronized void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public synchronized void setUnlimitedPass(boolean unlimitedPass) {
        this.unlimitedPass = unlimitedPass;
    }

    public synchronized long getStorageUsed() {
        return storageUsed;
    }

    public synchronized void setPlanType(String planType) {
        this.planType = planType;
    }

    public synchronized void setCreationDate(Date d) {
        this.creationDate = d;
    }

    public void setUpdateTime(long modifiedDate) {
        this.updateTime = modifiedDate;
    }

	public synchronized int getApprovalStatus() {
        return approvalStatus;
    }

    public synchronized boolean isCloudEnabled() {
        return cloudEnabled;
    }
    
    public synchronized void setApprovalStatusByName(String status) {
        // Maps "pending" to 1, "approved" to 2, "active" to 3 and any other name to 0. Matching is
        // case-sensitive, and status must be non-null because equals is called on it.
        if(status.equals("pending")) {
            setApprovalStatus(1);
        } else if(status.equals("approved")) {
            setApprovalStatus(2);
        } else if(status.equals("active")) {
            setApprovalStatus(3);
        } else {
            setApprovalStatus(0);
        }
    }

    public synchronized void setSyncVersion(int version) {
        syncVersion = version;
    }

    public synchronized int getEntitlements() {
        return entitlements;
    }

    public synchronized void setEmailVerified(boolean isVerified) {
        emailVerified = isVerified;
    }

    public synchronized void setDefaultDevice(String device) {
        defaultDevice = device;
    }

    public synchronized void setEntitlements(int entitlements) {
        this.entitlements = entitlements;
    }
    public synchronized void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public synchronized void setStorageUsed(long storageUsed) {
        this.storageUsed = storageUsed;
    }

    public synchronized void setFeatureFlags(long flags) {
        this.featureFlags = flags;
    }

    public static synchronized void setOverriddenAccountType(AccountType accountType) {
        // Persists the override so that later detectAccountType calls find it, and updates the
        // cache at once; storing NONE makes getAccountType use each user's own type again.
        AppSettings.putObject("overriden_account_type", accountType);
        synchronized (overrideLock) {
            User.cachedAccountType = accountType;
        }
    }

    public synchronized void setStorageQuota(long storageQuota) {
        this.storageQuota = storageQuota;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

	public synchronized void setUserDevice(UserDevice userDevice) {
		this.userDevice = userDevice;
	}
	
    public synchronized void setAvatarUrl(URL avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

	public synchronized void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}
	
	public ExternalIdentity findExternalIdentity(ExternaIdentityType type) {
		synchronized (listLock) {
			if (type == null && externalIdentities == null) {
				return null;
			}
	
			// Like getExternalIdentity, returns the first match in list order, but reads the field
			// directly instead of through getExternalIdentities.
			for (ExternalIdentity ident : externalIdentities) {
				if (type == ident.getIdentityType()) {
					return ident;
				}
			}
		}
		return null;
	}

    public synchronized void addEntitlements(int entitlements) {
        // ORs the new bits into the existing ones, so bits are only ever added: 1 then 2 gives 3,
        // and adding 1 again leaves 3.
        this.entitlements = entitlements | this.entitlements;
    }

}
