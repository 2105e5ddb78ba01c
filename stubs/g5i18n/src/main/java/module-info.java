/**
 * Stand-in for the maker's localization module, which is not to be had: messages come from
 * their default strings.
 */
module com.e1c.g5i18n {
	exports com.e1c.g5.i18n;
}
