package unnamed;

import com.altarel.util.URL;

import com.altarel.util.NotificationCenter;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Date;

/**
 * Turns the "me" response into an AccountInfo and always posts login_complete_notification. The
 * account is null when there is no user or no active session.
 */
class GraphUserHandler implements Request.GraphUserCallback
{
    /** The fragment holding the original permission request. */
    final FacebookLoginFragment owner;

    /**
     * Creates a new <code>GraphUserHandler</code> object.
     * 
     * @param owner The fragment holding the original permission request.
     */
    GraphUserHandler(FacebookLoginFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCompleted(GraphUser user, Response response)
    {
        FriendResult result = null;

        if (user != null && Session.getActiveSession() != null)
        {
            // Get the picture URL
            String id = user.getId();
            URL pictureUrl = FacebookManager.getInstance().getPictureUrl(id);

            // Create output object
            AccountInfo account = new AccountInfo();
            
            // Extract information from graph object.
            String email = (String) response.getGraphObject().getProperty("email");

            // Fill-up AccountInfo.
            account.setFallbackName(email);
            account.setGivenName(user.getFirstName());
            account.setFamilyName(user.getLastName());
            account.setHandle(user.getUsername());
            account.setFacebookId(user.getId()); // This is to identify the account on login.
            // setFacebookToken below receives the access token. Readers of AccountInfo must take it
            // from that field.
            account.setPictureUrl(pictureUrl);
            account.setLastLoginDate(new Date());
            account.setFacebookToken(Session.getActiveSession().getAccessToken());
            account.setExpiryDate(Session.getActiveSession().getExpirationDate());

            // The permission flags are echoed back so observers know which level of access was
            // requested.
            result = new FriendResult(owner.loginSource, account, owner.permissionFlags, null);
        }
        else
            result = new FriendResult(owner.loginSource, null, owner.permissionFlags, null);

        // Notify observers.
        NotificationCenter.getInstance().postNotification("login_complete_notification", result, this);
    }
}
