/*
 * Plays a URI handed to the app. Content and file URIs become a local path, which is copied into
 * transient storage when no file exists there; the media scanner then turns that path into a media
 * item. Any other scheme is resolved as a share URL through the device manager. showModal stores
 * the URI, the handler and the veil, and onVisible starts resolveUri. Results come back in
 * listener callbacks that move to the UI thread and check mIsFinishing under mLock; they then
 * present or cast the item, or show an error alert. finish runs once: it restores the orientation
 * saved in onCreateContentView, dismisses, and calls the completion handler unless a presentation
 * already took it.
 */
package com.altarel.IMP.activity.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.altarel.IMP.activity.gallery.VideoPlayerControlsView;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.chromecast.UncastableItemException;
import com.altarel.IMP.chromecast.presentation.RegularChromeErrorPresenter;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.AvatarPlaceholders;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.FeatureFlags;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

public class VideoPlayerUriResolverViewController extends ViewController
{
    /**
     * Static, so it is shared by every instance. Each showModal replaces it, and each instance
     * keeps its own veil in mVeil, which onDestroy dismisses.
     */
    private static VeilViewController mBackgroundVeil;

    /**
     * Set only in showModal(Uri, ...), and onDestroy calls dismissThySelf on it, so this
     * controller must be shown through that overload and not through showModal(null) alone.
     */
    private VeilViewController mVeil;

    // the lock protects:
    //      - mIsFinishing
    private final Object mLock = new Object(); 
	
	// members
	private Uri mUri;
    /**
     * Passed on as the resume flag when the resolved item is presented locally or from a share
     * URL; the Chromecast paths pass false or use presentEntity instead.
     */
    private boolean mShouldResume;

	private FadingProgressBar mProgressBar;
	private View mProgressBarVeil;


    /**
     * Handed to the presentation of the resolved item and then set to null, so that finish does
     * not report to it a second time; if it is still set, finish calls it with result 0.
     */
    private ViewController.PresentationCompletionHandler mCompletionHandler;

    /**
     * Captured in onCreateContentView before the activity is forced to full sensor rotation;
     * finish puts it back.
     */
    private int mApplicationRequestedOrientation;    
    /**
     * Copies a content URI into transient storage off the UI thread; dismiss cancels it and clears
     * the field.
     */
    private AsyncTask<Void, Void, String>  mResolveContentFileTask;
    
    /**
     * Guarded by mLock. Once it is true, later finish calls return at once and any pending scanner
     * or share-URL callback skips its work.
     */
    private boolean mIsFinishing = false;
       
    
    /**
     * Short-lived looper thread that gives resolveItem a Handler. It is started
     * in the constructor, so getHandler is usable right away.
     */
    private class ResolveShareUrlThread extends HandlerThread 
    {      
        /**
         * Null after quit, so getHandler returns null once the thread has been quit.
         */
        private Handler mHandler;
        
        public ResolveShareUrlThread() 
        {  //note: no priority above default
            super( "ResolveShareUrl -" + System.currentTimeMillis() );
            // start must come before getLooper, which waits for the started thread to prepare its
            // looper; without start, getLooper returns null and the Handler constructor would
            // fail.
            start();
            
            mHandler =  new Handler( getLooper() );
        }
        
        public Handler getHandler()
        {
            return mHandler;
        }
        
