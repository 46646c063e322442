/*
 * A checked exception that carries an optional detail message and nothing more.
 */
package com.altarel.IMP.exception;

public class LoginException extends Exception {
	private static final long serialVersionUID = -8270250477956600970L;
	public LoginException() {
		super();
	}
	public LoginException(String message) {
		super(message);
	}
}
