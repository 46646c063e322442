package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;

import unnamed.ActivityRunnable;
import unnamed.BitmapResources;

public class App extends Application {
	private static App instance;

	private volatile Activity activity;

	public static Activity activityOf(App app) {
		return app.activity;
	}

	public final void closeActivity() {
		if (activity != null) {
			((Home) activity).setKillProcess(true);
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
		
		BitmapResources.loadBitmaps(getResources());
	}
	
	public final synchronized void runOnActivity(Runnable r) {
		if (activity != null) {
			// Does nothing while no activity is set.
			activity.runOnUiThread(new ActivityRunnable(this, r, activity));
		}
	}
	
	public final synchronized void setActivity(Activity activity) {
		this.activity = activity;
	}
}
