package com.altarel.IMP.ui.application;

import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;

import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.ArrayList;

import unnamed.BaseDialog;
import unnamed.BillingManager;
import unnamed.CollectionsFragment;
import unnamed.CreateAccountDialog;
import com.altarel.IMP.device.DeviceManager;
import unnamed.DialogHideListener;
import unnamed.FirstRunController;
import unnamed.GetMoreSpaceDialog;
import unnamed.HomeClickRunnable;
import unnamed.HomeClickThenCompleteListener;
import unnamed.HomeCompleteRunnable;
import unnamed.HomeCrashHandler;
import unnamed.HomeDrawerClosedListener;
import unnamed.HomeDrawerOpenedListener;
import unnamed.HomeExitPromptListener;
import unnamed.HomeFinishListener;
import unnamed.HomeFocusThenCompleteRunnable;
import unnamed.HomeFocusThenCompleteRunnable2;
import unnamed.HomeFocusThenCompleteRunnable3;
import unnamed.HomeHideDialogListener;
import unnamed.HomeHideThenRunRunnable;
import unnamed.HomeHideThenRunRunnable2;
import unnamed.HomeLaunchRunnable;
import unnamed.HomeMediaPickedListener;
import unnamed.HomeOptionalDialogListener;
import unnamed.HomeRestoreListener;
import unnamed.HomeRestoreRunnable;
import unnamed.HomeShowPanelRunnable;
import unnamed.HomeSliderListener;
import unnamed.LibraryResetRunnable;
import unnamed.LibraryUtils;
import unnamed.LocalDevice;
import unnamed.LookupCallback;
import unnamed.MediaBrowserFragment;
import unnamed.MediaCollectListener;
import unnamed.MusicFragment;
import unnamed.NavigationFragment;
import unnamed.NavigationHelper;
import unnamed.SelectionSet;
import unnamed.SettingsFragment;
import unnamed.SharedPageFragment;
import unnamed.SidePanelFragment;
import unnamed.SignInAlertDialog;
import unnamed.SignInDialog;
import unnamed.SignOutDialog;
import unnamed.SlidingMenu;
import unnamed.SubMenuFragment;
import unnamed.VideoPageFragment;
import unnamed.WebVideoHomeFragment;

import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * The main activity. It holds the side menu (SidePanelFragment in a SlidingMenu) and one
 * NavigationFragment per page; the side panel's rows pick the page. Before the pages, a first
 * start runs the first-run flow. Intents from notifications, the SDK hand-off and other apps are
 * handled once the pages are up.
 */
public class Home extends FragmentActivity {
	private static final String TAG = "RP-Home";

	/** Page ids, as the side panel's rows use them. 2 and 3 have no row. */
	public static final int PAGE_COLLECTIONS = 0;
	public static final int PAGE_RECENT = 1;
	public static final int PAGE_SHARED = 2;
	public static final int PAGE_MUSIC = 3;
	public static final int PAGE_SHARING = 4;
	public static final int PAGE_VIDEOS = 5;
	public static final int PAGE_WEB_VIDEOS = 6;
	public static final int PAGE_SETTINGS = 7;
	private static final int PAGE_COUNT = 8;

	private static final int REQUEST_VIDEO_CAPTURE = 301;

	private static final String STATE_PAGE = "home.page";

	private static volatile boolean inForeground;
	private static volatile boolean active;

