/*
 * Fetches the share policy using the dispatcher's session id, then passes it with the request's
 * error to the optional CompletionCallback. Exceptions thrown by the callback itself are logged,
 * never propagated.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

public class StreamRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	public StreamRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
    {
        super( paramRequestDispatcher );
        
        dispatcher = paramRequestDispatcher;
        

        setTaskType( 206 );
        setRequest( paramTaskParams );
        httpContext = new BasicHttpContext();
    }

	@Override
	public void run()
    {
	    SharePolicyRegistry policy = null;
	    CompletionCallback callback = null;
	    Exception exception;
	    try
	    {
	        PolicyRequest policyRequest = new PolicyRequest( dispatcher.config );
	        callback = (CompletionCallback)request.callback;
	        policy = policyRequest.getPolicy( httpContext, dispatcher.sessionId );
	        exception = policyRequest.getError();
	        // Without a callback, the policy is fetched but no one is told.
	        if ( callback == null )
	          return;
	      }
	      catch ( Exception requestException )
	      {
	        // If the exception came before the callback was read, callback is still null and
	        // nothing is reported.
	        if ( callback != null )
	          try
	          {
	            callback.onComplete( policy, dispatcher.device, requestException );
	          }
	          catch ( Exception handlerException )
	          {
	        	AppLog.warning( "RP-CloudDevice", "recefved excetopn in the request handler", handlerException );
	          }
	        return;
	      }
	      catch ( Throwable fatal )
	      {
	        // For a throwable that is not an Exception, the callback gets the policy so far with a
	        // null error, and the throwable is then rethrown.
	        if ( callback != null )
	          try
	          {
	            callback.onComplete( policy, dispatcher.device, null );
	          }
	          catch ( Exception handlerException )
	          {
	            AppLog.warning( "RP-CloudDevice", "recefved excetopn in the request handler", handlerException );
	          }
	        throw fatal;
	      }

	    try
	    {
	      // Reached only on the normal path, where the callback has been checked as non-null.
	      callback.onComplete( policy, dispatcher.device, exception );
	    }
	    catch ( Exception handlerException )
	    {
	      AppLog.warning( "RP-CloudDevice", "recefved excetopn in the request handler", handlerException );
	    }
    }
}
