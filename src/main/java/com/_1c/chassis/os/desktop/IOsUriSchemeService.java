package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Interface for OS URI schemes management operations.
 */
@ThreadSafe
public interface IOsUriSchemeService {

	/**
	 * Registers URI scheme for this application.
	 * <p>
	 * On Linux, this method will do nothing if the scheme registration exists and it matches the data provided
	 * by the parameters object. Otherwise, it will replace the existing data.
	 *
	 * @param uriScheme
	 *            the URI scheme.
	 * @param parameters
	 *            the parameters of URI scheme registration. For Windows, both target executable and URI open
	 *            command are required parameters. For Linux, only name is required, other parameters are
	 *            optional.
	 * @param sideEffectDescriptionConsumer
	 *            If this parameter is not null, then a human-readable description of the action being performed
	 *            is passed to this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void registerUriScheme(
			String uriScheme,
			UriSchemeRegistrationParameters parameters,
			@Nullable Consumer<String> sideEffectDescriptionConsumer);

	/**
	 * Registers URI scheme for the specified desktop shortcut. This method relies on the previously created
	 * shortcut in OS "desktop" context. The method makes assumption that the shortcut points to the target
	 * program itself. The method reads the shortcut file to find the path to the target program and uses it for
	 * the URI scheme registration.
	 *
	 * @param uriScheme
	 *            the URI scheme.
	 * @param knownFolder
	 *            known folder for shortcut file.
	 * @param relativePath
	 *            shortcut file relative path.
	 * @param sideEffectDescriptionConsumer
	 *            If this parameter is not null, then a human-readable description of the action being performed
	 *            is passed to this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void registerUriSchemeForShortcut(
			String uriScheme,
			KnownFolder knownFolder,
			String relativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer);

	/**
	 * Unregisters the specified URI scheme.
	 *
	 * @param uriScheme
	 *            the URI scheme.
	 * @param sideEffectDescriptionConsumer
	 *            If this parameter is not null, then a human-readable description of the action being performed
	 *            is passed to this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	void unregisterUriScheme(String uriScheme, @Nullable Consumer<String> sideEffectDescriptionConsumer);
}
