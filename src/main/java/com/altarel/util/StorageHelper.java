package com.altarel.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.altarel.IMP.ui.application.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Storage volumes of the device: the primary external storage, the names of the mounted volumes,
 * and the app's own (sandbox) folder there, which the scanner leaves out.
 */
public final class StorageHelper
{
    private static StorageHelper instance;

    private final Context context;

    private StorageHelper(Context context)
    {
        this.context = context;
    }

    public static synchronized StorageHelper getInstance()
    {
        if (instance == null)
        {
            instance = new StorageHelper(App.getAppContext());
        }
        return instance;
    }

    public static File getExternalStorage()
    {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The app's folder on the external storage, or null when there is none.
     */
    public String getSandboxPath()
    {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
        {
            return null;
        }
        // The folder of the app's package (…/Android/data/<package>).
        File packageDir = dir.getParentFile();
        return packageDir != null ? packageDir.getAbsolutePath() : dir.getAbsolutePath();
    }

    /**
     * The user-visible name of the volume at the path, or null when no mounted volume is there.
     */
    public String getVolumeName(String path)
    {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null || path == null)
        {
            return null;
        }
        StorageVolume volume = manager.getStorageVolume(new File(path));
        if (volume == null)
        {
            // The primary storage has a name even where the storage manager lists no volume for
            // it: its folder's.
            return isSameFile(path, getExternalStorage()) ? new File(path).getName() : null;
        }
        String name = volume.getDescription(context);
        return name != null ? name : volume.getUuid();
    }

    /**
     * The root folders of the mounted storage volumes.
     */
    public Collection<File> getStorageDirs()
    {
        List<File> dirs = new ArrayList<File>();
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager != null)
        {
            for (StorageVolume volume : manager.getStorageVolumes())
            {
                File dir = volume.getDirectory();
                if (dir != null)
                {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    public boolean isReadOnly(String path)
    {
        return isReadOnly(new File(path));
    }

    /**
     * True when the volume at the path is mounted read-only (or cannot be written).
     */
    public boolean isReadOnly(File path)
    {
        String state = Environment.getExternalStorageState(path);
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || !path.canWrite();
    }

    private static boolean isSameFile(String path, File file)
    {
        try
        {
            return file != null && new File(path).getCanonicalPath().equals(file.getCanonicalPath());
        }
        catch (java.io.IOException e)
        {
            return false;
        }
    }
}
