/**
 * Treats this package's parameters as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.auth.win.sspi.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
