/*
 * Keeps one process-wide registry that maps notification names to weakly held observers. Posts are
 * delivered synchronously on the posting thread. Registration and removal edit the per-name lists
 * under a lock on the map. Posting copies the live observers into a reusable array under that same
 * lock, then calls each one outside it. Because the references are weak, an observer stays
 * registered only while something else holds it. The other methods return this same instance,
 * forward to these calls, or show short toast messages.
 */
package com.altarel.util;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Delivers named notifications to weakly referenced observers.
 */
public final class NotificationCenter {
    /**
     * Created when the class loads; every accessor returns this one object.
     */
    private static final NotificationCenter instance = new NotificationCenter();
    /**
     * Array left from the last post, handed to the next post if it is large enough; read and
     * written only while the observers lock is held.
     */
    private NotificationObserver[] spareArray;

    /**
     * observers registered per notification
     */
    private HashMap<String/* notification */, ArrayList<WeakReference<NotificationObserver>>> observers =
        new HashMap<String, ArrayList<WeakReference<NotificationObserver>>>();

    private NotificationCenter() {
    }

    public static NotificationCenter getInstance() {
        return instance;
    }

    /**
     * Keeps a returned array only if it has at most 512 slots, so one burst of many observers does
     * not pin a large array.
     */
    private void recycleArray(NotificationObserver[] a) {
        if (a.length <= 512) {
            spareArray = a;
        }
        else {
            spareArray = null; // nedrzet si zby velke osire rezervy
        }
    }

    /**
     * Reuses the spare only when it has at least infimum slots, and clears the field so two posts
     * never share it; the array may be longer than asked, so callers bound loops by their own
     * count.
     */
    private NotificationObserver[] takeArray(int infimum) {
        NotificationObserver[] newOA;
        if (spareArray == null || infimum > spareArray.length) {
            newOA = new NotificationObserver[infimum];
        }
        else {
            newOA = spareArray;
            spareArray = null;
        }
        return newOA;
    }

    public void addObserver(NotificationObserver observer, String notification) {
        if (observer == null) {
            throw new NullPointerException("NC: observer may not be null: + observer");
        }
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }
        synchronized (observers) {
            ArrayList<WeakReference<NotificationObserver>> subset = observers.get(notification);
            if (subset == null) {
                subset = new ArrayList<WeakReference<NotificationObserver>>();
                observers.put(notification, subset);
            }
            // Reuses the first slot whose observer was collected before growing the list;
            // duplicates are not checked, so an observer added twice receives each post twice.
            int obsc = subset.size();
            for (int i = 0, obslen = obsc; i < obslen; i++) {
                if (subset.get(i).get() == null) {
                    subset.set(i, new WeakReference<NotificationObserver>(observer));
                    return;
                }
            }
            subset.add(new WeakReference<NotificationObserver>(observer));
        }
    }

    public void postNotification(String notification, Object message, Object sender) {
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }
        NotificationObserver[] oa;
        int total;
        synchronized (observers) {
            ArrayList<WeakReference<NotificationObserver>> subset = observers.get(notification);
            if (subset == null) {
                return;
            }
            int obsc = subset.size();
            // Snapshot taken under the lock, so handlers may add or remove observers without
            // changing who gets this post. Example: three slots with one cleared gives total 2.
            oa = takeArray(obsc);
            int j = 0;
            for (int i = 0, obslen = obsc; i < obslen; i++) {
                NotificationObserver o = subset.get(i).get();
                if (o != null) {
                    oa[j++] = o;
                }
            }
            total = j;
        }
        for (int i = 0; i < total; i++) {
            try {
                oa[i].handleNotification(notification, message, sender);
            }
            catch (Exception e) {
                /*
                 * objevit, zjistit a odstranit duvod vyjimky, ale nenarusit
                 * chod programu
                 */
                Logger.error("nc", "NC: dropped exception while posting \"" + notification + "\" from " + sender, e);
            }
            // Clears the slot so the recycled array does not keep observers reachable.
            oa[i] = null;
        }
        synchronized (observers) {
            // recycleArray writes spareArray, so it runs under the same lock as takeArray.
            recycleArray(oa);
        }
    }

    public void removeAllObservers() {
        synchronized (observers) {
            // Drops the registrations of every component, not only the caller's.
            observers.clear();
        }
    }

    public void removeObserver(NotificationObserver observer, String notification) {
        if (observer == null) {
            throw new NullPointerException("NC: observer may not be null: + observer");
        }
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }
        synchronized (observers) {
            ArrayList<WeakReference<NotificationObserver>> subset = observers.get(notification);
            if (subset == null) {
                return;
            }
            int obsc = subset.size();
            // Removes only the first match; collected slots stay until addObserver reuses them.
            for (int i = 0, obslen = obsc; i < obslen; i++) {
                if (subset.get(i).get() == observer) {
                    subset.remove(i);
                    break;
                }
            }
            // Drops the empty name so later posts for it return at once.
            if (subset.isEmpty()) {
                observers.remove(notification);
            }
        }
    }

    public static NotificationCenter getDefaultCenter() {
        return instance;
    }

    public static NotificationCenter getDefault() {
        return instance;
    }

    /**
     * The center is created with the class and lives as long as the process, so a component that
     * starts it (initialize, init, createInstance) or ends its use of it (release, shutdown,
     * releaseInstance) leaves the observers of the others in place.
     */
    public static NotificationCenter initialize() {
        return instance;
    }

    public static NotificationCenter init() {
        return instance;
    }

    public static NotificationCenter createInstance() {
        return instance;
    }

    public static void release() {
    }

    public static void shutdown() {
    }

    public static void releaseInstance() {
    }

    public void addListener(NotificationObserver listener, String notification) {
        addObserver(listener, notification);
    }

    public void removeListener(NotificationObserver listener, String notification) {
        removeObserver(listener, notification);
    }

    public void post(String notification, Object message, Object sender) {
        postNotification(notification, message, sender);
    }

    /**
     * Shows a short message to the user on the main thread.
     */
    public void showMessage(final CharSequence message) {
        // Queued on the main looper, so this may be called from any thread; the toast appears
        // after return.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityThread.currentApplication(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showMessageResource(int resId) {
        // Resolves the text on the calling thread and defers only the display.
        showMessage(ActivityThread.currentApplication().getText(resId));
    }
}