	private Thread.UncaughtExceptionHandler exceptionHandler;
	private SlidingMenu slidingMenu;
	private NavigationHelper navigationHelper;
	private SidePanelFragment menuFragment;
	private BillingManager billingManager;
	private final NavigationFragment[] pages = new NavigationFragment[PAGE_COUNT];
	private NavigationFragment activePage;
	private int activePageId = -1;
	private BaseDialog splashFragment;
	private Intent pendingIntent;
	private boolean uiReady;
	private final ArrayList<Runnable> whenReady = new ArrayList<Runnable>();
	// Tasks waiting for the cloud sign-in. The observer is held here, since NotificationCenter
	// holds it weakly.
	private final ArrayList<Runnable> whenSignedIn = new ArrayList<Runnable>();
	private final NotificationObserver signInObserver = new NotificationObserver() {
		@Override
		public void handleNotification(String notification, Object data, Object sender) {
			NotificationCenter.getInstance().removeObserver(this, "cloud.user.did.sign.in");
			for (Runnable r : new ArrayList<Runnable>(whenSignedIn)) {
				handler.post(r);
			}
			whenSignedIn.clear();
		}
	};
	private boolean killProcess;
	private boolean sdkInvocation;
	private int invocationResult = Activity.RESULT_OK;
	/** The story an SDK invocation handed in: its id goes back to the invoking app. */
	private com.altarel.IMP.medialibrary.RealTimesGroup sdkStory;
	private final Handler handler = new Handler();

	// Statics used by the inner-class pieces in unnamed/

	public static boolean isInForeground() {
		return inForeground;
	}

	public static boolean isActive() {
		return active;
	}

	public static SidePanelFragment getMenuFragment(Home home) {
		return home.menuFragment;
	}

	public static NavigationHelper getNavigationHelper(Home home) {
		return home.navigationHelper;
	}

	public static NavigationFragment getActivePage(Home home) {
		return home.activePage;
	}

	public static BaseDialog getSplashFragment(Home home) {
		return home.splashFragment;
	}

	public static boolean hasPendingIntent(Home home) {
		return home.pendingIntent != null;
	}

	public static void handleIntentFor(Home home, Intent intent, Bundle bundle) {
		home.handleIntent(intent, bundle);
	}

	public static void initFirstRunFor(Home home, Bundle bundle) {
		home.initFirstRun(bundle);
	}

	public static void initUiFor(Home home, Bundle bundle) {
		home.initUi(bundle);
	}

	public static Thread.UncaughtExceptionHandler getExceptionHandler(Home home) {
		return home.exceptionHandler;
	}

	// Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Home builds its menu and pages itself (initUi, with the page id it saved): the framework's
		// copies of them are not taken back on a recreate
		super.onCreate(null);

		active = true;

