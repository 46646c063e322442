/*
 * Turns HTTP statuses, server field codes and account failures into ServiceException objects that
 * carry numeric codes and localized text, and shows them in alert dialogs. The localized strings
 * sit in static fields that loadMessages fills from the current activity. Until it runs they are
 * null, so the builders copy null text and interpretServerMessage returns null. createError routes
 * each error family through buildError, which checks for an activity and for the network first,
 * then hands off to the server, HTTP or account builder.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

/**
 * Used to handle producing {@link ServiceException} based on given input.
 * For the most part, the input to build error object will be an HTTP status code or an
 * internal {@link ServiceException} error code.
 * 
 * {@link ServiceException} has three main attributes: code, detail message and message.
 */
public class CloudErrors 
{
	/**
	 * Localized texts cached by loadMessages; each stays null until it runs with an activity
	 * present.
	 */
	private static String signInMessage;
	private static String signInFailedMessage;
	private static String tosErrorMessage;
	private static String noConnectionMessage;
	private static String notConnectedMessage;
	private static String unsupportedRegionTitle;
	private static String unsupportedRegionMessage;

	private static String tokenExpiredMessage;
	private static String unavailableMessage;
	private static String serverErrorMessage;
	private static String unrecoverableMessage;
	private static String wrongPasswordMessage;
	private static String updateRequiredMessage;
	private static String playbackUnavailableMessage;

	private static String updateTitle;
	private static String playbackErrorTitle;
	private static String syncParsingTitle;
	private static String syncErrorMessage;
	private static String syncImportMessage;
	private static String unableToPlayTitle;
	
		
	/**
	 * For 400 errors, these might be caused when a particular field is missing or has invalid value.
	 * 
	 * @param field	field name the might have triggered. Can be null.
	 * @return the error code for the field
	 */
	private static int codeForField(String field)
	{
		// invalid_value gives 7040001, missing_field gives 7040002, and null or any other string
		// gives 1.
		if (field != null && field.equals("invalid_value")) 
		{
			return 7040001;
		}
		else if (field != null && field.equals("missing_field"))
		{
			return 7040002;
		}
		
		return 1;
	}

	public static Exception interpretServerMessage(int statusCode, String errorMessage, int subCode )
	{
		String message = null;
		String detail = errorMessage;
		ServiceException exception = null;

		// The listed 4xx statuses keep the server's text as the detail with no message; the other
		// cases replace both with cached texts.
		switch (statusCode)
		{
		case  400:
		case  401:
		case  404:
		case  405:
		case  409:
		case  410:
			break;
		case 403:
		{
			message = updateTitle;
			detail= unrecoverableMessage;
			break;
		}
		case 412:
		{
			// Sub-code 4 reports that an update is needed; any other 412 sub-code reports playback
			// as unavailable.
			if (subCode ==  4)
			{
				message =  unableToPlayTitle;
				detail =  updateRequiredMessage;
			}
			else
			{
				message  =  playbackErrorTitle;
				detail =  playbackUnavailableMessage;
			}
			break;
		}
		case -400:
		{
			message = signInMessage;
			detail= tokenExpiredMessage;
			break;
		}
		default:
		{
			// Unlisted statuses yield an exception only with sub-code 8; otherwise both texts
			// become null and no exception is made.
			if (subCode ==  8)
			{
				message = unavailableMessage;
				detail = serverErrorMessage;
			}
			else
			{
				message = null;
				detail = null;
			}
			break;
		}
		}

		// create the exception.
		if (detail != null && !detail.isEmpty())
		{
			// A null or empty detail, including a cached text not yet loaded, makes the method log
			// and return null, so callers must check the result.
			exception = new ServiceException(statusCode, message, detail);
		}
		else
		{
			AppLog.error("RPcloudMessageInterpreter", "ATTENTION : interpretServerMessage -- message : null or empty");
		}

		return exception;
	}

	public static ServiceException createError(int type, int status, String code, String detail)
	{
		return buildError(type, status, code, detail); 
	}

	/**
	 * For status 400 the code string picks the field error code; any other status gives 1. The
	 * message is empty and the body becomes the detail.
	 */
	private static ServiceException createServerError(int status, String code, String body)
	{
		int errorCode = 1;
		
		switch (status)
		{
		// If the error code from the server is a 400, then use
		// the field code to get the field for which the user got an error
		case 400:
			errorCode = codeForField(code);			
			break;
			
		default:
			break;
		}
		
		return new ServiceException(errorCode, "", body);
	}

