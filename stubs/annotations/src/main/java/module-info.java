// Stand-in for the maker's nullness annotations, which are not to be had.
module com.e1c.annotations {
	exports com.e1c.annotations;
}
