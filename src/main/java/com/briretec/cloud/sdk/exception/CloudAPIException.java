/*
 * Carries a cloud API failure as an unchecked exception with an error category, an HTTP status and
 * a sub-code string. Each constructor fills all three, with the status defaulting to 0 and the
 * sub-code to "0". The message is kept in its own field, and getMessage returns it in place of the
 * superclass message. The wrapping constructor lets an existing CloudAPIException pass its codes
 * through unchanged.
 */
package com.briretec.cloud.sdk.exception;

import android.text.TextUtils;

import java.io.Serializable;

public class CloudAPIException extends RuntimeException implements
		Serializable {
	private static final long serialVersionUID = 3836767764528777669L;

	protected ErrorCode errorCode;
	/**
	 * The HTTP status code.
	 */
	protected int statusCode;

	/**
	 * The error sub-code, "0" when none is given.
	 */
	protected String subCode;

	/**
	 * The description of the error.
	 * 
	 */
	protected String message;
	
	private Exception cause;

	public CloudAPIException(ErrorCode errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
		this.statusCode = 0;
		this.subCode = "0";
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getSubCode() {
		return subCode;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public CloudAPIException(ErrorCode errorCode, int httpCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
		this.statusCode = httpCode;
		this.subCode = "0";
	}

	public CloudAPIException(ErrorCode errorCode, int httpCode,
			String apiResponse, String message) {
		this.errorCode = errorCode;
		this.statusCode = httpCode;
		this.message = message;
		// An empty or null API response leaves the sub-code at "0".
		if (!TextUtils.isEmpty(apiResponse)) {
			this.subCode = apiResponse;
		} else {
			this.subCode = "0";
		}
	}
	
	public CloudAPIException (ErrorCode errorCode, Exception cause) {
		this.cause = cause;
		// A null cause throws NullPointerException here.
		this.message = cause.getMessage();
		// A wrapped CloudAPIException keeps its own codes and the errorCode argument is ignored:
		// wrapping one that holds ERROR_HTTP_CODE and 404 under ERROR_NETWORK still yields
		// ERROR_HTTP_CODE and 404.
		if(cause instanceof CloudAPIException) {
			CloudAPIException cloudAPIException = (CloudAPIException) cause;
			this.errorCode = cloudAPIException.getErrorCode();
			this.statusCode = cloudAPIException.getStatusCode();
			this.subCode = cloudAPIException.getSubCode();
		} else {
			this.errorCode = errorCode;
			this.statusCode = 0;
			this.subCode = "0";
		}
	}

	/**
	 * Error codes defines.
	 * 
	 */
	public static enum ErrorCode {
		ERROR_NOT_IMPLEMENTED,
		ERROR_LOST_CONNECTION,
		ERROR_PARSING_DATE,
		ERROR_NETWORK,
		ERROR_IO,
		ERROR_FILE_NOT_FOUND,
		ERROR_HTTP_CODE,
		ERROR_HTTP_ABORT,
		ERROR_ILLEGAL_ARGUEMENT,
		ERROR_GENERIC, // Generic error
		ERROR_OPERATION_IN_PROGRESS,
		ERROR_NO_SPACE,
		ERROR_OUT_OF_MEMORY,
		ERROR_UNABLE_SEND,
		ERROR_UNABLE_TO_CONNECT,
		ERROR_INVALID_LOGIN,
		ERROR_DOWNLOAD,
		ERROR_UPLOAD,
		ERROR_FILE_TOO_LARGE,
		OPERATION_FAILED,
		OPERATION_UNAUTHORIZED,
		USER_UNAUTHORIZED,
		INVALID_PARAMETER,
		OPERATION_PAUSED,
		OPERATION_CANCELED,
		OTHER_EXCEPTION,
		ERROR_PERMISSION_DENIED,
		ERROR_INVALID_QUERY_TYPE,
		ERROR_INVALID_SORT_TYPE,
		ERROR_INVALID_SEARCH_QUERY,
		ERROR_FILE_ALREADY_EXIST,
		ERROR_INVALID_APPLICATION,
		/**
		 * REQUEST_DENIED is what the sign-in activity reports when the user refuses access.
		 */
		REQUEST_DENIED
	};
}