	public static void loadMessages()
	{
		// Reads from the current activity; with none, the call does nothing and the fields keep
		// their earlier values, which are null on first use.
		Context context = App.getInstance().getActivity();
		if (context != null)
		{
		 		signInMessage = context.getResources().getString(R.string.cloud_signin);
		 		tokenExpiredMessage = context.getResources().getString(R.string.cloud_token_expired);
		 		unavailableMessage = context.getResources().getString(R.string.cloud_unavailable);
		 		serverErrorMessage = context.getResources().getString(R.string.cloud_err_server_issue);
		 		unrecoverableMessage = context.getResources().getString(R.string.cloud_err_unrecoverable);
		 		wrongPasswordMessage = context.getResources().getString(R.string.cloud_err_wrong_password);
		 		updateRequiredMessage = context.getResources().getString(R.string.pc_err_update_required);
		 		unsupportedRegionMessage =  context.getResources().getString(R.string.cloud_unsupported_region_message);
		 		playbackUnavailableMessage = context.getResources().getString(R.string.playback_err_not_available);
		 		playbackErrorTitle = context.getResources().getString(R.string.playback_err_title);
		 		updateTitle = context.getResources().getString(R.string.update_title);
		 		unableToPlayTitle = context.getResources().getString(R.string.videoplayer_title_unable_to_play);
		 		syncParsingTitle = context.getResources().getString(R.string.cloud_err_sync_parsing_title);
		 		syncErrorMessage= context.getResources().getString(R.string.cloud_err_sync);
		 		syncImportMessage = context.getResources().getString(R.string.cloud_err_sync_importation);
		 		unsupportedRegionTitle = context.getResources().getString(R.string.cloud_unsupported_region);
		 		signInFailedMessage = context.getResources().getString(R.string.cloud_signin_failed);
		 		tosErrorMessage = context.getResources().getString(R.string.cloud_err_tos); 
		 		noConnectionMessage = context.getResources().getString(R.string.cloud_no_conn); 
		 		notConnectedMessage = context.getResources().getString(R.string.generic_not_connected_error); 
 	
		}
	}

	public static void showErrorDialog(int code, String detail)
	{
		Resources resources = App.getInstance().getResources();
		ServiceException exception = null;
		// Statuses 400, 401, 404, 405 and 409 show no dialog, while 410 and any other unlisted
		// code fall through to the generic server-error dialog.
		switch (code) {
		case 403: // update required
		case -400:
			// this is essential to create the error from previously loaded messages
			// and not just the message received from server
			exception = buildAccountError(code, "", detail);
			AlertDialogFragment.show(exception.getDetail(), 
										exception.getMessage(), 
										resources.getString(R.string.dialog_button_ok), 
										null);
			break;
		case 400:
		case 401:
		case 404:
		case 405:
		case 409:
			break;
		// 400067 shows the caller's detail under the sync parse title; 400068 ignores the detail
		// and shows only the cached sync texts.
		case 400067:
			// sync parse error.
			AlertDialogFragment.show(syncParsingTitle, 
					detail, 
					resources.getString(R.string.dialog_button_ok), 
					null);
			break;
		case 400068:
			// sync import error.
			AlertDialogFragment.show(syncErrorMessage, 
					syncImportMessage, 
					resources.getString(R.string.dialog_button_ok), 
					null);
			break;
		default :
			AlertDialogFragment.show(null, 
										serverErrorMessage, 
										resources.getString(R.string.dialog_button_ok), 
										null);
			break;
		}
	}

	/**
	 * Shows whatever detail and message the exception already carries, without remapping them.
	 */
	public static void showError(ServiceException exception)
	{
		Resources resources = App.getInstance().getResources();

		AlertDialogFragment.show(exception.getDetail(), 
					exception.getMessage(), 
					resources.getString(R.string.dialog_button_ok), 
					null);
	}

