/*
 * Finds local storage volumes and turns each one into a LocalDevice handed to onDeviceFound. start
 * creates the primary volume's device with kind 1, then one kind 2 device per other external
 * directory, skipping repeated volume names. Mount and unmount broadcasts are delivered on a
 * private HandlerThread. A lost-filesystem notification from a LocalDevice leads to onUnmounted
 * for that device's root. close unregisters everything and quits the worker thread.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public class LocalDeviceDiscovery extends DeviceDiscoverer implements Observer
{
    public LocalDeviceDiscovery( Context context )
    {
        super( context );
        worker = new HandlerThread( "local_dev_dis" );
        worker.start();
        // Passing this handler to registerReceiver makes both receivers run on the worker thread
        // rather than the main thread.
        handler = new Handler( worker.getLooper() );
        IntentFilter filter = new IntentFilter();
        filter.addAction( Intent.ACTION_MEDIA_MOUNTED );
        filter.addDataScheme( "file" );
        // Both filters need the file data scheme, since media broadcasts carry the volume path as
        // a file URI.
        context.registerReceiver( mountReceiver, new IntentFilter( filter ), null, handler );
        filter = new IntentFilter();
        filter.addAction( Intent.ACTION_MEDIA_UNMOUNTED );
        filter.addDataScheme( "file" );
        context.registerReceiver( unmountReceiver, new IntentFilter( filter ), null, handler );
        NotificationCenter.getInstance().addObserver( this, "lov.dev.did.lose.fs" );
    }

    void onMounted( String path )
    {
        Context context = getContext();
        AppLog.debug( TAG, "onMounted(" + path + ")" );
        String primaryPath = null;

        try
        {
            primaryPath = StorageLocator.getInstance().getPrimaryDirectory().getCanonicalPath();
        }
        catch( Exception e3 )
        {
            e3.printStackTrace();
        }

        try
        {
            // Any exception from here on, including one from device construction, is swallowed,
            // leaving the volume without a device.
            File candidate = new File( path );
            String candidatePath = candidate.getCanonicalPath();

            // The primary volume is skipped because start creates it. If primaryPath is null,
            // nothing matches and every path is processed.
            if( !candidatePath.equalsIgnoreCase( primaryPath ) )
            {
                String fsId = null;
                boolean readOnly = false;
                StorageLocator loc = StorageLocator.getInstance();

                // A volume without a name is accepted only when it is read-only, and then it gets
                // the shared id ro_extSdCard.
                if( (fsId = loc.getVolumeName( candidatePath )) == null )
                {
                    if( !StorageLocator.getInstance().isReadOnlyVolume( candidate ) )
                        return;
                    else
                    {
                        readOnly = true;
                        fsId = "ro_extSdCard";
                    }
                }

                // A device is created only when the manager has none for this id.
                if( DeviceManager.getInstance().getFileDeviceById( fsId ) == null )
                {
                    LocalDevice localDevice = new LocalDevice( context, 2, fsId, candidate, readOnly );
                    localDevice.setAttribute( Boolean.TRUE, "dev.prop.enabled" );
                    onDeviceFound( localDevice );
                    AppLog.debug( TAG, "mounted device: " + fsId + ", root: " + candidate.getCanonicalPath() );
                }
            }
        }
        catch( Exception e )
        {
        }
    }

    void onUnmounted( String path )
    {
        AppLog.debug( TAG, "onUnmounted(" + path + ")" );
        LocalDevice removableDevice = null;

        try
        {
            // An IOException from the lookup leaves no device, and the unmount is then ignored.
            removableDevice = DeviceManager.getInstance().getDeviceForPath( path );
        }
        catch( IOException e2 )
        {
        }

        if( removableDevice != null )
        {
            try
            {
                File root = removableDevice.getRootDir();
                String fsId = removableDevice.getFsId();
                AppLog.debug( TAG, "unmounting device: " + fsId + ", root: " + root.getCanonicalPath() );
                // For a started device, onStart stops the scanner and drops the device's observers
                // before the device is closed and removed.
                removableDevice.onStart();

                // A failure while closing still lets the device be removed from the manager.
                try
                {
                    removableDevice.close();
                }
                catch( Exception e )
                {
                }

                DeviceManager.getInstance().removeDevice( this, removableDevice );
                AppLog.debug( TAG, "unmounted device: " + fsId + ", root: " + root.getCanonicalPath() );
            }
            catch( Exception e1 )
            {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void start()
    {
        LocalDevice primaryDevice = null;
        Context context = getContext();
        StorageLocator loc = StorageLocator.getInstance();
        Collection<File> roots = loc.getExternalDirectories();
        // Volume names already given a device during this start, used to skip repeats.
        HashSet<String> seen = new HashSet<String>();
        // Process the primary directory first
        File primaryDataDir = loc.getPrimaryDirectory();
        String primaryPath = null;
        String fsId = null;

        try
        {
            primaryPath = primaryDataDir.getCanonicalPath();
            fsId = loc.getVolumeName( primaryPath );
            primaryDevice = new LocalDevice( context, 1, fsId, primaryDataDir, false );
            primaryDevice.setAttribute( Boolean.TRUE, "dev.prop.enabled" );
            onDeviceFound( primaryDevice );
            // The name is marked only after the primary device was created, so if that fails,
            // another root with the same name can still get a device.
            seen.add( fsId );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        for( File root : roots )
        {
            boolean readOnly = false;

            try
            {
                // Any exception for a root, such as failing to resolve its path, skips that root
                // without logging.
                String canonicalPath = root.getCanonicalPath();

                // Don't reprocess the primary volume.
                if( canonicalPath.equalsIgnoreCase( primaryPath ) )
                    continue;

                StorageLocator locator = StorageLocator.getInstance();

                // A nameless root becomes a device only if it is read-only, and all such roots
                // share ro_extSdCard, so seen lets at most one of them through per start.
                if( (fsId = locator.getVolumeName( canonicalPath )) == null )
                {
                    if( !StorageLocator.getInstance().isReadOnlyVolume( root ) )
                        continue;
                    else
                    {
                        fsId = "ro_extSdCard";
                        readOnly = true;
                    }
                }

                if( !seen.contains( fsId ) )
                {
                    LocalDevice remDevice = new LocalDevice( context, 2, fsId, root, readOnly );
                    remDevice.setAttribute( Boolean.TRUE, "dev.prop.enabled" );
                    onDeviceFound( remDevice );
                    seen.add( fsId );
                }
            }
            catch( Exception e )
            {
            }
        }
    }

    @Override
    public void close()
    {
        NotificationCenter.getInstance().removeObserver( this, "lov.dev.did.lose.fs" );
        getContext().unregisterReceiver( mountReceiver );
        getContext().unregisterReceiver( unmountReceiver );
        // quit stops the worker's Looper; the receivers were unregistered first, so no broadcast
        // is delivered to it afterwards.
        worker.quit();
        worker = null;
        super.close();
    }

    private BroadcastReceiver mountReceiver = new MountReceiver( this );

    private BroadcastReceiver unmountReceiver = new UnmountReceiver( this );

    private HandlerThread worker;
    private Handler handler;

    private final static String TAG = "RP-MediaScanner";

    @Override
    public void handleNotification( String name, Object info1, Object object )
    {
        // Compared by reference, so only the same string constant matches.
        if( name == "lov.dev.did.lose.fs" )
        {
            // The third argument is the LocalDevice that posted the notification from
            // onFileSystemLost.
            LocalDevice device = (LocalDevice)object;
            File rootDir = device.getRootDir();

            try
            {
                onUnmounted( rootDir.getCanonicalPath() );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }
}
