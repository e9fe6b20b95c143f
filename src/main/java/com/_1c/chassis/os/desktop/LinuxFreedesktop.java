package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Freedesktop.org standard and common utility
 * functions for classes that create or delete .desktop files.
 */
class LinuxFreedesktop {

	private static final Logger LOGGER = LoggerFactory.getLogger(LinuxFreedesktop.class);

	/** Extension for .desktop files */
	private static final String EXT_DESKTOP = ".desktop";
	/** Extension for category specification files */
	private static final String EXT_DIRECTORY = ".directory";
	/** Extension for start menu structure files */
	private static final String EXT_MENU = ".menu";

	/** Symbols replaced with '-' in file names */
	private static final String FORBIDDEN_SYMBOLS = ".*?!~\"'";

	/** Name of the MIME type property in .desktop files */
	private static final String MIME_TYPE_PREFIX = "MimeType";

	/** Prefix for mime type handling standard values line */
	private static final String URI_SCHEME_HANDLER_PREFIX = "x-scheme-handler/";

	/** Names interface for creating filenames */
	private final IShortcutFileNamingScheme fileNamingScheme;

	/** Completely parsed XDG Base Directory Spec */
	protected final XdgBaseDirectory xdg;

	protected LinuxFreedesktop(
			XdgBaseDirectory xdg,
			IShortcutFileNamingScheme fileNamingScheme) {
		this.xdg = xdg;
		this.fileNamingScheme = fileNamingScheme;
	}

	/**
	 * Creates content of .desktop file
	 *
	 * @param shortcutName
	 *            shortcut name that will be set
	 * @param params
	 *            file creation parameters that will be converted to .desktop
	 *            file parameters
	 * @return .desktop file content
	 */
	@Nonnull
	protected String createDesktopFileContent(
			String shortcutName,
			FileShortcutCreationParameters params) {
		return createDesktopFileContent(shortcutName, params, Collections.emptyMap());
	}

	/**
	 * Creates content of .desktop file that representing application
	 *
	 * @param protocol
	 *            name of protocol that will be set
	 * @param params
	 *            file creation parameters that will be converted to .desktop
	 *            file parameters
	 * @return .desktop file content
	 */
	@Nonnull
	protected String createDesktopFileContent(
			String protocol,
			UriSchemeRegistrationParameters params) {
		return createDesktopFileContent(protocol, params, Collections.emptyMap());
	}

	/**
	 * Creates content of .desktop file
	 *
	 * @param shortcutName
	 *            shortcut name that will be set
	 * @param params
	 *            file creation parameters that will be converted to .desktop
	 *            file parameters
	 * @param additionalParams
	 *            map from parameter name to parameter value, where the key is a
	 *            name of the property (e.g. 'NoDisplay', 'OnlyShowIn' etc.)
	 *            that will be used in .desktop file
	 * @return .desktop file content
	 */
	@Nonnull
	protected String createDesktopFileContent(
			String shortcutName,
			FileShortcutCreationParameters params,
			Map<String, String> additionalParams) {
		// The builder stores entries in a HashMap, so the key order in the output is not fixed.
		// Writing the same key twice keeps only the last value.
		DesktopFileContentBuilder desktopFileContentBuilder = new DesktopFileContentBuilder();
		// A Link entry carries a URL key, while an Application entry carries Exec and optionally
		// Path.
		if (params.isExecutable()) {
			desktopFileContentBuilder.addEntry("Type", "Application");
		} else {
			desktopFileContentBuilder.addEntry("Type", "Link");
		}
		desktopFileContentBuilder.addEntry("Name", shortcutName);
		if (params.isExecutable()) {
			String execValue = execProgram(params.getTargetPathOrUrl());
			if (!Strings.isNullOrEmpty(params.getArgs())) {
				// Arguments are appended after a single space as they are given.
				execValue += " " + params.getArgs();
			}
			desktopFileContentBuilder.addEntry("Exec", execValue);
		} else {
			desktopFileContentBuilder.addEntry("URL", filePathToUri(params.getTargetPathOrUrl()).toString());
		}
		if (!Strings.isNullOrEmpty(params.getDescription())) {
			desktopFileContentBuilder.addEntry("Comment", params.getDescription());
		}
		if (params.isExecutable() && params.getWorkingDirPath() != null) {
			desktopFileContentBuilder.addEntry("Path", params.getWorkingDirString());
		}
		if (params.getIconPath() != null) {
			desktopFileContentBuilder.addEntry("Icon", params.getIconPathString());
		}
		// Additional parameters are added after the standard keys, so one of them can replace a
		// standard key with the same name, such as Name.
		for (Map.Entry<String, String> ent : additionalParams.entrySet()) {
			desktopFileContentBuilder.addEntry(ent.getKey(), ent.getValue());
		}

		return desktopFileContentBuilder.build();
	}

