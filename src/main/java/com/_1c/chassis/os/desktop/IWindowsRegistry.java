package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

/**
 * Windows registry access helper class.
 */
interface IWindowsRegistry {

	/**
	 * Assigns a value to the specified registry key attribute.
	 * <p>
	 * If the key does not exist, it will be created. If the attribute already exists, it will be overwritten.
	 *
	 * @param subKeyPath
	 *            the registry key subpath. The actual path will be constructed as
	 *            <code>HKEY_LOCAL_MACHINE\subKeyPath</code> or <code>HKEY_CURRENT_USER\subKeyPath</code>.
	 * @param attribute
	 *            the attribute's name. Can be an empty string in which case the &lt;default&gt; value will be
	 *            set.
	 * @param value
	 *            the value's string representation.
	 * @throws OsDesktopException
	 *             in case of an error.
	 */
	void setValue(String subKeyPath, String attribute, String value);

	/**
	 * Reads the specified registry key attribute value.
	 * <p>
	 * If the key or attribute does not exist, a <code>null</code> will be returned. In case of an error, an
	 * exception will be thrown.
	 *
	 * @param subKeyPath
	 *            the registry key subpath. The actual path will be constructed as
	 *            <code>HKEY_LOCAL_MACHINE\subKeyPath</code> or <code>HKEY_CURRENT_USER\subKeyPath</code>.
	 * @param attribute
	 *            the attribute's name. Can be an empty string in which case the &lt;default&gt; attribute value
	 *            will be returned.
	 * @return the value's string representation or <code>null</code> if the key or the attribute does not exist.
	 * @throws OsDesktopException
	 *             in case of an error.
	 */
	@Nullable
	String getValue(String subKeyPath, String attribute);

	/**
	 * Deletes a registry key.
	 * <p>
	 * Will succeed even if the key does not exist.
	 *
	 * @param subKeyPath
	 *            the registry key subpath. The actual path will be constructed as
	 *            <code>HKEY_LOCAL_MACHINE\subKeyPath</code> or <code>HKEY_CURRENT_USER\subKeyPath</code>.
	 * @throws OsDesktopException
	 *             in case of an error.
	 */
	void deleteKey(String subKeyPath);
}
