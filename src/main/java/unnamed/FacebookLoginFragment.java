package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.altarel.IMP.ui.application.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment without a view that drives a Facebook session: it opens the session, asks for missing
 * permissions and then fetches the user. The outcome is posted by the handlers as
 * login_complete_notification.
 */
public class FacebookLoginFragment extends Fragment
{
    /**
     * This single instance is added in onStart(), removed in onStop(), and removed by
     * SessionStatusHandler on error. Replacing it would leave the old one registered.
     */
    Session.StatusCallback statusCallback = new SessionStatusHandler(this);

    /** The permission flags used. */
    int permissionFlags;
    
    /** The source of the login. */
    String loginSource;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so permissionFlags and loginSource
        // survive a rotation during login.
        setRetainInstance(true);

        // Reuses the active session. Otherwise the session is restored from saved state, and only
        // then is a new one created.
        Session currSession = Session.getActiveSession();
        if (currSession == null)
        {
            // Get the existing session object, if one exists.
            Activity activity = getActivity();
            
            Session session = null;
            if (savedInstanceState != null)
                session = Session.restoreSession(activity, null, statusCallback, savedInstanceState);
            
            if (session == null)
                session = new Session(activity);
            Session.setActiveSession(session);

            currSession = session;
        }

        // Start the login process
        SessionState state = currSession.getState();
        // Only sessions that have not been opened are opened for reading. An already open session
        // goes straight to the permission checks.
        if (state.equals(SessionState.CREATED_TOKEN_LOADED) || state.equals(SessionState.CREATED))
        {
            Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(readPermissions());
            request.setCallback(statusCallback);
            currSession.openForRead(request);
        }
        else
            ensurePermissions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with restoreSession() in onCreate().
        Session.saveSession(Session.getActiveSession(), outState);
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        Session session = Session.getActiveSession();
        if (session != null)
            session.addCallback(statusCallback);
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        Session session = Session.getActiveSession();
        if (session != null)
            session.removeCallback(statusCallback);
    }

    /**
     * Resumes the login process by asking for the shared permissions.
     */
    final void ensurePermissions()
    {
        Session session = Session.getActiveSession();
        if (session != null)
        {
            // Nothing is requested until the session is open. SessionStatusHandler calls this
            // again once it is.
            if (!session.isOpened())
            	return;
        	
            // Each call asks for one missing set, read before publish. The status callback calls
            // back in after each change, so the user is fetched only when both sets are held.
            if (hasReadPermissions(session) && hasPublishPermissions(session))
                fetchUser();
            else if (!hasReadPermissions(session))
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(this, readPermissions()));
            else if (!hasPublishPermissions(session))
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, publishPermissions()));
        }
    }

    /**
     * Tests if the current <code>session</code> holds read permissions.
     * 
     * @param session The user's Facebook session.
     * @return <code>true</code> if the <code>session</code> holds read permissions as defined by <code>FacebookPermissions</code>.
     */
    private boolean hasReadPermissions(Session session)
    {
        // A null session counts as lacking the permissions.
        return session == null ? false : session.getPermissions().containsAll(readPermissions());
    }

    /**
     * Tests if the current <code>session</code> holds publish permissions.
     * 
     * @param session The user's Facebook session.
     * @return <code>true</code> if the <code>session</code> holds publish permissions as defined by <code>FacebookPermissions</code>.
     */
    private boolean hasPublishPermissions(Session session)
    {
        return session == null ? false : session.getPermissions().containsAll(publishPermissions());
    }

    /**
     * Issues a request to get the user's details.
     */
    private void fetchUser()
    {
        try
        {
            // When login is required, no notification is posted from here.
            FacebookManager.getInstance().requestMe(new GraphUserHandler(this));
        }
        catch (LoginRequiredException e)
        {
            // Ignored.
        }
    }

    /**
     * Gets the list of read permissions.
     * 
     * @return A list of read permissions based on the current permission flags.
     */
    private List<String> readPermissions()
    {
        // Include basic read permissions.
        List<String> permissions = new ArrayList<String>(FacebookPermissions.BASIC_PERMISSIONS);

        // Include all other read permissions if flag 2 or flag 4 is set.
        if ((permissionFlags & 2) != 0 || (permissionFlags & 4) != 0)
            permissions.addAll(FacebookPermissions.READ_PERMISSIONS);

        return permissions;
    }

    /**
     * Gets the list of publish permissions.
     * 
     * @return A list of publish permissions.
     */
    private List<String> publishPermissions()
    {
       // Without flag 4 the list is empty. containsAll() is then true, and no publish request is
       // ever made.
       if ((permissionFlags & 4) != 0)
           return FacebookPermissions.PUBLISH_PERMISSIONS;
       return new ArrayList<String>();
    }

    /**
     * Detaches the login fragment from the framework.
     */
    public void detach()
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        // Allows removal even after the activity has saved its state. In that case the removal
        // itself is not kept if the state is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Attaches the login fragment to the current framework to initiate the login process.
     * 
     * @param source The source of the login.
     * @param permissions The permissions that must be asked to the user.
     */
    public void attach(String source, int permissions)
    {
    	// Set start fields.
    	this.permissionFlags = permissions;
    	this.loginSource = source;
    	
    	// The fields are set before the fragment is added, so onCreate() and both handlers see the
    	// requested source and flags.
    	FragmentTransaction transaction = App.getInstance().getFragmentManager().beginTransaction();
        transaction.add(this, this.getTag());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the results of login and permission dialogs to the session, which then triggers
        // the status callback.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

}
