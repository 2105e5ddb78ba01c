// Stand-in for the maker's annotation of the same name: a message's MessageFormat pattern.
package com.e1c.g5.i18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultString {

	String value();
}
