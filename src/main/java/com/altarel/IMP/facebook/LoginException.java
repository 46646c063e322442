package com.altarel.IMP.facebook;

/**
 * Base login exception
 *
 */
public class LoginException extends Exception {
	
	
	/**
	 * Fixed serialization id; changing it stops previously serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = -8270250477956600970L;

	/**
	 * Instantiates a new login exception.
	 */
	public LoginException() {
		super();
	}
	
	
	/**
	 * Instantiates a new login exception.
	 *
	 * @param str the str
	 */
	public LoginException(String str) {
		super(str);
	}
}