		// ConcurrentModificationExceptions are swallowed; everything else goes to the saved handler.
		exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new HomeCrashHandler(this));

		setContentView(R.layout.home);

		slidingMenu = (SlidingMenu) findViewById(R.id.home_sliding_menu);
		slidingMenu.setOnOpenedListener(new HomeDrawerOpenedListener(this));
		slidingMenu.setOnClosedListener(new HomeDrawerClosedListener(this));
		slidingMenu.setOnSlideListener(new HomeSliderListener(this));
		navigationHelper = new NavigationHelper(this);

		// the older device layer and its pages save to and read from the older library
		unnamed.MediaLibrary.getInstance().open();
		// the older transfer queue gets its limits (and its worker) beside it
		unnamed.TransferManager.getInstance().initialize();
		// The older device layer reports its devices (this phone, the cloud, the web videos, the
		// home network) once discovery is on; the pages list what they hold.
		DeviceManager.getInstance().setDeviceDiscoveryEnabled(true);
		// the pages, the gallery and the players query the library while Home is up
		MediaLibrary.initialize(this);
		MediaScanner.acquire(this);
		com.altarel.IMP.device.DeviceManager.initialize(this);
		// a second Home of the process: the storage volumes are listed again, so the new scanner gets their roots
		com.altarel.IMP.device.DeviceManager.getInstance().startDiscovery(true);
		// the transfers a stopped app left unfinished go on
		lib.base.common.transfers.TransferQueue.getInstance().restoreState();
		EventTracker.attach(this);
		// the nightly curation pass (alarm, then service)
		new com.altarel.IMP.curation.BackgroundCurationAlarmReceiver().scheduleAlarm(this);
		// and the people detection's (alarm, then service)
		new com.altarel.IMP.covi.service.BackgroundCoViAlarmReceiver().setAlarm(this);
		// the story notifications (suggested stories); from SDK 26 the boot receiver may not start them
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			startService(new Intent(this, com.altarel.IMP.realtimes.notifications.RTNotificationService.class).putExtra("device_boot", true));
		}

		sdkInvocation = isSdkInvocation(getIntent());

		// A first start runs the first-run flow; later starts handle the launch intent at once.
		handler.post(new HomeLaunchRunnable(this, null, isFirstRunDone(), getIntent(), savedInstanceState));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		if (isSdkInvocation(intent)) {
			sdkInvocation = true;
		}

		// While the first run shows, the intent waits until the pages are up.
		if (!uiReady) {
			pendingIntent = intent;
		} else {
			handleIntent(intent, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		inForeground = true;
		// the store's buy screen opens over the activity in front
		com.altarel.IMP.purchase.GooglePlayPurchase.getInstance().setActivity(this);
	}

	@Override
	protected void onPause() {
		inForeground = false;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_PAGE, activePageId);
	}

	@Override
	protected void onDestroy() {
		active = false;
		inForeground = false;
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		MediaLibrary.releaseInstance();
		MediaScanner.release();
		unnamed.MediaLibrary.closeInstance();
		EventTracker.detach();

		super.onDestroy();

		if (killProcess) {
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	public void finish() {
		// SpringBoard waits for this broadcast to hand the result back to the invoking app.
		if (sdkInvocation && sdkStory != null && invocationResult == Activity.RESULT_OK) {
			sdkInvocation = false;
			com.altarel.IMP.device.RealTimesManager.getInstance().broadcastPlayerDismissed(sdkStory);
		} else if (sdkInvocation) {
			sdkInvocation = false;
			Intent intent = new Intent(getPackageName() + ".EXT_INVOCATION_END");
			intent.putExtra("resultCode", invocationResult);
			LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
		}
		super.finish();
	}

	/**
	 * The views of the dialog on top are found too: a NavigationFragment shown as a dialog (the
	 * first-run steps) puts its pages into its own frame, which lives in the dialog's window.
	 */
	@Override
	public <T extends View> T findViewById(int id) {
		T view = super.findViewById(id);
		BaseDialog top = BaseDialog.getTopDialog();
		if (view == null && top != null && top.getView() != null) {
			view = top.getView().findViewById(id);
		}
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseDialog top = BaseDialog.getTopDialog();
		if (top != null && top.onKeyPressed(keyCode, event)) {
			return true;
		}
		if (activePage != null && activePage.onKeyPressed(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		BaseDialog top = BaseDialog.getTopDialog();
		if (top != null && top.onKeyReleased(keyCode, event)) {
			return true;
		}
		if (activePage != null && activePage.onKeyReleased(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.closeMenu(true);
			return;
		}
		if (splashFragment != null) {
			// The first-run steps decide about back themselves.
			splashFragment.isBackAllowed();
			return;
		}
		if (activePage != null && activePage.isBackAllowed()) {
			return;
		}
		showExitPrompt();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
			// The new recording shows on the videos page once the library has scanned it.
			showPage(PAGE_VIDEOS);
		} else if (requestCode == BillingManager.REQUEST_PURCHASE) {
			// The store's buy screen: the side panel's own purchase, else the purchase flow's.
			if (billingManager != null && billingManager.isPurchasing()) {
				billingManager.onPurchaseResult();
			} else {
				com.altarel.IMP.purchase.GooglePlayPurchase.getInstance().handleActivityResult(requestCode, data);
			}
		}
	}

	// Start: first run, then the pages

	private void initFirstRun(final Bundle bundle) {
		if (isFirstRunDone()) {
			handler.post(new HomeRestoreRunnable(this, bundle));
			return;
		}

		final FirstRunController controller = new FirstRunController();
		splashFragment = controller.getStack();
		controller.start(new Runnable() {
			@Override
			public void run() {
				BaseDialog stack = splashFragment;
				if (stack != null) {
					stack.dismissDialog(1);
				}
			}
		});
		// When the flow's stack closes, HomeRestoreListener comes back here and, first run done,
		// goes on to the pages.
		splashFragment.showDialog(new HomeRestoreListener(this, bundle));
	}

	private static boolean isFirstRunDone() {
		return FirstRunController.isFirstRunDone();
	}

	private void initUi(Bundle bundle) {
		splashFragment = null;
		if (uiReady) {
			return;
		}
		uiReady = true;

		attachMenu();

		int page = bundle != null ? bundle.getInt(STATE_PAGE, PAGE_RECENT) : PAGE_RECENT;
		showPage(page >= 0 ? page : PAGE_RECENT);

		if (pendingIntent != null) {
			Intent intent = pendingIntent;
			pendingIntent = null;
			handleIntent(intent, null);
		}

		ArrayList<Runnable> ready = new ArrayList<Runnable>(whenReady);
		whenReady.clear();
		for (Runnable r : ready) {
			r.run();
		}
	}

	private void handleIntent(Intent intent, Bundle bundle) {
		if (!uiReady) {
			initUi(bundle);
		}
		if (intent == null) {
			return;
		}

		// The cast notification's player controls: ChromeController takes over.
		if ("RPC_START_PLAYER_CONTROLS_ACTION".equals(intent.getAction())) {
			handler.post(new LibraryResetRunnable(this));
			return;
		}

		// The app's own links (a notification's): the screen the link's path names.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && openAppLink(intent.getData())) {
			return;
		}

		// A video opened from another app: the gallery resolves the URI to an item and plays it.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && !isSdkInvocation(intent)) {
			GalleryViewController.startPresentation(intent.getData(), false, null);
			return;
		}

		// Media sent from another app: looked up in the library, then offered for sharing.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			findSharedItem((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), new HomeMediaPickedListener(this));
			return;
		}
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (streams != null) {
				MediaCollectListener collector = new MediaCollectListener(this, new SelectionSet(), streams);
				for (Uri stream : streams) {
					findSharedItem(stream, collector);
				}
			}
			return;
		}

		// The SDK's story (a serialized StoryProxy) is played; its id goes back when Home finishes.
		if (isSdkInvocation(intent) && intent.getSerializableExtra("STORY") instanceof com.altarel.realtimes.sdksupport.StoryProxy) {
			sdkStory = com.altarel.IMP.medialibrary.RealTimesGroup.fromProxy((com.altarel.realtimes.sdksupport.StoryProxy) intent.getSerializableExtra("STORY"));
			com.altarel.IMP.ui.action.ActionManager.getInstance().presentEntity(sdkStory, false);
			return;
		}

		if (intent.hasExtra("pageId")) {
			// A push share page: "shareType" goes to the sharing page's filter.
			showPage(intent.getIntExtra("pageId", PAGE_RECENT));
		} else if (intent.hasExtra("pushSharing")) {
			// "shareId", "mediaId" and "commentId" name the share the sharing page opens.
			showPage(PAGE_SHARING);
		} else if (intent.hasExtra("videoPersistentId")) {
			// A story notification; "Notification_Type" tells a new story from an existing one.
			showStories();
			com.altarel.IMP.medialibrary.MediaQuery query = new com.altarel.IMP.medialibrary.MediaQuery(1);
			query.addPredicate(new com.altarel.IMP.medialibrary.MediaPropertyPredicate(intent.getStringExtra("videoPersistentId"),
					com.altarel.IMP.medialibrary.MediaEntity.PERSISTENT_ID, 0));
			Object story = MediaLibrary.getInstance().queryAll(query).first();
			if (story != null) {
				com.altarel.IMP.ui.action.ActionManager.getInstance().presentEntity((com.altarel.IMP.medialibrary.MediaEntity) story, false);
			}
		} else if (intent.hasExtra("verizonPromotionExpiration")) {
			// The promotion ended: the storage offer.
			showSignInDialog();
		}
	}

	private void attachMenu() {
		menuFragment = new SidePanelFragment();
		menuFragment.setPremiumHelper(billingManager = new BillingManager(this));
		// At once, so the first page's row can be selected in it.
		getFragmentManager().beginTransaction().replace(R.id.home_menu, menuFragment).commitNowAllowingStateLoss();
	}

	/** The library item of a file:// or media content:// uri: a photo's from the newer scanner, else through the local device that holds it. */
	private void findSharedItem(Uri uri, LookupCallback callback) {
		String path = null;
		if (uri != null && "file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else if (uri != null) {
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		if (path != null && String.valueOf(java.net.URLConnection.guessContentTypeFromName(path)).startsWith("image/")) {
			// a photo is in the newer library: its scanner answers with the file's item (scanning the file if need be)
			MediaScanner.getInstance().requestMediaItemForPath2(path, true, (scanner, file, item) -> callback.onLookupResult(null, item));
			return;
		}
		LocalDevice device = null;
		try {
			device = path != null ? DeviceManager.getInstance().getDeviceForPath(path) : null;
		} catch (java.io.IOException e) {
			Logger.warn(TAG, "No device for " + path + ": " + e);
		}
		if (device != null) {
			device.findItem(path, callback);
		} else {
			Logger.warn(TAG, "Shared media not in the library: " + uri);
		}
	}

	/**
	 * rpcloud://offer/<id> (the storage offer), rpcloud://share/all (the sharing page),
	 * rpcloud://upload/camera (the settings, where camera upload is) and realtimes://open/stories/...
	 * (the stories). False for any other uri, such as a share link, which plays as media.
	 */
	private boolean openAppLink(Uri link) {
		String target = link == null ? null : link.getScheme() + "://" + link.getHost();
		if ("rpcloud://offer".equals(target)) {
			showSignInDialog();
		} else if ("rpcloud://share".equals(target)) {
			showPage(PAGE_SHARING);
		} else if ("rpcloud://upload".equals(target)) {
			showPage(PAGE_SETTINGS);
		} else if ("realtimes://open".equals(target) && link.getPath() != null && link.getPath().startsWith("/stories")) {
			showStories();
		} else {
			return false;
		}
		return true;
	}

	private static boolean isSdkInvocation(Intent intent) {
		Uri data = intent != null ? intent.getData() : null;
		return data != null && "realtimes".equals(data.getScheme());
	}

	// Pages

	public int getActivePageId() {
		return activePageId;
	}

	public int getCurrentPageId() {
		return activePageId;
	}

	public void showPage(int pageId) {
		if (pageId < 0 || pageId >= PAGE_COUNT) {
			return;
		}
		if (slidingMenu != null) {
			slidingMenu.closeMenu(true);
		}
		if (menuFragment != null) {
			menuFragment.selectRow(pageId);
		}
		if (pageId == activePageId && activePage != null) {
			activePage.popToRoot(true);
			return;
		}

		NavigationFragment page = pages[pageId];
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (activePage != null) {
			transaction.hide(activePage);
		}
		if (page == null) {
			page = new NavigationFragment();
			BaseDialog root = createPageRoot(pageId);
			if (root != null) {
				page.pushFragment(root, false);
			}
			pages[pageId] = page;
			transaction.add(R.id.home_content, page, "page" + pageId);
		} else {
			transaction.show(page);
		}
		transaction.commitAllowingStateLoss();

		activePage = page;
		activePageId = pageId;
		NotificationCenter.getInstance().postNotification("activity.active_page_did_change", Integer.valueOf(pageId), this);
	}

	/**
	 * The first fragment of each page.
	 */
	private BaseDialog createPageRoot(int pageId) {
		switch (pageId) {
		case PAGE_COLLECTIONS:
			return new CollectionsFragment();
		case PAGE_RECENT:
			return new MediaBrowserFragment();
		case PAGE_SHARED:
		case PAGE_SHARING:
			return new SharedPageFragment();
		case PAGE_MUSIC:
			return new MusicFragment();
		case PAGE_VIDEOS:
			return new VideoPageFragment();
		case PAGE_WEB_VIDEOS:
			return new WebVideoHomeFragment();
		case PAGE_SETTINGS:
			return new SettingsFragment(0);
		default:
			return null;
		}
	}

	public void showHomePage() {
		showPage(PAGE_RECENT);
	}

	public void showPageFive() {
		showPage(PAGE_VIDEOS);
	}

	public void showPageFiveDelayed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showPage(PAGE_VIDEOS);
			}
		});
	}

	public void showPageSix() {
		showPage(PAGE_WEB_VIDEOS);
	}

	/** A group (album, place, date) opened on the active page, when that page lists groups. */
	public void showGroup(MediaItemGroup group) {
		if (activePage != null && activePage.onResume2() instanceof SubMenuFragment) {
			((SubMenuFragment) activePage.onResume2()).openGroup(group);
		}
	}

	public void showStories() {
		showPage(PAGE_VIDEOS);
	}

	/** After an editor saved a new item: the active page is built again, so it lists the item. */
	public void refreshGallery() {
		int page = activePageId;
		if (page < 0) {
			return;
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(pages[page]);
		transaction.commitAllowingStateLoss();
		pages[page] = null;
		activePage = null;
		activePageId = -1;
		showPage(page);
	}

	// Side menu

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void openMenu() {
		handler.post(new HomeShowPanelRunnable(this));
	}

	public void setMenuEnabled(boolean enabled) {
		slidingMenu.setMenuEnabled(enabled);
	}

	/** The page's menu button: opens the side panel when it is closed, closes it when it is open. */
	public void detachMenu() {
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.closeMenu(true);
		} else {
			slidingMenu.showMenu();
		}
	}

	// Sign-in

	public boolean isOfflineMode() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info == null || !info.isConnected();
	}

	/**
	 * Runs r once the user has signed in to the cloud (the next "cloud.user.did.sign.in"). reason
	 * tells why sign-in is wanted (2: an upload).
	 */
	public void runWhenSignedIn(Runnable r, int reason) {
		if (whenSignedIn.isEmpty()) {
			NotificationCenter.getInstance().addObserver(signInObserver, "cloud.user.did.sign.in");
		}
		whenSignedIn.add(r);
	}

	/**
	 * Runs task at once when signed in to the cloud, otherwise after the sign-in dialog succeeds;
	 * reason as for runWhenSignedIn.
	 */
	public void runAfterSignIn(Runnable task, int reason) {
		if (LibraryUtils.isCloudSignedIn()) {
			task.run();
		} else {
			showSignIn(task, reason);
		}
	}

	/** Tells the handler 1 after a successful sign-in. */
	public void requestSignIn(final ViewController.PresentationCompletionHandler completion, int requestCode) {
		showSignIn(new Runnable() {
			@Override
			public void run() {
				completion.viewControllerDidFinishPresentation(null, 1);
			}
		}, requestCode);
	}

	public void presentSignIn(Runnable next, int requestCode) {
		showSignIn(next, requestCode);
	}

	/**
	 * The sign-in dialog. A successful sign-in closes the menu and the dialog, then runs next
	 * (which may be null). Back returns the focus to the menu's sign-in row; "create account"
	 * goes on to the account dialog with the same next.
	 */
	public void showSignIn(Runnable next, int requestCode) {
		final SignInDialog dialog = new SignInDialog();
		dialog.setRequestCode(requestCode);
		dialog.setOnHideAction(new HomeHideThenRunRunnable(this, dialog, next));
		dialog.setOnBackAction(new HomeFocusThenCompleteRunnable2(this, dialog));
		dialog.setCreateAccountClickListener(new HomeClickRunnable(this, next, dialog));
		dialog.showDialog(new HomeOptionalDialogListener(this));
	}

	/** Signs in first; next (may be null) runs after. */
	public void runAfterAd(Runnable next) {
		showSignIn(next, 0);
	}

	/**
	 * The create-account dialog; next (may be null) runs once the account is made. "Sign in"
	 * goes back to the sign-in dialog with the same next.
	 */
	public void runWithInterstitial(Runnable next) {
		final CreateAccountDialog dialog = new CreateAccountDialog();
		// CreateAccountDialog runs its "back action" once the account is made, and its close
		// listener on back.
		dialog.setBackAction(new HomeHideThenRunRunnable2(this, dialog, next));
		dialog.setCloseListener(new HomeFocusThenCompleteRunnable3(this, dialog));
		dialog.setSignInListener(new HomeClickThenCompleteListener(this, next, dialog));
		dialog.showDialog(new HomeOptionalDialogListener(this));
	}

	/** The account dialog of the signed-in menu: sign out. */
	public void showInitialDialog() {
		final SignOutDialog dialog = new SignOutDialog();
		dialog.setOnBackAction(new HomeFocusThenCompleteRunnable(this, dialog));
		dialog.showDialog(new HomeHideDialogListener(this));
	}

	/** Cloud storage: the get-more-space dialog. */
	public void showSignInDialog() {
		final GetMoreSpaceDialog dialog = new GetMoreSpaceDialog();
		// the storage offer's upgrade button buys through the menu's billing helper
		dialog.setPurchaseHelper(billingManager);
		dialog.setBackCallback(new HomeCompleteRunnable(this, dialog));
		dialog.showDialog(new HomeOptionalDialogListener(this));
	}

	/** Without an account the app cannot go on (TV has no account creation): Home closes. */
	public void showMissingAccountError() {
		SignInAlertDialog dialog = new SignInAlertDialog();
		dialog.setTitleText(getString(R.string.missing_account_title));
		dialog.setMessageText(getString(R.string.missing_account_message));
		dialog.setConfirmLabel(getString(R.string.dialog_ok));
		dialog.setCancelVisible(false);
		invocationResult = Activity.RESULT_CANCELED;
		dialog.show(new HomeFinishListener(this));
	}

	/** Runs r once the pages are up (after the first run). */
	public void runWhenReady(Runnable r) {
		if (uiReady) {
			r.run();
		} else {
			whenReady.add(r);
		}
	}

	/**
	 * For an action that needs the cloud account while nobody is signed in: once the pages are up,
	 * r waits for the sign-in; source tells why (2: an upload).
	 */
	public void runWhenReady(final Runnable r, final int source) {
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				runAfterSignIn(r, source);
			}
		});
	}

	// Before an action

	/** Asks before an upload over the mobile network; task runs on confirm. */
	public void runAfterConfirmation(final Runnable task) {
		SignInAlertDialog dialog = new SignInAlertDialog();
		dialog.setTitleText(getString(R.string.upload_confirmation_title));
		dialog.setMessageText(getString(R.string.upload_confirmation_message));
		dialog.setConfirmLabel(getString(R.string.dialog_ok));
		dialog.setCancelVisible(true);
		dialog.show(new DialogHideListener() {
			@Override
			public void onDialogHidden(BaseDialog baseDialog, int resultCode) {
				if (resultCode == 1) {
					task.run();
				}
			}
		});
	}

	private void showExitPrompt() {
		SignInAlertDialog dialog = new SignInAlertDialog();
		dialog.setTitleText(getString(R.string.exit_title));
		dialog.setMessageText(getString(R.string.exit_message));
		dialog.setConfirmLabel(getString(R.string.exit_confirm));
		dialog.setCancelVisible(true);
		dialog.show(new HomeExitPromptListener(this));
	}

	// Other

	public void requestVideoCapture() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		try {
			startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
		} catch (android.content.ActivityNotFoundException e) {
			Logger.warn(TAG, "No camera app for video capture");
		}
	}

	public void startMessageActivity(String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		try {
			startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Logger.warn(TAG, "No messaging app");
		}
	}

	/** The configuration changed: the pages are rebuilt from it. */
	public void handleConfigurationRequest() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < PAGE_COUNT; i++) {
			if (pages[i] != null) {
				transaction.remove(pages[i]);
				pages[i] = null;
			}
		}
		transaction.commitAllowingStateLoss();
		int page = activePageId;
		activePage = null;
		activePageId = -1;
		showPage(page >= 0 ? page : PAGE_RECENT);
	}

	public void setKillProcess(boolean killProcess) {
		this.killProcess = killProcess;
	}
}
