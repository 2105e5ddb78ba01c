/**
 * Stand-in for the maker's module name of the JCIP annotations: hands on to the real
 * net.jcip:jcip-annotations jar (automatic module jcip.annotations).
 */
@SuppressWarnings("requires-transitive-automatic")
module com.e1c.jcip.annotations {
	requires transitive jcip.annotations;
}
