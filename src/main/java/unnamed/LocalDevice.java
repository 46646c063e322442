/*
 * Represents one local storage volume as a media device whose contents come from a MediaScanner
 * rooted at the volume's directory. fetchDetails starts the scanner, either at once or after a
 * Handler delay, registers for app suspend and resume notifications, and sets state 3. onStart
 * undoes all of that and returns the state to 0. relocateItem and removeItem disable the scanner
 * while they change files and re-enable it afterwards. Lookups that miss the library are queued
 * under m_lock and answered when the scanner reports the end of a scan.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalDevice extends MediaDevice implements Observer, ScanListener
{
    public LocalDevice( Context context, int kind, String fsId, File localRoot, boolean readOnly ) throws IOException
    {
        // the volume's name: the newer layer's device of the volume has it too, so items of either library find their device
        super( context, kind, fsId, Build.MODEL,
                1 );

        m_rootDir = localRoot;
        m_fsId = fsId;
        m_readOnly = readOnly;
        m_pendingLookups = new ArrayList<PendingLookup>();
        // Auto-connect is on from construction, so setting the enabled attribute is enough for
        // autoConnectIfEnabled to fetch details.
        setAttribute( Boolean.TRUE, "dev.prop.autoconnect" );
        // The scanner uses this device's id and root; its last argument is true only for kind 1,
        // the kind the discovery code gives the primary volume.
        scanner = new MediaScanner( context, getId(), localRoot, 0xff00, kind == 1 );
        scanner.setListener(this);
    }

    private void onResumed()
    {
        // Undoes the disable done in onSuspending, then asks the scanner for a delayed scan.
        scanner.enableScanning2();
        scanner.requestScanDelayed( 1000L );
    }

    private void dispatchPendingLookup( PendingLookup lookup )
    {
        LibraryQuery query = lookup.query;
        LookupCallback callback = lookup.callback;
        // Only the first matching entity is passed on; an empty result yields a null item, so
        // callbacks must handle null.
        List items = MediaLibrary.getInstance().queryEntities( query );

        if( !items.isEmpty() )
        {
            MediaItem item = (MediaItem)items.get( 0 );
            callback.onLookupResult( this, item );
        }
        else
            callback.onLookupResult( this, null );
    }

    private void autoConnectIfEnabled()
    {
        // States above 1, such as the 3 set by fetchDetails, mean the device is already started,
        // so nothing more is done.
        if( getState2() > 1 )
            return;

        // An attribute counts as set only when it is the Boolean.TRUE instance; an equal Boolean
        // created another way does not match.
        boolean enabled = getAttribute( "dev.prop.enabled" ) == Boolean.TRUE;
        boolean autoConnect = getAttribute( "dev.prop.autoconnect" ) == Boolean.TRUE;

        if( enabled && autoConnect )
        {
            HashMap<String, Object> options = new HashMap<String, Object>();
            // With this option, fetchDetails delays the scanner start by 3000 ms through a Handler
            // instead of starting it at once.
            options.put( DEV_CO_POSTPONE_SCAN_KEY, new Long( 3000 ) );
            fetchDetails( options, null );
        }
    }

    private void onSuspending()
    {
        scanner.disableScanning2();
    }

    public void relocateItem( MediaItem item, File file ) throws IOException
    {
        MediaLibrary library = MediaLibrary.getInstance();
        String deviceId = getId();
        // The item's current asset path is the destination: the library entry is rebuilt for that
        // path and, when file is given, that file is moved there.
        String localPath = item.getAssetUrl().toFile().getCanonicalPath();
        String sbx_path;

        // Scanning stays disabled for the whole update and is re-enabled in the finally block,
        // even when the rename fails.
        scanner.disableScanning2();

        try
        {
            // With a file, the id is derived from the destination path; without one, the item
            // keeps its existing persistent id and is only registered again under this device.
            if( file != null )
                sbx_path = scanner.toSbxPath( localPath );
            else
                sbx_path = item.getPersistentId();

            List result = library.queryEntities( LibraryQuery.forPair( sbx_path, deviceId ) );

            if( !result.isEmpty() )
                library.removeEntities( result );

            item.setDeviceId( deviceId );
            item.setPersistentId( sbx_path );
            item.setScanFlags( scanner.getScanFlagsForPath( localPath ) );

            MediaItemGroup parentGroup = scanner.getMediaGroup( localPath );

            if( parentGroup != null )
            {
                ArrayList<String> groupIds = new ArrayList<String>();
                groupIds.add( parentGroup.getPersistentId() );
                item.setGroupIds( groupIds );
            }

            ArrayList<MediaItem> addedItems = new ArrayList<MediaItem>();

            addedItems.add( item );

            ArrayList<MediaItemGroup> groups = null;

            if( parentGroup != null )
            {
                groups = new ArrayList<MediaItemGroup>();
                groups.add( parentGroup );
            }

            library.reconcileItemsAndGroupsChecked( deviceId, null, addedItems, null, groups, false );

            if( file != null )
            {
                File newFile = new File( localPath );

                // If the rename fails, the entry just added is removed again, so the library does
                // not point at a file that is not there, and IOException is thrown.
                if( !file.renameTo( newFile ) )
                {
                    library.removeEntities( addedItems );
                    throw new IOException();
                }
            }
        }
        finally
        {
            scanner.enableScanning2();
        }
    }

    @Override
    public void removeItem( final MediaItem item, HashMap<String, Object> options, final OperationCallback callback )
    {
        URL itemUrl = item.getAssetUrl();

        // Scanning stays disabled until MediaScanCallback sees the system scan of the parent
        // directory complete, or until the failure path below re-enables it.
        scanner.disableScanning2();

        File file = itemUrl.toFile();

        try
        {
            // A file that is already gone counts as deleted; only a failed delete of a file that
            // still exists is an error.
            if( !file.delete() && file.exists() )
                throw new IOException();
        }
        catch( Exception e )
        {
            scanner.enableScanning2();

            // The error goes to the callback, if there is one, and the library entry is left in
            // place.
            if( callback != null )
                callback.onComplete( this, e );

            return;
        }

        String parentPath = file.getParent();

        // The callback object connects to the system media scanner when it is constructed; the
        // base removeItem runs only once that scan completes.
        new MediaScanCallback( this, parentPath, item, callback );
    }

    @Override
    public void connectTo( String url, int target )
    {
        super.connectTo( url, target );
        switch( target )
        {
        // Only target 1 requests a scan; other targets just run the base connect.
        case 1:
            scanner.requestScan2();
        }
    }

    public final String getFsId()
    {
        return m_fsId;
    }

    public final File getRootDir()
    {
        return m_rootDir;
    }

    // Looks the item up in the library; if it is not there yet, the callback runs after the next scan
    public void findItem( final String itemURL, LookupCallback callback )
    {
        LibraryQuery query = LibraryQuery.forItemId( URL.fromPath( itemURL ) );
        query.setDistinct(true);

        // Without a callback, nothing is queried or queued.
        if( callback != null )
        {
            List items = MediaLibrary.getInstance().queryEntities( query );

            if( !items.isEmpty() )
            {
                MediaItem item = (MediaItem)items.get( 0 );
                // A hit is reported immediately on the caller's thread; for a miss, the later
                // answer is null if the scan still finds nothing.
                callback.onLookupResult( this, item );
            }
            else
            {
                PendingLookup lookup = new PendingLookup();

                lookup.query = query;
                lookup.callback = callback;

                synchronized( m_lock )
                {
                    m_pendingLookups.add( lookup );
                }

                scanner.requestScan2();
            }
        }
    }

    @Override
    public boolean canBrowse( MediaItem item )
    {
        return false;
    }

    @Override
    public boolean canDelete( MediaItem item )
    {
        return true;
    }

    @Override
    public boolean canUpload( MediaItem item )
    {
        boolean uploadable = false;

        if( !m_readOnly )
        {
            int domain = item.getMediaType();
            int flags = item.getFlags();

            // Requires a writable volume, a media type with either of the two low bits set, and
            // flags with any of the five low bits set; for example, type 2 with flags 0x04 is
            // uploadable, while flags 0x20 is not.
            if( (domain & 3) != 0 )
            {
                if( (flags & 0x1f) != 0 )
                    uploadable = true;
            }
        }

        return uploadable;
    }

    @Override
    public boolean canRename( MediaItem item )
    {
        return false;
    }

    @Override
    public boolean canPlay( MediaItem item )
    {
        // the kind of device that holds the item (the masks below are device types, as in the
        // cloud device's canPlay)
        int domain = item.getDeviceKind();

        // Items from a device kind with either low bit set are never playable here. Other kinds
        // need a writable volume plus one of three conditions, so kind 0x04 on a writable volume
        // gives true.
        if( (domain & 3) == 0 )
        {
            if( ((domain & 0x200) != 0 && FacebookDevice.isFacebookUploadedVideo( item )) && !m_readOnly )
                return true;

            if( ((domain & 0x3c) != 0) && !m_readOnly )
                return true;

            return (((domain & 0x400) != 0) && WebVideoDevice.isFacebookItem( item )) && !m_readOnly;
        }
        else
            return false;
    }

    @Override
    public boolean canPlayGroup( MediaItemGroup group )
    {
        return false;
    }

    @Override
    public TransferTask queueTransfer( MediaItem item ) throws RetryAfterException2
    {
        // Both operands are long, so the difference cannot overflow.
        // For example, a 500 MB file with 200 MB free throws with 300 MB.
        long deltaBytes = item.getFileSize() - m_rootDir.getFreeSpace();

        // An item exactly as large as the free space passes, since the difference is then 0.
        if( deltaBytes > 0 ) // not enough space
        {
            throw new RetryAfterException2( deltaBytes );
        }

        TransferManager manager = TransferManager.getInstance();

        return manager.getOrCreateTransfer( this, item );
    }

    @Override
    public String toString()
    {
        try
        {
            return "<id: " + getId() + "\ntype: " + getTypeName( getType() ) + "\npath: " + m_rootDir.getCanonicalPath() + "\nfsid: " + m_fsId + "\n>";
        }
        catch( IOException e )
        {
            return "";
        }
    }

    public File findStorageDir( boolean create )
    {
        StorageLocator loc = StorageLocator.getInstance();
        String[] folders = loc.getStorageDirNames( 0 );
        File mediaDir = null;

        // Folder names are tried in the locator's order, and the first one that exists wins.
        for( int i = 0; i < folders.length; i++ )
        {
            File candidate = new File( m_rootDir, folders[i] );

            if( candidate.exists() )
            {
                mediaDir = candidate;
                break;
            }
        }

        if( create )
        {
            // With create set, folders[0] is read, so the locator must return at least one name.
            // The new directory is returned only if mkdirs created it; if it already existed or
            // could not be made, the search result is returned, possibly null.
            File createdDir = new File( m_rootDir, folders[0] );

            if( createdDir.mkdirs() )
                return createdDir;
        }

        return mediaDir;
    }

    @Override
    public void handleNotification( String name, Object info1, Object owner )
    {
        // Names are compared by reference, so they match only when posted with these same string
        // constants.
        if( name == "app.suspending" )
            onSuspending();
        else if( name == "app.resumed" )
            onResumed();
    }

    @Override
    public void onAttributeChanged( Object newValue, String key )
    {
        if( key.equals( DEV_PROP_ENABLED_KEY ) )
        {
            // Any value other than the Boolean.TRUE instance, including null, goes to onStart,
            // which stops a started device.
            if( newValue == Boolean.TRUE )
                autoConnectIfEnabled();
            else
                onStart();
        }
    }

    @Override
    public void onStart()
    {
        if( getState2() == 3 )
        {
            // A postponed scanner start still waiting in the Handler is cancelled, so it cannot
            // restart the scanner after the stop.
            if( postponeHandler != null )
            {
                postponeHandler.removeCallbacksAndMessages( null );
                postponeHandler = null;
            }

            scanner.stop();
            NotificationCenter.getInstance().removeObserver( this, "app.suspending" );
            NotificationCenter.getInstance().removeObserver( this, "app.resumed" );
            setState( 0 );
        }
    }

    @Override
    public void fetchDetails( HashMap<String, Object> options, DeviceErrorCallback callback )
    {
        // State 3 marks a started device, so repeated calls do not register the observers or start
        // the scanner twice.
        if( getState2() != 3 )
        {
            NotificationCenter.getInstance().addObserver( this, "app.suspending" );
            NotificationCenter.getInstance().addObserver( this, "app.resumed" );
            Long postponeDelay = (Long)((options != null) ? options.get( DEV_CO_POSTPONE_SCAN_KEY ) : null);

            if( postponeDelay == null )
                scanner.start();
            else
            {
                // Only one postponed start is kept: any earlier pending one is dropped before the
                // new one is posted.
                if( postponeHandler != null )
                    postponeHandler.removeCallbacksAndMessages( null );

                // new Handler() binds to the calling thread's Looper, so ScanRunnable runs on that
                // thread after postponeDelay milliseconds.
                postponeHandler = new Handler();
                postponeHandler.postDelayed( new ScanRunnable( this ), postponeDelay );
            }

            setState( 3 );

            // Once start-up is arranged, the callback, if given, receives a null error.
            if( callback != null )
                callback.onError( this, null );
        }
    }

    // ScanListener API
    @Override
    public void onScanWillBegin( MediaScanner sender )
    {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.postNotification( "loc.dev.will.scan", null, this );
    }

    @Override
    public void onScanDidEnd( MediaScanner sender )
    {
        ArrayList<PendingLookup> pendingLookups = null;

        synchronized( m_lock )
        {
            // The queue is copied and cleared under the lock, then answered outside it; lookups
            // added while the answers go out wait for the next scan.
            pendingLookups = new ArrayList<PendingLookup>( m_pendingLookups );
            m_pendingLookups.clear();
        }

        for( PendingLookup lookup : pendingLookups )
        {
            dispatchPendingLookup( lookup );
        }

        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.postNotification( "loc.dev.did.scan", null, this );
    }

    @Override
    public void onFileSystemLost( MediaScanner sender )
    {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        // LocalDeviceDiscovery observes this notification and unmounts the device that posted it.
        notificationCenter.postNotification( "lov.dev.did.lose.fs", null, this );
    }

    public void pauseScan()
    {
        scanner.disableScanning2();
    }

    public void resumeScan()
    {
        scanner.enableScanning2();
    }

    public void stopScan()
    {
        scanner.markSuspended();
    }

    public void startScan()
    {
        scanner.markResumed();
    }

    @Override
    public void close()
    {
        scanner.stop();
        super.close();
    }

    // Members
    private Object m_lock = new Object();
    /**
     * Holds the delayed scanner start posted by fetchDetails; onStart cancels it and clears the
     * field.
     */
    private Handler postponeHandler;
    private String m_fsId;
    private File m_rootDir;
    private boolean m_readOnly;
    /**
     * Lookups waiting for the next scan to end; guarded by m_lock.
     */
    private ArrayList<PendingLookup> m_pendingLookups;
    private static final String DEV_PROP_ENABLED_KEY = "dev.prop.enabled";
    private static final String DEV_CO_POSTPONE_SCAN_KEY = "dev.co.postpone.scan";

    /**
     * Package-visible because ScanRunnable starts it; the inner scan callback re-enables it.
     */
    MediaScanner scanner;

    private class MediaScanCallback implements MediaScannerConnection.MediaScannerConnectionClient
    {
        /**
         * Constructing the object opens the system scanner connection; the connected and completed
         * callbacks below finish the removal.
         */
        public MediaScanCallback( LocalDevice device, String path, MediaItem item, OperationCallback completionHandler )
        {
            this.device = device;
            this.path = path;
            this.item = item;
            this.completionHandler = completionHandler;
            conn = null;
            conn = new MediaScannerConnection( device.getContext(), this );
            conn.connect();
        }

        @Override
        public void onMediaScannerConnected()
        {
            // Scans the parent directory of the deleted file, with no MIME type given.
            conn.scanFile( path, null );
        }

        @Override
        public void onScanCompleted( String path, Uri uri )
        {
            conn.disconnect();
            // The base removal runs only after the system scanner has finished with the parent
            // directory; then local scanning is re-enabled.
            LocalDevice.super.removeItem( item, null, completionHandler );
            device.scanner.enableScanning2();
        }

        private LocalDevice device;
        private String path;
        private MediaItem item;
        private final OperationCallback completionHandler;
        private MediaScannerConnection conn;
    }
}
