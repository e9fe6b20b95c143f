package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Параметры для регистрации обработчика URI схем (HTTP,FTP, etc). Может задавать только одну URI схему.
 * <p>
 * Все параметры, кроме обязательного параметра {@link #getTargetFilePath() "целевого пути"}, могут иметь разные
 * значения по умолчанию на macOS, на Windows и Linux/Freedesktop. Значения по умолчанию могут зависить от состояния
 * файловой системы, например, вычисляться из существующих файлов, содержащихся в некотором каталоге. Подробнее об
 * этом см. комментарии в реализациях {@link UriSchemeRegistrationParameters#builder()} в конкретных реализациях
 * {@link IOsDesktopService}.
 * </p>
 */
public final class UriSchemeRegistrationParameters {

	/**
	 * After build, targetFilePath is never null. name, description and args are never empty
	 * strings, because the builder turns "" into null.
	 */
	private final String name;
	private final Path targetFilePath;
	private final String description;
	private final Path iconPath;
	private final String args;

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Called only from Builder.build, which has already checked targetFilePath.
	 */
	private UriSchemeRegistrationParameters(@Nullable String name, Path targetFilePath,
			@Nullable String description, @Nullable Path iconPath, @Nullable String args) {
		this.name = name;
		this.targetFilePath = targetFilePath;
		this.description = description;
		this.iconPath = iconPath;
		this.args = args;
	}

	/**
	 * URI схема. Например, "http".
	 */
	@Nonnull
	public String getName() {
		return name;
	}

	/**
	 * Путь к файлу приложения, обрабатывающего задаваемую данным объектом схему.
	 */
	@Nonnull
	public String getTargetFilePath() {
		// A path set as a String was normalized; a Path passed directly is returned unchanged.
		return targetFilePath.toString();
	}

	/**
	 * Краткое описание схемы.
	 */
	@Nullable
	public String getDescription() {
		return description;
	}

	@Nullable
	public Path getIconPath() {
		return iconPath;
	}

	/**
	 * Путь к файлу, представляющему иконку приложения
	 */
	@Nullable
	public String getIconPathString() {
		return iconPath != null ? iconPath.toString() : null;
	}

	/**
	 * Аргументы приложения, которые будут переданы при запуске. Например, так можно задать языковые переменны.
	 */
	@Nullable
	public String getArgs() {
		return args;
	}

	/**
	 * Builder для {@link UriSchemeRegistrationParameters}. Удобен, когда требуется изменить часть параметров по
	 * умолчанию для текущей платформы. См. конкретнкие реализации сервиса {@link IOsDesktopService} для информации о
	 * значениях по умолчанию.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public static final class Builder {

		private String name;
		private Path targetFilePath;
		private String description;
		private Path iconPath;
		private String args;

		private Builder() { }

		@Nonnull
		public Builder setName(@Nullable String name) {
			// "" and null both leave the name unset.
			this.name = Strings.emptyToNull(name);
			return this;
		}

		@Nonnull
		public Builder setTargetFilePath(Path targetFilePath) {
			// Stored as given, without normalization, unlike the String overload.
			Preconditions.checkArgument(targetFilePath != null, "targetFilePath must not be null");
			this.targetFilePath = targetFilePath;
			return this;
		}

		@Nonnull
		public Builder setTargetFilePath(String targetFilePathAsString) {
			// Null or "" is rejected with IllegalArgumentException. Text that is not a valid path
			// fails in Paths.get.
			Preconditions.checkArgument(!Strings
					.isNullOrEmpty(targetFilePathAsString), "targetFilePathAsString must not be null or empty");
			// normalize drops "." and resolves "..", e.g. "a/./b/../c" becomes "a/c".
			this.targetFilePath = Paths.get(targetFilePathAsString).normalize();
			return this;
		}

		@Nonnull
		public Builder setDescription(@Nullable String description) {
			this.description = Strings.emptyToNull(description);
			return this;
		}

		@Nonnull
		public Builder setIconPath(@Nullable Path iconPath) {
			this.iconPath = iconPath;
			return this;
		}

		@Nonnull
		public Builder setIconPath(@Nullable String iconPathAsString) {
			String iconPathValue = Strings.emptyToNull(iconPathAsString);
			// null or "" clears the icon. Any other value is normalized, like the target path.
			this.iconPath = iconPathValue != null ? Paths.get(iconPathValue).normalize() : null;
			return this;
		}

		@Nonnull
		public Builder setArgs(@Nullable String args) {
			this.args = Strings.emptyToNull(args);
			return this;
		}

		@Nonnull
		public UriSchemeRegistrationParameters build() {
			// targetFilePath is the only required value. Calling build without setting it throws
			// IllegalArgumentException.
			Preconditions.checkArgument(targetFilePath != null, "targetFilePath must not be null");
			return new UriSchemeRegistrationParameters(name, targetFilePath, description, iconPath, args);
		}

	}

}
