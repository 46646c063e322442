/*
 * Holds one user's cloud account profile: names, login credentials and tokens, storage quota and
 * usage, several dates, and a numeric account status. Three constructors build an empty record, a
 * record from sign-up style fields, or a field-by-field copy of another record.
 * setAccountStatusFromName maps server status words to codes 1 to 3, or 0 otherwise. The static
 * getAccountStatusLabel maps those codes back to localized strings through the app's resources.
 * getDisplayName joins the given and family names in a locale-dependent order and falls back to a
 * separate name when both are empty.
 */
package unnamed;

import com.altarel.util.URL;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.Date;

public class AccountInfo {

	private String cloudUserId;
	private String password;
	private String givenName;
	private String familyName;
	private String userToken;
	private String fallbackName;
	private String handle;
	private String userId;
	private String facebookId;
	private String facebookToken;
	private URL pictureUrl;
	
	private long quotaBytes;
	private long usedBytes;
	
	private Date tokenIssuedDate;
	private Date tokenExpiryDate;
	private Date lastLoginDate;
	private Date expiryDate; 
	
	private int accountStatus = 0;  
	private boolean verified = false;

	
	/**
	 * The names start empty because getDisplayName calls length() on them without a null check;
	 * every other reference field stays null.
	 */
	public AccountInfo(){
		givenName = "";
		familyName = "";
	}
	/**
	 * Names are stored as passed, without the null-to-empty conversion the setters apply;
	 * cloudUserId starts empty and the status code at 0.
	 */
	public AccountInfo(String handle, String password, String fname, String lname, String fallbackName, boolean verified){
		this.password = password;
		givenName = fname;
		familyName = lname;
		this.fallbackName = fallbackName;
		this.handle = handle;
		this.verified = verified;
		cloudUserId = "";
		accountStatus = 0;
	}
	
	/**
	 * Copies every field through the getters, which return the fields directly, so Date and URL
	 * objects are shared between both records rather than cloned.
	 */
	public AccountInfo(AccountInfo info){
		userToken = info.getUserToken();
		tokenIssuedDate = info.getTokenIssuedDate();
		tokenExpiryDate = info.getTokenExpiryDate();
		password = info.getPassword();
		givenName = info.getGivenName();
		familyName = info.getFamilyName();
		fallbackName = info.getFallbackName();
		handle = info.getHandle();
		cloudUserId = info.getCloudUserId();
		usedBytes =  info.getUsedBytes();
		quotaBytes = info.getQuotaBytes();
		facebookId = info.getFacebookId();
		facebookToken = info.getFacebookToken();
		lastLoginDate = info.getLastLoginDate();
		expiryDate = info.getExpiryDate();
		verified = info.isVerified();
		accountStatus = info.getAccountStatus();
		userId = info.getUserId();
		pictureUrl = info.getPictureUrl();
	}
	
	public void setAccountStatusFromName(String status){
		// Matching is exact and case-sensitive: "Active" or any unknown word gives 0, and a null
		// status throws NullPointerException from equals.
		if(status.equals("pending"))
			setAccountStatus(1);
		else if(status.equals("approved"))
			setAccountStatus(2);
		else if(status.equals("active"))
			setAccountStatus(3);
		else
			setAccountStatus(0);
	}
	
	public static String getAccountStatusLabel(int status) {
		// Codes outside 1 to 3, including the default 0, get the unknown label.
		int id = 0;
		switch(status) {
		case 1:
			id = R.string.acc_pending;
			break;
		case 2:
			id = R.string.acc_approved;
			break;
		case 3:
			id = R.string.acc_active;
			break;
		default:
			id = R.string.acc_unknown;
		}
		// Reads strings through the application singleton, so the app instance must already exist
		// when this is called.
		Resources r = App.getInstance().getResources();
		return r.getString(id);
	}
	
	public String getPassword() {
		return password;
	}

	
	public long getUsedBytes() {
		return usedBytes;
	}

	public void setUsedBytes(long usedBytes) {
		this.usedBytes = usedBytes;
	}

	public long getQuotaBytes() {
		return quotaBytes;
	}
	
	public void setQuotaBytes(long quotaBytes) {
		this.quotaBytes = quotaBytes;
	}
	
	/**
	 * Example: given "Ana" and family "Lee" gives "Ana Lee", or "Lee Ana" in a CJK locale. If only
	 * one part is non-empty, that part is returned alone. If both are empty, fallbackName is used,
	 * and a null fallback becomes "".
	 */
	public String getDisplayName(){
		String ret;
		
		if(familyName.length()>0){
			if(givenName.length()>0){
				if(LibraryUtils.isCjkLocale())
					ret = familyName+" "+ givenName;
				else
					ret = givenName+" "+familyName;
			}
			else{
				ret = familyName; 
			}
		}
		else if(givenName.length()>0){
			ret = givenName; 
		}
		else {
			ret = fallbackName;
		}
		if(ret==null)
			ret = "";
		return ret;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		// Null becomes empty so the length() checks in getDisplayName stay valid.
		if(givenName==null) givenName = "";
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		if(familyName==null) familyName = "";
		this.familyName = familyName;
	}

	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public String getFallbackName() {
		return fallbackName;
	}
	
	public void setFallbackName(String fallbackName) {
		// The opposite rule from the name setters: an empty fallback is stored as null, which
		// getDisplayName then turns into "".
		if(fallbackName!=null && fallbackName.length()<=0) fallbackName = null;
		this.fallbackName = fallbackName;
	}
	
	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		// An empty handle is normalized to null, the same as fallbackName.
		if(handle!=null && handle.length()<=0) handle = null;
		this.handle = handle;
	}

	public String getFacebookToken() {
		return facebookToken;
	}
	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}
	public Date getTokenIssuedDate() {
		return tokenIssuedDate;
	}
	public void setTokenIssuedDate(Date tokenIssuedDate) {
		this.tokenIssuedDate = tokenIssuedDate;
	}
	public Date getLastLoginDate() {
		return lastLoginDate;
	}
	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}
	public Date getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
	

	public Date getTokenExpiryDate() {
		return tokenExpiryDate;
	}
	public void setTokenExpiryDate(Date tokenExpiryDate) {
		this.tokenExpiryDate = tokenExpiryDate;
	}
	public String getUserToken() {
		return userToken;
	}
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
	public String getCloudUserId() {
		return cloudUserId;
	}
	public void setCloudUserId(String cloudUserId) {
		this.cloudUserId = cloudUserId;
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public URL getPictureUrl() {
		return pictureUrl;
	}
	public void setPictureUrl(URL pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public boolean isVerified() {
		return verified;
	}
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public int getAccountStatus() {
		return accountStatus;
	}
	/**
	 * No range check: any int is kept, and values other than 1 to 3 later show the unknown label.
	 */
	public void setAccountStatus(int status) {
		this.accountStatus = status;
	}

	
	
}
