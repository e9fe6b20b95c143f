package com._1c.chassis.os.desktop;

/**
 * Исключение, показывающее, что не удалось корректно проинициализировать один из сервисов основной функциональности.
 */
public class OsDesktopInitializationException extends RuntimeException {

	/**
	 * A distinct type from OsDesktopException, so callers can catch initialization failures
	 * separately.
	 */
	public OsDesktopInitializationException(String message) {
		super(message);
	}

	public OsDesktopInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

}
