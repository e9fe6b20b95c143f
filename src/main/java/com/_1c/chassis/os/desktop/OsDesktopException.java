/*
 * Unchecked exception thrown by desktop operations; the cause carries the underlying I/O or
 * process failure.
 */
package com._1c.chassis.os.desktop;

public class OsDesktopException extends RuntimeException {

	public OsDesktopException(String message) {
		super(message);
	}

	public OsDesktopException(String message, Throwable cause) {
		super(message, cause);
	}
}
