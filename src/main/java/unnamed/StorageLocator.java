package unnamed;

import android.os.Environment;
import android.os.StatFs;

import com.altarel.IMP.ui.application.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Finds the storage volumes and the well-known media folders on them. Directory types: 0
 * download, 1 music, 2 video, 4 ringtone, 5 camera roll.
 */
public class StorageLocator {
    private static StorageLocator sInstance;

    private static final String[][] DIR_NAMES = {
        {"Download", "Downloads", "download"},
        {"Music", "music"},
        {"Movies", "Video", "Videos", "video"},
        {"Pictures", "pictures"},
        {"Ringtones", "ringtones"},
        {"DCIM/Camera", "DCIM/100MEDIA", "DCIM"},
    };

    public static synchronized StorageLocator getInstance() {
        if (sInstance == null) {
            sInstance = new StorageLocator();
        }
        return sInstance;
    }

    public File getPrimaryDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public File getRootDirectory() {
        return getPrimaryDirectory();
    }

    /** The app's own media folder on the primary volume; the app's files dir when that is absent. */
    public File getMediaDirectory() {
        File root = getPrimaryDirectory();
        if (root != null && (root.isDirectory() || root.mkdirs())) {
            return root;
        }
        return App.getInstance().getFilesDir();
    }

    /** Every volume the app can see, the primary first. */
    public Collection<File> getExternalDirectories() {
        LinkedHashSet<File> roots = new LinkedHashSet<File>();
        File primary = getPrimaryDirectory();
        if (primary != null) {
            roots.add(primary);
        }
        File[] dirs = App.getInstance().getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                File root = volumeRootOf(dir);
                if (root != null) {
                    roots.add(root);
                }
            }
        }
        return roots;
    }

    /** An app-specific dir ends in Android/data/<package>/files: its volume root is above that. */
    private static File volumeRootOf(File dir) {
        if (dir == null) {
            return null;
        }
        String path = dir.getAbsolutePath();
        int i = path.indexOf("/Android/data/");
        return i > 0 ? new File(path.substring(0, i)) : null;
    }

    /** The system's name of the volume; else the primary is "primary" and a secondary volume is named after its folder. */
    public String getVolumeName(String canonicalPath) {
        if (canonicalPath == null) {
            return null;
        }
        // the name the system gives the volume, as the newer device layer names it
        String systemName = com.altarel.util.StorageHelper.getInstance().getVolumeName(canonicalPath);
        if (systemName != null) {
            return systemName;
        }
        try {
            if (canonicalPath.equals(getPrimaryDirectory().getCanonicalPath())) {
                return "primary";
            }
        } catch (Exception e) {
        }
        File f = new File(canonicalPath);
        String name = f.getName();
        return name.length() > 0 && f.isDirectory() ? name : null;
    }

    public boolean isReadOnlyVolume(File root) {
        return root.exists() && !root.canWrite();
    }

    public boolean isAvailable(File root) {
        return root != null && root.exists() && root.isDirectory();
    }

    public String[] getStorageDirNames(int type) {
        return DIR_NAMES[type].clone();
    }

    /** The folders of the given type that exist on every volume, the primary volume's first. */
    public Collection<File> getRoots(int type) {
        ArrayList<File> roots = new ArrayList<File>();
        for (File volume : getExternalDirectories()) {
            roots.addAll(findDirectories(volume, type));
        }
        return roots;
    }

    /** The folders of the given type that exist under root. */
    public Collection<File> findDirectories(File root, int type) {
        ArrayList<File> found = new ArrayList<File>();
        if (type < 0 || type >= DIR_NAMES.length) {
            return found;
        }
        for (String name : DIR_NAMES[type]) {
            File dir = new File(root, name);
            if (dir.isDirectory()) {
                found.add(dir);
            }
        }
        return found;
    }

    public long getAvailableSpace() {
        try {
            StatFs stat = new StatFs(getPrimaryDirectory().getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }
}
