/*
 * Stores and reads URI scheme registrations through the IWindowsRegistry it is given, which
 * WindowsDesktopService supplies as itself. Registration writes a protocol key with a URL Protocol
 * marker and display name, an optional DefaultIcon, and a shell\open\command key holding both the
 * executable path and a quoted command line. A registration counts as present only when the marker
 * and both command values read non-null; that check chooses the message on register and gates all
 * deletion on unregister.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.function.Consumer;

/**
 * Registers URI schemes through the Windows registry.
 */
class WindowsUriSchemeService implements IOsUriSchemeService {
	private static final String EXECUTABLE_ATTRIBUTE = "Executable";
	private static final String PROTOCOL_ATTRIBUTE = "URL Protocol";
	/**
	 * The empty attribute name addresses a key's default value.
	 */
	private static final String DEFAULT_ATTRIBUTE = "";

	private static final String URL_PREFIX = "URL:";

	private static final String ICON_KEY = "\\DefaultIcon";
	private static final String SHELL_KEY = "\\shell";
	private static final String OPEN_KEY = "\\shell\\open";
	private static final String COMMAND_KEY = "\\shell\\open\\command";
	private static final String DEFAULT_ARGS = "%1";

	private final IWindowsRegistry windowsRegistry;

	WindowsUriSchemeService(IWindowsRegistry windowsRegistry) {
		this.windowsRegistry = windowsRegistry;
	}

	@Override
	public void registerUriScheme(String protocol, UriSchemeRegistrationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol),
				"protocol must not be null or empty");
		Preconditions.checkArgument(params != null, "parameters must not be null");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(params.getTargetFilePath()),
				"targetFilePath must not be null");
		registerUriSchemeInternal(protocol, params, sideEffectDescriptionConsumer);
	}

	@Override
	public void registerUriSchemeForShortcut(String protocol,
			KnownFolder knownFolder, String shortcutRelativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// Throws for every input, before any argument check.
		throw new UnsupportedOperationException(
				"URI scheme registration via shortcut id is not supported on Windows");
	}

	@Override
	public void unregisterUriScheme(String protocol, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol),
				"protocol must not be null or empty");
		// Keys are deleted from the deepest up to the protocol key, so each parent goes after its
		// subkeys; DefaultIcon is deleted only when its default value reads non-null.
		if (isRegistrationPresent(protocol)) {
			windowsRegistry.deleteKey(protocol + COMMAND_KEY);
			windowsRegistry.deleteKey(protocol + OPEN_KEY);
			windowsRegistry.deleteKey(protocol + SHELL_KEY);
			String iconPath = windowsRegistry.getValue(protocol + ICON_KEY, DEFAULT_ATTRIBUTE);
			if (iconPath != null) {
				windowsRegistry.deleteKey(protocol + ICON_KEY);
			}
			windowsRegistry.deleteKey(protocol);
			if (sideEffectDescriptionConsumer != null) {
				sideEffectDescriptionConsumer.accept(IMessagesList.Messages.schemeRegistrationRemoved(protocol));
			}
		}
	}

	private void registerUriSchemeInternal(String protocol, UriSchemeRegistrationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// Read before any write, so the consumer learns whether a prior registration was replaced.
		boolean overwrite = isRegistrationPresent(protocol);
		windowsRegistry.setValue(protocol, PROTOCOL_ATTRIBUTE, "");
		windowsRegistry.setValue(protocol, DEFAULT_ATTRIBUTE,
				URL_PREFIX + (Strings.isNullOrEmpty(params.getName()) ? protocol : params.getName()));
		if (!Strings.isNullOrEmpty(params.getIconPathString())) {
			windowsRegistry.setValue(protocol + ICON_KEY, DEFAULT_ATTRIBUTE, params.getIconPathString());
		}
		windowsRegistry.setValue(protocol + COMMAND_KEY, EXECUTABLE_ATTRIBUTE,
				params.getTargetFilePath());
		// Example: target C:\app\a.exe and no args give "C:\app\a.exe" "%1"; args x "y" give
		// "C:\app\a.exe" "x \"y\"". Backslashes are doubled before quotes are escaped, so the
		// backslashes added for quotes are not doubled again.
		StringBuilder command = new StringBuilder();
		command.append('"');
		command.append(params.getTargetFilePath());
		command.append('"');
		command.append(' ');
		command.append('"');
		if (!Strings.isNullOrEmpty(params.getArgs())) {
			String args = params.getArgs().replace("\\", "\\\\").replace("\"", "\\\"");
			command.append(args);
		}
		else {
			command.append(DEFAULT_ARGS);
		}
		command.append('"');
		windowsRegistry.setValue(protocol + COMMAND_KEY,
				DEFAULT_ATTRIBUTE /*
									 * because Executable attribute is a
									 * reference to the actual file name, not the
									 * complete command line, we omit the
									 * Executable here
									 */,
				command.toString());
		if (sideEffectDescriptionConsumer != null) {
			sideEffectDescriptionConsumer.accept(overwrite ? IMessagesList.Messages.schemeRegistrationOverwritten(protocol)
					: IMessagesList.Messages.schemeRegistrationCreated(protocol));
		}
	}

	private boolean isRegistrationPresent(String protocol) {
		String protocolMarker = windowsRegistry.getValue(protocol, PROTOCOL_ATTRIBUTE);
		if (protocolMarker == null) {
			return false;
		}
		else {
			String command = windowsRegistry.getValue(protocol + COMMAND_KEY, DEFAULT_ATTRIBUTE);
			if (command == null) {
				return false;
			}
			else {
				String executable = windowsRegistry.getValue(protocol + COMMAND_KEY, EXECUTABLE_ATTRIBUTE);
				if (executable == null) {
					return false;
				}
			}
		}
		return true;
	}
}
