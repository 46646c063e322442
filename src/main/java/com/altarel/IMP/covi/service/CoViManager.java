package com.altarel.IMP.covi.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import covi.sdk.client.location.country.CountryInfo;
import covi.sdk.client.people.merge.MergeCandidate;
import covi.sdk.client.people.model.FaceDetectionResult;
import covi.sdk.client.people.model.MergeRequest;
import covi.sdk.client.people.model.PeopleResponse;
import covi.sdk.client.people.model.PersonInfo;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.covi.network.CoViException;
import com.altarel.IMP.covi.network.CoViCallback;
import com.altarel.IMP.covi.network.CoViService;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.Person;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ToastUtils;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkManager;
import com.altarel.util.URL;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CoViManager implements NotificationListener
{

	public final static List<String> euCountryCodes = Collections.unmodifiableList( Arrays.asList( new String[] { "AT", "BE", "BG", "HR",
			"CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
			"SE", "GB" } ) );

	public final static List<String> excludedRegionCodes = Collections.unmodifiableList( Arrays.asList( new String[] { "US-IL" } ) );

	/**
	 * Static and single-threaded, so cleanup, detector start-up and ToS cloud updates from every
	 * instance run one at a time in the order they were queued. A cleanup queued before a
	 * detection start always finishes before the detector is created.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();

	// Processing state of an item that failed detection, persisted between sessions
	protected final static class RejectedProcessingInfo implements Serializable
	{
		private final long serialVersion = 1;

		/**
		 * The whole map of these is stored with AppSettings.putObject on shutdown and read back in
		 * initializeServices().
		 */
		public int processingCount;

		public long lastTimeProcessing;

		protected RejectedProcessingInfo()
		{

		}

	}

	/**
	 * Guards detector and detectionStarting together, so the check and the claim in
	 * startDetection() are one step.
	 */
	private Object lock = new Object();

	private volatile boolean detectionStarting = false;

	private volatile boolean suspended;

	private volatile boolean pendingResume;

	private CoViService coviService;

	private MediaLibrary mediaLibrary;

	MediaLibrary.OperationToken operationToken;

	private BackgroundDetector detector;

	private HashMap<String, RejectedProcessingInfo> corruptedItems;

	private int lastProgress;

	// Reference counted singleton: the first initialize() creates the instance and the
	// release() balancing the last initialize() shuts it down.

	private volatile boolean active = true;

	private static int refCount = 0;

	private static CoViManager instance = null;

	/**
	 * Returns null before the first initialize() and after the final release().
	 */
	public static CoViManager getInstance() {
		return instance;
	}

	// Synchronized -- all threads will block in order to make sure that when
	// initialize does its thing no other thread can read from/write to instance.
	public static synchronized void initialize( Context context ) {
		if ( 0 == refCount ) {
			instance = new CoViManager();
			// The application context is kept so the singleton does not hold on to the caller's
			// activity.
			instance.initializeServices( context.getApplicationContext() );
		}
		refCount++;
	}

	// Synchronized -- all threads will block in order to make sure that when
	// release does its thing no other thread can read from/write to instance.
	public static synchronized void release() {
		// The counter is reset to zero after the final release, so an extra release() cannot drive
		// it negative. The next initialize() then builds a fresh instance.
		if ( --refCount <= 0 ) {
			if ( null != instance ) {
				try {
					instance.shutdown();
				}
				catch ( Exception x ) {
					Logger.logException( "RP-COVI", "Exception during closing of CoVi service", x );
				}
			}
			instance = null;
			refCount = 0;
		}
	}

	// INTERNAL
	private void initializeServices( Context context ) {
		MediaLibrary.initialize( context );
		NotificationCenter.createInstance();
		DeviceManager.initialize( context );
		EventTracker.initialize( context );
		ImageManager.initialize( context );

		mediaLibrary = MediaLibrary.getInstance();
		coviService = new CoViService( executor ); // service to communicate the cloud.....
		operationToken = MediaLibrary.getInstance().createOperationToken();

		notificationCenter = NotificationCenter.getInstance();
		notificationCenter.addObserver( this, "cloud.user.did.sign.in" );
		notificationCenter.addObserver( this, "cloud.user.did.sign.out" );
		notificationCenter.addObserver( this, "cloud.user.info.did.change" );
		notificationCenter.addObserver( this, "app.suspend.background.activity" );
		notificationCenter.addObserver( this, "app.resume.background.activity" );
		notificationCenter.addObserver( this, "app.resumed" );

		// Restore the items that failed processing
		corruptedItems = (HashMap<String, RejectedProcessingInfo>) AppSettings.getObject( "pref.covi.corrupted.items", null );
		// Nothing is stored on first run, so the map starts empty.
		if ( corruptedItems == null ) {
			corruptedItems = new HashMap<String, RejectedProcessingInfo>();
		}

		mediaLibrary.deleteInvalidEntities();

		checkPendingCleanup();
	}

	/**
	 * The detector is stopped first. Clearing active then makes late detector and ToS callbacks
	 * stop posting notifications. Cancelling the token makes in-flight library calls end with
	 * AbortedException, and those are caught and ignored.
	 */
	private void shutdown() {
		stopDetection();
		active = false;
		notificationCenter.removeObserver( this, "cloud.user.did.sign.in" );
		notificationCenter.removeObserver( this, "cloud.user.did.sign.out" );
		notificationCenter.removeObserver( this, "cloud.user.info.did.change" );
		notificationCenter.removeObserver( this, "app.suspend.background.activity" );
		notificationCenter.removeObserver( this, "app.resume.background.activity" );
		notificationCenter.removeObserver( this, "app.resumed" );

		operationToken.cancel();

		// The rejected items are persisted before the services are released and the fields are
		// nulled, so they survive into the next initializeServices().
		AppSettings.putObject( "pref.covi.corrupted.items", corruptedItems );
		mediaLibrary = null;
		operationToken = null;
		notificationCenter = null;

		ImageManager.release();
		EventTracker.release();
		DeviceManager.release();
		NotificationCenter.releaseInstance();
		MediaLibrary.releaseInstance();
		coviService.shutdown();

	}

	private void checkPendingCleanup() {
		boolean shouldCleanUp = AppSettings.getBoolean( "pref.covi.cleanup.required", false );
		if ( shouldCleanUp ) {
			Logger.debug( "RP-COVI", "CoViManager has pending DB cleanup!" );
			scheduleCleanup( true );
		}
	}

	private void cleanUpDatabase( boolean deletePersons ) {
		boolean idle = awaitDetectorIdle(); // Await the detector going idle
		MediaLibrary mediaLib = mediaLibrary;
		// Without deletePersons, the cleanup runs only if the detector went idle within the wait.
		// The field is copied first because shutdown() can null it from another thread.
		if ( ( deletePersons || idle ) && ( null != mediaLib ) ) { // Only clean up if deleting all or we are idle
			try {
				mediaLib.reconcilePeople( new ArrayList<>(), operationToken );
				mediaLib.updateEntitiesByQueryWithToken( new MediaQuery( 0 ),
						Arrays.asList( new UpdateOperation( Integer.valueOf( 0 ), MediaItem.PROPERTY_COVI_STATUS, UpdateOperation.OperationType.SET ) ), operationToken );
				// The flag is cleared only after both the reconcile and the status reset complete.
				// An abort or IllegalStateException leaves it unchanged.
				AppSettings.putBoolean( "pref.covi.cleanup.required", false );
			}
			catch ( AbortedException x ) {
				// Nothing we can do
			}
			catch ( IllegalStateException x ) {
				Logger.error( "RP-COVI", "Error cleaning up database: " + x.getMessage() );
				x.printStackTrace();
			}
		}
	}

	private void scheduleCleanup( boolean deletePersons ) {
		Logger.debug( "RP-COVI", "CoViManager startCleaningUpLocalCoViData" );
		// The flag is set when the job is queued and cleared only when it finishes. A cleanup that
		// is aborted or fails is therefore retried by checkPendingCleanup().
		AppSettings.putBoolean( "pref.covi.cleanup.required", true );
		executor.execute( () -> cleanUpDatabase( deletePersons ) );
	}

	private NotificationCenter notificationCenter;

	/**
	 * Start detecting faces in the background. The TOS must be accepted first.
	 * 
	 * @return true if a detection run was scheduled
	 */
	public boolean startDetection( final int maxItemCount ) {
		Logger.info( "RP-COVI", "CoViManager startDetectingFaces" );
		if ( suspended ) {
			Logger.info( "RP-COVI", "CoViManager startDetectingFaces - suspended" );
			// Remembered so that the app.resume.background.activity notification restarts
			// detection.
			pendingResume = true; // Resume when we get the resume notification
			return false;
		}

		pendingResume = false; // No longer looking to resume once we are no longer suspended

		if ( !isTosAccepted() ) {
			Logger.error( "RP-COVI", "CoVi ToS not accepted, aborting face detection" );
			return false;
		}

		// This check comes after the suspend and ToS checks, so an invalid count is only rejected
		// when detection could otherwise start. Before that, the method just returns false.
		if ( 1 > maxItemCount ) {
			throw new IllegalArgumentException( "maxItemCount must be integer greater or equal 1" ); // We must have at least one item
		}

		synchronized ( lock ) {
			if ( detectionStarting || isDetectionRunning() ) { // Only a single detector can be running
				Logger.debug( "RP-COVI", "CoViManager Background detector running or is just starting!" );
				return false;
			}
			detectionStarting = true;
		}

		// Detect on a dedicated thread, using worker thread to get through clean up
		executor.execute( () -> {
			if ( AppSettings.getBoolean( "pref.covi.cleanup.required", false ) ) { // Need to cleanup?
				cleanUpDatabase( true ); // Then clean all
			}
			synchronized ( lock ) {
				// stopDetection() clears this flag when a previous detector exists. A start that
				// is still queued is then dropped here instead of creating a new detector.
				if ( detectionStarting ) { // Last chance to not run the detector.
					detector = createDetector( maxItemCount );

					if ( null != detector ) { // If eventually created the detector can run
						detector.start();
					}
					else if ( active ) { // Nothing pending: the detection ends at once
						DetectionProgress progress = new DetectionProgress( 0 );
						progress.markComplete();
						postNotification( "notification.covi.progress", progress );
					}

					// This is reset even when createDetector() returns null. Otherwise every later
					// startDetection() would see a start in progress and refuse to run. With
					// nothing pending, detector becomes null and isDetectionRunning() reports
					// false.
					detectionStarting = false;
				}
			}
		} );
		// true means a start was queued. No detector runs if nothing is pending or a stop
		// intervened.
		return true;
	}

	public boolean restartDetection() {
		return startDetection( 250 );
	}

	public void stopDetection() {
		synchronized ( lock ) {
			if ( null != detector ) {
				detector.stop();
				detectionStarting = false;
			}
		}
	}

	// Get every notification
	@Override
	public void handleNotification( String notification, Object sender, Object userInfo ) {
		if ( "cloud.user.did.sign.out".equals( notification ) ) {// SIGN OUT
			stopDetection();
		}
		else if ( "cloud.user.did.sign.in".equals( notification ) ) { // SIGN IN
			checkTosChange();

			// People are fetched only with ToS accepted. startDetection() checks ToS on its own as
			// well.
			if ( isTosAccepted() ) { // If already accepted, SYNC all people
				fetchAllPeopleAsync();
			}
			startDetection( 250 );
		}
		else if ( "app.resumed".equals( notification ) ) {
			startDetection( 250 );
		}
		else if ( "cloud.user.info.did.change".equals( notification ) ) {
			checkTosChange();
		}
		else if ( "app.suspend.background.activity".equals( notification ) ) {
			// pendingResume is set only if a detector was actually running. The resume
			// notification therefore restarts detection only when suspending interrupted it, or
			// when a start was requested while suspended.
			suspended = true;

			if ( isDetectionRunning() ) {
				Logger.info( "RP-COVI", "Suspend CoVi background analysis ************" );
				stopDetection();
				pendingResume = true;
			}
		}
		else if ( "app.resume.background.activity".equals( notification ) ) {
			suspended = false;

			if ( pendingResume ) { // Restart the detection that was stopped when suspending
				Logger.info( "RP-COVI", "Resume CoVi background analysis *************" );
				restartDetection();
			}
		}
	}

	/**
	 * @return true if background detection is running.
	 */
	public boolean isDetectionRunning() {
		synchronized ( lock ) {
			return null != detector && detector.isRunning();
		}
	}

	/**
	 * Remove the favorite tag from the given people and push their tags to the cloud
	 * 
	 * @param list
	 *            people to update
	 * @param coViCallback
	 */
	public void syncFavorites( final Set<Person> list, final CoViCallback coViCallback ) {
		Thread thread = new Thread( () -> {
			if ( NetworkManager.getInstance().isConnected() ) {
				for ( Person person : list ) {
					// The tag is removed locally before the cloud call and stays removed if the
					// update fails.
					person.removeTag( "fav" ); // Remove the Favorite Tag

					PersonInfo updatePersonInfo = new PersonInfo( person.getCoviId() );

					List<String> coviPersonTags = person.getTags();
					if ( null != coviPersonTags && !coviPersonTags.isEmpty() ) { // Then can update everything together
						updatePersonInfo.setTags( coviPersonTags );
					}
					else {
						// A list holding one empty tag is sent instead of no tags. The cloud then
						// overwrites the person's tags even when the last one was removed.
						updatePersonInfo.setTags( Arrays.asList( "" ) );
						// Send a list holding an empty tag so the tags are still updated
					}
					coviService.updatePerson( updatePersonInfo, new ReconcileCallback( this, person, coViCallback ) );
				}

			}
			else { // Error report no internet connection
				AlertPresenter.showAlert( R.string.covi_no_internet_warning_title, R.string.covi_no_internet_warning_message, R.string.coach_mark_got_it,
						null );
			}
		} );
		thread.start();
	}

	public void detectFaces( Bitmap bmp, final CoViCallback<FaceDetectionResult> callback ) {
		coviService.detectFaces( bmp, callback );
	}

	public void fetchAllPeopleAsync() {
		Logger.verbose( "RP-COVI", "Getting all people:" );
		coviService.getAllPeopleAsync( new CoViCallback<PeopleResponse>() {

			@Override
			public void onSuccess( PeopleResponse allPersons ) {
				try {
					handleFetchedPeople( allPersons );
				}
				catch ( CoViException e ) {
					Logger.error( "RP-COVI", "Error getting people, code: " + e.statusCode + ", error: " + e.getMessage() );
				}
			}

			@Override
			public void onError( CoViException e ) {
				Logger.error( "RP-COVI", "Error getting people, code: " + e.statusCode + ", error: " + e.getMessage() );
			}
		} );
	}

	/**
	 * Sync all the people from the cloud
	 */
	public void syncAllPeople() {
		Logger.verbose( "RP-COVI", "Getting all people - sync" );

		try {
			// Blocks the calling thread on the network. The detector listener calls this from its
			// own thread.
			handleFetchedPeople( coviService.getAllPeople() );
		}
		catch ( CoViException e ) {
			Logger.error( "RP-COVI", "Error getting people, code: " + e.statusCode + ", error: " + e.getMessage() );
		}
	}

	/**
	 * Persist the people fetched from the cloud in the device DB via reconcile people
	 * 
	 * @param fetchedPeople
	 *            people fetched from the cloud
	 */
	private void handleFetchedPeople( PeopleResponse fetchedPeople ) {
		// An empty or missing response leaves the local people untouched. reconcilePeople is not
		// called with an empty list here.
		if ( null != fetchedPeople && null != fetchedPeople.people && !fetchedPeople.people.isEmpty() ) {
			saveReconciledPeople( toPeopleList( fetchedPeople ) );
		}
	}

	private void saveReconciledPeople( List<Person> personList ) {
		MediaLibrary mediaLib = mediaLibrary;
		if ( null != mediaLib ) {
			try {
				mediaLib.reconcilePeople( personList, operationToken );
			}
			catch ( AbortedException x ) {
				// Nothing we can do...
			}
			catch ( IllegalStateException x ) {
				Logger.error( "RP-COVI", "Error reconciling people, error: " + x.getMessage() );
				// Nothing we can do, people will not be reconciled
			}
		}
	}

	public void markPersonFavorite( final Person person, final CoViCallback callback ) {
		PersonInfo request = new PersonInfo( person.getCoviId() );

		request.setFavorite( true );
		// The favorite bit is set locally before the cloud confirms. It stays set if updatePerson
		// reports an error.
		person.setFlags( 1 | person.getFlags() ); // Favorite flag
		coviService.updatePerson( request, new CoViCallback<Void>() {
			@Override
			public void onSuccess( Void aVoid ) {
				reconcilePerson( person, callback );
			}

			@Override
			public void onError( CoViException exception ) {
				if ( callback != null ) {
					callback.onError( exception );
				}
			}
		} );
	}

	public void reconcilePeople( Set<Person> favorites, CoViCallback callback ) {
		for ( Person favorite : favorites ) {
			markPersonFavorite( favorite, callback );
		}
	}

	void reconcilePerson( Person person, CoViCallback callback ) {
		MediaLibrary mediaLib = mediaLibrary;
		if ( null != mediaLib ) {
			try {
				// If the library is gone or the reconcile is aborted, the callback is never
				// invoked.
				mediaLib.reconcileEntity( person, operationToken );

				if ( callback != null ) {
					callback.onSuccess( null );
				}
			}
			catch ( AbortedException x ) {
				// Nothing we can do...
			}
			catch ( IllegalStateException x ) {
				if ( callback != null ) {
					callback.onError( new CoViException( "Unable to reconcile person. " + x.getMessage() ) );
				}
			}
		}
	}

	private void postNotification( String notification, Object userInfoObj ) {
		NotificationCenter center = notificationCenter;
		if ( null != center ) {
			center.postNotification( notification, userInfoObj, this );
		}

	}

	/**
	 * @return is CoVi enabled for my country/region. <code>false</code> for the listed countries and regions
	 */
	public boolean isEnabledForLocation() {
		try {
			CountryInfo countryInfo = new CountryInfo();
			String countryCode = countryInfo.getCountryCode();
			String regionCode = countryInfo.getRegionCode();

			for ( String euCode : euCountryCodes ) {
				if ( euCode.equalsIgnoreCase( countryCode ) ) {
					return false; // We are not enabled, don't use CoVi in EU
				}
			}

			for ( String regionCode2 : excludedRegionCodes ) {
				// For example, country "US" and region "IL" give "US-IL". Matching ignores case,
				// as it does for the EU list.
				if ( regionCode2.equalsIgnoreCase( countryCode + '-' + regionCode ) ) {
					return false; // We are not enabled, don't use CoVi in these regions
				}
			}
		}
		catch ( Exception x ) {
			Logger.error( "RP-COVI", "is CoVi enabled for my location. Error: " + x.getMessage() );
			// Any failure reading the location disables CoVi.
			return false; // On error just return NOT supported
		}

		return true;
	}

	private BackgroundDetector createDetector( int maxItemCount ) {
		List<String> queuedIds = PendingItemFinder.findPendingItems( maxItemCount, corruptedItems );
		if ( !queuedIds.isEmpty() ) { // If there are items to detect
			ItemList detectionItems = new ItemList( queuedIds );
			ItemSource itemSouce = new ItemSource( coviService );
			return new BackgroundDetector( detectionItems, itemSouce, new DetectorListener() {
								@Override
								public void onFinished( DetectionProgress progress ) {
									if ( active ) {
										if ( isTosAccepted() ) {
											syncAllPeople(); // Only SYNC if TOS accepted.
										}

										// Marked complete before posting, so observers can tell
										// the final report from intermediate ones.
										progress.markComplete();
										postNotification( "notification.covi.progress", progress );
									}
								}

								@Override
								public void onProgress( DetectionProgress progress ) {
									if ( active ) {
										postNotification( "notification.covi.progress", progress );
										// People are synced only when the progress value differs
										// from the last one seen, not on every progress report.
										if ( progress.getProgress() != lastProgress ) {// Sync only when the progress changed
											lastProgress = progress.getProgress();
											syncAllPeople();
										}
									}
								}
							} );
		}
		return null; // Nothing to detect
	}

	// =============================================
	// TOS Acceptance
	// =============================================

	public boolean isTosAccepted() {
		return AppSettings.getBoolean( "user_covi_tos_enabled", false );
	}

	public void updateTosAcceptance( final boolean accept ) {
		Logger.verbose( "RP-COVI", "CoViManager updateTosAcceptance" );

		final String accountId = UIUtils.getAccountId();
		if ( TextUtils.isEmpty( accountId ) ) { // No account
			return;
		}

		boolean wasAgreed = isTosAccepted();
		if ( accept == wasAgreed ) { // Nothing changed
			return;
		}

		// The setting is switched before the cloud call. It is reverted to the previous value if
		// setTosAccepted fails.
		AppSettings.putBoolean( "user_covi_tos_enabled", accept );
		if ( accept ) { // Standard ack. for activation
			ToastUtils.showToast( App.getInstance().getContext(), R.string.text_covi_toast_text );
		}

		// Accepting clears everything, people included. Declining cleans only if the detector goes
		// idle in time. The cloud update below is queued after this cleanup on the same executor.
		scheduleCleanup( accept );

		// Resetting to 0 makes the next checkTosChange() treat the user's update time as the first
		// recorded change. That records the time without scheduling another cleanup.
		AppSettings.putLong( "pref.covi.last.tos.accepted.date", 0L ); // Changing the ToS

		// Send cloud update asynchronously
		executor.execute( () -> {
			boolean updateSuccessful = false;
			try {
				coviService.setTosAccepted( accountId, accept );

				Log.d( "RP-COVI", "CoViManager Updated CoVi ToS accepted state to " + ( accept ? "ACCEPTED" : "DECLINED" ) );
				updateSuccessful = true;
			}
			catch ( CoViException x ) {
				Logger.error( "RP-COVI", "Failed to " + ( accept ? "accept" : "reject" ) + " CoVi TOS. Reseting to: " + ( wasAgreed ? "ACCEPTED" : "DECLINED" ) + " Error: " + x.getMessage() );
				AppSettings.putBoolean( "user_covi_tos_enabled", wasAgreed ); // Reset the agreement to before
			}
			finally { // Ensure that we notify caller
				if ( active ) { // But only if we are active
					postNotification( updateSuccessful ? "covi.terms.update.success" : "covi.terms.update.failed",
							null );
				}
			}

			// Dependent on the above update to finish
			if ( updateSuccessful && accept ) {
				// This is called on the executor thread, so the detector start it queues runs
				// after this task ends.
				startDetection( 250 ); // Start detecting
			}
		} );
	}

	// Reacts to a ToS change made from any source
	private void checkTosChange() {
		final Device device = DeviceManager.getInstance().getDevice( 8 );
		User user = null != device ? device.getUser() : null;

		final long lastAcceptChange = AppSettings.getLong( "pref.covi.last.tos.accepted.date", 0L );
		// An update time of 0, or one equal to the stored value, means no new ToS change.
		if ( null != user && user.getUpdateTime() != 0 && user.getUpdateTime() != lastAcceptChange ) {
			// The first change seen is only recorded. A later change while subscribed clears
			// person data too, and otherwise only an idle-time cleanup runs.
			if ( lastAcceptChange != 0 ) {// Not the first recorded change
				if ( user.isSubscribed() ) {
					Logger.info( "RP-COVI", "CoViManager ToS was rejected and accepted while app was inactive, clear all user data" );
					scheduleCleanup( true );
				}
				else {
					Logger.warn( "RP-COVI", "CoViManager User info changed - ToS was rejected" );
					scheduleCleanup( false );
				}

			}
			AppSettings.putLong( "pref.covi.last.tos.accepted.date", user.getUpdateTime() );
		}
	}

	private boolean awaitDetectorIdle() {
		boolean result = false;
		try {
			BackgroundDetector current = detector;
			// With no detector the manager counts as idle. An interrupt or an expired wait yields
			// false.
			result = current != null ? current.awaitIdle( 10000 ) : true;
		}
		catch ( InterruptedException e ) {
			e.printStackTrace();
		}
		return result;
	}

	protected HashMap<String, RejectedProcessingInfo> getCorruptedItems() {
		return corruptedItems;
	}

	// ================================================
	// CoViService --Request
	// ================================================

	/**
	 * Map the people returned by the cloud to a Person list
	 * 
	 * @param FetchedPeople
	 *            as returned from the cloud
	 * @return the list of persons, sorted by CoVi id
	 */
	private List<Person> toPeopleList( PeopleResponse FetchedPeople ) {
		if ( null != FetchedPeople && null != FetchedPeople.people && !FetchedPeople.people.isEmpty() ) {
			List<Person> personList = new ArrayList<Person>( FetchedPeople.people.size() );

			for ( PersonInfo fetchedPerson : FetchedPeople.people ) {
				if ( fetchedPerson != null ) { // Reject nulls right away
					// Skipping empty ids here means toPerson() never throws for this list.
					if ( !IMPUtil.isNotEmpty( fetchedPerson.getId() ) ) {
						continue; // Skip people without an ID
					}
					Person person = toPerson( fetchedPerson );
					personList.add( person );
				}
			}
			// Sorted by CoVi id using String.compareTo, so the order is lexicographic: "10" comes
			// before "9". Ids are non-empty at this point because of the filter above.
			Collections.sort( personList, ( o1, o2 ) -> o1.getCoviId().compareTo( o2.getCoviId() ) );
			return personList;
		}
		return new ArrayList<Person>();
	}

	private Person toPerson( PersonInfo fetchedPerson ) {
		if ( IMPUtil.isNotEmpty( fetchedPerson.getId() ) ) { // The ID is mandatory, the name is optional
			Person person = new Person();
			person.setCoviId( fetchedPerson.getId() );
			person.setDisplayName( fetchedPerson.getDisplayName() ); // Display name
			person.setTags( fetchedPerson.getTags() );

			if ( fetchedPerson.getImageUrl() != null ) {
				person.setImageUrl( new URL( fetchedPerson.getImageUrl() ) );
			}

			// Flag bits: 1 is favorite and 2 is explicitly named. A favorite with a cloud name
			// gets 1 | 2 = 3. A null name leaves bit 2 clear, but the display name is set either
			// way.
			int persMask = fetchedPerson.isFavorite() ? 1 : 0; // Favorite flag

			final String personNameInCloud = fetchedPerson.getName();
			if ( personNameInCloud != null ) { // Valid name returned for the person
				person.setName( personNameInCloud );
				persMask |= 2; // Explicitly named flag
			}

			person.setFlags( persMask );
			return person;
		}
		else {
			Logger.error( "RP-COVI", "Person ID is null" );
			// toPerson() declares no throws clause, so CoViException is unchecked. Callers of
			// handleFetchedPeople catch it.
			throw new CoViException( "Missing Person ID" );
		}
	}

	/**
	 * Update the person's name in the cloud, then reconcile the person locally
	 * 
	 * @param user
	 * @param name
	 * @param callback
	 */
	public void updatePersonName( final Person user, final String name, final CoViCallback callback ) {

		PersonInfo request = new PersonInfo( user.getCoviId() );
		request.setDisplayName( name );

		// The local display name changes immediately and is kept even when the cloud update fails.
		user.setDisplayName( name );

		coviService.updatePerson( request, new CoViCallback<Void>() {
			@Override
			public void onSuccess( Void value ) {
				reconcilePerson( user, callback );
			}

			@Override
			public void onError( CoViException e ) {
				Logger.error( "RP-COVI", "Error updating person '" + request.getDisplayName() + "', id=" + request.getId() + "code: " + e.statusCode + ", error: " + e );
				if ( callback != null ) {// Deal with the error
					callback.onError( e );
				}
			};
		} );
	}

	/**
	 * Merge people in the cloud, then sync all people from the cloud.
	 * 
	 * @param destPerson
	 * @param callback
	 */
	public void mergePeople( final MergeCandidate destPerson, final CoViCallback callback ) {
		MergeRequest mergeRequest = new MergeRequest();
		mergeRequest.setSourceId( destPerson.getSourceId() );
		mergeRequest.setDestinationId( destPerson.getDestinationId() );
		mergeRequest.setFaceIds( destPerson.getFaceIds() );

		coviService.mergePeople( mergeRequest, new CoViCallback<Void>() {
					@Override
					public void onSuccess( Void aVoid ) {
						syncAllPeople();// Sync with the cloud
						// The callback is used without a null check, so callers must pass one.
						callback.onSuccess( null ); // Done here.
					}

					@Override
					public void onError( CoViException e ) {
						Logger.error( "RP-COVI", "performMerge Error: " + e.getMessage() );
						callback.onError( e );
					}
				} );
	}

	/**
	 * Add the favorite tag to the given people and push their tags to the cloud
	 * 
	 * @param localPersons
	 * @param callback
	 */
	public void pushFavorites( final Set<Person> localPersons, final CoViCallback callback ) {
		Thread thread = new Thread( () -> {
			if ( NetworkManager.getInstance().isConnected() ) {
				for ( Person person : localPersons ) {
					person.addTag( "fav" ); // Add the Favorite Tag

					PersonInfo updatePersonInfo = new PersonInfo( person.getCoviId() );

					List<String> coviPersonTags = person.getTags();
					if ( null != coviPersonTags && !coviPersonTags.isEmpty() ) { // Then can update everything together
						updatePersonInfo.setTags( coviPersonTags );
					}

					coviService.updatePerson( updatePersonInfo, new FavoriteCallback( this, person, callback ) );
				}
			}
			else { // Error report no internet connection
				AlertPresenter.showAlert( R.string.covi_no_internet_warning_title, R.string.covi_no_internet_warning_message, R.string.coach_mark_got_it,
						null );
			}
		} );
		thread.start();
	}
}
