/*
 * Turns metadata trees describing tables, columns, keys and indexes into AS/400 DDL text (CREATE
 * TABLE, ALTER TABLE, CREATE and DROP INDEX), and main can print those statements or run them over
 * JDBC. Every builder writes names through genIdentifierString, which adds double quotes only when
 * the QuoteIdentifiers option is set, and writes column lists through generateColumnList.
 * generateCreateStmt emits column definitions, then the primary key, then the foreign keys, while
 * generateAlterStmts walks the table's children by their State flag. The static flags set by
 * parseArgs are shared by all instances, so the instance methods also print or execute statements
 * when those flags are on. Mapping column types to SQL text is left to As400.
 */
package hit.as400ss30;

import com.sssw.db.api.AgiSqlDDLGenerator;
import com.sssw.rt.util.AgoEditBuffer;
import com.sssw.rt.util.MalformedMetaDataException;
import com.sssw.rt.util.MetaData;
import com.sssw.rt.util.MetaDataParser;
import com.sssw.rts.rtsutil.SQLInfo;
import com.sssw.srv.sql.TypeNotSupportedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class SqlDDLGenerator implements AgiSqlDDLGenerator {
	private static char kBlank = ' ';
	private static String kBlanks = "  ";
	private static String kNull = "";
	/**
	 * Separator placed before every column or constraint after the first, so each one after the
	 * first begins on its own line with a leading comma.
	 */
	private static String kCommaSpace = ", ";

	/**
	 * Set only by setDDLGeneratorOptions and false by default, so names are written exactly as
	 * given until the options turn quoting on.
	 */
	private boolean m_quoteIdentifiers;
	protected boolean m_preserveIdentifiersCase;

	/*
	 * Command line parsing variables
	 */
	private static boolean g_verbose 	= false;
	/**
	 * Set by -e; when true, generated statements are also run on the JDBC connection, both here
	 * and inside generateAlterStmts.
	 */
	private static boolean g_do 	= false;

	private static String g_createTableMeta = null;
	private static String g_createIndexMeta = null;
	private static String g_alterMeta 		= null;

	/**
	 * When -e is given without -L, parseArgs builds this URL from the -d database name as
	 * jdbc:odbc:<name>.
	 */
	private static String g_jdbcURL 		= null;
	private static String g_jdbcDriver 	= null;

	private static String g_dbname 			= null;
	private static String g_user 			= null;
	private static String g_pwd 			= null;

	/**
	 * Writes one column definition as name, type clause, then optional NOT NULL, UNIQUE and WITH
	 * DEFAULT, for example CITY <type> NOT NULL WITH DEFAULT 'Paris' when the type is a string
	 * type. The name is already in the buffer when a later check throws, so callers throw the
	 * whole buffer away on failure.
	 */
	void createColumnClause(StringBuffer createString, MetaData col, boolean trailNewLine)
		throws MalformedMetaDataException {

		String name = col.getUnnormalizedNameProperty();
		if (name == null) {
			throw new MalformedMetaDataException("CREATE TABLE : No Column Name specified");
		}
		genIdentifierString(createString, name);
		createString.append(kBlank);
		
		String colType = col.getStringValue("_ColType", null);
		if (colType == null) {
			throw new MalformedMetaDataException("CREATE TABLE : No Type for " + name);
		}
		// The type name becomes a java.sql.Types constant; absent width or scale reach As400 as
		// -1.
		int type = As400.getJavaSQLTypeIntConstant(colType);
		int width = col.getIntValue("_Width", -1);
		int scale = col.getIntValue("_Scale", -1);
		boolean autoIncrement = col.getBooleanValue("_AutoInc", false);
		// Auto-increment columns are refused here rather than being passed to the type clause.
		if (autoIncrement) {
			throw new MalformedMetaDataException("Autoincrement not supported by As400");
		}

		try {
			As400.generateColumnTypeClause(createString, type, width, scale, autoIncrement);
		} catch (TypeNotSupportedException ex) {
			throw new MalformedMetaDataException(ex.toString());
		}

		boolean notnull = col.getBooleanValue("_NotNull", false);
		if (notnull)
			createString.append(" NOT NULL");
		boolean unique = col.getBooleanValue("_Unique", false);
		if (unique)
			createString.append(" UNIQUE");
		String defValue = col.getStringValue("DefValue", null);
		if (defValue != null) {
			createString.append(" WITH DEFAULT ");
			// String types get the default in single quotes exactly as given; any other type gets
			// the default text unchanged.
			if (SQLInfo.isStringType(type)) {
				createString.append("'" + defValue + "'");
			} else {
				createString.append(defValue);
			}
		}
		if (trailNewLine)
			createString.append('\n');
	}

	private static void dp(String str) {
		System.out.println(str);
	}

	/**
	 * Runs one statement with executeUpdate and returns its update count.
	 */
	static int execute(Connection jdbcCon, String theSql) throws SQLException {
		int rows = 0;
		Statement stmt = jdbcCon.createStatement();
		rows = stmt.executeUpdate(theSql);
		return rows;
	}

	/**
	 * With quoting on, orders becomes "orders" while "orders" stays as it is, because a leading
	 * quote marks a name as already quoted. With quoting off the name is never inspected, but with
	 * quoting on an empty name throws StringIndexOutOfBoundsException from charAt.
	 */
	void genIdentifierString(StringBuffer sb, String str) {
		if (!m_quoteIdentifiers || str.charAt(0) == '"') {
			sb.append(str);
		} else {
			sb.append('"');
			sb.append(str);
			sb.append('"');
		}
	}

	/**
	 * Produces ALTER TABLE <table> ADD COLUMN <definition>, where the column name written comes
	 * from the column metadata through createColumnClause.
	 */
	public String generateAddColumnStmt(String tableName, String columnName, MetaData column)
		throws MalformedMetaDataException {
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		genIdentifierString(sql, tableName);
		sql.append(" ADD COLUMN ");
		createColumnClause(sql, column, false);
		return sql.toString();
	}

	/**
	 * parentName only feeds the default constraint name; pkeys supplies fallback columns when the
	 * foreign key gives none.
	 */
	String generateAddForeignKeyStmt(
		String parentName,
		String tableName,
		MetaData pkeys,
		MetaData fkeys)
		throws MalformedMetaDataException {
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		genIdentifierString(sql, tableName);
		sql.append(" ADD ");
		generateForeignKeyClause(sql, parentName, pkeys, fkeys, false);
		return sql.toString();
	}

	/**
	 * Passes the whole table metadata because generatePrimaryKeyClause itself searches the
	 * children for the first PRIMARYKEY node.
	 */
	String generateAddPrimaryKeyStmt(String name, MetaData tableData) throws MalformedMetaDataException {
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		genIdentifierString(sql, name);
		sql.append(" ADD ");
		generatePrimaryKeyClause(sql, tableData);
		return sql.toString();
	}

	/**
	 * Builds one statement per child whose State flag asks for a supported change, in child order.
	 * Problems go into errors when it is non-null, and one bad child does not stop the rest.
	 * Returns null, not an empty array, when nothing was generated.
	 */
	public String[] generateAlterStmts(MetaData metadata, Vector errors, Connection jdbcCon)
		throws MalformedMetaDataException {
		String sqlStmt;
		String metadataType = metadata.getType();
		if (!metadataType.equals("TABLE")) {
			throw new MalformedMetaDataException("Bad ALTER TABLE MetaData - not of Table type");
		}

		String name = metadata.getUnnormalizedNameProperty();
		if (name == null) {
			throw new MalformedMetaDataException("Bad ALTER TABLE MetaData - no Table name specified");
		}

		Vector stmts = new Vector();

		/*
		 * get primary keys so they can be used for foreign key definitions
		 */
		MetaData pkeys = metadata.getFirstChild();
		// pkeys ends as the first PRIMARYKEY child, or null if there is none, and serves only as
		// the column fallback for foreign keys.
		while (pkeys != null) {
			String type = pkeys.getType();
			if (type.equals("PRIMARYKEY"))
				break;
			pkeys = pkeys.getNextMetaData();
		}

		for (MetaData child = metadata.getFirstChild(); child != null; child = child.getNextMetaData()) {
			try {
				sqlStmt = null;
				// Children without a State value read as -1 and are skipped entirely.
				int alterFlag = child.getIntValue("State", -1);
				if (alterFlag != -1) {
					String childName = child.getUnnormalizedNameProperty();
					// 3 = modify, 1 = add, 2 = drop
					if (alterFlag == 3) {
						if (errors != null)
							errors.addElement(
								"Bad ALTER TABLE Request on "
									+ childName
									+ " - modifying existing column type not supported");
					} else {
						String type = child.getType();
						if (alterFlag == 1) {
							if (type.equals("COLUMN")) {
								if (childName == null) {
									if (errors != null)
										errors.addElement("Bad ALTER TABLE MetaData - no column name specified for ADDing");
									continue;
								}
								sqlStmt = generateAddColumnStmt(name, childName, child);
							} else if (type.equals("FOREIGNKEY")) {
								// The default foreign key name uses the normalized table name,
								// while the statement targets the unnormalized one.
								String parentName = metadata.getNameProperty();
								sqlStmt = generateAddForeignKeyStmt(parentName, name, pkeys, child);
							} else if (type.equals("PRIMARYKEY")) {
								// Adds the first PRIMARYKEY child of the table, which is not
								// necessarily this child.
								sqlStmt = generateAddPrimaryKeyStmt(name, metadata);
							}
						} else if (alterFlag == 2) {
							if (type.equals("COLUMN")) {
								if (errors != null)
									errors.addElement("DROP COLUMN - Not supported by AS400");
								continue;
							} else if (type.equals("FOREIGNKEY")
								|| type.equals("PRIMARYKEY")) {
								if (childName == null) {
									if (errors != null)
										errors.addElement("Bad ALTER TABLE MetaData - Cannot drop constraint specified because it does not have a name");
									continue;
								}
								// Other child types, and flags other than 1, 2 and 3, leave
								// sqlStmt null, so nothing is recorded for them.
								sqlStmt = generateDropConstraintStmt(name, child.getNameProperty());
							}
						}
						if (sqlStmt != null) {
							stmts.addElement(sqlStmt);
							if (g_verbose) 
								dp(sqlStmt);
							// An execution failure is only printed: it goes into neither errors
							// nor the result, and the statement stays in the returned array.
							try {
								if (g_do)
								execute(jdbcCon, sqlStmt);
							} catch (Exception ex) {
								dp("** Exception - " + ex.toString());
							}
						}
					}
				}
			} catch (MalformedMetaDataException ex) {
				// A malformed child lands here after any statement for it was abandoned, and the
				// loop carries on with the next child.
				if (errors != null)
					errors.addElement(ex.toString());
			}
		} // end for each child

		String[] ret = null;
		int len = stmts.size();
		if (len > 0) {
			try {
				ret = new String[len];
				for (int i = 0; i < len; i++) {
					ret[i] = (String) stmts.elementAt(i);
				}
				return ret;
			} catch (ArrayIndexOutOfBoundsException ex) {
				return ret;
			}
		} else {
			return ret; // will be null
		}
	}

	/**
	 * Writes every COLUMN child, the first prefixed by two blanks and each later one by ", ", and
	 * each ends in a newline. For columns ID and NAME this gives "  ID ...\n, NAME ...\n" followed
	 * by one more blank line.
	 */
	public void generateColumnDefs(StringBuffer sb, MetaData mdata) throws MalformedMetaDataException {
		String type;
		String startStr = kBlanks;
		MetaData col = mdata.getFirstChild();
		while (col != null) {
			type = col.getType();
			if (type != null && type.equals("COLUMN")) {
				sb.append(startStr);
				createColumnClause(sb, col, true);
				startStr = kCommaSpace;
			}
			col = col.getNextMetaData();
		}
		sb.append('\n');
	}

	/**
	 * A String yields one identifier and a String[] yields a comma-separated list, where an empty
	 * array writes nothing but still returns true. Any other object writes nothing and returns
	 * false.
	 */
	boolean generateColumnList(StringBuffer sql, Object cols) {
		boolean good = true;
		if (cols instanceof String) {
			genIdentifierString(sql, (String) cols);
		} else if (cols instanceof String[]) {
			String startStr = kNull;
			String[] colnames = (String[]) cols;
			for (int i = 0; i < colnames.length; i++) {
				sql.append(startStr);
				genIdentifierString(sql, colnames[i]);
				startStr = kCommaSpace;
			}
		} else {
			good = false;
		}
		return good;
	}

	/**
	 * Needs an index name, a table and columns, or it throws before writing anything. For example,
	 * a unique index IX1 on ORDERS over ID and DAY gives CREATE UNIQUE INDEX IX1 ON ORDERS (ID,
	 * DAY).
	 */
	public String generateCreateIndexStmt(MetaData index) throws MalformedMetaDataException {
		String name = index.getNameProperty();
		String tablename = index.getStringValue("_Table");
		boolean unique = index.getBooleanValue("_Unique", false);
		Object cols = index.getObjectValue("_Columns");
		if (tablename == null || name == null || cols == null)
			throw new MalformedMetaDataException("BAD Index MetaData");

		StringBuffer sql = new StringBuffer();
		if (unique) {
			sql.append("CREATE UNIQUE INDEX ");
		} else {
			sql.append("CREATE INDEX ");
		}
		// The index name here is appended without genIdentifierString, so QuoteIdentifiers does not
		// apply to it.
		sql.append(name);
		sql.append(" ON ");
		genIdentifierString(sql, tablename);
		sql.append(" (");
			generateColumnList(sql, cols);
		sql.append(")");
		if (g_verbose) {
			dp(sql.toString());
		}
		return sql.toString();
	}

	/**
	 * The order matters: the column definitions come first, so the ", " that opens each constraint
	 * follows a column. For example: CREATE TABLE ORDERS, (, the column lines, ", CONSTRAINT
	 * ORDERSPKey PRIMARY KEY ( ID )", then any foreign keys and a closing ).
	 */
	public String generateCreateStmt(MetaData mdata, Connection con) throws MalformedMetaDataException {
		if (!mdata.getType().equals("TABLE")) {
			throw new MalformedMetaDataException("CREATE TABLE : Table MetaData is not of type TABLE");
		}

		String name = mdata.getUnnormalizedNameProperty();
		if (name == null) {
			throw new MalformedMetaDataException("CREATE TABLE : No Table Name specified");
		}

		StringBuffer createString = new StringBuffer();
		createString.append("CREATE TABLE ");
		genIdentifierString(createString, name);
		createString.append("\n(\n");
		generateColumnDefs(createString, mdata);

		generatePrimaryKeyDef(createString, mdata);

		generateForeignKeyDefs(createString, mdata);

		createString.append(")\n");
		return createString.toString();
	}

	/**
	 * generateAlterStmts does not call this; it reports DROP COLUMN as unsupported instead.
	 */
	public String generateDropColumnStmt(String tableName, String colName) {
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		genIdentifierString(sql, tableName);
		sql.append(" DROP COLUMN ");
		genIdentifierString(sql, colName);
		return sql.toString();
	}

	public String generateDropConstraintStmt(String tableName, String constraintName) {
		StringBuffer sql = new StringBuffer();
		sql.append("ALTER TABLE ");
		genIdentifierString(sql, tableName);
		sql.append(" DROP CONSTRAINT ");
		genIdentifierString(sql, constraintName);
		return sql.toString();
	}

	/**
	 * Only the index name is written, unquoted, and tableName does not appear in the statement.
	 */
	public String generateDropIndexStmt(String indexName, String tableName) {
		AgoEditBuffer sql = new AgoEditBuffer(64);
		sql.append("DROP INDEX ");
		sql.append(indexName);
		if (g_verbose) {
			dp(sql.toString());
		}
		return sql.toString();
	}

	/**
	 * Writes CONSTRAINT <name> FOREIGN KEY ( cols ) REFERENCES <table> ( refcols ) plus optional
	 * rules. The referenced table and its columns are required. Rule names are compared
	 * case-sensitively: delete accepts Restrict, Cascade or SetNull, update accepts only Restrict,
	 * and any other value throws.
	 */
	public void generateForeignKeyClause(StringBuffer sql, String parentName, MetaData pkeys, MetaData fkeys, boolean trailNewLine)
		throws MalformedMetaDataException {
			
		String name = fkeys.getNameProperty();
		if (name == null) {
			// The default name is the parent name plus FKey, for example ORDERSFKey. It is written
			// back into the metadata, and used as the metadata gives it back, so later passes reuse the same name.
			name = parentName + "FKey";
			fkeys.setValue("Name", name);
			name = fkeys.getNameProperty();
		}
		sql.append("CONSTRAINT ");
		genIdentifierString(sql, name);
		sql.append(" FOREIGN KEY ( ");
		Object cols = fkeys.getObjectValue("_Columns");
		// Without its own columns the key reuses the primary key's columns, so a table with
		// neither cannot get a foreign key.
		if (cols == null) {
			if (pkeys != null) {
				cols = pkeys.getObjectValue("_Columns");
				if (cols == null) {
					throw new MalformedMetaDataException("Bad Foreign Key Definition : No Columns specified in Primary Key");
				}
			} else {
				throw new MalformedMetaDataException("Bad Foreign Key Definition : No Primary Key Defined on Table");
			}
		}

		generateColumnList(sql, cols);

		String table = fkeys.getStringValue("_RefTable", null);
		if (table == null) {
			throw new MalformedMetaDataException("Bad Foreign Key Definition : No Referenced Table specified");
		}
		sql.append(" )\n    REFERENCES ");
		genIdentifierString(sql, table);
		cols = fkeys.getObjectValue("_RefCols");
		if (cols == null) {
			throw new MalformedMetaDataException("Bad Foreign Key Definition : No Referenced Table columns specified");
		}
		sql.append(" ( ");
		generateColumnList(sql, cols);
		sql.append(" )");
		// Each rule clause ends with a trailing space, so a following update rule stays separated
		// from the delete rule.
		String deleteRule = fkeys.getStringValue("_DeleteRule", null);
		if (deleteRule != null) {
			if (deleteRule.compareTo("Restrict") == 0) {
				sql.append(" ON DELETE RESTRICT ");
			} else if (deleteRule.compareTo("Cascade") == 0) {
				sql.append(" ON DELETE CASCADE ");
			} else if (deleteRule.compareTo("SetNull") == 0) {
				sql.append(" ON DELETE SET NULL ");
			} else {
				throw new MalformedMetaDataException("Bad Delete Rule Definition or Rule not supported");
			}
		}
		
		String updateRule = fkeys.getStringValue("_UpdateRule", null);
		if (updateRule != null) {
			if (updateRule.compareTo("Restrict") == 0) {
				sql.append(" ON UPDATE RESTRICT ");
			} else {
				throw new MalformedMetaDataException("Bad Update Rule Definition or Rule not supported");
			}
		}
		if (trailNewLine)
			sql.append('\n');
	}

	public void generateForeignKeyDefs(StringBuffer sb, MetaData mdata) throws MalformedMetaDataException {
		String type;
		MetaData child;
		child = mdata.getFirstChild();
		// The first PRIMARYKEY child, or null, is shared by all foreign keys as their column
		// fallback.
		MetaData pkeys = child;
		while (pkeys != null) {
			type = pkeys.getType();
			if (type != null && type.equals("PRIMARYKEY"))
				break;
			pkeys = pkeys.getNextMetaData();
		}

		// The second and further foreign keys add their number to the table name, so that
		// nameless keys get distinct default names.
		String tableName = mdata.getNameProperty();
		int keys = 0;
		child = mdata.getFirstChild();
		while (child != null) {
			type = child.getType();
			if (type != null && type.equals("FOREIGNKEY")) {
				// The ", " separator follows the column definitions, and trailNewLine true ends each
				// constraint with a newline.
				sb.append(", ");
				// For table ORDERS, three nameless foreign keys get ORDERSFKey, ORDERS2FKey and
				// ORDERS3FKey, because keys is incremented before the test.
				generateForeignKeyClause(sb, ++keys == 1 ? tableName : tableName + keys, pkeys, child, true);
			}
			child = child.getNextMetaData();
		}
	}

	/**
	 * Only the first PRIMARYKEY child is written, after which the method returns, and with no such
	 * child nothing is appended. A nameless key gets <table>PKey written back into its metadata,
	 * and columns are required.
	 */
	public void generatePrimaryKeyClause(StringBuffer sb, MetaData mdata)
		throws MalformedMetaDataException {
		String type;
		MetaData child = mdata.getFirstChild();
		while (child != null) {
			type = child.getType();
			if (type != null && type.equals("PRIMARYKEY")) {
				String name = child.getNameProperty();
				if (name == null) {
					name = mdata.getNameProperty() + "PKey";
					child.setValue("Name", name);
					name = child.getNameProperty();
				}
				sb.append("CONSTRAINT ");
				genIdentifierString(sb, name);
				sb.append(" PRIMARY KEY ( ");
				Object cols = child.getObjectValue("_Columns");
				if (cols == null) {
					throw new MalformedMetaDataException("No Columns specified for Primary Key Definition");
				}
				generateColumnList(sb, cols);
				sb.append(" )\n");
				return;
			}
			child = child.getNextMetaData();
		}
	}

	/**
	 * The ", " prefix separates the key from the column definitions that precede it in CREATE
	 * TABLE.
	 */
	public void generatePrimaryKeyDef(StringBuffer sb, MetaData mdata) throws MalformedMetaDataException {
		String type;
		MetaData child;
		child = mdata.getFirstChild();
		while (child != null) {
			type = child.getType();
			if (type != null && type.equals("PRIMARYKEY")) {
				sb.append(", ");
				generatePrimaryKeyClause(sb, mdata);
			}
			child = child.getNextMetaData();
		}
		return;
	}

	public boolean getPreserveIdentifiersCase() {
		return m_preserveIdentifiersCase;
	}

	public boolean getQuoteIdentifiers() {
		return m_quoteIdentifiers;
	}

	/**
	 * Connects only when -e is given, then handles the create-table, alter and index files in that
	 * order. Class.forName loads the driver class so DriverManager can find it. Any exception ends
	 * the remaining work and is printed.
	 */
	public static void main(String args[]) {
		
		Connection con = null;
		parseArgs(args);
		try {
			if (g_do) {
				Class clazz = Class.forName(g_jdbcDriver);
				clazz.newInstance();
				con = DriverManager.getConnection(g_jdbcURL, g_user, g_pwd);
			}

			SqlDDLGenerator gen = new SqlDDLGenerator();

			if (g_createTableMeta != null) {
				MetaData mdata = MetaDataParser.fromFile(g_createTableMeta);
				String type = mdata.getType();
				if (type.equals("DATABASE")) {
					MetaData md = mdata.getFirstChild();
					while (md != null) {
						dp("*** META : " + md.getNameProperty());
						if (md.getType().equals("TABLE")) {
							// No connection is passed because generating CREATE TABLE text does
							// not use one.
							String sql = gen.generateCreateStmt(md, null);
							if (g_verbose) 
								dp(sql);
							if (g_do) 
								execute(con, sql);
						}
						md = md.getNextMetaData();
					}
				} else if (type.equals("TABLE")) {
					String sql = gen.generateCreateStmt(mdata, null);
					if (g_verbose) 
						dp(sql);
					if (g_do) 
						execute(con, sql);
				} else {
					dp("** BAD MetaData submitted for CREATION");
				}
			}
			if (g_alterMeta != null) {
				MetaData mdata = MetaDataParser.fromFile(g_alterMeta);
				String type = mdata.getType();
				if (type.equals("DATABASE")) {
					MetaData md = mdata.getFirstChild();
					while (md != null) {
						// errors is passed as null, so malformed children are dropped silently;
						// printing and executing happen inside generateAlterStmts.
						if (md.getType().equals("TABLE"))
							gen.generateAlterStmts(md, null, con);
						md = md.getNextMetaData();
					}
				} else if (type.equals("TABLE")) {
					gen.generateAlterStmts(mdata, null, con);
				} else {
					dp("** BAD MetaData submitted for ALTERATION");
				}
			}
			if (g_createIndexMeta != null) {
				MetaData mdata = MetaDataParser.fromFile(g_createIndexMeta);
				String type = mdata.getType();
				if (type.equals("INDEX")) {
					// generateCreateIndexStmt prints the statement when verbose is on; with -e it is
					// executed here.
					String sql = gen.generateCreateIndexStmt(mdata);
					if (g_do) 
						execute(con, sql);
				} else {
					dp("** BAD MetaData submitted for INDEX CREATION");
				}
			}
		} catch (Exception ex) {
			dp("** Exception - " + ex.toString());
		}
	}

	/**
	 * Options that take a value consume the following argument, so a value option given last
	 * throws ArrayIndexOutOfBoundsException. Unknown arguments are ignored, and -v is tested
	 * separately before the else-if chain. After the loop, -e without a URL builds an ODBC URL
	 * from -d, or exits with status 1 if no database was given.
	 */
	static void parseArgs(String[] args) {
		int len = args.length;
		for (int i =0; i < len; i++) {
			if (args[i].equals("-v")) {
				g_verbose = true;
				dp("-v=verbose on");
			} 
		
			if (args[i].equals("-e")) {
				g_do = true;
				dp("-e=execute on");
			} else if (args[i].equals("-t")) {
				i++;
				g_createTableMeta = args[i];
				dp("-t=" + g_createTableMeta);
			} else if (args[i].equals("-i")) {
				i++;
				g_createIndexMeta = args[i];
				dp("-i=" + g_createIndexMeta);
			} else if (args[i].equals("-a")) {
				i++;
				g_alterMeta = args[i];
				dp("-a=" + g_alterMeta);
			} else if (args[i].equals("-d")) {
				i++;
				g_dbname = args[i];
				dp("-d=" + g_dbname);
			} else if (args[i].equals("-L")) {
				i++;
				g_jdbcURL = args[i];
				dp("-L=" + g_jdbcURL);
			} else if (args[i].equals("-D")) {
				i++;
				g_jdbcDriver = args[i];
				dp("-D=" + g_jdbcDriver);
			} else if (args[i].equals("-U")) {
				i++;
				g_user = args[i];
				dp("-U=" + g_user);
			} else if (args[i].equals("-P")) {
				i++;
				g_pwd = args[i];
				// The password itself is never echoed.
				dp("-P=****");
			} else if (args[i].equals("-?")) {
				usage();
				System.exit(0);
			}
		}
		if (g_do && g_jdbcURL == null) {
			if (g_dbname == null) {
				dp("** Must specify Database name or JDBC specific connection URL");
				usage();
				System.exit(1);
			} else {
				g_jdbcURL = "jdbc:odbc:" + g_dbname;
			}
		}
	}

	/**
	 * @see com.sssw.db.api.AgiSqlDDLGenerator
	 */
	public void setDDLGeneratorOptions(MetaData options) {
		// Null options leave both settings as they were; a missing key resets that setting to
		// false.
		if (options != null) {
			m_quoteIdentifiers = options.getBooleanValue("QuoteIdentifiers", false);
	
			m_preserveIdentifiersCase = options.getBooleanValue("PreserveIdentifiersCase", false);
		}
	}

	static void usage() {
		dp("\nHit As400 Driver for SilverStream SqlDDLGenerator ver. 0.1");
		dp("======================================================");
		dp("Usage :");
		dp("\t-v               - verbose");
		dp("\t-e               - actually execute the statements");
		dp("\t-d <database>    - Database");
		dp("\t-L <JDBC URL>    - JDBC Driver specific URL");
		dp("\t-D <JDBC Driver> - JDBC Driver");
		dp("\t-U <user>        - User");
		dp("\t-P <password>    - Password");
		dp("\t-a < file>        - MetaData file for ALTER generation");
		dp("\t-t < file>        - MetaData file for CREATE TABLE generation");
		dp("\t-i < file>        - MetaData file for CREATE INDEX generation");
		dp("\t-?               - print this message");
		dp("======================================================");
	}
}
