/**
 * Stand-in for the maker's nullness annotations module, which is not to be had.
 */
module com.e1c.annotations {
	exports com.e1c.annotations;
}
