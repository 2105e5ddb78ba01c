/*
 * Declares localizable error messages; LocalizableFactory builds the shared Messages instance from
 * this interface and its default strings.
 */
package com.e1c.chassis.auth.win.sspi;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * JAuth list of all possible messages.
 *
 */
@Localizable
interface IMessagesList {

	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Cannot load native library {0}. Error: {1}")
	String cannotLoadNativeLibrary(String library, String errorMsg);
	
}