	/**
	 * Creates content of .desktop file that representing application for
	 * handling uri scheme
	 *
	 * @param protocol
	 *            name of protocol that will be set
	 * @param params
	 *            file creation parameters that will be converted to .desktop
	 *            file parameters
	 * @param additionalParams
	 *            map from parameter name to parameter value, where the key is a
	 *            name of the property (e.g. 'NoDisplay', 'OnlyShowIn' etc.)
	 *            that will be used in .desktop file
	 * @return .desktop file content
	 */
	@Nonnull
	protected String createDesktopFileContent(
			String protocol,
			UriSchemeRegistrationParameters params,
			Map<String, String> additionalParams) {
		// This path writes lines in a fixed order; the other overload orders keys by HashMap.
		StringBuilder buf = new StringBuilder();
		buf.append("[Desktop Entry]\n");
		buf.append("Type=Application\n");
		buf.append("Name=");
		// Falls back to the protocol when the name is null or empty.
		buf.append(Strings.isNullOrEmpty(params.getName()) ? protocol : params.getName());
		buf.append("\n");
		buf.append("Exec=").append(execProgram(params.getTargetFilePath()));
		if (!Strings.isNullOrEmpty(params.getArgs())) {
			buf.append(' ').append(params.getArgs());
		}
		buf.append("\n");
		// The trailing ';' ends the MimeType list, for example "MimeType=x-scheme-handler/foo;".
		buf.append(MIME_TYPE_PREFIX).append('=').append(URI_SCHEME_HANDLER_PREFIX).append(protocol).append(";\n");
		if (!Strings.isNullOrEmpty(params.getDescription())) {
			buf.append("Comment=").append(params.getDescription()).append("\n");
		}
		if (params.getIconPath() != null) {
			buf.append("Icon=").append(params.getIconPathString()).append("\n");
		}
		for (Map.Entry<String, String> ent : additionalParams.entrySet()) {
			buf.append(ent.getKey()).append('=').append(ent.getValue()).append('\n');
		}
		return buf.toString();
	}

	/**
	 * @return name of property for searching uri scheme info in .desktop file
	 */
	@Nonnull
	protected String getMimeTypePrefix() {
		return MIME_TYPE_PREFIX;
	}

	/**
	 * Create Mime type handler entry in desktop file format
	 * 
	 * @param protocol
	 *            uri scheme
	 *
	 * @return handler entry
	 */
	@Nonnull
	protected String createUriSchemeHandlerEntry(String protocol) {
		return URI_SCHEME_HANDLER_PREFIX + protocol;
	}

	protected String desktopFileName(String shortcutName) {
		// Forbidden symbols are replaced before naming, so names differing only in those symbols
		// map to the same file.
		return fileNamingScheme.getDesktopFileName(canonicalize(shortcutName)) + EXT_DESKTOP;
	}

	protected String directoryFileName(String directoryName) {
		return fileNamingScheme.getDirectoryFileName(canonicalize(directoryName)) + EXT_DIRECTORY;
	}

	protected String menuFileName() {
		return fileNamingScheme.getMenuFileName() + EXT_MENU;
	}

