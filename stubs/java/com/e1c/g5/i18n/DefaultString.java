/*
 * Stand-in for the maker's i18n package com.e1c.g5.i18n, which no registry serves.
 */
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The {@link java.text.MessageFormat} pattern of a message method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {
	/**
	 * @return the message pattern.
	 */
	String value();
}
