/*
 * Checked exception for device operations that carries a numeric message type and a title
 * alongside the message.
 */
package com.altarel.IMP.device;

public class DeviceException extends Exception {
	private static final long serialVersionUID = -6899135491846828247L;
	private int mMessageType;
	private String mMessageTitle;

	/** No session or device is there to answer. */
	public DeviceException() {
		this(0, "", "Device not connected");
	}

	/**
	 * The no-argument form uses type 0 and an empty title.
	 */
	public DeviceException(int messageType, String messageTitle, String message) {
		super(message);
		mMessageType = messageType;
		mMessageTitle = messageTitle;
	}

	public String getMessageTitle() {
		return mMessageTitle;
	}

	public int getMessageType() {
		return mMessageType;
	}
}