	/**
	 * Write content to file, overwriting it
	 *
	 * @param filePath
	 *            path to file
	 * @param content
	 *            content of file
	 * @param sideEffectDescriptionConsumer
	 *            consumer for localized description of creation file effect
	 * @see IMessagesList.Messages#cannotCreate
	 * @see IMessagesList.Messages#fileCreated
	 * @see IMessagesList.Messages#fileOverwritten
	 */
	protected void writeFile(
			Path filePath, String content, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		try {
			// Existence is checked before writing only to choose the message; the write itself
			// always truncates or creates the file.
			boolean overwrite = Files.exists(filePath);
			// The file is written as UTF-8 no matter what the platform default charset is.
			Files.write(filePath, content.getBytes(StandardCharsets.UTF_8));
			LOGGER.debug("File {} written.", filePath);
			if (sideEffectDescriptionConsumer != null) {
				sideEffectDescriptionConsumer
						.accept(overwrite ? IMessagesList.Messages.fileOverwritten(filePath)
								: IMessagesList.Messages.fileCreated(filePath));
			}
		} catch (IOException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotCreate(filePath.toString()), e);
		}
	}

	/**
	 * Insert or add property to file
	 * <p/>
	 * Searches for the line containing the property and appends the entry to it
	 * if it is not there yet; otherwise adds a new property line. Final line
	 * looks like:
	 *
	 * Property=Entry1;Entry2;
	 *
	 * @param filePath
	 *            path to file for updating
	 * @param property
	 *            property name
	 * @param entry
	 *            entry for adding
	 * 
	 * @param sideEffectDescriptionConsumer
	 *            consumer for localized description of appending content side
	 *            effect
	 * 
	 * @see IMessagesList.Messages#fileOverwritten
	 */
	protected void appendEntryToFile(
			Path filePath,
			String property,
			String entry,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// Files.lines decodes as UTF-8; a file with malformed bytes fails, and the failure is
		// reported as cannotAppendContentToFile.
		try (Stream<String> fileLines = Files.lines(filePath)) {
			boolean prefixExists = false;
			List<String> lines = fileLines.collect(Collectors.toList());
			for (int i = 0; i < lines.size(); ++i) {
				String line = lines.get(i);
				// The first line that sets the property gets the entry.
				if (line.startsWith(property + '=')) {
					prefixExists = true;
					// The entry must be a whole item of the ';' separated list.
					if (!Arrays.asList(line.substring(property.length() + 1).split(";")).contains(entry)) {
						// A ';' ends the last item first where it is missing: "MimeType=a" becomes
						// "MimeType=a;b;".
						lines.set(i, line
								+ (line.endsWith(";") || line.endsWith("=") ? "" : ";")
								+ entry
								+ ';');
					}
					break;
				}
			}
			if (!prefixExists) {
				lines.add(property
						+ '='
						+ entry
						+ ';');
			}

			// Rewrites the whole file even when nothing changed, and the overwritten message is
			// always reported.
			Files.write(filePath, lines);
			LOGGER.debug("Added entry {} for property {} in file {}.", entry, property, filePath);
			if (sideEffectDescriptionConsumer != null) {
				sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileOverwritten(filePath));
			}
		} catch (IOException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotAppendContentToFile(filePath.toString()), e);
		}
	}

	/**
	 * Remove entry from file
	 * 
	 * @param filePath
	 *            path to file for updating
	 * @param entry
	 *            entry for removing
	 * 
	 * @param sideEffectDescriptionConsumer
	 *            consumer for localized description of appending content side
	 *            effect
	 * 
	 * @see IMessagesList.Messages#fileOverwritten
	 */
	protected void removeEntryFromFile(
			Path filePath,
			String entry,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		try (Stream<String> fileLines = Files.lines(filePath)) {
			List<String> filtered = fileLines
					.map(l -> l.contains(entry) ? l.replace(entry + ';', "") : l)
					.filter(l -> !l.endsWith("="))
					.collect(Collectors.toList());
			Files.write(filePath, filtered);

			LOGGER.debug("Removed entry {} from file {}.", entry, filePath);
			if (sideEffectDescriptionConsumer != null) {
				sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileOverwritten(filePath));
			}
		} catch (IOException e) {
			throw new OsDesktopException(IMessagesList.Messages.cannotRemoveLineFromFile(filePath.toString()), e);
		}
	}

	/**
	 * Quotes a program path that contains a space, so that Exec keeps it one argument.
	 */
	private static String execProgram(String programPath) {
		return programPath.contains(" ") ? '"' + programPath + '"' : programPath;
	}

	/**
	 * Replaces each of {@link #FORBIDDEN_SYMBOLS} with symbol '-'.
	 */
	private String canonicalize(String relativePath) {
		int length = relativePath.length();
		StringBuilder ret = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			char c = relativePath.charAt(i);
			if (FORBIDDEN_SYMBOLS.indexOf(c) >= 0) {
				c = '-';
			}
			ret.append(c);
		}
		return ret.toString();
	}

	/**
	 * Returns the string as URI if it has a scheme, otherwise converts it as a
	 * file path.
	 */
	private @Nullable
			URI filePathToUri(String targetFilePathOrUri) {
		try {
			URI uri = new URI(targetFilePathOrUri);

			// A string like "C:x" parses with scheme "C", so it is returned as a URI instead of
			// being turned into a path.
			if (uri.getScheme() != null) {
				return uri;
			} else {
				return Paths.get(targetFilePathOrUri).toUri();
			}
		} catch (URISyntaxException e) {
			return Paths.get(targetFilePathOrUri).toUri();
		}
	}

	/**
	 * Each key appears only once; repeating addEntry for the same key overwrites the earlier
	 * value.
	 */
	private static class DesktopFileContentBuilder {
		private static final String HEADER = "[Desktop Entry]\n";

		private final Map<String, String> entries = new HashMap<>();

		DesktopFileContentBuilder addEntry(String key, String value) {
			entries.put(key, value);
			return this;
		}

		String build() {
			StringBuilder result = new StringBuilder();
			result.append(HEADER);
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				result.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
			}
			return result.toString();
		}
	}
}
