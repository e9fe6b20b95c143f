package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * File shortcut creation parameters.
 */
public final class FileShortcutCreationParameters {
	private final String targetPathOrUrl;
	private final String description;
	private final Path iconPath;
	private final String args;
	private final Path workingDir;
	private final boolean runAsAdmin;
	private final boolean isExecutable;

	/**
	 * Returns a new builder.
	 *
	 * @return a new builder.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Fields are final and there are no setters, so an instance cannot change after build().
	 */
	private FileShortcutCreationParameters(String targetPathOrUrl, @Nullable String description,
			@Nullable Path iconPath, @Nullable String args, @Nullable Path workingDir, boolean runAsAdmin,
			boolean isExecutable) {
		this.targetPathOrUrl = targetPathOrUrl;
		this.description = description;
		this.iconPath = iconPath;
		this.args = args;
		this.workingDir = workingDir;
		this.runAsAdmin = runAsAdmin;
		this.isExecutable = isExecutable;
	}

	/**
	 * Gets target file path or URL.
	 *
	 * @return target file path or URL.
	 */
	@Nonnull
	public String getTargetPathOrUrl() {
		return targetPathOrUrl;
	}

	/**
	 * Gets description string.
	 *
	 * @return description string.
	 */
	@Nullable
	public String getDescription() {
		return description;
	}

	/**
	 * Gets icon path as an instance of {@link Path} class.
	 *
	 * @return icon path.
	 */
	@Nullable
	public Path getIconPath() {
		return iconPath;
	}

	/**
	 * Gets icon path as a string instance.
	 *
	 * @return icon path as a string.
	 */
	@Nullable
	public String getIconPathString() {
		return iconPath != null ? iconPath.toString() : null;
	}

	/**
	 * Gets shortcut arguments.
	 *
	 * @return shortcut arguments.
	 */
	@Nullable
	public String getArgs() {
		return args;
	}

	/**
	 * Gets shortcut working directory as a string instance.
	 *
	 * @return working directory as a string.
	 */
	@Nullable
	public String getWorkingDirString() {
		return workingDir != null ? workingDir.toString() : null;
	}

	/**
	 * Gets shortcut working directory as an instance of {@link Path} class.
	 *
	 * @return working directory.
	 */
	@Nullable
	public Path getWorkingDirPath() {
		return workingDir;
	}

	/**
	 * Tells if the shortcut is run as an administrator.
	 * <p>
	 * This is a Windows-specific feature, so the flag will be ignored in Linux.
	 *
	 * @return true if administrator access is requested.
	 */
	public boolean isRunAsAdmin() {
		return runAsAdmin;
	}

	/**
	 * Tells if the target file is an executable program or not.
	 *
	 * @return true if the target file is executable, false otherwise.
	 */
	public boolean isExecutable() {
		return isExecutable;
	}

	/**
	 * Shortcut creation parameters' builder.
	 */
	public static final class Builder {

		private String targetPathOrUrl = null;
		private String description = null;
		private Path iconPath = null;
		private String args = null;
		private Path workingDir = null;
		private boolean runAsAdmin = false;
		private boolean isExecutable = false;

		private Builder() {
			// builder constructor.
		}

		/**
		 * Sets target file path or URL.
		 *
		 * @param targetPathOrUrl
		 *            target path or URL.
		 * @return this object (for method chaining).
		 */
		@Nonnull
		public Builder setTargetPathOrUrl(String targetPathOrUrl) {
			// Null and empty targets are both rejected here, so a builder that was never given a
			// target is the only way to reach build() without one.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(targetPathOrUrl),
					"targetFilePathAsString must not be null or empty");
			this.targetPathOrUrl = targetPathOrUrl;
			return this;
		}

		/**
		 * Sets shortcut description.
		 *
		 * @param description
		 *            shortcut description or null to remove the description.
		 * @return this object (for method chaining).
		 */
		@Nonnull
		public Builder setDescription(@Nullable String description) {
			// Empty strings become null, so getDescription() never returns an empty string and
			// callers only need a null check.
			this.description = Strings.emptyToNull(description);
			return this;
		}

		/**
		 * Sets shortcut icon path as a {@link Path} instance.
		 *
		 * @param iconPath
		 *            icon path as a {@link Path} instance or null to remove icon path
		 * @return this object (for method chaining).
		 */
		@Nonnull
		public Builder setIconPath(@Nullable Path iconPath) {
			this.iconPath = iconPath;
			return this;
		}

		/**
		 * Sets shortcut icon path as a string instance.
		 *
		 * @param iconPathAsString
		 *            icon path as a string instance or null to remove icon path
		 * @return this object (for method chaining).
		 */
		@Nonnull
		public Builder setIconPath(@Nullable String iconPathAsString) {
			String s = Strings.emptyToNull(iconPathAsString);
			// Empty strings clear the icon path, and other strings are normalized, so
			// "a/./b/../icon.png" is stored as "a/icon.png".
			this.iconPath = s != null ? Paths.get(s).normalize() : null;
			return this;
		}

		/**
		 * Sets shortcut arguments.
		 *
		 * @param args
		 *            shortcut's arguments.
		 * @return this object (for method chaining).
		 */
		@Nonnull
		public Builder setArgs(@Nullable String args) {
			// An empty argument string is stored as null, the same as not setting arguments at
			// all.
			this.args = Strings.emptyToNull(args);
			return this;
		}

		/**
		 * Sets shortcut working directory as a {@link Path} instance.
		 *
		 * @param workingDir
		 *            working directory as a {@link Path} instance or null to remove working directory path
		 * @return this object (for method chaining).
		 */
		@Nonnull
		public Builder setWorkingDir(@Nullable Path workingDir) {
			// Unlike the string overload, this stores the path as given, without normalizing it.
			this.workingDir = workingDir;
			return this;
		}

		/**
		 * Sets shortcut working directory path as a string instance.
		 *
		 * @param workingDirAsString
		 *            working directory path or null to remove working directory path
		 * @return this object (for method chaining).
		 */
		@Nonnull
		public Builder setWorkingDir(@Nullable String workingDirAsString) {
			String s = Strings.emptyToNull(workingDirAsString);
			// Normalizing removes "." and ".." segments, so equivalent spellings of a directory
			// yield equal paths.
			this.workingDir = s != null ? Paths.get(s).normalize() : null;
			return this;
		}

		/**
		 * Sets run as admin flag.
		 * <p>
		 * This is a Windows-specific feature, so the flag will be ignored in Linux.
		 *
		 * @param runAsAdmin
		 *            if true, administrator's access is requested.
		 * @return this object (for method chaining).
		 */
		@Nonnull
		public Builder setRunAsAdmin(boolean runAsAdmin) {
			this.runAsAdmin = runAsAdmin;
			return this;
		}

		/**
		 * Marks the target file as a program that must be executed.
		 *
		 * @param isExecutable
		 *            pass true if the target file is an executable program.
		 * @return this object (for method chaining).
		 */
		public Builder setExecutable(boolean isExecutable) {
			this.isExecutable = isExecutable;
			return this;
		}

		/**
		 * Returns new instance of {@link FileShortcutCreationParameters} object.
		 *
		 * @return new instance of {@link FileShortcutCreationParameters}.
		 */
		@Nonnull
		public FileShortcutCreationParameters build() {
			// This catches a builder on which setTargetPathOrUrl was never called, since the
			// setter itself refuses null.
			Preconditions.checkArgument(targetPathOrUrl != null, "targetFilePath must not be null");
			return new FileShortcutCreationParameters(targetPathOrUrl, description, iconPath, args, workingDir,
					runAsAdmin, isExecutable);
		}
	}

}
