package unnamed;

import com.altarel.util.NotificationCenter;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Reacts to Facebook session changes for the owning login fragment.
 */
class SessionStatusHandler implements Session.StatusCallback
{
    /** The fragment holding the original request. */
    final FacebookLoginFragment owner;

    /**
     * Creates a new <code>SessionStatusHandler</code> handler.
     * 
     * @param owner The fragment holding the original request.
     */
    SessionStatusHandler(FacebookLoginFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
        // An error is reported as a failed login, carrying the exception. States other than opened
        // are ignored.
        if (exception != null)
        {
            NotificationCenter.getInstance().postNotification("login_complete_notification",
                    new FriendResult(owner.loginSource, null, owner.permissionFlags, exception), this);

            // Unregisters and clears the active session, so the next onCreate() builds a new
            // session instead of reusing the failed one.
            session.removeCallback(owner.statusCallback);
            Session.setActiveSession(null);
        }
        else if (state.isOpened())
        {
            // Check if we must ask for permissions
            owner.ensurePermissions();
        }
    }
}
