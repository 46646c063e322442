/*
 * Static helpers shared by the view controllers. Most read the signed-in state from DeviceManager
 * by looking up device 8, sometimes 512, 65536 or the "RPCLOUD" id, and its User, then return
 * false, null or an empty string when either is missing. Others format byte counts and
 * percentages, measure the screen and navigation bar, and open shared dialogs: the credentials
 * prompt, the terms of service and a permissions alert. The static state is a screen-position
 * buffer for hit tests, a one-time navigation bar result and a flag that forces large-screen
 * layouts.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.altarel.IMP.chromecast.ChromecastManager;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.DeviceResolver;
import com.altarel.IMP.device.LocalLibraryDevice;
import com.altarel.IMP.device.CloudVaultDevice;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.CloudPlanChecker;
import com.altarel.IMP.device.dropbox.DropboxDeviceType;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

import unnamed.TosDialog;
import com.altarel.util.FeatureFlags;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class UIUtils
{

	/**
	 * Every isPointInView call reuses this array to receive a view's screen position, so each call
	 * overwrites the previous one.
	 */
	private static int[] screenLocation = new int[2];

	/**
	 * Null until hasNavigationBar first runs; after that it holds the answer for the rest of the
	 * process.
	 */
	private static Boolean hasNavigationBarCache;

	/**
	 * When set, isLargeScreen and isTablet return true whatever the tablet setting says.
	 */
	public static boolean forceLargeScreen;

	public enum TosContext
	{
		SignIn, CreateAccount, Kddi_LinkAccount, Kddi_SignIn, Kddi_CreateAccount
	}

	public static boolean isResolvedDeviceConnected()
	{
		Device device = DeviceManager.getInstance().getDevice(DeviceResolver.DEVICE_ID);
		// Connected means the device exists and reports state 3; isDropboxConnected uses the same
		// test.
		return device != null && device.getState() == 3;
	}

	public static boolean hasVerizonIdentity()
	{
		// Looks the device up by its "RPCLOUD" id rather than by type 8. Returns false when the
		// device or its user is missing, and logs the result before returning it.
		Device device = DeviceManager.getInstance().getDevice("RPCLOUD");
		User user = null;
		if (device != null)
		{
			user = device.getUser();
		}

		boolean isVerizonExternalIdentityPresent = user != null
				&& user.findExternalIdentity(User.ExternaIdentityType.Verizon) != null;

		Logger.log("RP-Dropbox", "DropboxExternalIdentityPresent: " + isVerizonExternalIdentityPresent);

		return isVerizonExternalIdentityPresent;
	}

	public static boolean isCloudAccountEligible()
	{
		Device d = DeviceManager.getInstance().getDevice("RPCLOUD");
		User user = null;
		if (d != null) {
			user = d.getUser();
		}

		// Without a user the flag mask is 0. The carrier check runs first and short-circuits the
		// plan check.
		long filterMask = user != null ? user.getFeatureFlags() : 0;

		return IMPUtil.isUsCarrier()
				&& CloudPlanChecker.isAccountEligible(filterMask);
	}

	public static void clearMediaFlags()
	{
		MediaQuery query;

		try
		{
			// Matches items through two predicates, on device type and on state flags, and clears
			// the 4096 bit of their flags in a single library update. Any exception is logged and
			// not rethrown, so callers get no result either way.
			query = new MediaQuery(0);
			query.addPredicate(
					new MediaPropertyPredicate(65536, MediaItem.DEVICE_TYPE, 0));
			query.addPredicate(new MediaPropertyPredicate(
					247,
					MediaItem.STATE_FLAGS, 8));

			List<UpdateOperation> update = new ArrayList<>(1);
			update.add(new UpdateOperation(
					4096,
					MediaEntity.FLAGS, UpdateOperation.OperationType.BIT_CLEAR));

			MediaLibrary.getInstance().updateEntitiesByQuery(query, update);
		}
		catch (Exception e)
		{
			Logger.logError("RP-Application","Purging of the flags failed", e);
		}
	}

	/**
	 * @return true if the user is paid to rp cloud; false for others.
	 */
	public static boolean isPaid()
	{
		return isPaidAccount();
	}

	public static boolean hasRemoteDeviceEnabled()
	{
		// The cast assumes that device 512, when registered, is a CloudVaultDevice.
		CloudVaultDevice device = (CloudVaultDevice) DeviceManager.getInstance().getDevice(512);
		if (device != null)
		{
			return device.isRemoteAccessEnabled();
		}
		return false;
	}

	public static boolean isDeviceAvailable(int deviceType)
	{
		// Only types 8 and 512 can be available: 8 needs a signed-in user and 512 needs remote
		// access enabled. Any other type gives false.
		return (deviceType == 8 && isUserSignedIn())
				|| (deviceType == 512 && hasRemoteDeviceEnabled());
	}

	public static String getAccountId()
	{
		Device cloudDevice = DeviceManager.getInstance().getDevice(8);
		User user = cloudDevice != null ? cloudDevice.getUser() : null;

		// Returns the user's country code, or null when device 8 or its user is missing.
		return user != null ? user.getCountryCode() : null;
	}

	public static String getAccountName()
	{
		Device cloudDevice = DeviceManager.getInstance().getDevice(8);
		User user = cloudDevice != null ? cloudDevice.getUser() : null;

		// Returns the user's cloud id, or null when device 8 or its user is missing.
		return user != null ? user.getCloudId() : null;
	}


	public static boolean isUserVerified()
	{
		User user = getCurrentUser();

		// The user's subscription status decides this; no user gives false.
		return user != null && user.isSubscribed();
	}

	/**
	 * The type of the external ids given to new share recipients: the KDDI short code when the
	 * account is a KDDI (au) one, whose address book the recipients come from; null otherwise.
	 */
	public static String getExternalIdType()
	{
		User user = getCurrentUser();

		return user != null && user.getUserDevice() == User.UserDevice.Kddi ? User.ExternaIdentityType.Kddi.getShortCode() : null;
	}

	public static User getCurrentUser()
	{
		Device cloudDevice = DeviceManager.getInstance().getDevice(8);

		return cloudDevice != null ? cloudDevice.getUser() : null;
	}


	public static URL getUserUrl()
	{
		Device cloudDevice = DeviceManager.getInstance().getDevice(8);
		User user = cloudDevice != null ? cloudDevice.getUser() : null;

		// Tries the avatar of device 8's user first. Only while isSyncEnabled holds does it fall
		// back to the avatar of device 512's user. Returns null when neither has one.
		if (user != null && user.getAvatarUrl() != null)
		{
			return user.getAvatarUrl();
		}

		if (isSyncEnabled())
		{
			Device localDevice = (CloudVaultDevice) DeviceManager.getInstance().getDevice(512);
			user = localDevice != null ? localDevice.getUser() : null;

			if (user != null && user.getAvatarUrl() != null)
			{
				return user.getAvatarUrl();
			}
		}

		return null;
	}

	public static String getDebugInfo()
	{
		String result;
		// The code point lies above U+FFFF, so Character.toChars yields a surrogate pair. The
		// environment name follows after " | ".
		result = new String(Character.toChars(0x1F41E));
		result += " | ";
		result += CloudEnvironment.getInstance().getEnvironmentName();

		return result;
	}

	public static String getAccountToken()
	{
		Device cloudDevice = DeviceManager.getInstance().getDevice(8);
		if (cloudDevice == null)
		{
			return null;
		}

		User user = cloudDevice.getUser();
		if (user == null)
		{
			return null;
		}

		// The returned value is the user's active-device string.
		return user.getActiveDevice();
	}

	public static String getRemoteUserName()
	{
		CloudVaultDevice remoteDevice = (CloudVaultDevice) DeviceManager.getInstance().getDevice(512);
		User user = (remoteDevice != null) ? remoteDevice.getUser() : null;

		// These two return an empty string rather than null when the device or user is missing.
		return (user != null) ? user.getMobileNumber() : "";
	}

	public static String getLocalUserName()
	{
		LocalLibraryDevice localDevice = (LocalLibraryDevice) DeviceManager.getInstance().getDevice(65536);
		User user = (localDevice != null) ? localDevice.getUser() : null;

		return (user != null) ? user.getMobileNumber() : "";
	}

	public static User.AccountType getAccountType()
	{
		CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice(8);
		// With no device 8 the type defaults to FREE. UNKNOWN becomes FREE only when the
		// configuration asks for it.
		User.AccountType type = cloudDevice != null ? cloudDevice.getAccountType() : User.AccountType.FREE;

		if (AppConfiguration.getInstance().treatUnknownAsFree() && type == User.AccountType.UNKNOWN)
		{
			type = User.AccountType.FREE;
		}

		return type;
	}

	public static boolean isSyncEnabled()
	{
		// Reads the Chromecast manager's enabled state; getUserUrl relies on it to allow the
		// device 512 avatar.
		return ChromecastManager.getInstance().isEnabled();
	}

	public static boolean isCoviAllowed()
	{
		// Signed-in users read the covi capability preference and others the IP-location
		// preference; either defaults to false.
		return AppSettings.getBoolean(isUserSignedIn() ? "pref.service.capabilities.covi.allowed" : "pref.ip" +
				".location" + ".based.allowed", false);
	}

	public static boolean isDropboxConnected()
	{
		DeviceManager manager = DeviceManager.getInstance();
		// A null DeviceManager instance gives false instead of a lookup.
		if (manager == null)
		{
			return false;
		}

		Device dropboxDevice = manager.getDevice(DropboxDeviceType.DEVICE_ID);
		return dropboxDevice != null && dropboxDevice.getState() == 3;
	}

	public static boolean hasDropboxIdentity()
	{
		Device device = DeviceManager.getInstance().getDevice("RPCLOUD");
		User user = null;
		if (device != null)
		{
			user = device.getUser();
		}

		boolean isDropboxExternalIdentityPresent = user != null
				&& user.findExternalIdentity(User.ExternaIdentityType.Dropbox) != null;

		Logger.log("RP-Dropbox", "DropboxExternalIdentityPresent: " + isDropboxExternalIdentityPresent);

		return isDropboxExternalIdentityPresent;
	}

	public static boolean isPreferenceEnabled()
	{
		return AppConfiguration.getInstance().isPreferenceEnabled();
	}

	public static boolean isCjkLocale()
	{
		String code = Locale.getDefault().getLanguage();
		// Only the language of the default locale is compared, so every Chinese region counts.
		return (code != null && (code.equals("ja") || code.equals("ko") || code.equals("zh")));
	}

	public static boolean isAccountPending()
	{
		CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice(8);
		User user = cloudDevice != null ? cloudDevice.getUser() : null;

		// Pending here means the user carries the sync flag.
		return (user != null && user.hasSyncFlag());
	}

	public static boolean isFreeAccount()
	{
		CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice(8);
		if (cloudDevice != null)
		{
			// Free and paid accounts are told apart by the device's cloud user id, compared to
			// "free" or "paid" ignoring case. A missing device or id gives false.
			String userId = cloudDevice.getCloudUserId();
			if (userId != null)
			{
				return "free".equalsIgnoreCase(userId);
			}
		}

		return false;
	}

	public static boolean hasKddiIdentity()
	{
		User user = getCurrentUser();
		// True only when the signed-in user has an external identity of the Kddi type.
		return user != null && user.findExternalIdentity(User.ExternaIdentityType.Kddi) != null;
	}

	public static boolean isCloudUserEligible()
	{
		Device d = DeviceManager.getInstance().getDevice("RPCLOUD");
		User user = null;
		if (d != null) {
			user = d.getUser();
		}
		// No user gives false; otherwise the plan checker decides from the storage the user has
		// used.
		return user != null && CloudPlanChecker.isUserEligible(user.getStorageUsed());
	}

	public static boolean hasNavigationBar()
	{
		// Computed only once, so the first call needs a current activity. It compares the real
		// display size with the size apps may use, and any shortfall in width or height counts as
		// a bar. Example: real 1080x2340 against usable 1080x2214 gives true.
		if (hasNavigationBarCache == null)
		{
			Activity activity = App.getInstance().getCurrentActivity();
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			int realRealHeight = realMetrics.heightPixels;
			int realRealWidth = realMetrics.widthPixels;

			DisplayMetrics defaultMetrics = new DisplayMetrics();
			display.getMetrics(defaultMetrics);
			int realHeight = defaultMetrics.heightPixels;
			int realWidth = defaultMetrics.widthPixels;

			hasNavigationBarCache = (realRealWidth - realWidth > 0 || realRealHeight - realHeight > 0);
		}
		return hasNavigationBarCache;
	}

	/** This phone's id in the cloud account's device list; null while signed out. */
	public static String getDeviceId()
	{
		return com.altarel.IMP.device.cloud.CloudAccountHelper.getDeviceId(null);
	}

	/** The signed-in cloud user's id; null while signed out. */
	public static String getUserId()
	{
		return ExternalLinkRequest.getUserId();
	}

	/** The cloud account's status: 0 signed out, 1 other, 2 pending, 3 active. */
	public static int getAccountStatus()
	{
		return ExternalLinkRequest.getUserStatus();
	}

	/** The signed-in account is not active yet (pending or approved), so the cloud is limited. */
	public static boolean isCloudAccessRestricted()
	{
		int status = getAccountStatus();
		return status == 1 || status == 2;
	}

	/** The user is signed in but the account's status is unknown to the cloud (code 0). */
	public static boolean isCloudAccessSuspended()
	{
		return isUserSignedIn() && getAccountStatus() == 0;
	}

	/** A premium or unlimited cloud account (a trial reads as premium too). */
	public static boolean isPremiumUser()
	{
		User.AccountType type = ExternalLinkRequest.getAccountType();
		// Reads the type from ExternalLinkRequest, not from device 8 as getAccountType does.
		return type == User.AccountType.PREMIUM || type == User.AccountType.UNLIMITED || type == User.AccountType.UNLIMITED_STORIES;
	}

	public static boolean isTrialUser()
	{
		return ExternalLinkRequest.isTrial();
	}

	public static boolean isPaidAccount()
	{
		CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice(8);
		if (cloudDevice != null)
		{
			String userId = cloudDevice.getCloudUserId();
			if (userId != null)
			{
				return "paid".equalsIgnoreCase(userId);
			}
		}

		return false;
	}

	public static boolean isCurrentUserActive()
	{
		if (getCurrentUser() != null)
		{
			// The result is the user's large-storage flag; getCurrentUser is looked up twice.
			return getCurrentUser().hasLargeStorage();
		}
		return false;
	}

	public static boolean isUserSignedIn()
	{
		DeviceManager manager = DeviceManager.getInstance();
		if (manager == null)
		{
			return false;
		}

		Device cloudDevice = manager.getDevice(8);
		// Signed in means device 8 exists and has a user; a null manager gives false.
		return cloudDevice != null && cloudDevice.getUser() != null;
	}

	/** Uploads to the cloud can run now: the configuration allows them and a user is signed in. */
	public static boolean isCloudUploadEnabled()
	{
		return AppConfiguration.getInstance().isCloudOperationsEnabled() && isUserSignedIn();
	}

	/** The account has room left for uploads: it uses less cloud storage than its plan gives. */
	public static boolean hasUploadQuota()
	{
		// The test is strictly less, so an account exactly at its limit has no quota.
		return ExternalLinkRequest.getStorageUsed() < ExternalLinkRequest.getStorageLimit();
	}

	/** The account's plan gives it cloud storage (0 unless it is premium or trial). */
	public static boolean hasStorageQuota()
	{
		return ExternalLinkRequest.getStorageLimit() > 0;
	}

	/** Items can be copied to the cloud device: the configuration allows it and the device is there. */
	public static boolean isDeviceTransferSupported()
	{
		// Needs device 8 to exist, not a signed-in user, which isCloudUploadEnabled does require.
		return AppConfiguration.getInstance().isCloudOperationsEnabled()
				&& DeviceManager.getInstance().getDevice(8) != null;
	}


	public static String getExternalIdentityId(User.ExternaIdentityType identityType)
	{
		// Returns the handle of the user's identity of the given type, or null when signed out or
		// when no such identity exists.
		Device cloudDevice = DeviceManager.getInstance().getDevice(8);
		User user = cloudDevice != null ? cloudDevice.getUser() : null;

		if (user == null)
		{
			return null;
		}
		User.ExternalIdentity e = user.findExternalIdentity(identityType);

		return e != null ? e.getExternalHandle() : null;
	}

	public static boolean isCloudDeviceType(int deviceType)
	{
		// Only types 8 and 512 count as cloud types.
		return deviceType == 8
				|| deviceType == 512;
	}

	public static String getAccountDisplayName()
	{
		Device cloudDevice = DeviceManager.getInstance().getDevice(8);
		User user = cloudDevice != null ? cloudDevice.getUser() : null;

		return user != null ? user.getDisplayName() : null;
	}

	private static String getUnitString(long bytes, double unitQualifier)
	{
		int unitResId;
		Resources resources = App.getInstance().getResources();

		// An explicit GB qualifier or more than 1 GiB gives GB. Zero bytes, an MB qualifier or
		// more than 1 MiB gives MB. Anything else gives KB. These tests must stay in step with
		// getUnitDivisor.
		if (unitQualifier == 1024.0 * 1024.0 * 1024.0 || ((double) bytes) - 1024.0 * 1024.0 * 1024.0 > 0)
		{
			unitResId = R.string.unit_gb;
		}
		else
			if (bytes == 0 || (unitQualifier == 1024.0 * 1024.0 || ((double) bytes) - 1024.0 * 1024.0 > 0))
		{
			unitResId = R.string.unit_mb;
		}
		else
		{
			unitResId = R.string.unit_kb;
		}

		return resources.getString(unitResId);
	}

	/** Large screens of the running app count as tablets. */
	public static boolean isTablet()
	{
		return isLargeScreen(App.getInstance());
	}

	public static boolean isLandscape()
	{
		return App.getInstance().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isLargeScreen(Context context)
	{
		// Decided only by the tablet setting or forceLargeScreen.
		return AppSettings.getInstance().isTablet() || forceLargeScreen;
	}

	private static double getUnitDivisor(long bytes, double unitQualifier)
	{
		double unit;

		// Mirrors getUnitString's tests so the divisor and the unit name agree. Example:
		// 3,221,225,472 bytes exceed 1 GiB, so the divisor is 1,073,741,824 and the value is 3.
		if (unitQualifier == 1024.0 * 1024.0 * 1024.0 || ((double) bytes) - 1024.0 * 1024.0 * 1024.0 > 0)
		{
			unit = 1024 * 1024 * 1024;
		}
		else if (bytes == 0 || (unitQualifier == 1024.0 * 1024.0 || ((double) bytes) - 1024.0 * 1024.0 > 0))
		{
			unit = 1024 * 1024;
		}
		else
		{
			unit = 1024;
		}

		return unit;
	}

	public static String formatPercent(double input)
	{
		String formatSpecifier;
		input *= 100;
		// Works on the percentage: 0.015 becomes 1.5 and prints "1.5%", while 0.5 prints "50%".
		// 0.0005 becomes 0.05, which is under 0.099, and prints "0%". String.format uses the
		// default locale's decimal separator.
		if (input > 0.099 && input < 3.0)
		{ // for numbers below 3% display with decimal fraction
			formatSpecifier = "%.1f";
		}
		else
		{ // for numbers above display with integer
			formatSpecifier = "%.0f";
		}
		String result = String.format(formatSpecifier, input);
		result += "%";

		return result;
	}

	/**
	 * Show an alert that offers the app settings screen for permissions.
	 *  
	 * @param resId The resource ID of a string that identifies the permission to set.
	 */
	public static void showPermissionSettingsAlert(int resId)
	{
		// The dialog is built on the current activity; Cancel only lets the dialog close.
		final Activity activity = App.getInstance().getCurrentActivity();

		new AlertDialog.Builder(activity).setTitle(R.string.permissions_title).setMessage(resId)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.settings_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Looks the activity up again at click time and opens this app's details page
					// in system settings. Any exception from starting it is logged.
					final Activity activity = App.getInstance().getCurrentActivity();

					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

					activity.startActivity(intent);
				}
				catch (Exception e)
				{
					Logger.logError("RP-Application","showRequestPermissionSettingsChangeAlert", e);
				}
			}
		}).show();
	}

	public static String formatBytes(long bytes, double unitQualifier)
	{
		// Example with the default 1024 qualifier: 1536 bytes is neither zero nor above 1 MiB, so
		// the unit is KB with divisor 1024, giving 1.5. Its fraction of 0.5 is at least 0.1, so
		// "%.1f" prints "1.5" before the KB string. Zero bytes print "0" with the MB unit.
		double unitDivisor = getUnitDivisor(bytes, unitQualifier);
		String unitName = getUnitString(bytes, unitQualifier);
		double result = ((double) bytes) / unitDivisor;
		String formatSpecifier;
		if (result - (long) result < 0.1)
		{ // for numbers with fractional part < 0.1
			// use integer format     
			formatSpecifier = "%.0f";
		}
		else
		{
			// use 1st decimal place format    
			formatSpecifier = "%.1f";
		}
		String resultStr = String.format(formatSpecifier, result);
		resultStr += unitName;

		return resultStr;
	}

	public static String formatBytes(long bytes)
	{
		// A 1024 qualifier matches neither the GB nor the MB test, so the unit follows the byte
		// count alone.
		return formatBytes(bytes, 1024.0);
	}

	public static Point getRealScreenSize(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point realSize = new Point();
		// getRealSize covers the whole display, including areas such as the navigation bar that
		// getScreenSize leaves out.
		display.getRealSize(realSize);
		return realSize;
	}

	public static Point getNavigationBarSize(Context context)
	{
		// Returns the difference between the real and usable sizes on the axis that differs, with
		// width checked first; the other axis keeps the usable size. Example: usable 1080x1920 and
		// real 1080x2040 give (1080, 120), and equal sizes give (0, 0).
		Point result = getScreenSize(context);
		Point rs = getRealScreenSize(context);

		if (result.x < rs.x)
		{
			result.x = rs.x - result.x;
		}
		else if (result.y < rs.y)
		{
			result.y = rs.y - result.y;
		}
		else
		{
			result.x = 0;
			result.y = 0;
		}

		return result;
	}

	public static boolean isValidPasswordLength(String password)
	{
		int passwordLength = 6;

		// Null or empty passwords fail; any other password needs at least six characters.
		if (!IMPUtil.isNotEmpty(password) || password.length() < passwordLength)
		{
			return false;
		}

		return true;
	}

	public static Point getScreenSize(Context context)
	{
		Point screenSize = new Point();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getSize(screenSize);

		return screenSize;
	}

	public static boolean isPointInView(View view, float x, float y)
	{
		if (null == view)
		{
			return false;
		}

		// x and y are screen coordinates. The bounds tests are strict, so points on the view's
		// edges count as outside.
		view.getLocationOnScreen(screenLocation);

		if (x > screenLocation[0] && x < screenLocation[0] + view.getWidth()
				&& (y > screenLocation[1] && y < screenLocation[1] + view.getHeight()))
		{
			return true;
		}

		return false;
	}

	/** 
	 * Calls the handler right away if the user is signed in; otherwise hands a runnable
	 * that calls it to the home screen.
	 * 
	 * @param handler       The callback object.
	 * @param resultCode    The result code.
	 */
	public static void dismissPresentationAsync(final ViewController.PresentationCompletionHandler handler, int resultCode)
	{
		// If the user has signed in, then dismiss the presentation and exit.
		if (UIUtils.isUserSignedIn())
		{
			// When signed in, the handler gets a null view controller and code 1 at once, whatever
			// resultCode was passed.
			handler.viewControllerDidFinishPresentation(null, 1);
			return;
		}

		// Otherwise the same call is deferred. The current activity must be a Home, which receives
		// this runnable and resultCode to run after sign-in.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				handler.viewControllerDidFinishPresentation(null, 1);
			}
		};

		((Home) App.getInstance().getCurrentActivity()).runAfterSignIn(r, resultCode);
	}

	/** 
	 * Calls the handler right away if the user is signed in; otherwise hands it to the
	 * home screen.
	 * 
	 * @param handler       The callback object.
	 * @param resultCode    The result code.
	 */
	public static void dismissPresentation(final ViewController.PresentationCompletionHandler handler, int resultCode)
	{
		// If the user has signed in, then dismiss the presentation and exit.
		if (UIUtils.isUserSignedIn())
		{
			// Otherwise the current activity, which must be a Home, receives the handler itself
			// and resultCode through requestSignIn.
			handler.viewControllerDidFinishPresentation(null, 1);
			return;
		}

		((Home) App.getInstance().getCurrentActivity()).requestSignIn(handler, resultCode);
	}

	/**
	 * Gets false and empty strings on a cancel, or true with the confirmed or stored mobile number
	 * and names.
	 */
	public interface CredentialsCallback
	{
		public void onResult(boolean didAdd, String mobile, String firstName, String lastName);
	}

	public static void showCredentialsPrompt(int titleResId, boolean hasSignInOption, boolean showCredentials,
			final CredentialsCallback cb)
	{
		// Requires a signed-in user, because user is dereferenced right away.
		final User user = UIUtils.getCurrentUser();

		// A verified user with a complete profile skips the dialog and gets the stored values,
		// unless showCredentials forces the dialog.
		boolean hasCompleteCredentials = user.isVerified() && AppConfiguration.getInstance().hasCompleteProfile(user);

		if (showCredentials)
		{
			hasCompleteCredentials = false;
		}

		if (hasCompleteCredentials)
		{
			cb.onResult(true, user.getMobileNumber(), user.getFirstName(), user.getLastName());
			return;
		}

		CredentialsDialog dialog = new CredentialsDialog();
		dialog.setSignInOptionEnabled(hasSignInOption);

		// A prompt that cannot be cancelled also loses its sign-in option.
		if (!AppConfiguration.getInstance().isCredentialsPromptCancelable())
		{
			dialog.setCancelable(false);
			dialog.setSignInOptionEnabled(false);
		}

		dialog.setTitleResId(titleResId);

		// Users who have a mobile number and at least one name get the confirm title and confirm
		// button.
		if (UIUtils.hasIncompleteCredentials(user))
		{
			UIUtils.configureCredentialsDialog(dialog);
		}

		dialog.setFirstName(user.getFirstName());
		dialog.setLastName(user.getLastName());
		// A known mobile number turns the sign-in option off whatever hasSignInOption asked.
		if (IMPUtil.isNotEmpty(user.getMobileNumber()))
		{
			dialog.setSignInOptionEnabled(false);
		}

		// The handler keeps the dialog so it can read the edited fields once the dialog closes.
		CredentialsHandler handler = new CredentialsHandler(cb, dialog);
		dialog.showModal(handler);
	}

	private static boolean hasIncompleteCredentials(User user)
	{
		return IMPUtil.isNotEmpty(user.getMobileNumber())
				&& (IMPUtil.isNotEmpty(user.getFirstName()) || IMPUtil.isNotEmpty(user.getLastName()));
	}

	private static void configureCredentialsDialog(CredentialsDialog dialog)
	{
		dialog.setConfirmTitle(R.string.confirm_title);

		dialog.setConfirmButton(R.string.confirm);
	}

	public static void showTermsOfService(TosContext context, boolean acceptedOnce,
			ViewController.PresentationCompletionHandler handler)
	{
		// The three Kddi contexts get the au policy page. Other contexts, except CreateAccount,
		// also get a policy page when the carrier is KDDI and the policy summary flag is on. All
		// the rest see TosDialog.
		if (context != TosContext.Kddi_LinkAccount && context != TosContext.Kddi_CreateAccount
				&& context != TosContext.Kddi_SignIn)
		{
            if (context != TosContext.CreateAccount && IMPUtil.CarrierId.KDDI == IMPUtil.getCarrierId() && FeatureFlags.isPolicySummaryEnabled())
            {
                PolicyDialog dialog = new PolicyDialog();
                dialog.setUrl("file:///android_asset/app-policy-summary-wo-au.html");
                dialog.setUrl( IMPUtil.getSupportUrl( 3 ));
                dialog.showModal(handler);
            }
            else
            {
                TosDialog dialog = new TosDialog();
                // The terms dialog is of the older layer; its hide result reaches the handler.
                unnamed.DialogHideListener listener = (hidden, result) -> {
                    // A null handler lets the dialog show without reporting its result.
                    if (handler != null) {
                        handler.viewControllerDidFinishPresentation(null, result);
                    }
                };

                // A sign-in by someone who has not accepted before shows the updated-terms message
                // as the title.
                if (context == TosContext.SignIn && !acceptedOnce)
                {
                    dialog.showWithTitle(R.string.tos_updated_agree_message, listener);
                }
                else
                {
                    dialog.showDialog(listener);
                }
            }
		}
		else
		{
			PolicyDialog dialog = new PolicyDialog();
			dialog.setUrl("file:///android_asset/app-policy-summary-au.html");
			dialog.setUrl(IMPUtil.getSupportUrl(3));
			dialog.showModal(handler);
		}
	}

	public static Rect offsetRectRelativeTo(Rect rect, View child, View newContainer)
	{
		int[] childXY = new int[2];
		int[] containerXY = new int[2];
		child.getLocationOnScreen(childXY);
		newContainer.getLocationOnScreen(containerXY);
		// Example: a child at (100, 200) and a container at (40, 50) give a shift of (60, 150), so
		// rect (0, 0, 10, 10) becomes (60, 150, 70, 160).
		int deltaX = childXY[0] - containerXY[0];
		int deltaY = childXY[1] - containerXY[1];

		return new Rect(rect.left + deltaX, rect.top + deltaY, rect.right + deltaX, rect.bottom + deltaY);
	}

    /**
     * Emoji on faces finds faces with the platform's face detector (android.media.FaceDetector),
     * which every Android version the app runs on has.
     */
    public static boolean isEmojimaticsSupported() {
        return true;
    }

    /** Stories are made with the platform's MediaCodec encoder and muxer, there from Android 4.3. */
    public static boolean isStoriesSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Download (6) and send to another device (9) are offered while there is somewhere to take
     * them from or to: the signed-in cloud or a remote device.
     */
    public static boolean areAdvancedActionsEnabled() {
        return isDeviceAvailable(8) || isDeviceAvailable(512);
    }

    /** The media type that new stories (collages, stickered photos, emojimatics) are saved with. */
    public static int getDefaultMediaType() {
        return 16;
    }
}
