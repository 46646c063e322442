package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.util.NotificationCenter;

import unnamed.ThumbnailOverlays;
import unnamed.RunIfActivityCurrent;

public class App extends Application {
	private static App instance;

	private volatile Activity activity;

	/** Activities of the app started now; the app is in the background once this falls to 0. */
	private int startedActivities;
	private boolean suspended;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Listeners of permission requests still open, by request code. */
	private final SparseArray<PermissionRequester.Listener> permissionListeners = new SparseArray<PermissionRequester.Listener>();
	private int nextPermissionRequestCode = 300;

	public static Activity getActivityOf(App app) {
		return app.activity;
	}

	public final void closeActivity() {
		if (activity != null) {
			if (activity instanceof Home) {
				((Home) activity).setKillProcess(true);
			}
			activity.finish();
		}
	}
	
	public final Activity getActivity() {
		return activity;
	}

	public static App getInstance() {
		return instance;
	}
	
	public final FragmentManager getFragmentManager() {
		return activity != null ? activity.getFragmentManager() : null;
	}
	
	@Override
	public void onCreate() {
		// getInstance() returns null until this line has run, so no caller may rely on it earlier.
		instance = this;
		
		super.onCreate();
		
		ThumbnailOverlays.loadBitmaps(getResources());
		
		// The activity in front is the app's current activity; it stays set until it is destroyed.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { setActivity(a); }
			@Override public void onActivityStarted(Activity a) {
				if (startedActivities++ == 0 && suspended) {
					suspended = false;
					NotificationCenter.getInstance().postNotification("app.resumed", null, App.this);
				}
			}
			@Override public void onActivityResumed(Activity a) { setActivity(a); }
			@Override public void onActivityPaused(Activity a) { }
			@Override public void onActivityStopped(Activity a) {
				if (--startedActivities == 0) {
					suspended = true;
					NotificationCenter.getInstance().postNotification("app.suspending", null, App.this);
				}
			}
			@Override public void onActivitySaveInstanceState(Activity a, Bundle outState) { }
			@Override public void onActivityDestroyed(Activity a) {
				synchronized (App.this) {
					if (activity == a) {
						activity = null;
					}
				}
			}
		});
	}
	
	public final synchronized void runOnActivity(Runnable r) {
		if (activity != null) {
			// Does nothing while no activity is set.
			activity.runOnUiThread(new RunIfActivityCurrent(this, r, activity));
		}
	}
	
	public final synchronized void setActivity(Activity activity) {
		this.activity = activity;
	}

	public final Activity getCurrentActivity() {
		return activity;
	}

	/** The main activity (Home) while it is in front. */
	public final Activity getMainActivity() {
		return activity;
	}

	public final Activity getCurrentController() {
		return activity;
	}

	/** The current activity, or the application while no activity is set. */
	public final Context getCurrentContext() {
		Activity a = activity;
		return (a != null) ? a : this;
	}

	public static Context getContext() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	/** Runs r at once on the main thread, or posts it there from any other thread. */
	public final void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	public final void postOnUiThread(Runnable r) {
		mainHandler.post(r);
	}

	public final void post(Runnable r) {
		mainHandler.post(r);
	}

	/** Starts the app again from its launcher activity. */
	public final void start() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public final void exit() {
		closeActivity();
	}

	public final boolean needsPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
	}

	public final boolean shouldRequestPermission(String permission) {
		return needsPermission(permission);
	}

	public final boolean wasPermissionRequested(String permission) {
		return AppSettings.getBoolean("permission.requested." + permission, false);
	}

	/** The system still lets the app explain and ask again: the user denied without "never ask". */
	public final boolean shouldShowPermissionRationale(String permission) {
		Activity a = activity;
		return a != null && ActivityCompat.shouldShowRequestPermissionRationale(a, permission);
	}

	public final boolean shouldRequestPermissionAgain(String permission) {
		return needsPermission(permission) && shouldShowPermissionRationale(permission);
	}

	/**
	 * Asks for the permission through the current activity. The listener (may be null) hears the
	 * result once the activity hands it to {@link #onRequestPermissionsResult}; without an
	 * activity it hears a denial at once.
	 */
	public final void requestPermission(String permission, PermissionRequester.Listener listener) {
		String[] permissions = { permission };
		Activity a = activity;

		AppSettings.putBoolean("permission.requested." + permission, true);
		if (a == null) {
			if (listener != null) {
				listener.onRequestCompleted(permissions, new boolean[] { !needsPermission(permission) });
			}
			return;
		}

		int requestCode;
		synchronized (permissionListeners) {
			requestCode = nextPermissionRequestCode++;
			if (listener != null) {
				permissionListeners.put(requestCode, listener);
			}
		}
		ActivityCompat.requestPermissions(a, permissions, requestCode);
	}

	/**
	 * Called by the activity's onRequestPermissionsResult: completes a request made through
	 * requestPermission. Returns false for request codes it did not issue.
	 */
	public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionRequester.Listener listener;
		synchronized (permissionListeners) {
			listener = permissionListeners.get(requestCode);
			permissionListeners.remove(requestCode);
		}
		if (listener == null) {
			return false;
		}

		boolean[] granted = new boolean[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			granted[i] = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
		}
		listener.onRequestCompleted(permissions, granted);
		return true;
	}
}