	public static String getTokenExpiredMessage()
	{
		return tokenExpiredMessage;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// private helpers
	private static ServiceException buildError(int type, int status, String code, String body)
	{
		ServiceException error = null;
		Context context;
		
		// Without an App or an activity no localized text can be read, so a plain code 1 error
		// carries the raw body.
		App app = App.getInstance();
		if(app != null)
			context = app.getActivity();
		else
			context = null;
		
		if(context == null)
		{
			error = new ServiceException(1, "", body);
			return error;
		}
		
		final Resources resources = context.getResources();
		
		// The network check comes before the type switch, so when offline every type, even 500000,
		// yields code 6 with texts read fresh from resources rather than the cached ones.
		if(!NetworkMonitor2.getInstance().isNetworkAvailable())
		{
			error = new ServiceException(6,
										resources.getString(R.string.cloud_no_conn),
										resources.getString(R.string.generic_not_connected_error));
			return error;
		}

		// Type 0 goes to HTTP mapping, 1 to account mapping and 400000 to server field mapping;
		// 500000 returns null and any other type gives code 1.
		switch (type)
		{
			case 400000:
			{	
				error = createServerError(status, code, body);
				break;
			}
			case 0:
			{
				error = buildHttpError(status, code, body);
				break;
			}
			case 1:
			{
				error = buildAccountError(status, code, body);
				break;
			}
			case 500000:
			{
				break;
			}
			default :
			{
				error = new ServiceException(1, "", body);
				break;
			}
		}
		
		return error;
	}
	
	private static ServiceException buildHttpError(int status, String code, String body)
	{
		// Codes are 7, then the three-digit status, then 00: 404 gives 7040400 and 503 gives
		// 7050300, while -400 gives 7000000 and unlisted statuses give 1. The detail is always the
		// cached server-error text and the message is empty.
		int errorCode = 1;
		String detail = serverErrorMessage;
		
		switch (status)
		{
		case 400: // BAD REQUEST
			errorCode = 7040000;
			break;

		case 401:  // invalid credentials
			errorCode = 7040100;
			break;

		case 403:  // update required
			errorCode = 7040300;
			break;

		case 404: // not found
			errorCode = 7040400;
			break;

		case 405: // METHOD NOT ALLOWED
			errorCode = 7040500;
			break;

		case 406: // NOT ACCEPTABLE
			errorCode = 7040600;
			break;

		case 409: // CONFLICT
			errorCode = 7040900;
			break;

		case 410: // GONE
			errorCode = 7041000;
			break;

		case 429: // TOO MANY REQUESTS
			errorCode = 7042900;
			break;

		case 415: // UNSUPPORTED MEDIA TYPE
			errorCode = 7041500;
			break;

		case 500: // INTERNAL ERROR
			errorCode = 7050000;
			break;

		case 503: // SERVICE UNAVAILABLE
			errorCode = 7050300;
			break;

		case -400:  // signed token is expired
			errorCode = 7000000;
			break;

		case 507: // not enough storage space
			errorCode = 7050700;
			break;

		default :
			break;
		}

		return new ServiceException(errorCode, "", detail);
	}

	private static ServiceException buildAccountError(int status, String code, String body)
	{
		// Defaults to the sign-in failed title with the body as the detail; each status case below
		// overrides some of these.
		int errorCode = 1;
		String message = signInFailedMessage;
		String detail = body;
		
		switch (status)
		{
		case -400: // signed token is expired
			message = signInMessage;
			errorCode = 7000000;
			detail = tokenExpiredMessage;
			break;

		case 400: // BAD REQUEST
			// A body of invalid_value.tos_agree becomes 8040500 with the terms text. Any other
			// non-empty body stays as the detail with the field code taken from code, and an empty
			// or null body uses the server-error text.
			if (body != null && !body.isEmpty())
			{
				if (body.equals("invalid_value.tos_agree"))
				{
					errorCode = 8040500;
					detail = tosErrorMessage;
				}
				else
				{
					errorCode = codeForField(code);
				}
			}
			else
			{
				errorCode = codeForField(code);
				detail = serverErrorMessage;
			}
			break;

		case 401: // Invalid user credentials
			errorCode = 8040100;		
			detail = wrongPasswordMessage;
			break;

		case 403: // Update required
			message = updateTitle;
			errorCode = 8040300;
			detail = unrecoverableMessage;
			break;

		case 409: // Conflict

			errorCode = 7040900;
			break;

		case 405: // Not allowed, e.g. unsupported region
			// missing_field also gives 8040500 but keeps the body; not_allowed gives 8040501 with
			// the region title and text; any other or null code keeps 1 with the server-error
			// text.
			if (code != null)
			{
				if (code.equals("missing_field"))
				{
					errorCode = 8040500;
				}
				else if (code.equals("not_allowed"))
				{
					errorCode = 8040501;
					detail = unsupportedRegionMessage;
					message = unsupportedRegionTitle;
				}
				else
				{
					detail = serverErrorMessage;
				}
			}
			else
			{
				detail = serverErrorMessage;
			}
			break;

		case 404:
			errorCode = 8040400;
			break;

		default:
			// On the main thread the reachability check is skipped and only the detail changes, so
			// the sign-in failed title is kept.
			if (AppUtils.isOnMainThread())
			{
				detail = serverErrorMessage;
				break;
			}
			
			NetworkMonitor2 nm = NetworkMonitor2.getInstance();
			// Off the main thread, an unreachable internet gives the no-connection texts;
			// otherwise the service is reported as unavailable.
			if (!nm.isInternetReachable())
			{
				message = noConnectionMessage;
				detail = notConnectedMessage;
			}
			else
			{
				message = unavailableMessage;
				detail = serverErrorMessage;
			}
			break;
		}

		return new ServiceException(errorCode, message, detail);
	}
}
