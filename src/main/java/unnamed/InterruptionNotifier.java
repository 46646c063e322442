package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

/**
 * Tells the user of an event that comes in from the background (a transfer ended, the library
 * changed): a short message on the screen, or a status-bar notification.
 */
public class InterruptionNotifier {

	private static final int NOTIFICATION_ID = 0x1e7;
	private static InterruptionNotifier instance;

	public static synchronized InterruptionNotifier getInstance() {
		if (instance == null) {
			instance = new InterruptionNotifier();
		}
		return instance;
	}

	/** An activity of the app is current. */
	public boolean isAppVisible() {
		App app = App.getInstance();
		return app != null && app.getCurrentActivity() != null;
	}

	/** The current activity has lost the focus (a dialog of another app, the lock screen). */
	public boolean isSuspended() {
		App app = App.getInstance();
		Activity activity = app != null ? app.getCurrentActivity() : null;
		return activity == null || !activity.hasWindowFocus();
	}

	public void showMessage(final String message) {
		final App app = App.getInstance();
		if (app != null && message != null) {
			app.runOnMainThread(new Runnable() {
				public void run() {
					Toast.makeText(app, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void showMessageRes(int resId) {
		App app = App.getInstance();
		if (app != null) {
			showMessage(app.getString(resId));
		}
	}

	public void postNotification(String message) {
		App app = App.getInstance();
		if (app == null || message == null) {
			return;
		}
		Notification notification = new Notification.Builder(app)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(app.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.build();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
