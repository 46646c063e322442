/*
 * Checked exception with only the implicit no-argument constructor, so instances carry no message
 * or cause.
 */
package com.altarel.IMP.purchase;

/**
 * Playstore base exception
 *
 */
public class PlaystoreException extends Exception {	

	private static final long serialVersionUID = 4854574990843696178L;

}
