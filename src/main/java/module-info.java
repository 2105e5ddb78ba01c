/**
 * Exports only the public API package and reads localization, annotation and logging modules.
 */
module com.e1c.chassis.auth.win.sspi {
	
	requires com.e1c.g5i18n;
	// Transitive, so modules using the exported API also read its annotations.
	requires transitive com.e1c.annotations;
	requires transitive com.e1c.jcip.annotations;
	requires org.slf4j;
	
	exports com.e1c.chassis.auth.win.sspi;
	
	// for com.e1c.g5i18n.LocalizableFactory
	opens com.e1c.chassis.auth.win.sspi to com.e1c.g5i18n;
	
}