        @Override
        public boolean quit() 
        {
        	// Pending posts are removed before the looper quits, so any queued work, such as the
        	// store posted by resolveItem, is dropped rather than run.
        	if( mHandler != null )
        	{
	            mHandler.removeCallbacksAndMessages( null );
	            mHandler = null;
        	}
            
            return super.quit();
        }
    }
    
    
    /**
     * Throws IllegalArgumentException for a null URI. Each call replaces the shared static veil
     * with a new one and records it as this instance's own. It then shows the controller modally
     * with no handler of its own, because mCompletionHandler is the one later passed on or called
     * by finish.
     */
    public void showModal( Uri uri, boolean shouldResume, PresentationCompletionHandler completionHandler )
    {
    	if( uri == null )
    		throw new IllegalArgumentException( "VideoPlayerShareURLResolverViewController: uri can't be null!" );

		
		if ( Logger.isLoggable( "RP-VideoPlayer", Log.VERBOSE ) )
		{
			Logger.verbose( "RP-VideoPlayer", uri.toString() );
		}
	
		mUri = uri;

        // create a veil view controller
        mBackgroundVeil = VeilViewController.createVeilController();
        mVeil = mBackgroundVeil;
    	
    	mShouldResume = shouldResume;
        
        mCompletionHandler = completionHandler;
    	
        showModal( null );
    }
    
    
    @Override
    public void dismiss()
    {
    	// The pending copy task is cancelled with interruption after super.dismiss, so its
    	// onPostExecute does not run and no item is presented or scanned after dismissal.
    	super.dismiss();
    	
        if( mResolveContentFileTask != null )
        {
        	mResolveContentFileTask.cancel( true );
        	mResolveContentFileTask = null;
        }
    }
    
    
    /**************************************************************************
     * finish - finish this VC
     **************************************************************************/
    final void finish()
    {
    	// prevent this code from being executed multiple times
        synchronized( mLock ) 
        {
            // The back key, the back button, the error alert and the result callbacks can each
            // call finish; the flag under mLock lets only the first call proceed, while the rest
            // of finish runs outside the lock.
            if ( mIsFinishing )
                return;
            mIsFinishing = true;
        }
        
    	// Depends on onCreateContentView having saved the orientation first.
    	getActivity().setRequestedOrientation( mApplicationRequestedOrientation );
    	
        dismiss();
        
        // Null when the resolved item's presentation has already taken the handler, so the handler
        // is not told here as well.
        if( mCompletionHandler != null )
        	mCompletionHandler.viewControllerDidFinishPresentation( this, 0 );
    }    
    
    
    /**************************************************************************
     * onCreateContentView - create the back view's views and adorn them.
     **************************************************************************/
    @SuppressLint( "InflateParams" )
    @Override
    protected View onCreateContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {   	
    	// Inflated without a parent, which is why the InflateParams lint warning is suppressed.
    	final View view = inflater.inflate( R.layout.player_uri_resolver_layout, null );
    	
		// Being focusable in touch mode lets the view receive the back key through mOnKeyListener
		// while the URI resolves.
		view.setFocusable( true );
		view.setFocusableInTouchMode( true );
		view.setOnKeyListener( mOnKeyListener );  
		   
		VideoPlayerControlsView controlsOverlay = (VideoPlayerControlsView) view.findViewById( R.id.media_overlay );
		// The player controls overlay stays visible but disabled, so nothing can be played before
		// an item exists.
		controlsOverlay.setEnabled( false );
    	// progress
		mProgressBar = (FadingProgressBar) view.findViewById( R.id.fading_progress_bar );
		mProgressBarVeil = view.findViewById( R.id.progress_bar_veil );
		// Progress shows from the start and is hidden only by dismissProgress, from showError or
		// onDestroy.
		showProgress();
		
    	// back button	   	
		view.findViewById( R.id.back_button ).setOnClickListener( new View.OnClickListener()
			{
			@Override
			public void onClick( View v )
				{
				finish();
				}
			}	);    	

    	Activity activity = getActivity();

    	// Saved before it is overridden, so that finish can restore the orientation the activity
    	// had before this controller appeared.
    	mApplicationRequestedOrientation = activity.getRequestedOrientation();
    	activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR );  
    	
		
        return view;
    }    
    
    
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener()
		{
		@Override
		public boolean onKey( View v, int keyCode, KeyEvent event )
			{
			// Acts only on key up, so one back press finishes once; key down and other keys return
			// false and go on to the default handling.
			if ( (keyCode == KeyEvent.KEYCODE_BACK) && 
				 (event.getAction() == KeyEvent.ACTION_UP) )
				{
				finish();
				return true;
				}

			return false;
			}
		};
    
    
    @Override
    public void onDestroy()
    {    
    	// The static veil may already have been replaced by a later showModal, so this
    	// instance's own veil is dismissed.
    	dismissProgress();
    	mVeil.dismissThySelf();
    	
    	super.onDestroy();
    }
    
    
    /**************************************************************************
     * onVisible - the VC is visible
     **************************************************************************/
    @Override
    protected void onVisible()
    {
		// Runs on each onVisible call and starts the resolution.
		resolveUri();
    }
    
        
    /**************************************************************************
     * resolveUri
     **************************************************************************/
    private void resolveUri()
    {
    	try
    	{
    		// getScheme returns null for a URI with no scheme; the equals call then throws, and
    		// the outer catch shows the general error.
    		String scheme = mUri.getScheme();
    		
    		// Only these two schemes take the local route; any other scheme, such as http, is
    		// treated as a share URL.
    		if( scheme.equals( "content" ) || scheme.equals( "file" ) )
    		{
    			final Activity activity = getActivity();
    			String path = IMPUtil.getPathFromUri(activity, mUri);
    			
    			Logger.debug( "RP-Application", "URI Player - resolveUri: " + path );

	            File file = new File(path);
	            // An existing file is scanned directly. Otherwise, for example for a
	            // provider-backed content URI, the content is streamed into a copy.
	            if( file.exists() )
	            {
	            	resolveMediaItemForLocalFile( path, activity );
	            }
	            else
	            {	            	
	            	// create copy for use in background thread
	            	final Uri uri = mUri;
	            	
	                // doInBackground returns the copy's path, or null on any failure, because
	                // every exception is caught and logged. onPostExecute runs on the UI thread
	                // and either scans that path or shows the general error.
	                mResolveContentFileTask = new AsyncTask<Void, Void, String>()
	                {
	                    @Override
						protected String doInBackground( Void... voids )
	                    {
	                    	try
	                    	{
		                    	Logger.info( "RP-Application", "URI Player - file does not exist: " + mUri );
		
								ContentResolver contentResolver = activity.getContentResolver();
								
								// open stream
								InputStream stream = contentResolver.openInputStream( uri );	
								// A null stream ends the task with null, which onPostExecute turns
								// into the general error.
								if( stream == null )
								{
			                    	Logger.info( "RP-Application", "URI Player - failed to read attachment: " + uri );
			                    	
			                    	return null;
								}
								
								// get mime type or display name 
								String mime = null;
								String displayName = null;
					            
					            // A null projection asks for all columns, but only DISPLAY_NAME is
					            // read, from the first row; the cursor is closed in finally even
					            // if reading throws.
					            Cursor cursor = contentResolver.query( uri, null, null, null, null );
					            if( cursor != null )
					            {
			                        try
			                        {
			                            cursor.moveToFirst();
			                            displayName = cursor.getString( cursor.getColumnIndex( OpenableColumns.DISPLAY_NAME ) );
			                        }
			                        finally
			                        {
			                            cursor.close();
			                        }
				                }					
					            
					            // if no display name, get mime type
					            boolean mustDelete = false;
					            // Without a display name the copy gets the generic name
					            // transient.<ext>. mustDelete removes any earlier file of that
					            // name, so content left from another URI is not reused.
					            if( displayName == null )
					            {
					            	mustDelete = true;
					            	
					            	// The type the provider declares is used first; the stream is
					            	// sniffed only when there is none.
					            	mime = contentResolver.getType( uri );
				                    if( mime == null )
				                    {
				                        Rect rect = new Rect();
				                        BitmapFactory.Options opts = new BitmapFactory.Options();
				                        // inJustDecodeBounds reads just the header to learn the
				                        // size, without allocating pixels. A positive width and
				                        // height mean a decodable image, labelled image/jpeg;
				                        // anything else is assumed to be video/mpeg.
				                        opts.inJustDecodeBounds = true;
				                        BitmapFactory.decodeStream( stream, rect, opts );
				                        
				                        if( opts.outWidth > 0 && opts.outHeight > 0 )
				                        {
				                            mime = "image/jpeg";
				                        }
				                        else
				                        {
				                            mime = "video/mpeg";
				                        }
				
				                        // Decoding the bounds consumed part of the stream, so the
				                        // stream is closed and reopened to copy from the first
				                        // byte.
				                        stream.close();
				                        
				                        stream = contentResolver.openInputStream( uri );
				                    }
					            }
					            
		                    	Logger.info( "RP-Application", "URI Player - fileNameColumnId, mime: " + displayName + ", " + mime );
		                    	
		                    	if( displayName == null && mime == null )
		                    	{
		                    		Logger.info( "RP-Application", "URI Player - unable to obtain cursor" );
		                    		return null;
		                    	}
		                    	
					            // mime is set only when there is no display name, so a name from
					            // the provider is kept. For example, getExtensionFromMimeType maps
					            // video/mp4 to mp4, which gives transient.mp4.
					            if( mime != null )
					            {			            	
				                	String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType( mime );
				                    displayName = "transient." + ext;
				                }					          
					            
				                // write bytes to file
				                File transientStorage = DeviceManager.getInstance().getTransientStorage().getFile( true ); 
				                // getName keeps only the last path segment, so a display name such
				                // as a/b/clip.mp4 becomes clip.mp4 inside the transient directory.
				                File targetFile = new File( transientStorage, new File( displayName ).getName() );
				                Logger.info( "RP-Application", "URI Player - targetFile: " + targetFile.getCanonicalPath() );
				                // The canonical-path prefix check rejects any target that resolves
				                // outside the transient directory. For example, a display name of
				                // .. resolves to the directory's parent; in that case the stream
				                // is closed and null is returned.
				                if( !targetFile.getCanonicalPath().startsWith( transientStorage.getCanonicalPath() + File.separator ) )
				                {
				                    Logger.info( "RP-Application", "URI Player - invalid display name: " + displayName );
				                    stream.close();
				                    return null;
				                }
				                // Only generic names are deleted first. A file left by an earlier
				                // copy under the same provider display name passes the exists
				                // check below and is returned without copying.
				                if( mustDelete )
				                    targetFile.delete();
				
				                if( !targetFile.exists() )
				                {
				                    FileOutputStream outputStream = new FileOutputStream( targetFile );
				
				                    // Copies 1024 bytes at a time until read returns -1 at the end
				                    // of the stream.
				                    byte[] buffer = new byte[1024];
				                    int count;
				                    try
				                    {
				                        while( (count = stream.read( buffer )) > 0 )
				                            outputStream.write( buffer, 0, count );
				                    }
				                    catch( Exception e )
				                    {
				                        // On a failed copy the partial file is deleted, so the
				                        // exists check will not reuse it later. The error is
				                        // rethrown to the outer catch, which makes the task return
				                        // null.
				                        outputStream.close();
				                        targetFile.delete();
				                        stream.close();
				                        throw e;
				                    }
				
				                    outputStream.close();
				                    stream.close();
				                }
				                else
				                    stream.close();
				
				                return targetFile.toString();                
	                    	}
	                    	catch( Exception e )
	                    	{		                    		
	                    		Logger.info( "RP-Application", "URI Player - failed to resolve attachment: " + e );
	                    	}
	                    	
	                    	return null;
	                    }
	                    
	                    
	                    @Override
						protected void onPostExecute( String path )
	                    {
	                        // A null path means the copy failed or was refused in doInBackground.
	                        if( path != null )
	                        {
	                        	resolveMediaItemForLocalFile( path, activity );
	                        }
	                        else
	                            showGeneralError();
	                    }
	                };
	                
	                mResolveContentFileTask.execute();
	            }
	        }
    		else
   			{
   				// Everything other than content and file URIs is resolved as a share URL through
   				// the app's URL type.
   				resolveMediaItemForShareUrl( new URL( mUri.toString() ) );
   			}    		
    	}
    	catch( Exception e )
    	{
    		// Catches errors thrown on the UI thread here; failures inside the copy task reach the
    		// user through onPostExecute instead.
    		Logger.info( "RP-Application", "URI Player - failed to resolve uri: " + e );
    		
    		showGeneralError();
    	}
    }
    
    
    /**************************************************************************
     * resolveItem - the library's copy of an item resolved from a share URL:
     * the stored item with the same asset URL, else the item itself once the
     * handler's thread has stored it. Waits for the store.
     **************************************************************************/
    private static MediaItem resolveItem( final MediaItem item, Handler handler )
    {
        // The item's asset URL string is the lookup key, so a share URL already in the library
        // yields the stored entity instead of a duplicate.
        MediaEntity stored = MediaLibrary.getInstance().findEntity( item.getAssetUrl().toString() );
        if( stored instanceof MediaItem )
        {
            // Filled in only when missing; shareEventOf may still find none and return null.
            if( stored.getShareEvent() == null )
                stored.setShareEvent( shareEventOf( stored ) );
            return (MediaItem) stored;
        }

        // The latch blocks the calling thread until the handler's thread has run addEntity. The
        // caller quits that thread right after this returns, and quit removes pending posts, so
        // without the wait the store could be dropped.
        final CountDownLatch saved = new CountDownLatch( 1 );
        handler.post( new Runnable()
            {
            @Override
            public void run()
                {
                MediaLibrary.getInstance().addEntity( item );
                saved.countDown();
                }
            } );
        try
        {
            saved.await();
        }
        catch( InterruptedException e )
        {
            // On interrupt the flag is restored and item is returned, possibly before the store
            // has run.
            Thread.currentThread().interrupt();
        }
        return item;
    }


    /**************************************************************************
     * shareEventOf - the library's share event of a stored item (its comments
     * and likes hang on it): one shared with the user, else the user's own.
     **************************************************************************/
    private static com.altarel.IMP.medialibrary.ShareEvent shareEventOf( MediaEntity entity )
    {
        // Two query types are tried in order, each matching this entity's id, and the first event
        // found is returned; when neither finds one, the result is null.
        for( int type : new int[] { 4, 5 } )
        {
            com.altarel.IMP.medialibrary.MediaQuery query = new com.altarel.IMP.medialibrary.MediaQuery( type );
            query.setLimit( 4, 0 );
            query.setLimit( 5, 0 );
            query.setLimit( 7, 0 );
            query.setLimit( 6, 0 );
            query.setLimit( 9, 1 );
            query.setExclusive( false );
            query.addPredicate( new com.altarel.IMP.medialibrary.MediaPropertyPredicate( entity.getId(), com.altarel.IMP.medialibrary.ShareEvent.ENTITY_ID_KEY, 0 ) );
            query.addPredicate( new com.altarel.IMP.medialibrary.MediaPropertyPredicate( 1, com.altarel.IMP.medialibrary.ShareEvent.eventType, 0 ) );
            com.altarel.IMP.medialibrary.ShareEvent event = (com.altarel.IMP.medialibrary.ShareEvent) MediaLibrary.getInstance().queryAll( query ).getFirst();
            if( event != null )
                return event;
        }
        return null;
    }

    /**************************************************************************
     * resolveMediaItemForShareUrl
     **************************************************************************/
    private void resolveMediaItemForShareUrl( URL url )
    {
    	// The listener's outcome reaches the UI thread through runOnUiThread before any view or
    	// presentation work is done.
    	DeviceManager.getInstance().resolveShareUrl( url, new Device.ShareUrlListener()
    	{
    		@Override
            public void deviceDidResolveShareURL( Device device, final MediaItem item, final Exception error )
            {
    			// Each callback creates a fresh looper thread that gives resolveItem a handler to
    			// store on; it is quit as soon as resolveItem returns.
    			final ResolveShareUrlThread thread = new ResolveShareUrlThread();
    			Handler handler = thread.getHandler();
    		 
    			MediaItem resolvedItem = null;
    			if( null == error )
    			{
    				resolvedItem =  resolveItem( item, handler );
    			}
    			
    			thread.quit();
    			
    		 	// On error the raw item is kept, but the UI-thread code looks only at error and
    		 	// never uses the item in that case.
    		 	final MediaItem mediaItem= null == error ? resolvedItem : item;
    			VideoPlayerUriResolverViewController.this.runOnUiThread( new Runnable()
	                {
		                @Override
			             public void run()
		                {	
		                	synchronized( mLock )
		                    {
		                        // Skips everything once finish has run, for example when back was
		                        // pressed while the URL was resolving.
		                        if ( mIsFinishing )
		                            return;
		                    }
		                  		
				            if( error == null )
				            {
				            	// The handler moves to the new presentation and is cleared before
				            	// finish, so finish dismisses this controller without calling the
				            	// handler.
				            	ActionManager.getInstance().presentEntityFull( mediaItem, null, mediaItem.getShareEvent(), null, true, mShouldResume, -1, mCompletionHandler);
				            	VideoPlayerUriResolverViewController.this.mCompletionHandler = null;
				            	finish();
				            }
				            else
				            {
				            	error.printStackTrace();
				            	showGeneralError();
				            }
		                }
	                 } );
            }
        } );
    }
    

    /**************************************************************************
     * resolveMediaItemForLocalFile
     **************************************************************************/
    private void resolveMediaItemForLocalFile( final String path, final Activity activity )
    {
		try
		{
			// The scanner reports its result through this listener, and the result is handled on
			// the UI thread after the mIsFinishing check.
			MediaScanner.getInstance().requestMediaItemForPath2( path, true, new MediaScanner.PathRequestListener()
	            {
		            @Override
			        public void mediaScannerDidCompleteMediaItemForPathRequest( MediaScanner scanner, final String path, final MediaItem item )
		            {
                        VideoPlayerUriResolverViewController.this.runOnUiThread( new Runnable()
                            {
                            @Override
                            public void run()
                                {					                                
                                synchronized( mLock )
                                    {
                                    if ( mIsFinishing )
                                        return;
                                    }
                                  
                                if ( item != null )
                                    {
                                    // With casting enabled and a device connected, the item is
                                    // cast when CastErrorResolver returns code 0; any other code
                                    // goes to RegularChromeErrorPresenter, which lets the user
                                    // decide.
                                    if ( FeatureFlags.chromecastEnabled
                                            && ChromecastManager.getInstance().isConnected() )
                                        {
                                        int errorCode = com.altarel.IMP.chromecast.errors.CastErrorResolver.forMediaItem( item ).getErrorCode();
                                        
                                        if ( errorCode == 0 )
                                            {
                                            try
                                                {
                                                // presentEntity and finish run only when
                                                // startCasting does not throw. presentEntity takes
                                                // no handler, so finish then reports to
                                                // mCompletionHandler itself.
                                                ChromecastManager.getInstance().startCasting( item.getCastItem( true, -1 ), false, false );
                                                ActionManager.getInstance().presentEntity( item, false );
                                                finish();
                                                }
                                            catch ( UncastableItemException e )
                                                {}
                                            }
                                        else
                                            {                                    
                                            new RegularChromeErrorPresenter( item, errorCode ).present( new RegularChromeErrorPresenter.ResultListener()
                                                {                                            
                                                @Override
                                                public void presenterDidFinish( RegularChromeErrorPresenter.ResultAction action )
                                                    {                                            
                                                    switch ( action )
                                                        {
                                                        case START_UPLOAD:
                                                            // Uploads the item now or after sign-in, finishes,
                                                            // and then calls startCasting with a null item.
                                                            handleRequestUpload( item, activity );
                                                            finish();
                                                            
                                                            try
                                                                {
                                                                ChromecastManager.getInstance().startCasting( null, false, false );
                                                                }
                                                            catch ( UncastableItemException e )
                                                                {}

                                                            break;                                                
                                                        case START_PLAYBACK_ANYHOW:
                                                            // start playback
                                                            try
                                                                {
                                                                ChromecastManager.getInstance().startCasting( item.getCastItem( true, -1 ), false, true );
                                                                }
                                                            catch ( UncastableItemException e )
                                                                {}
                                                            
                                                            // Playing anyway casts the item and opens it full
                                                            // with resume off, handing the handler to that
                                                            // presentation.
                                                            ActionManager.getInstance().presentEntityFull( item, null, null, null, true, false, -1, mCompletionHandler );
                                                            mCompletionHandler = null;
                                                            finish();
                                                            
                                                            break;                                                    
                                                        case DISMISS:
                                                            // Clearing the handler first means finish does not
                                                            // report the dismissal to it.
                                                            mCompletionHandler = null;
                                                            finish();
                                                            break;
                                                        // Any other action leaves this controller up.
                                                        default:
                                                            break;
                                                        }                                            
                                                    }                                            
                                                } );
                                            }
                                        }
                                    else
                                        {							            				            		
                                        // Local playback, using the saved resume flag; the handler
                                        // goes with the presentation.
                                        ActionManager.getInstance().presentEntityFull( item, null, null, null, true, mShouldResume, -1, mCompletionHandler );							            	
                                        mCompletionHandler = null;
                                        finish();
                                        }                                    
                                    }
                                else
                                    {
                                    // A null item from the scanner becomes the general error.
                                    showGeneralError();
                                    }
                             }
                             } );
		            }
	            } );				
			
		}
		catch( Exception e )
		{
			// Only errors thrown while issuing the scanner request land here; the scanner's later
			// result goes through the listener.
			e.printStackTrace();
			
			showGeneralError();
		}
    }
    
    
    /**************************************************************************
     * handleRequestUpload
     **************************************************************************/
    private static void handleRequestUpload(final MediaItem mediaItem, Activity activity)
    {
        // Signed-in users upload at once. Otherwise the activity is cast to Home, so it must be
        // one, and the upload is passed to runWhenSignedIn.
        if ( UIUtils.isUserSignedIn() )
            {
            uploadItem( mediaItem );
            }
        else
            {
            Home home = (Home) activity;
            home.runWhenSignedIn( new Runnable()
                {
                @Override
                public void run()
                    {                                                
                    uploadItem( mediaItem );
                    }
                }, 2 );
            }
    }
    
    
    /**************************************************************************
     * showError - presents an error alert and finishes the VC
     **************************************************************************/
    private void showError( String title, String message, String buttonText )
    {        
    	dismissProgress();
    	
    	// finish runs only when the alert is dismissed, so the controller stays behind the alert
    	// until then.
    	AlertPresenter.showAlert( title, message, buttonText, new PresentationCompletionHandler()
			{
			@Override
			public void viewControllerDidFinishPresentation( ViewController vc, int result )
				{
				finish();
				}
			} );			
    }
    
    private void showGeneralError()
    {    	
    	// The one message shown for each failure path in this controller.
    	showError( getString( R.string.videoplayer_title_unavailable ), getString( R.string.videoplayer_error_general ), getString( R.string.dialog_button_ok ) );
    }
    /**************************************************************************
     * showProgress - show the progress bar and veil.
     **************************************************************************/
    private void showProgress()
    {
        // The null checks allow calls before onCreateContentView has set the views, such as from
        // onDestroy.
        if ( mProgressBarVeil != null )
            mProgressBarVeil.setVisibility( View.VISIBLE );
        
        if ( mProgressBar != null )
            mProgressBar.show();
    }

    
    /**************************************************************************
     * dismissProgress - dismiss the progress bar and veil.
     **************************************************************************/
    private void dismissProgress()
    {
        if ( mProgressBarVeil != null )
            mProgressBarVeil.setVisibility( View.INVISIBLE );
        
        if ( mProgressBar != null )
             mProgressBar.hide();
    }
    
    
    /**************************************************************************
     * uploadItem
     **************************************************************************/
    private static void uploadItem(final MediaItem mediaItem)
    {
        // The device returned by getDevice is cast to CloudDevice, and transferEntity moves the
        // item to it.
        CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice( 8 ); 
        ActionManager.getInstance().transferEntity( mediaItem, cloudDevice, null );
    }

    @Override
    public int getModalTheme()
    {
    	return R.style.Theme_RPC_Dark_NoActionBar;
    }
}
