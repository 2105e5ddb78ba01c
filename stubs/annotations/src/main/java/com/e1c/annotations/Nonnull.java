// Stand-in for the maker's annotation of this name.
package com.e1c.annotations;

public @interface Nonnull {
}
