// Stand-in for the maker's annotation of the same name: marks an interface of messages.
package com.e1c.g5.i18n;

public @interface Localizable {
}
