/*
 * A CloudTask of request type 2 whose run does nothing, so no request is sent and no callback is
 * told.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Request 2: nothing is sent for it.
 */
class NoOpTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	NoOpTask( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 2 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		// no request
	}
}
