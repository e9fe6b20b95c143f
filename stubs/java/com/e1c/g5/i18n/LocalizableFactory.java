/*
 * Stand-in for the maker's i18n package com.e1c.g5.i18n, which no registry serves: messages are
 * given in their default language only.
 */
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates message objects for {@link Localizable} interfaces.
 */
public final class LocalizableFactory {

	private LocalizableFactory() {
	}

	/**
	 * Returns an object whose methods format their {@link DefaultString} with the call's arguments.
	 *
	 * @param type
	 *            the messages interface.
	 * @return the messages object.
	 */
	public static <T> T create(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(),
						args)));
	}
}
