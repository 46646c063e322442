/*
 * Sends referrals to the recipients list through a referral client. The client is built from the
 * users session of the device registered as RPCLOUD and from the userId param. The outcome goes to
 * the optional RecipientsCallback.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import java.util.List;

import org.apache.http.protocol.BasicHttpContext;

public class SendInvitesRequest extends CloudTask 
{
	final RequestDispatcher dispatcher;
	
	public SendInvitesRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
    {
        super( paramRequestDispatcher );
        
        dispatcher = paramRequestDispatcher;

        setTaskType( 400 );
        setRequest( paramTaskParams );
        httpContext = new BasicHttpContext();
    }

	private String getUserId() 
	{
        return (String) this.request.params.get( "userId" );
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
	    RecipientsCallback recipientsCallback = ( RecipientsCallback )this.request.callback;

	    List recipients = (List)this.request.params.get( "recipients" );

	    // This runs before the try block, so an exception raised here is not passed to the
	    // callback.
	    ReferralClient referralClient = new ReferralClient( ((CloudDevice)DeviceManager.getInstance().getDeviceById( "RPCLOUD" )).createUsersSession(), getUserId() );
	    try
	    {
	      List<ContactReferral> referrals = referralClient.sendReferrals( recipients, "", this.httpContext, dispatcher.sessionId );
	      if ( recipientsCallback != null )
	      {
	        // A null reply becomes a "No cloud response" error, so results are null exactly when
	        // an error is given.
	        if ( referrals != null )
	          recipientsCallback.onResult( referrals, null );
	        else
	          recipientsCallback.onResult( null, new Exception( "No cloud response" ) );
	      }
	    }
	    catch ( Exception exception )
	    {
	      if ( recipientsCallback != null )
	        recipientsCallback.onResult( null, exception );
	    }
	}
}
