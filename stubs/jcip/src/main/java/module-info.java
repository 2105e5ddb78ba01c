// Stand-in for the maker's module name of the JCIP annotations: hands on to the real jar.
module com.e1c.jcip.annotations {
	requires transitive jcip.annotations;
}
