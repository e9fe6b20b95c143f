package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Interface for macOS application registration operations.
 */
@ThreadSafe
public interface IMacosApplicationService {

	/**
	 * Registers an application bundle to handle specific protocols.
	 *
	 * @param bundlePath
	 *            path to the application bundle
	 * @param protocols
	 *            list of scheme names that the application will handle
	 * @param sideEffectDescriptionConsumer
	 *            If this parameter is not null, then a human-readable description of the action being performed
	 *            is passed to this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	@SuppressWarnings("null")
	void registerApplication(
			Path bundlePath,
			List<String> protocols,
			@Nullable Consumer<String> sideEffectDescriptionConsumer);

	/**
	 * Unregisters the specified application bundle from all protocol handler associations.
	 * 
	 * Note: currently there is no support for removing the application form the protocol handler list but not
	 * necessarily all the list.
	 *
	 * @param bundlePath
	 *            path to the application bundle
	 * @param sideEffectDescriptionConsumer
	 *            If this parameter is not null, then a human-readable description of the action being performed
	 *            is passed to this consumer before the action is performed.
	 * @throws OsDesktopException
	 *             If any error occurs.
	 */
	@SuppressWarnings("null")
	void unregisterApplication(Path bundlePath, @Nullable Consumer<String> sideEffectDescriptionConsumer);
}
