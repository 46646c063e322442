/*
 * Runs automatic photo and video upload as an Android service. Clients bind and talk to it through
 * a Messenger, while onStartCommand restores credentials and settings and starts one background
 * thread. That thread waits for the media scan, an acceptable network, the upload session's space
 * figure and the end of any pause, then creates up to two Uploader instances. Library change and
 * network events arrive through NotificationCenter, and library changes and stop requests run one
 * at a time on a separate low-priority handler thread. A single static instance, set in onCreate
 * and cleared in onDestroy, lets the static helpers used by the uploaders reach shared state such
 * as the uploader list, the space reservations and the client messenger, and status is pushed to
 * the bound client only when its hash differs from the last one delivered.
 */
package com.altarel.autouploader;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NetworkManager;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import external.support.core.services.ServiceRuntime;
import unnamed.GpidHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUploadService extends Service implements Runnable, NotificationListener
{
	private static final String TAG = "RP-AutoUpload";
	/**
	 * Prefix for the persisted last-backup key; the user name is appended so each account keeps
	 * its own date.
	 */
	private static final String LAST_BACKUP_BASE = "auto_backup.last.backup.date_";

	/**
	 * Set in onCreate and cleared at the start of onDestroy; the static helpers check it and fall
	 * back to a default or do nothing when it is null.
	 */
	private static AutoUploadService serviceInstance;

	/**
	 * Incremented by onBind and onRebind and decremented by onUnbind; isClientConnected needs it
	 * above zero.
	 */
	private int bindCount;
	/**
	 * Nested count: each pause adds one, each resume removes one, and only the first pause and the
	 * resume that brings it back to zero act on the uploaders.
	 */
	private int pauseDepth;					// >0 = paused
	private int statusType;
	private int statusDetail;
	/**
	 * Larger networkSetting of the video and photo settings, recomputed wherever settings change;
	 * checkNetworkForSetting treats 1 as Wi-Fi only and 2 as Wi-Fi or mobile.
	 */
	private int networkSetting;
	/**
	 * Hash of the last status the client actually received; starts at 0.
	 */
	private int lastStatusHash = 0;
	private int cloudApiVersion;
	private long tokenExpiration;			// date of expiration
	private long tokenAcquisition;			// date token was acquired
	/**
	 * Sum of the sizes held in reservations; reserveSpace adds and releaseSpace subtracts, both
	 * under the class lock.
	 */
	private long reservedSpace;				// Current space reserved by active uploads
	private long lastBackupDate;
	private String token;					// current user auth token
	private String userName;				// current user info
	private String userId;
	private String serverUrl;				// current server URL
	private Context appContext;				// service context
	private Thread uploadThread;			// main upload thread
	private boolean upgradeable;			// true if user has upgradeable account
	private boolean inForeground;			// true if the app is in the foreground
	private boolean running;				// service threads keep running while set
	private boolean delayStartup;			// wait before starting uploads
	private boolean flagFromClient;			// flag set by the client
	private String deviceId;				// auto upload device ID
	private Uploader photoUploader;			// up loader for photos
	private Uploader videoUploader;			// up loader for videos
	private UploadSettings photoSettings;	// settings for photo auto upload
	private UploadSettings videoSettings;	// settings for video auto upload
	private FileOutputStream logStream;		// verbose log to file
	private BatteryMonitor batteryMonitor;
	private Messenger clientMessenger;		// messenger from client connection
	/**
	 * Replaced wholesale by addUploader rather than modified, so loops on other threads keep
	 * iterating the list they already read; set to null in onDestroy.
	 */
	private volatile ArrayList<Uploader> uploaders;	// uploaders in use
	private NotificationHandler notificationHandler; // manages incoming notifications
	private ExecutorService uploadExecutor;

	/**
	 * Keyed by UploadItem id and recreated for each upload run in onStartCommand; an id holds at
	 * most one entry, which is how reserveSpace refuses a second reservation for the same item.
	 */
	private HashMap<String, UploadEntry> reservations;	// media items being uploaded

	/**
	 * Pairs a reserved item with the uploader handling it, so pauseUploadsOverBudget can call
	 * retry on the owner of each reservation.
	 */
	private class UploadEntry
	{
		private Uploader uploader;
		private UploadItem item;

		UploadEntry( Uploader uploader, UploadItem item )
		{
			this.uploader = uploader;
			this.item = item;
			this.item.getId();
		}
	}

	// models event notifications
	private class NotificationEvent
	{
		/**
		 * Type 1 asks the handler thread to stop the service; type 3 carries a
		 * MediaLibraryNotification in eventPayload. Any other type is taken off the queue and
		 * ignored.
		 */
		private int eventType;
		private Object eventPayload;

		NotificationEvent( int eventType )
		{
			this.eventType = eventType;
		}

		/**
		 * Payload events are always type 3, the library-change case in NotificationHandler.run.
		 */
		NotificationEvent( Object payload )
		{
			this.eventType = 3;
			this.eventPayload = payload;
		}
	}

	// handles notifications on a separate thread
	private class NotificationHandler implements Runnable
	{
		/**
		 * Unbounded queue: enqueue never blocks, and the handler thread blocks in take until an
		 * event arrives.
		 */
		LinkedBlockingQueue<NotificationEvent> pendingEvents = new LinkedBlockingQueue<NotificationEvent>();
		Thread handlerThread = new Thread( this, "NotificationHandler" );
		boolean running;

		/**
		 * The thread starts at construction, so events can be queued as soon as onCreate builds
		 * the handler.
		 */
		NotificationHandler()
		{
			handlerThread.setPriority( Thread.MIN_PRIORITY );

			running = true;
			handlerThread.start();
		}

		/**
		 * Clearing running before the interrupt matters: the interrupt wakes take, the catch
		 * swallows it, the loop then sees running false and exits, and join can return. Events
		 * still queued are dropped and the queue is nulled, so enqueue must not be called after
		 * this.
		 */
		void shutdown()
		{
			try
			{
				running = false;
				handlerThread.interrupt();
				handlerThread.join();
			}
			catch ( InterruptedException e )
			{
			}

			pendingEvents.clear();
			pendingEvents = null;
			handlerThread = null;
		}

		@Override
		public void run()
		{
			while ( running )
			{
				try
				{
					// Blocks until an event arrives; an interrupt lands in the catch below and the
					// loop re-checks running.
					NotificationEvent nextEvent = pendingEvents.take();

					switch ( nextEvent.eventType )
					{
					case 1:
						// onStopRequested stops every uploader and calls stopSelf; anything queued
						// behind the stop is then cleared rather than processed.
						onStopRequested();

						// discard pending events
						pendingEvents.clear();
						break;

					case 3:
						onMediaLibraryChanged( nextEvent.eventPayload );
						break;
					}
				}
				catch ( InterruptedException e )
				{
				}
			}
		}

		void enqueue( NotificationEvent event )
		{
			pendingEvents.add( event );
		}
	}

	/**
	 * A Handler built with no Looper binds to the thread constructing it, the main thread for a
	 * Service, so every client message below runs there and not on the upload or notification
	 * threads.
	 */
	private final Messenger incomingMessenger = new Messenger( new ServiceMessageHandler() );

	/**
	 * Dispatches client messages by their what code; codes not listed are ignored.
	 */
	public class ServiceMessageHandler extends Handler
	{
		@Override
		public void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
			// The client's settings bundle goes through AutoUploadSettings.fromBundle into
			// updateSettings, which also applies it to a running uploader of the matching type.
			case 5:
				Bundle settings = msg.getData();
				startUploadFromBundle( settings );
				break;

			case 3:
				// Stop is routed through the notification thread rather than done here, so it is
				// ordered with queued library changes and runs off the main thread.
				notificationHandler.enqueue( new NotificationEvent( 1 ) );
				break;

			case 4:
				// Registers the client's reply messenger; all later status and item-list replies
				// go to it, and a status is pushed right away.
				clientMessenger = msg.replyTo;
				refreshSettingsStatus();
				break;

			case 7:
				onAppForeground();
				break;

			case 6:
				onAppBackground();
				break;

			case 1:
				onServicePause();
				break;

			case 2:
				onServiceResume();
				break;

			case 11:
				sendPendingItems();
				break;

			case 10:
				sendRemainingItems();
				break;

			case 8:
				// Any nonzero arg1 sets the flag.
				flagFromClient = ( msg.arg1 == 0 ) ? false : true;
				break;

			case 12:
				// Reads the string list stored under the key GPID.
				List<String> itemList = msg.getData().getStringArrayList( "GPID" );
				clearGpids( itemList );
				break;

			case 9:
				// Calls Uploader's static resumeAll and leaves pauseDepth unchanged, unlike code
				// 2.
				Uploader.resumeAll();
				break;
			}
		}
	}

	public void onAppBackground()
	{
		Logger.info( TAG, "app in background" );
		// Only clears the flag; uploads continue, but isClientConnected now reports false.
		inForeground = false;
	}

	public void onAppForeground()
	{
		Logger.info( TAG, "app in foreground" );
		inForeground = true;
		retryIfIdle();
	}

	// retries the uploaders when none is active, then reports the status
	private void retryIfIdle()
	{
		// Retries only when Uploader reports nothing active; the status is sent either way.
		if ( !Uploader.isAnyActive() )
		{
			retryAllUploaders();
		}

		sendRunningStatus();
	}

	public void onServicePause()
	{
		Logger.info( TAG, "service: pause received (" + pauseDepth + ")" );

		// Only the step up from 0 pauses the uploaders and stops the session; nested pauses just
		// deepen the count. Example: pause, pause, resume leaves depth 1 with uploads still
		// paused.
		if ( pauseDepth == 0 )
		{
			for ( Uploader uploader : uploaders )
			{
				uploader.pause();
			}

			UploadSession.getInstance().stopSession();
		}

		++pauseDepth;
	}

	public void onServiceResume()
	{
		Logger.info( TAG, "service: resume received (" + pauseDepth + ")" );

		// An unmatched resume at depth 0 drops the count to -1, still passes the check, resumes
		// everything and is clamped back to 0 below.
		--pauseDepth;

		if ( pauseDepth <= 0 )
		{
			// The session restarts only when UploadProgress still has items remaining; otherwise
			// the uploaders resume with no session started.
			if ( UploadProgress.getRemainingCount() > 0 )
			{
				UploadSession.getInstance().startSession();
			}

			for ( Uploader uploader : uploaders )
			{
				uploader.resume();
			}

			pauseDepth = 0;

			sendRunningStatus();
		}
	}

	private boolean isPaused()
	{
		return ( pauseDepth > 0 );
	}

	private void clearGpids( List<String> items )
	{
	}

	/**
	 * Runs on the notification thread through a type 1 event.
	 */
	public void onStopRequested()
	{
		Logger.info( TAG, "stop received" );

		for ( Uploader uploader : uploaders )
		{
			uploader.stop();
		}

		stopSelf();
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		Logger.info( TAG, "onUnbind" );

		--bindCount;
		// Returning true makes Android call onRebind rather than onBind when a client binds again,
		// so that path still increments bindCount.
		return true;
	}

	@Override
	public void onRebind( Intent intent )
	{
		Logger.info( TAG, "onRebind" );

		++bindCount;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		Logger.info( TAG, "onBind" );

		++bindCount;
		// Clients reach the service only through this Messenger's binder.
		return incomingMessenger.getBinder();
	}

	/**
	 * Event notification from NotificationCenter
	 */
	@Override
	public void handleNotification( String notification, Object thisObject, Object userInfo )
	{
		// Library changes are queued for the handler thread. Both connect and disconnect retry the
		// uploaders, which re-check the network themselves.
		// the older library posts its own change events under the same name: only the newer one's are read
		if ( notification == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" && thisObject instanceof MediaLibraryNotification )
		{
			NotificationEvent event = new NotificationEvent( thisObject );
			notificationHandler.enqueue( event );
		}
		else if ( notification == "com.altarel.nm.didConnect" )
		{
			Logger.info( TAG, "Network connected: " + NetworkManager.getInstance().isConnected() );
			retryAllUploaders();
		}
		else if ( notification == "com.altarel.nm.didDisconnect" )
		{
			Logger.info( TAG, "Network connected: " + NetworkManager.getInstance().isConnected() );
			retryAllUploaders();
		}
	}

	/**
	 * Stores the backup date if it is newer than the last one
	 */
	protected void setBackupDate( long backupDate )
	{
		Logger.info( TAG, "setting backup date to " + new Date( backupDate ).toString() );

		if ( backupDate > lastBackupDate )
		{
			lastBackupDate = backupDate;
			// Same per-user key that loadLastBackupDate reads.
			AppSettings.putLong( LAST_BACKUP_BASE + userName, lastBackupDate );
		}
	}

	@Override
	public void onCreate()
	{
		Logger.info( TAG, "onCreate" );

		// Published before anything else so the static helpers see the instance from here on.
		serviceInstance = this;
		pauseDepth = 0;
		appContext = this;
		uploadThread = null;
		uploaders = new ArrayList<Uploader>();

		// Each subsystem initialized here gets a matching shutdown or release call in onDestroy.
		NetworkManager.init( this );
		NotificationCenter.init();
		MediaScanner.init( this );
		EventTracker.init( this );
		DeviceManager.init( this );
		MediaLibrary.init( this );
		BackupTracker.init();
		ServiceRuntime.init( this );

		// Created before the observers are added below, because handleNotification enqueues onto
		// it.
		notificationHandler = new NotificationHandler();

		if ( !DeviceManager.getInstance().isStarted() )
		{
			DeviceManager.getInstance().start();
		}

		// These three names are the ones handleNotification compares against; onDestroy removes
		// the same three.
		NotificationCenter.getInstance().addObserver( this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" );
		NotificationCenter.getInstance().addObserver( this, "com.altarel.nm.didConnect" );
		NotificationCenter.getInstance().addObserver( this, "com.altarel.nm.didDisconnect" );

		// Opened once per service creation; the previous log file is deleted first.
		openLogFile();
	}

	@Override
	public void onDestroy()
	{
		Logger.info( TAG, "onDestroy" );
		try
		{
			// Clearing running before the interrupt lets the upload thread's loops exit, and join
			// waits for it before the uploaders are stopped.
			running = false;
			serviceInstance = null;

			if ( uploadThread != null )
			{
				uploadThread.interrupt();
				uploadThread.join();
			}

			for ( Uploader uploader : uploaders )
			{
				uploader.stop();
			}

			uploaders = null;
			videoUploader = null;
			photoUploader = null;
		}
		catch ( InterruptedException e )
		{
		}

		NotificationCenter.getInstance().removeObserver( this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" );
		NotificationCenter.getInstance().removeObserver( this, "com.altarel.nm.didConnect" );
		NotificationCenter.getInstance().removeObserver( this, "com.altarel.nm.didDisconnect" );

		ServiceRuntime.shutdown();
		NetworkManager.shutdown();
		MediaScanner.shutdown();
		MediaLibrary.shutdown();
		EventTracker.shutdown();
		DeviceManager.shutdown();
		NotificationCenter.shutdown();
		BackupTracker.release();

		// The receiver is registered only once the upload thread's run has begun, hence the null
		// check.
		if ( batteryMonitor != null )
		{
			appContext.unregisterReceiver( batteryMonitor );
		}

		UploadSession.getInstance().stopSession();

		Uploader.resetAll();

		closeLogStream();

		// shutdownNow interrupts tasks still running on the pool and discards queued ones; the
		// executor is null when no upload run was ever started.
		if ( uploadExecutor != null )
		{
			uploadExecutor.shutdownNow();
		}
		uploadExecutor = null;

		// Done last, so stop or library events queued during teardown are dropped with the queue.
		notificationHandler.shutdown();

		uploadThread = null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		Logger.info( TAG, "onStartCommand" );

		// When auto upload is disabled nothing starts, but START_STICKY still asks the system to
		// recreate the service after it is killed.
		if ( !AutoUploadSettings.isEnabled() )
		{
			return START_STICKY;
		}

		// With Home active the device identifier is read from DeviceManager and saved; otherwise
		// the saved one is used, or an empty string if none was stored.
		if ( Home.isActive() )
		{
			deviceId = DeviceManager.getInstance().getDevice( 1 ).getIdentifier();
			AppSettings.putString( "auto_backup.device.id", deviceId );
			inForeground = true;
		}
		else
		{
			deviceId = AppSettings.getString( "auto_backup.device.id", "" );
			inForeground = false;
		}

		// Credentials and threads are set up only on the first start; later starts just refresh
		// the client status.
		if ( uploadThread == null )
		{
			Logger.info( TAG, "starting new AutoUploader" );

			// A normal start intent is persisted. A boot start, or the null intent Android passes
			// when recreating a sticky service, falls back to the saved copy and requests a media
			// scan; if nothing was saved, loadSavedIntent returns null and the credential fields
			// stay unset.
			if ( ( intent != null ) && !intent.hasExtra( "device_boot" ) )
			{
				saveIntent( intent );
			}
			else
			{
				intent = loadSavedIntent();
				MediaScanner.getInstance().requestScan( null );
			}

			if ( intent != null )
			{
				token = intent.getStringExtra( "Token" );
				tokenExpiration = intent.getLongExtra( "Expiration", 0L );
				tokenAcquisition = intent.getLongExtra( "Acquisition", 0L );
				userName = intent.getStringExtra( "User" );
				userId = intent.getStringExtra( "Id" );
				serverUrl = intent.getStringExtra( "Server" );
				videoSettings = AutoUploadSettings.fromBundle( intent.getBundleExtra( "VideoSettings" ) );
				photoSettings = AutoUploadSettings.fromBundle( intent.getBundleExtra( "PhotoSettings" ) );
				upgradeable = intent.getBooleanExtra( "Upgradeable", false );
				// CloudAPI defaults to 1 when absent. saveIntent does not store DelayStartup, so a
				// restored intent always yields false.
				cloudApiVersion = intent.getIntExtra( "CloudAPI", 1 );
				delayStartup = intent.getBooleanExtra( "DelayStartup", false );

				Logger.info( TAG, "token expiration at " + new Date( tokenExpiration ).toString() + ", acquisition at "
							 + new Date( tokenAcquisition ).toString() );
				Logger.info( TAG, "server = " + serverUrl );
				Logger.info( TAG, "user = " + userName );

				// Copies the credentials into the shared UploadSession used by the upload thread.
				UploadSession session = UploadSession.getInstance();
				session.setServer( serverUrl );
				session.setToken( token );
				session.setExpiration( tokenExpiration );
				session.setAcquisition( tokenAcquisition );
				session.setUserName( userName );
				session.setUserId( userId );
				session.setCloudApiVersion( cloudApiVersion );
			}

			// Fresh reservation map and counters for this run; the executor's factory names
			// threads AU1, AU2 and so on at minimum priority.
			reservations = new HashMap<String, UploadEntry>();
			UploadProgress.reset();
			Uploader.resetAll();
			uploadExecutor = Executors.newCachedThreadPool( new AutoUploadThreadFactory() );

			// running must be true before the thread starts, because each loop in run tests it.
			running = true;
			uploadThread = new Thread( this, "AutoUploader" );
			uploadThread.start();
		}

		refreshSettingsStatus();
		return START_STICKY;
	}

	/**
	 * Main auto-upload service thread
	 */
	@Override
	public void run()
	{
		// register to get notified when the battery level changes
		batteryMonitor = new BatteryMonitor();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state at once; the same monitor is later handed to both uploaders.
		appContext.registerReceiver( batteryMonitor, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );

		// update client with current settings
		refreshSettingsStatus();

		// wait for media scanner to finish
		MediaScanner scanner = MediaScanner.getInstance();

		// Waits for the media scan. While startup is delayed or the app is not visible it polls
		// every 10 seconds and ignores interrupts; otherwise it polls every second and an
		// interrupt ends the wait early. delayStartup is never cleared in this class, so while it
		// is set the wait ends only when the scan completes or running is cleared.
		while ( ( scanner.isScanComplete() == false ) && running )
		{
			if ( delayStartup || !isAppVisible() )
			{
				Logger.info( TAG, "waiting to start" );

				try
				{
					Thread.sleep( 10000 );
				}
				catch ( InterruptedException e1 )
				{
				}

				// wait for the app to become visible
				continue;
			}

			// check every second thereafter
			try
			{
				Thread.sleep( 1000 );
			}
			catch ( InterruptedException e )
			{
				break;
			}
		}

		// wait for acceptable network
		int status = 0;
		networkSetting = 0;

		// networkSetting is recomputed on each pass so settings changed by the client take effect.
		// If neither settings object exists it stays 0, which checkNetworkForSetting never
		// accepts, so the loop then polls every 30 seconds until the service stops.
		while ( ( status == 0 ) && running )
		{
			if ( videoSettings != null )
			{
				networkSetting = videoSettings.networkSetting;
			}

			if ( photoSettings != null )
			{
				networkSetting = Math.max( networkSetting, photoSettings.networkSetting );
			}

			if ( !checkNetworkForSetting( appContext, networkSetting ) )
			{
				// Detail 3 for a Wi-Fi-only setting and 4 otherwise, matching
				// checkNetworkForSetting; up to three send attempts.
				int detail = ( networkSetting == 1 ) ? 3 : 4;

				setStatusWithRetry( 3, detail, 3 );

				try
				{
					Thread.sleep( 30 * 1000 );		// check again in 30 seconds
				}
				catch ( InterruptedException e )
				{
				}
			}
			else
			{
				status = 1;
			}
		}

		// Reaching this branch means running was cleared while waiting, so no session is prepared.
		if ( status == 0 )
		{
			return;
		}

		sendRunningStatus();

		// initialize the last backup date
		loadLastBackupDate();

		// init upload session
		UploadSession.getInstance().prepareSession();

		try
		{
			Thread.sleep( 2000 );
		}
		catch ( InterruptedException e )
		{
		}

		UploadSession.getInstance().startSession();
		sendRunningStatus();

		reservedSpace = 0;
		long bufferSize = 0;

		// Polls every 3 seconds while getAvailableSpace reports -1; reserveSpace later reads the
		// same value.
		while ( running )
		{
			bufferSize = UploadSession.getInstance().getAvailableSpace();

			if ( bufferSize == -1 )
			{
				try
				{
					Thread.sleep( 3000 );
				}
				catch ( InterruptedException e )
				{
				}
			}
			else
			{
				break;
			}
		}

		// Uploaders are not created while paused; this polls every 30 seconds, so a resume can
		// take up to that long to be noticed here.
		while ( running && isPaused() )
		{
			try
			{
				Thread.sleep( 30000 );
			}
			catch ( InterruptedException e )
			{
			}
		}

		// Tracker state is restored and synced before any uploader starts.
		BackupTracker.getInstance().restoreState();
		BackupTracker.getInstance().syncState();

		// create video uploader
		if ( videoSettings != null )
		{
			// Uploader type 1 is video and type 2 photo, the same type values updateSettings
			// switches on.
			VideoSource source = new VideoSource();
			videoUploader = new Uploader( 1, source, appContext );
			videoUploader.setSettings( videoSettings );
			videoUploader.setBatteryMonitor( batteryMonitor );

			addUploader( videoUploader );
			videoUploader.start();
		}

		// create photo uploader
		if ( photoSettings != null )
		{
			PhotoSource source = new PhotoSource();
			photoUploader = new Uploader( 2, source, appContext );
			photoUploader.setSettings( photoSettings );
			photoUploader.setBatteryMonitor( batteryMonitor );

			addUploader( photoUploader );
			photoUploader.start();
		}

		// Runs a single pass: it spins until every uploader reports finished or running is
		// cleared, then reports status and stays in the refresh loop.
		while ( true )
		{
			boolean completed = true;

			// completed stays true only if each uploader is finished; an empty list counts as
			// completed.
			for ( Uploader uploader : uploaders )
			{
				if ( completed && uploader.isFinished() )
				{
					continue;
				}

				completed = false;
			}

			if ( !completed )
			{
				try
				{
					Thread.sleep( 1000 );
				}
				catch ( InterruptedException e )
				{
				}
			}

			// keep polling until every uploader has finished
			if ( !completed && running )
			{
				continue;
			}

			// With everything finished and nothing remaining, the session is stopped at once.
			if ( completed && ( UploadProgress.getRemainingCount() == 0 ) )
			{
				Logger.info( TAG, "autobackup complete at startup" );

				appContext.getResources().getString( R.string.auto_backup_status_complete );
				UploadSession.getInstance().stopSession();
			}

			sendRunningStatus();

			// Every 2 hours the session is refreshed when not paused, the network fits the setting
			// and the session says it needs a refresh; the interrupt from onDestroy cuts the sleep
			// short.
			while ( running )
			{
				// only check the session on a regular interval
				if ( !isPaused() && checkNetworkForSetting( appContext, networkSetting ) && UploadSession.getInstance().needsRefresh() )
				{
					UploadSession.getInstance().refresh();
				}

				try
				{
					Thread.sleep( 2 * 60 * 60 * 1000 );		// sleep 2 hours
				}
				catch ( InterruptedException e )
				{
				}
			}

			break;
		}
	}

	// publishes a new list so threads iterating the old one are not disturbed
	private void addUploader( Uploader uploader )
	{
		// Only the upload thread calls this.
		ArrayList<Uploader> list = new ArrayList<Uploader>( uploaders );
		list.add( uploader );
		uploaders = list;
	}

	// upload client interface methods

	private void startUploadFromBundle( Bundle intentData )
	{
		updateSettings( AutoUploadSettings.fromBundle( intentData ) );
	}

	protected void setStatus( int type, int detail )
	{
		statusType = type;
		statusDetail = detail;
	}

	/**
	 * Sets the type with detail 0; nothing is sent to the client here.
	 */
	protected void sendStatusOnly( int status )
	{
		setStatus( status, 0 );
	}

	/**
	 * Returns true once any uploader accepts any entity, and after that no further accepts calls
	 * are made; an empty media list or no uploaders gives false.
	 */
	private boolean anyUploaderAccepts( List<MediaEntity> media )
	{
		boolean accepts = false;

		for ( MediaEntity entity : media )
		{
			for ( Uploader uploader : uploaders )
			{
				if ( accepts == false )
				{
					if ( !uploader.accepts( entity ) )
					{
						accepts = false;
						continue;
					}
				}

				accepts = true;
			}
		}

		return accepts;
	}

	/**
	 * Same pattern: true once any uploader reports hasNew for any entity, false for an empty list.
	 */
	private boolean anyUploaderHasNew( List<MediaEntity> media )
	{
		boolean hasNew = false;

		for ( MediaEntity entity : media )
		{
			for ( Uploader uploader : uploaders )
			{
				if ( !hasNew && !uploader.hasNew( entity ) )
				{
					hasNew = false;
					continue;
				}

				hasNew = true;
			}
		}

		return hasNew;
	}

	@SuppressWarnings( "unchecked" )
	private void onMediaLibraryChanged( Object context )
	{
		// Without a tracker the change set is ignored.
		BackupTracker tracker = BackupTracker.getInstance();
		if ( tracker == null )
		{
			return;
		}

		MediaLibraryNotification changeSet = (MediaLibraryNotification)context;

		boolean uploadNeeded = false;

		boolean backupDateReset = false;
		List<MediaEntity> changedItems = new ArrayList<MediaEntity>();
		// Changed items: source-flag bit 8 marks the item uploaded and forces a status update,
		// while device-code bit 8 puts it under tracking and into the acceptance check.
		for ( MediaRecord record : (List<MediaRecord>) changeSet.getChangedEntities() )
		{
			if ( record instanceof MediaItem )
			{
				MediaItem mediaItem = (MediaItem) record;
				// Items neither purchased nor selectable are skipped in all three lists.
				if ( ( mediaItem.isPurchased() == false ) && ( mediaItem.isSelectable() == false ) )
				{
					// Only check items that user owns
					continue;
				}

				if ( ( mediaItem.getSourceFlags() & 8 ) != 0 )
				{
					onItemUploaded( mediaItem.getGlobalPersistentId() );
					backupDateReset = true;
				}

				if ( ( mediaItem.getDeviceCode() & 8 ) != 0 )
				{
					tracker.track( mediaItem.getGlobalPersistentId() );
					changedItems.add( mediaItem );
				}
			}
		}

		boolean newItemAdded = anyUploaderAccepts( changedItems ) || backupDateReset;

		// check added items
		List<MediaEntity> newItems = new ArrayList<MediaEntity>();
		// Added items with the source bit but not the device bit go to the hasNew check; items
		// with the device bit are tracked by a gpid built from the item and always count as
		// needing upload.
		for ( MediaRecord record : (List<MediaRecord>) changeSet.getAddedEntities() )
		{
			if ( record instanceof MediaItem )
			{
				MediaItem mediaItem = (MediaItem) record;
				if ( ( mediaItem.isPurchased() == false ) && ( mediaItem.isSelectable() == false ) )
				{
					// Only check items that user owns
					continue;
				}
				if ( ( mediaItem.getSourceFlags() & 8 ) != 0
					 && ( mediaItem.getDeviceCode() & 8 ) == 0 )
				{
					// add to new item list -- new item may cause reset (depending on upload criteria)
					newItems.add( mediaItem );
				}

				if ( ( mediaItem.getDeviceCode() & 8 ) != 0 )
				{
					tracker.track( GpidHelper.createGpid( mediaItem ) );
					newItemAdded = true;
				}
			}
		}

		if ( anyUploaderHasNew( newItems ) || newItemAdded )
		{
			uploadNeeded = true;
		}

		// check removed items
		for ( MediaRecord record : (List<MediaRecord>) changeSet.getRemovedEntities() )
		{
			if ( record instanceof MediaItem )
			{
				MediaItem mediaItem = (MediaItem) record;
				// && binds tighter than ||, so an item is skipped when it is neither purchased nor
				// selectable, or when device-code bit 8 is clear.
				if ( ( mediaItem.isPurchased() == false ) && ( mediaItem.isSelectable() == false )
					 || ( mediaItem.getDeviceCode() & 8 ) == 0 )
				{
					continue;
				}

				// Each removed item that passes is tracked and triggers a status update.
				tracker.track( GpidHelper.createGpid( mediaItem ) );
				uploadNeeded = true;
			}
		}

		// One status push for the whole change set, and only when something relevant was found.
		if ( uploadNeeded )
		{
			sendRunningStatus();
		}
	}

	/**
	 * Maps the two uploader statuses to the service status, checking in a fixed priority: a
	 * missing uploader (-1) first, then 1, 3, 4, 5, 2 and finally both 0. Example: photo 2 and
	 * video 5 give type 3 detail 4, since 5 is checked before 2. A pair that matches none, such as
	 * 0 and 6, leaves the previous status in place.
	 */
	private int updateUploadState()
	{
		int photoStatus = ( photoUploader != null ) ? photoUploader.getStatus() : -1;
		int videoStatus = ( videoUploader != null ) ? videoUploader.getStatus() : -1;

		// When the network does not fit, checkNetworkForSetting has already set type 3 with a
		// network detail, and that type is returned as is.
		if ( isNetworkAllowed() == false )
		{
			return getStatusType();
		}

		if ( ( photoStatus == -1 ) || ( videoStatus == -1 ) )
		{
			sendStatusOnly( 1 );
		}
		else if ( ( photoStatus == 1 ) || ( videoStatus == 1 ) )
		{
			sendStatusOnly( 2 );
		}
		else if ( ( photoStatus == 3 ) || ( videoStatus == 3 ) )
		{
			setStatus( 3, 2 );
		}
		else if ( ( photoStatus == 4 ) || ( videoStatus == 4 ) )
		{
			setStatus( 3, 3 );
		}
		else if ( ( photoStatus == 5 ) || ( videoStatus == 5 ) )
		{
			setStatus( 3, 4 );
		}
		else if ( ( photoStatus == 2 ) || ( videoStatus == 2 ) )
		{
			setStatus( 3, 1 );
		}
		else if ( ( photoStatus == 0 ) && ( videoStatus == 0 ) )
		{
			sendStatusOnly( 4 );
		}

		// Return the current status
		return getStatusType();
	}

	/**
	 * Static so uploaders can test the network against the service-wide setting; false once the
	 * service is gone.
	 */
	protected static boolean isNetworkAllowed()
	{
		AutoUploadService service = getService();
		if ( service != null )
		{
			return checkNetworkForSetting( AutoUploadService.getContext(), service.networkSetting );
		}
		else
		{
			return false;
		}
	}

	/**
	 * Removes the gpid from the tracker and marks it uploaded in each uploader's progress that
	 * exists; onMediaLibraryChanged calls it for items with source-flag bit 8.
	 */
	protected static void onItemUploaded( String gpid )
	{
		AutoUploadService service = getService();
		if ( service != null )
		{
			BackupTracker tracker = BackupTracker.getInstance();
			if ( tracker != null )
			{
				tracker.untrack( gpid );
			}

			for ( Uploader uploader : service.uploaders )
			{
				UploadProgress progress = uploader.getProgress();
				if ( progress != null )
				{
					progress.markUploaded( gpid );
				}
			}
		}
	}

	/**
	 * The only synchronized instance method, so it serializes only with itself; it recomputes
	 * networkSetting like updateSettings does and sends with up to three attempts.
	 */
	private synchronized void refreshSettingsStatus()
	{
		if ( videoSettings != null )
		{
			networkSetting = videoSettings.networkSetting;
		}

		if ( photoSettings != null )
		{
			networkSetting = Math.max( networkSetting, photoSettings.networkSetting );
		}

		sendStatus( 3 );
	}

	// static methods

	public static AutoUploadService getService()
	{
		return serviceInstance;
	}

	public static boolean isClientConnected()
	{
		AutoUploadService service = getService();

		// True only while some client is bound and the app last reported being in the foreground,
		// or onStartCommand saw Home active.
		return ( service != null ) && ( service.bindCount > 0 ) && service.inForeground;
	}

	protected static boolean isAppVisible()
	{
		Context context = getContext();

		// A non-null context shows the service is alive; Home decides visibility.
		return ( context != null ) ? Home.isInForeground() : false;
	}

	protected static boolean isUpgradeable()
	{
		AutoUploadService service = getService();

		return service != null ? service.upgradeable : false;
	}

	public static Context getContext()
	{
		AutoUploadService service = getService();

		return ( service != null ) ? service.appContext : null;
	}

	protected static ExecutorService getExecutor()
	{
		AutoUploadService service = getService();

		// Null before the first upload run starts and after onDestroy.
		return service != null ? service.uploadExecutor : null;
	}

	protected static void retryAllUploaders()
	{
		AutoUploadService service = getService();
		if ( service != null )
		{
			for ( Uploader uploader : service.uploaders )
			{
				uploader.retry();
			}
		}
	}

	protected static void updateBackupDateToNow()
	{
		AutoUploadService service = getService();
		if ( service != null )
		{
			service.setBackupDate( System.currentTimeMillis() );
		}
	}

	protected static void sendRunningStatus()
	{
		sendStatus( 1 );
	}

	/**
	 * Does nothing without a client. Otherwise updateUploadState runs first, since Java evaluates
	 * arguments left to right, so the detail read next already reflects any change it made.
	 */
	protected static void sendStatus( int retries )
	{
		AutoUploadService service = getService();
		if ( service != null )
		{
			if ( service.clientMessenger == null )
			{
				return;
			}

			setStatusWithRetry( service.updateUploadState(), service.getStatusDetail(), retries );
		}
	}

	/**
	 * count is the number of attempts: 3 allows three tries 50 ms apart, while 0 or 1 still allows
	 * one. Pending counts, next scheduled time and last backup date are gathered on each call, and
	 * loadLastBackupDate also reloads the in-memory date from settings.
	 */
	protected static boolean setStatusWithRetry( int type, int detail, int count )
	{
		AutoUploadService service = getService();
		if ( service != null )
		{
			boolean done = false;
			AutoUploadInterface.AutoBackupStatus statusObj = new AutoUploadInterface.AutoBackupStatus();

			statusObj.setType( type );
			statusObj.setDetail( detail );
			statusObj.setTotalPending( getTotalPendingCount() );
			statusObj.setPending( service.getPendingCount() );
			statusObj.setQueued( service.getQueuedCount() );
			statusObj.setNextScheduledTime( service.getNextScheduledTime() );
			statusObj.setLastBackupDate( service.loadLastBackupDate() );

			do
			{
				--count;

				done = sendStatusIfChanged( statusObj );

				if ( !done && ( count > 0 ) )
				{
					try
					{
						Thread.sleep( 50 );
					}
					catch ( InterruptedException e )
					{
					}
				}
			}
			while ( !done && ( count > 0 ) );

			return done;
		}

		return false;
	}

	/**
	 * Returns true whenever a client messenger is attached and the send does not throw, even when
	 * the status hash matches the last one sent and nothing goes out. It returns false with no
	 * client or when send throws, which are the cases setStatusWithRetry retries.
	 */
	private static synchronized boolean sendStatusIfChanged( AutoUploadInterface.AutoBackupStatus statusObj )
	{
		boolean sent = false;
		AutoUploadService service = getService();

		if ( ( service != null ) && ( service.clientMessenger != null ) )
		{
			sent = true;

			int hash = statusObj.hashCode();
			if ( hash != service.lastStatusHash )
			{
				Logger.info( TAG, statusObj.toString() );

				Bundle statusBundle = new Bundle();
				statusBundle.putParcelable( "status", statusObj );

				// Reply code 4 carries the status parcel under the key status.
				Message msg = Message.obtain( null, 4 );
				msg.setData( statusBundle );

				try
				{
					service.clientMessenger.send( msg );
					// Recorded only after send succeeds, so a status that failed to go out is
					// tried again on the next call even if it is unchanged.
					service.lastStatusHash = hash;
				}
				catch ( RemoteException e1 )
				{
					sent = false;
				}
			}
		}
		else
		{
			Logger.info( TAG, "can't update status; no client attached" );
		}

		return sent;
	}

	protected void sendMessageToClient( int msgType )
	{
		if ( clientMessenger != null )
		{
			// Code 3, with the message type carried in arg1.
			Message msg = Message.obtain( null, 3, msgType, 0 );

			try
			{
				clientMessenger.send( msg );
			}
			catch ( RemoteException e )
			{
			}
		}
	}

	protected long loadLastBackupDate()
	{
		// retrieve last backup date
		long savedDate = AppSettings.getLong( LAST_BACKUP_BASE + userName, 0L );

		// A missing or non-positive stored date is treated as now. Before credentials load,
		// userName is null and Java string concatenation gives the key a literal null suffix.
		lastBackupDate = ( savedDate <= 0 ) ? System.currentTimeMillis() : savedDate;

		return lastBackupDate;
	}

	/**
	 * Returns 0 unless allUploadersComplete() is true. Otherwise it keeps the earliest scheduler
	 * run, or the current time when no scheduler exists.
	 */
	private long getNextScheduledTime()
	{
		// Example: two complete uploaders whose schedulers run next at 5000 and 3000 give 3000;
		// with no schedulers the result is the current time.
		long nextRun = 0;
		if ( allUploadersComplete() )
		{
			nextRun = Long.MAX_VALUE;
			for ( Uploader uploader : uploaders )
			{
				UploadScheduler scheduler = uploader.getScheduler();

				if ( scheduler != null )
				{
					long timestamp = scheduler.getNextRun();
					nextRun = Math.min( timestamp, nextRun );
				}
			}

			if ( nextRun == Long.MAX_VALUE )
			{
				nextRun = System.currentTimeMillis();
			}
		}

		return nextRun;
	}

	public static void clearNotifications()
	{
		AutoUploadService service = getService();

		if ( service == null )
		{
			return;
		}

		NotificationManager notifyManager = (NotificationManager) service.appContext.getSystemService( Context.NOTIFICATION_SERVICE );

		notifyManager.cancel( 100000 );
	}

	private static class AutoUploadThreadFactory implements ThreadFactory
	{
		/**
		 * Static counter shared by every factory instance, so thread names stay unique across
		 * upload runs in the process.
		 */
		private static int nextThreadNumber = 1;

		private static synchronized int nextThreadId()
		{
			return nextThreadNumber++;
		}

		@Override
		public Thread newThread( Runnable r )
		{
			String name = "AU" + nextThreadId();
			Thread thread = new Thread( r, name );
			thread.setPriority( Thread.MIN_PRIORITY );

			return thread;
		}
	}

	/**
	 * True only when the list is non-empty and every uploader has status 1; an empty or null list
	 * gives false.
	 */
	protected static boolean allUploadersComplete()
	{
		AutoUploadService service = getService();
		boolean allComplete = false;

		if ( service != null && service.uploaders != null )
		{
			for ( Uploader uploader : service.uploaders )
			{
				if ( uploader.getStatus() != 1 )
				{
					allComplete = false;
					break;
				}

				allComplete = true;
			}
		}

		return allComplete;
	}

	/**
	 * Releasing an item with no reservation changes nothing, so a double release cannot push
	 * reservedSpace below the reserved total.
	 */
	protected static synchronized void releaseSpace( UploadItem item )
	{
		AutoUploadService service = getService();
		if ( service != null )
		{
			if ( service.reservations.containsKey( item.getId() ) )
			{
				long itemSize = item.getSize();
				service.reservedSpace -= itemSize;
				service.reservations.remove( item.getId() );
			}
		}
	}

	/**
	 * Succeeds only when the item has no reservation yet and the space left after existing
	 * reservations and this item is strictly positive. Example: 1000 available with 600 reserved
	 * gives 0 for a 400 item, which is refused; a 399 item leaves 1 and is reserved.
	 */
	protected static synchronized boolean reserveSpace( UploadItem item, Uploader uploader )
	{
		long itemSize = item.getSize();
		boolean reserved = false;

		long totalAvailable = UploadSession.getInstance().getAvailableSpace();

		AutoUploadService service = getService();
		if ( service != null )
		{
			if ( !service.reservations.containsKey( item.getId() ) )
			{
				long available = totalAvailable - service.reservedSpace - itemSize;

				if ( available > 0 )
				{
					service.reservedSpace += itemSize;
					reserved = true;

					UploadEntry u = service.new UploadEntry( uploader, item );
					service.reservations.put( item.getId(), u );
				}
			}

			Logger.info( TAG, "space available = " + totalAvailable + ", reserved = "
						 + service.reservedSpace + ", needed = " + itemSize );
		}

		return reserved;
	}

	/**
	 * Replies with code 7 holding the photo and video pending paths under photos and videos; a
	 * missing uploader yields an empty list, and nothing is sent without a client.
	 */
	public void sendPendingItems()
	{
		if ( ( clientMessenger != null ) )
		{
			AutoUploadInterface.UploadItemList photoList = new AutoUploadInterface.UploadItemList();
			List<String> gpids = ( photoUploader != null ) ? photoUploader.getPendingPaths() : new ArrayList<String>();
			for ( String gpid : gpids )
			{
				photoList.add( gpid );
			}

			AutoUploadInterface.UploadItemList videoList = new AutoUploadInterface.UploadItemList();
			gpids = ( videoUploader != null ) ? videoUploader.getPendingPaths() : new ArrayList<String>();
			for ( String gpid : gpids )
			{
				videoList.add( gpid );
			}

			Bundle resultB = new Bundle();
			resultB.putParcelable( "photos", photoList );
			resultB.putParcelable( "videos", videoList );
			Message msg = Message.obtain( null, 7 );
			msg.setData( resultB );
			try
			{
				clientMessenger.send( msg );
			}
			catch ( RemoteException e )
			{
			}
		}
	}

	/**
	 * Replies with code 5, with every uploader's remaining items merged into one list under
	 * remaining.
	 */
	public void sendRemainingItems()
	{
		if ( ( clientMessenger != null ) )
		{
			AutoUploadInterface.UploadItemList itemList = new AutoUploadInterface.UploadItemList();
			for ( Uploader uploader : uploaders )
			{
				uploader.addRemaining( itemList );
			}

			Bundle resultB = new Bundle();
			resultB.putParcelable( "remaining", itemList );
			Message msg = Message.obtain( null, 5 );
			msg.setData( resultB );
			try
			{
				clientMessenger.send( msg );
			}
			catch ( RemoteException e )
			{
			}
		}
	}

	/**
	 * Type 1 replaces the video settings and type 2 the photo settings, applied at once to an
	 * uploader that already exists; one not yet created takes them when run builds it.
	 * networkSetting is then recomputed, taking the larger when both exist: video 1 and photo 2
	 * give 2, so the service-level check accepts mobile as well as Wi-Fi. Other types leave the
	 * settings alone.
	 */
	public void updateSettings( UploadSettings settings )
	{
		Logger.info( TAG, "updating settings" );

		if ( settings != null )
		{
			Logger.info( TAG, settings.toString() );

			switch ( settings.type )
			{
			case 1:
				videoSettings = settings;
				if ( videoUploader != null )
				{
					videoUploader.applySettings( videoSettings );
				}
				break;

			case 2:
				photoSettings = settings;
				if ( photoUploader != null )
				{
					photoUploader.applySettings( photoSettings );
				}
				break;
			}

			if ( videoSettings != null )
			{
				networkSetting = videoSettings.networkSetting;
			}

			if ( photoSettings != null )
			{
				networkSetting = Math.max( networkSetting, photoSettings.networkSetting );
			}
		}
	}

	/**
	 * Sum of the uploaders' pending counts, unlike getPendingCount, which asks the tracker;
	 * onUploadFinished treats 0 as all done.
	 */
	protected static int getTotalPendingCount()
	{
		AutoUploadService service = getService();
		int count = 0;

		if ( service != null && service.uploaders != null )
		{
			for ( Uploader uploader : service.uploaders )
			{
				count += uploader.getPendingCount();
			}
		}

		return count;
	}

	private int getPendingCount()
	{
		BackupTracker tracker = BackupTracker.getInstance();
		return ( tracker != null ) ? tracker.getPendingCount() : 0;
	}

	private int getQueuedCount()
	{
		BackupTracker tracker = BackupTracker.getInstance();
		// Tracked total minus tracker pending, floored at 0.
		return ( tracker != null ) ? Math.max( tracker.getTotalCount() - tracker.getPendingCount(), 0 ) : 0;
	}

	protected int getStatusType()
	{
		return statusType;
	}

	protected int getStatusDetail()
	{
		return statusDetail;
	}

	protected String getAccountId()
	{
		return userId;
	}

	/**
	 * Walks the reservations in HashMap order, which is unspecified, and calls retry on the
	 * uploader of each item that still fits the remaining budget, then subtracts its size.
	 * Example: budget 1000 with items 600 and 500: whichever comes first is retried, leaving 400
	 * or 500, and the other is skipped because the test is strictly greater.
	 */
	protected static void pauseUploadsOverBudget()
	{
		AutoUploadService service = getService();
		if ( service != null )
		{
			long pendingUploadBudget = UploadSession.getInstance().getAvailableSpace();

			for ( UploadEntry entry : service.reservations.values() )
			{
				long itemSize = entry.item.getSize();
				if ( pendingUploadBudget > itemSize )
				{
					entry.uploader.retry();
					pendingUploadBudget -= itemSize;
				}
			}
		}
	}

	/**
	 * Opens Logs/auto_backup.txt in the app data directory for the verbose log
	 */
	private void openLogFile()
	{
		// mkdir makes only the last directory level; if it cannot be made, no log is kept and
		// writeToLog does nothing.
		File anchor = AppConfiguration.getInstance().getDataDirectory( appContext, true );

		File debugDir = new File( anchor, "Logs" );
		debugDir.mkdir();

		if ( debugDir.exists() )
		{
			File logFile = new File( debugDir, "auto_backup.txt" );
			// Deleting the old file first means the log covers only the current service instance.
			logFile.delete();

			try
			{
				logStream = new FileOutputStream( logFile );
			}
			catch ( Exception e )
			{
				logStream = null;
			}
		}
	}

	private void closeLogStream()
	{
		if ( logStream != null )
		{
			try
			{
				logStream.close();
			}
			catch ( IOException e )
			{
			}

			logStream = null;
		}
	}

	/**
	 * Writes to the verbose log file
	 */
	protected static synchronized void writeToLog( String log )
	{
		// Bytes use the platform default charset, and each write is flushed so the file stays
		// current if the process dies.
		AutoUploadService service = getService();

		if ( service != null && service.logStream != null )
		{
			try
			{
				service.logStream.write( log.getBytes() );
				service.logStream.flush();
			}
			catch ( IOException e )
			{
			}
		}
	}

	/**
	 * Locks on the class like the other static synchronized helpers. When no uploader has anything
	 * pending the session stops, and completion status 7 also stamps the backup date as now; a
	 * status is sent either way.
	 */
	protected static synchronized void onUploadFinished( int completionStatus )
	{
		if ( getService() != null )
		{
			if ( getTotalPendingCount() == 0 )
			{
				UploadSession.getInstance().stopSession();
				if ( completionStatus == 7 )
				{
					updateBackupDateToNow();
				}

				sendRunningStatus();
			}
			else
			{
				sendRunningStatus();
			}
		}
	}

	/**
	 * Needs a non-null context. No active network, or a setting other than 1 or 2, gives false. On
	 * failure it also records type 3 with detail 3 for setting 1 and 4 otherwise, which
	 * updateUploadState then returns unchanged.
	 */
	protected static boolean checkNetworkForSetting( Context context, int networkSetting )
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( CONNECTIVITY_SERVICE );
		NetworkInfo networkInformation = connectivityManager.getActiveNetworkInfo();
		boolean ok = false;

		if ( networkInformation != null )
		{
			int type = networkInformation.getType();

			switch ( networkSetting )
			{
			case 1:
				ok = ( type == ConnectivityManager.TYPE_WIFI );
				break;

			case 2:
				ok = ( type == ConnectivityManager.TYPE_WIFI ) || ( type == ConnectivityManager.TYPE_MOBILE );
				break;
			}
		}

		if ( !ok )
		{
			int detail = networkSetting == 1 ? 3 : 4;
			AutoUploadService instance = AutoUploadService.getService();

			if ( instance != null )
			{
				instance.setStatus( 3, detail );
			}
		}

		return ok;
	}

	// persistent intent methods

	private Intent loadSavedIntent()
	{
		JSONObject savedIntent;

		// load the saved intent
		try
		{
			// Any read or parse failure, including a missing file, returns null, which
			// onStartCommand treats as no saved credentials.
			FileInputStream fis = appContext.openFileInput( "autoupload_intent" );

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;

			while ( ( bytesRead = fis.read( buffer ) ) != -1 )
			{
				data.write( buffer, 0, bytesRead );
			}

			fis.close();

			String jsonData = data.toString();
			savedIntent = new JSONObject( jsonData );
		}
		catch ( Exception e )
		{
			return null;
		}

		// unmarshal the intent from json
		Intent intent = new Intent();

		// A missing key stops the copy at that key, but the partly filled intent is still
		// returned.
		try
		{
			intent.putExtra( "Token", savedIntent.getString( "Token" ) );
			intent.putExtra( "Expiration", savedIntent.getLong( "Expiration" ) );
			intent.putExtra( "Acquisition", savedIntent.getLong( "Acquisition" ) );
			intent.putExtra( "User", savedIntent.getString( "User" ) );
			intent.putExtra( "Id", savedIntent.getString( "Id" ) );
			intent.putExtra( "Server", savedIntent.getString( "Server" ) );
			intent.putExtra( "Upgradeable", savedIntent.getBoolean( "Upgradeable" ) );
			intent.putExtra( "CloudAPI", savedIntent.getInt( "CloudAPI" ) );

			if ( !savedIntent.isNull( "VideoSettings" ) )
			{
				JSONObject json = savedIntent.getJSONObject( "VideoSettings" );
				Bundle settings = jsonToBundle( json );
				intent.putExtra( "VideoSettings", settings );
			}

			if ( !savedIntent.isNull( "PhotoSettings" ) )
			{
				JSONObject json = savedIntent.getJSONObject( "PhotoSettings" );
				Bundle settings = jsonToBundle( json );
				intent.putExtra( "PhotoSettings", settings );
			}
		}
		catch ( JSONException e )
		{
		}

		return intent;
	}

	/**
	 * Stores in private app storage everything onStartCommand reads except DelayStartup; JSON and
	 * write errors are swallowed.
	 */
	private void saveIntent( Intent intent )
	{
		JSONObject savedIntent = new JSONObject();

		try
		{
			savedIntent.put( "Token", intent.getStringExtra( "Token" ) );
			savedIntent.put( "Expiration", intent.getLongExtra( "Expiration", 0 ) );
			savedIntent.put( "Acquisition", intent.getLongExtra( "Acquisition", 0 ) );
			savedIntent.put( "User", intent.getStringExtra( "User" ) );
			savedIntent.put( "Id", intent.getStringExtra( "Id" ) );
			savedIntent.put( "Server", intent.getStringExtra( "Server" ) );
			savedIntent.put( "Upgradeable", intent.getBooleanExtra( "Upgradeable", false ) );
			savedIntent.put( "CloudAPI", intent.getIntExtra( "CloudAPI", 1 ) );

			Bundle videoSettings = intent.getBundleExtra( "VideoSettings" );
			if ( videoSettings != null )
			{
				JSONObject json = bundleToJson( videoSettings );
				savedIntent.put( "VideoSettings", json );
			}

			Bundle photoSettings = intent.getBundleExtra( "PhotoSettings" );
			if ( photoSettings != null )
			{
				JSONObject json = bundleToJson( photoSettings );
				savedIntent.put( "PhotoSettings", json );
			}
		}
		catch ( JSONException e )
		{
		}

		try
		{
			FileOutputStream fos = appContext.openFileOutput( "autoupload_intent", Context.MODE_PRIVATE );
			fos.write( savedIntent.toString().getBytes() );
			fos.flush();
			fos.close();
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Only these four keys survive a save and restore; the Bundle getters return 0 or false for
	 * absent keys.
	 */
	private JSONObject bundleToJson( Bundle bundle )
	{
		JSONObject json = new JSONObject();

		try
		{
			json.put( "Type", bundle.getInt( "Type" ) );
			json.put( "Enabled", bundle.getBoolean( "Enabled" ) );
			json.put( "NetworkSetting", bundle.getInt( "NetworkSetting" ) );
			json.put( "VideoPowerSetting", bundle.getInt( "VideoPowerSetting" ) );
		}
		catch ( JSONException e )
		{
		}

		return json;
	}

	/**
	 * Stops at the first missing key and returns what was copied so far.
	 */
	private Bundle jsonToBundle( JSONObject json )
	{
		Bundle bundle = new Bundle();

		try
		{
			bundle.putInt( "Type", json.getInt( "Type" ) );
			bundle.putBoolean( "Enabled", json.getBoolean( "Enabled" ) );
			bundle.putInt( "NetworkSetting", json.getInt( "NetworkSetting" ) );
			bundle.putInt( "VideoPowerSetting", json.getInt( "VideoPowerSetting" ) );
		}
		catch ( JSONException e )
		{
		}

		return bundle;
	}

	/**
	 * Holds the latest values from the battery broadcast; run hands it to each uploader through
	 * setBatteryMonitor.
	 */
	protected class BatteryMonitor extends BroadcastReceiver
	{
		private int level;
		private int scale;
		private int plugged;

		@Override
		public void onReceive( Context context, Intent intent )
		{
			level = intent.getIntExtra( "level", 0 );
			scale = intent.getIntExtra( "scale", 0 );
			plugged = intent.getIntExtra( "plugged", 0 );

			intent.getIntExtra( "status", 0 );
		}

		protected int getBatteryLevel()
		{
			int pct;
			if ( scale != 0 )
			{
				// Integer percentage: level 45 on scale 50 gives 90. Before any broadcast scale is
				// 0 and the result is 0.
				pct = level * 100 / scale;
			}
			else
			{
				pct = 0;
			}

			return pct;
		}

		protected boolean isPlugged()
		{
			// Any nonzero plugged extra counts as plugged in.
			return plugged != 0;
		}
	}
}
