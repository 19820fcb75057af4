package hit.jndi.jdbccontext;

public class JDBCNameContextConfig {
	/**
	 * Used when the hit.jndi.jdbccontext.binding_file system property is unset.
	 */
	public static String defaultBindingFile = "/hitjdbc.bindings";
	/**
	 * Separates the fields of a binding line and ends the name in lookup keys.
	 */
	public static String DELIM = "@@@";

	private JDBCNameContextConfig() {
		/* Note: private constructor prevents instantiation */
		return;
	}
}
