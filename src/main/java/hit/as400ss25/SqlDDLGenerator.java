package hit.as400ss25;

import com.sssw.db.api.AgiSqlDDLGenerator;
import com.sssw.rt.util.AgoMetaData;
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

/**
 * *****************************************************************************
 * AS400 Driver SQL Generator
 * <p/>
 * Generator methods for producing AS400 DDL
 * syntax, based on MetaData definitions
 * **************************************************************************
 */
public class SqlDDLGenerator implements AgiSqlDDLGenerator {

    private static char kBlank = ' ';
    /**
     * Indentation placed before the first column definition.
     */
    private static String kBlanks = "  ";
    private static String kNull = "";
    private static String kCommaSpace = ", ";

    /**
     * Both options default to false until setDDLGeneratorOptions reads them.
     */
    private boolean m_quoteIdentifiers;
    protected boolean m_preserveIdentifiersCase;

    public SqlDDLGenerator() {
        super();
    }

    /**
     * *************************************************************************
     * Generates a "CREATE TABLE" SQL stmt based on the specified metadata.
     * @param mdInfo MetaData info for the table being created
     * @param conn The connection, if any.
     * @return The generated create statement
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    public String generateCreateStmt(MetaData mdInfo, Connection conn)
            throws MalformedMetaDataException {

        // The cast assumes every MetaData passed in is an AgoMetaData, and its type must be
        // exactly TABLE.
        if (!((AgoMetaData) mdInfo).getType().equals("TABLE")) {
            throw new MalformedMetaDataException("CREATE TABLE : Table MetaData is not of type TABLE");
        }

        // The unnormalized name goes into the SQL text, while default constraint names are built
        // from getNameProperty.
        String tableName = mdInfo.getUnnormalizedNameProperty();
        if (tableName == null) {
            throw new MalformedMetaDataException("CREATE TABLE : No Table Name specified");
        }

        StringBuffer stmt = new StringBuffer();

        // Output shape for two columns and a primary key: "CREATE TABLE T\n(\n  A <type>\n, B
        // <type>\n\n, CONSTRAINT TPKey PRIMARY KEY ( A )\n)\n".
        stmt.append("CREATE TABLE ");
        genIdentifierString(stmt, tableName);
        stmt.append("\n(\n");
        // Column definitions must be written first, because the key clauses each begin with ", "
        // to follow them.
        generateColumnDefs(stmt, mdInfo);
        generatePrimaryKeyDef(stmt, mdInfo);
        generateForeignKeyDefs(stmt, mdInfo);
        stmt.append(")\n");
        return (stmt.toString());
    } // generateCreateStmt

    /**
     * *************************************************************************
     * Generates an "ALTER TABLE" SQL stmts based on the specified metadata.
     * @param mdInfo MetaData info for the table being altered
     * @param error  Pre-constructed Vector into which the error/warning
     *               messages for the Alter Statements that were unsuccessful
     *               are returned, if any.  This could be NULL
     * @param conn The connection used to execute the statements, if any.
     * @return The generated Alter statements (String[]) or null if none.
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    public String[] generateAlterStmts(MetaData mdInfo, Vector error, Connection conn) throws MalformedMetaDataException {

        String tableName;

        if (!((AgoMetaData) mdInfo).getType().equals("TABLE")) {
            throw new MalformedMetaDataException("Bad ALTER TABLE MetaData - not of Table type");
        }
        if ((tableName = mdInfo.getUnnormalizedNameProperty()) == null) {
            throw new MalformedMetaDataException("Bad ALTER TABLE MetaData - no Table name specified");
        }

        Vector vStmts = new Vector();

        // Find the PrimaryKey object
        MetaData primaryKey = mdInfo.getFirstChild();
        // The primary key is located before the main loop so that a new foreign key can fall back
        // to its columns, wherever the key sits among the children.
        while ((primaryKey != null) &&
                !"PRIMARYKEY".equals(((AgoMetaData) primaryKey).getType()))
            primaryKey = primaryKey.getNextMetaData();

        // for each of the children, check the state and process
        MetaData mdChild = mdInfo.getFirstChild();
        while (mdChild != null) {
            try {
                String workStmt = null;
                // State codes: absent (-1) leaves the child untouched, 1 adds, 2 drops, 3 is
                // reported as unsupported. Any other value is silently ignored.
                int nState = mdChild.getIntValue("State", -1);
                if (nState != -1) {
                    String cSub = mdChild.getUnnormalizedNameProperty();
                    // Type changes to an existing column are only reported; no statement is
                    // produced.
                    if (nState == 3) { // modified: cannot handle this
                        if (error != null)
                            error.addElement(new StringBuffer("Bad ALTER TABLE Request on ").append(cSub).
                                    append(" - modifying existing column type not supported").toString());
                    } else {
                        String cType = ((AgoMetaData) mdChild).getType();
                        if (nState == 1) { // new
                            if (cType.equals("COLUMN")) {
                                if (cSub == null) {
                                    if (error != null)
                                        error.addElement("Bad ALTER TABLE MetaData - no column name specified for ADDing");
                                } else {
                                    workStmt = generateAddColumnStmt(tableName, cSub, mdChild);
                                }
                            } else if (cType.equals("FOREIGNKEY")) {
                                // The default constraint name comes from getNameProperty, while
                                // the statement uses the unnormalized table name.
                                workStmt = generateAddForeignKeyStmt(mdInfo.getNameProperty(),
                                        tableName, primaryKey, mdChild);
                            } else if (cType.equals("PRIMARYKEY")) {
                                // The whole table is passed, so the clause is built from the first
                                // PRIMARYKEY child of mdInfo, not necessarily from mdChild.
                                workStmt = generateAddPrimaryKeyStmt(tableName, mdInfo);
                            }
                        } else if (nState == 2) { // deleted
                            // Column drops produce no statement, only an error message.
                            if (cType.equals("COLUMN")) {
                                if (error != null)
                                    error.addElement("DROP COLUMN - Not supported by AS400");
                            } else if (cType.equals("FOREIGNKEY") || cType.equals("PRIMARYKEY")) {
                                // No default name is derived for a drop, so a key without a name
                                // cannot be dropped.
                                if (cSub == null) {
                                    if (error != null)
                                        error.addElement("Bad ALTER TABLE MetaData - " +
                                                "Cannot drop constraint specified because it does not have a name");
                                } else {
                                    workStmt = generateDropConstraintStmt(tableName, mdChild.getNameProperty());
                                }
                            }
                        }
                        // A statement is recorded even when its execution fails; execution errors
                        // are only printed and never reach the error vector, so the result lists
                        // what was generated, not what succeeded.
                        if (workStmt != null) {
                            vStmts.addElement(workStmt);
                            if (g_verbose) debugPrint(workStmt);
                            try {
                                // g_do is set only by parseArgs, so outside main the statements
                                // are only returned and never executed here.
                                if (g_do) {
                                    execute(conn, workStmt);
                                }
                            } catch (Exception ie) {
                                debugPrint(new StringBuffer("** Exception - ").append(ie.toString()).toString());
                            }
                        }
                    }
                }
            } catch (MalformedMetaDataException malf) {
                if (error != null)
                    error.addElement(malf.toString());
            }
            mdChild = mdChild.getNextMetaData();
        }

        // The result is null, not an empty array, when no statement was generated.
        String[] sret = null;
        int nStmts = vStmts.size();
        if (nStmts > 0) {
            try {
                sret = new String[nStmts];
                for (int i = 0; i < nStmts; i++)
                    sret[i] = (String) vStmts.elementAt(i);
            } catch (ArrayIndexOutOfBoundsException ioob) {
            }
        }
        return (sret);

    }

    /**
     * *************************************************************************
     * Sets the DDL generator options: identifier quoting and identifier
     * case preservation.
     * @param opList This is the property list
     */
    public void setDDLGeneratorOptions(MetaData opList) {

        // A null list keeps the current settings. A missing property resets its flag to false.
        if (opList != null) {
            m_quoteIdentifiers = opList.getBooleanValue("QuoteIdentifiers", false);
            m_preserveIdentifiersCase = opList.getBooleanValue("PreserveIdentifiersCase", false);
        }
    }

    /**
     * *************************************************************************
     * Utility method that returns the value of the QuoteIdentifiers property.
     */
    public boolean getQuoteIdentifiers() {
        return m_quoteIdentifiers;
    }

    /**
     * *************************************************************************
     * Utility method that returns the value of the PreserveIdentifiersCase property.
     */
    public boolean getPreserveIdentifiersCase() {
        return m_preserveIdentifiersCase;
    }

    /**
     * *************************************************************************
     * Generate a DDL section of a column list for creating such expressions as
     * a primary or foreign key constraint.
     */

    boolean generateColumnList(StringBuffer ddlStmt, Object colNames) {
        boolean bres = true;

        // Accepts a single String or a String[]. Any other type appends nothing and returns false.
        // Example: {"A","B"} gives A, B. An empty array appends nothing and still returns true.
        if (colNames instanceof String) {
            genIdentifierString(ddlStmt, (String) colNames);
        } else if (colNames instanceof String[]) {
            String separator = kNull;
            String[] as = (String[]) colNames;
            int nEls = as.length;
            for (int i = 0; i < nEls; i++) {
                ddlStmt.append(separator);
                genIdentifierString(ddlStmt, as[i]);
                separator = kCommaSpace;
            }
        } else
            bres = false;
        return (bres);

    } // generateColumnList

    /**
     * *************************************************************************
     * Generates a COLUMN definition clause based on the input <code>MetaData</code>
     * @param stmt Pre-constructed SQL stmt buffer the column clause is
     *             appended to
     * @param mdColumn MetaData info for the column
     * @param trailNewLine insert a trailing New Line
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    void createColumnClause(StringBuffer stmt, MetaData mdColumn, boolean trailNewLine)
            throws MalformedMetaDataException {

        String cName;

        // The column's own name is used here, not any name supplied by the caller. The name is
        // appended before the type is validated, so on an exception the buffer holds a partial
        // clause.
        if ((cName = mdColumn.getUnnormalizedNameProperty()) == null)
            throw new MalformedMetaDataException("CREATE TABLE : No Column Name specified");
        genIdentifierString(stmt, cName);
        stmt.append(kBlank);

        String cType;
        if ((cType = mdColumn.getStringValue("_ColType", null)) == null) {
            throw new MalformedMetaDataException(new StringBuffer("CREATE TABLE : No Type for ").
                    append(cName).toString());
        }

        int nType = As400.getJavaSQLTypeIntConstant(cType);
        int nWidth = mdColumn.getIntValue("_Width", -1);
        int nScale = mdColumn.getIntValue("_Scale", -1);
        boolean bAutoInc = mdColumn.getBooleanValue("_AutoInc", false);
        // Auto-increment is rejected before the type clause is built, so the bAutoInc passed on is
        // always false.
        if (bAutoInc) {
            throw new MalformedMetaDataException("Autoincrement not supported by As400");
        }
        try {
            As400.generateColumnTypeClause(stmt, nType, nWidth, nScale, bAutoInc);
        } catch (TypeNotSupportedException notsupp) {
            throw new MalformedMetaDataException(notsupp.toString());
        }
        // Modifiers are appended in a fixed order: NOT NULL, then UNIQUE, then WITH DEFAULT.
        boolean bnull = mdColumn.getBooleanValue("_NotNull", false);
        if (bnull) {
            stmt.append(" NOT NULL");
        }
        bnull = mdColumn.getBooleanValue("_Unique", false);
        if (bnull) {
            stmt.append(" UNIQUE");
        }

        String defVal = mdColumn.getStringValue("DefValue", null);
        if (defVal != null) {
            stmt.append(" WITH DEFAULT ");
            // String-typed defaults are wrapped in single quotes; other defaults are appended as
            // given. Example: abc on a string column gives WITH DEFAULT 'abc', and 0 on a numeric
            // column gives WITH DEFAULT 0.
            if (SQLInfo.isStringType(nType)) {
                stmt.append(new StringBuffer("'").append(defVal).append("'").toString());
            } else {
                stmt.append(defVal);
            }
        }
        if (trailNewLine) {
            stmt.append('\n');
        }

    } // createColumnClause

    /**
     * *************************************************************************
     * Generates the section of COLUMN definition clauses based on the
     * MetaData definition provided.
     * @param stmt Pre-constructed SQL stmt buffer the column clause is
     *             appended to
     * @param mdTable MetaData info for the table being created. The
     *                sub-tree contains the information on the columns.
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    public void generateColumnDefs(StringBuffer stmt, MetaData mdTable)
            throws MalformedMetaDataException {

        // The first column is indented with two blanks, and each later column starts with ", ".
        // Children that are not COLUMN, or have no type, are skipped.
        String comma = kBlanks;

        MetaData mdChild = mdTable.getFirstChild();
        while (mdChild != null) {
            String cType = ((AgoMetaData) mdChild).getType();
            if ((cType != null) && (cType.equals("COLUMN"))) {
                stmt.append(comma);
                createColumnClause(stmt, mdChild, true);
                comma = kCommaSpace;
            }
            mdChild = mdChild.getNextMetaData();
        }
        stmt.append('\n');

    } // generateColumnDefs

    /**
     * *************************************************************************
     * Generates a TABLE PRIMARY KEY definition clause based on the input
     * <code>MetaData</code>
     * @param stmt    Pre-constructed SQL stmt buffer the primary key clause is
     *                appended to
     * @param mdTable MetaData info for the table.
     *                The MetaData node is usually (but does not have to be)
     *                a TABLE definition.
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    public void generatePrimaryKeyClause(StringBuffer stmt, MetaData mdTable)
            throws MalformedMetaDataException {

        String cPKeyName;

        MetaData mdChild = mdTable.getFirstChild();
        while (mdChild != null) {
            String cType = ((AgoMetaData) mdChild).getType();
            if ((cType != null) && (cType.equals("PRIMARYKEY"))) {
                // A nameless key gets the table name plus "PKey", e.g. ORDERS gives ORDERSPKey; a
                // null table name gives nullPKey. The name is written into the caller's metadata,
                // so this call changes its input, and used as the metadata gives it back.
                if ((cPKeyName = mdChild.getNameProperty()) == null) {
                    cPKeyName = new StringBuffer(String.valueOf(mdTable.getNameProperty())).append("PKey").toString();
                    // Store the generated name back into the metadata
                    mdChild.setValue("Name", cPKeyName);
                    cPKeyName = mdChild.getNameProperty();
                }
                stmt.append("CONSTRAINT ");
                genIdentifierString(stmt, cPKeyName);
                stmt.append(" PRIMARY KEY ( ");

                // get the columns in the Key
                Object oRefVal = mdChild.getObjectValue("_Columns");
                if (oRefVal == null) {
                    throw new MalformedMetaDataException("No Columns specified for Primary Key Definition");
                }
                generateColumnList(stmt, oRefVal);
                stmt.append(" )\n");
                // Only the first PRIMARYKEY child is used.
                break;
            }
            mdChild = mdChild.getNextMetaData();
        }

    } // generatePrimaryKeyClause

    /**
     * *************************************************************************
     * Generates the section of PRIMARY KEY definition clause based on the
     * MetaData definition provided.
     * @param stmt Pre-constructed SQL stmt buffer the Primary Key clause is
     *             appended to
     * @param mdTable MetaData info for the table being created. The sub-tree
     *                contains the information on the columns.
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    public void generatePrimaryKeyDef(StringBuffer stmt, MetaData mdTable)
            throws MalformedMetaDataException {
        MetaData mdChild = mdTable.getFirstChild();
        while (mdChild != null) {
            String cType = ((AgoMetaData) mdChild).getType();
            if ((cType != null) && (cType.equals("PRIMARYKEY"))) {
                // The leading ", " separates this clause from the definitions before it; a table
                // with no PRIMARYKEY child gets nothing here.
                stmt.append(", ");
                generatePrimaryKeyClause(stmt, mdTable);
            }
            mdChild = mdChild.getNextMetaData();
        }

    } // generatePrimaryKeyDef

    /**
     * *************************************************************************
     * Generates a TABLE FOREIGN KEY definition clause based on the input
     * <code>MetaData</code>
     * @param stmt       Pre-constructed SQL stmt buffer the foreign key clause is
     *                   appended to
     * @param parent     Name used to build a default constraint name
     * @param primaryKey Primary key definition whose columns are used when the
     *                   foreign key lists none; may be null
     * @param foreignKey MetaData info for the foreign key
     * @param trailNewLine insert a trailing New Line
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    public void generateForeignKeyClause(StringBuffer stmt, String parent, MetaData primaryKey,
                                         MetaData foreignKey, boolean trailNewLine) throws MalformedMetaDataException {
        String cFKeyName;
        Object oRefVal;

        // The CONSTRAINT statement must have a name. If the invoker of this method has not supplied one,
        // use the table name with the suffix "FKey".
        if ((cFKeyName = foreignKey.getNameProperty()) == null) {
            // A nameless foreign key gets the parent name plus "FKey", e.g. ORDERS gives
            // ORDERSFKey. Like the primary key name, it is written back into the caller's
            // metadata.
            cFKeyName = new StringBuffer(String.valueOf(parent)).append("FKey").toString();
            // Store the generated name back into the metadata
            foreignKey.setValue("Name", cFKeyName);
            cFKeyName = foreignKey.getNameProperty();
        }
        stmt.append("CONSTRAINT ");
        genIdentifierString(stmt, cFKeyName);
        stmt.append(" FOREIGN KEY ( ");

        // Build a list of Columns involved in the Foreign Key
        if (((oRefVal = foreignKey.getObjectValue("_Columns")) == null) && (primaryKey == null)) {
            throw new MalformedMetaDataException("Bad Foreign Key Definition : No Primary Key Defined on Table");
        }
        if ((oRefVal == null) && ((oRefVal = primaryKey.getObjectValue("_Columns")) == null)) {
            throw new MalformedMetaDataException("Bad Foreign Key Definition : No Columns specified in Primary Key");
        }
        generateColumnList(stmt, oRefVal);

        // Referenced Table this key reference
        if ((oRefVal = foreignKey.getStringValue("_RefTable", null)) == null) {
            throw new MalformedMetaDataException("Bad Foreign Key Definition : No Referenced Table specified");
        }
        String tmp = (String) oRefVal;
        stmt.append(" )\n    REFERENCES ");
        genIdentifierString(stmt, tmp);

        // add Referred columns
        if ((oRefVal = foreignKey.getObjectValue("_RefCols")) == null) {
            throw new MalformedMetaDataException("Bad Foreign Key Definition : No Referenced Table columns specified");
        }
        stmt.append(" ( ");
        generateColumnList(stmt, oRefVal);
        stmt.append(" )");

        // Set the DeleteRule
        if ((tmp = foreignKey.getStringValue("_DeleteRule", null)) != null) {
            // compareTo == 0 is an exact, case-sensitive match. Delete rules accept Restrict,
            // Cascade and SetNull. A missing rule adds no clause; any other value throws.
            if (tmp.compareTo("Restrict") == 0) {
                stmt.append(" ON DELETE RESTRICT ");
            } else if (tmp.compareTo("Cascade") == 0) {
                stmt.append(" ON DELETE CASCADE ");
            } else if (tmp.compareTo("SetNull") == 0) {
                stmt.append(" ON DELETE SET NULL ");
            } else {
                throw new MalformedMetaDataException("Bad Delete Rule Definition or Rule not supported");
            }
        }

        // Set the UpdateRule
        if ((tmp = foreignKey.getStringValue("_UpdateRule", null)) != null) {
            // Restrict is the only accepted update rule; a missing rule adds no clause.
            if (tmp.compareTo("Restrict") == 0) {
                stmt.append(" ON UPDATE RESTRICT ");
            } else {
                throw new MalformedMetaDataException("Bad Update Rule Definition or Rule not supported");
            }
        }
        if (trailNewLine) {
            stmt.append('\n');
        }
    } // generateForeignKeyClause

    /**
     * *************************************************************************
     * Generates the section of FOREIGN KEY definition clauses based on the
     * MetaData definition provided. The MetaData may have none or many.
     * @param stmt    Pre-constructed SQL stmt buffer the foreign key clause is
     *                appended to
     * @param mdTable MetaData info for the table being created. The sub-tree
     *                contains the information on the columns.
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    public void generateForeignKeyDefs(StringBuffer stmt, MetaData mdTable)
            throws MalformedMetaDataException {
        // find the primary key def if any
        MetaData primaryKey = mdTable.getFirstChild();
        // primaryKey stays null when the table has none; it is passed on as null and only matters
        // for foreign keys without their own columns.
        while (primaryKey != null) {
            String cType = ((AgoMetaData) primaryKey).getType();
            if ((cType != null) && (cType.equals("PRIMARYKEY"))) {
                break;
            }
            primaryKey = primaryKey.getNextMetaData();
        }

        // This name is used only to build default constraint names; the second and further
        // foreign keys add their number to it, so that nameless keys get distinct names.
        String tabName = mdTable.getNameProperty();
        int nKeys = 0;
        MetaData mdChild = mdTable.getFirstChild();
        while (mdChild != null) {
            String cType = ((AgoMetaData) mdChild).getType();
            if ((cType != null) && (cType.equals("FOREIGNKEY"))) {
                stmt.append(", ");
                generateForeignKeyClause(stmt, ++nKeys == 1 ? tabName : tabName + nKeys, primaryKey, mdChild, true);

            }
            mdChild = mdChild.getNextMetaData();
        }

    } // generateForeignKeyDefs

    /**
     * *************************************************************************
     * Generates an ALTER TABLE ... DROP COLUMN statement based on the input
     * table/column name.
     * @param tableName   The table name
     * @param columnName  Column for which the drop clause is being generated.
     * @return The ALTER TABLE ... DROP COLUMN statement.
     */

    public String generateDropColumnStmt(String tableName, String columnName) {
        StringBuffer stmt = new StringBuffer();
        stmt.append("ALTER TABLE ");
        genIdentifierString(stmt, tableName);
        stmt.append(" DROP COLUMN ");
        genIdentifierString(stmt, columnName);
        return (stmt.toString());

    } // generateDropColumnStmt

    /**
     * *************************************************************************
     * Generates an ALTER TABLE ... DROP CONSTRAINT statement based on the input
     * table/constraint name.
     * @param tableName      The table name
     * @param constraintName Foreign/Primary key name for which the DROP clause
     *                       is being generated
     * @return The ALTER TABLE ... DROP CONSTRAINT statement.
     */

    public String generateDropConstraintStmt(String tableName, String constraintName) {
        StringBuffer stmt = new StringBuffer();
        stmt.append("ALTER TABLE ");
        genIdentifierString(stmt, tableName);
        stmt.append(" DROP CONSTRAINT ");
        genIdentifierString(stmt, constraintName);
        return (stmt.toString());

    } // generateDropConstraintStmt

    /**
     * *************************************************************************
     * Generates an ALTER TABLE ... ADD COLUMN statement based on the input
     * <code>MetaData</code>
     * @param tableName   The table name
     * @param columnName  Column for which the add clause is being generated
     * @param mdColumn    MetaData info for the column. The MetaData node is
     *                    usually (but does not have to be) a COLUMN definition.
     * @return The ALTER TABLE ... ADD COLUMN statement.
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    public String generateAddColumnStmt(String tableName, String columnName, MetaData mdColumn)
            throws MalformedMetaDataException {
        StringBuffer stmt = new StringBuffer();
        stmt.append("ALTER TABLE ");
        genIdentifierString(stmt, tableName);
        stmt.append(" ADD COLUMN ");
        createColumnClause(stmt, mdColumn, false);
        return (stmt.toString());

    } // generateAddColumnStmt

    /**
     * *************************************************************************
     * Generates an ALTER TABLE ... ADD FOREIGN KEY statement based on the input
     * <code>MetaData</code>
     * @param parentName     Name used to build a default constraint name
     * @param tableName      The table name
     * @param primaryKeyData MetaData info for the primary key definition
     * @param foreignKeyData MetaData info for the foreign key definition
     * @return The ALTER TABLE ... ADD FOREIGN KEY statement.
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    String generateAddForeignKeyStmt(String parentName, String tableName, MetaData primaryKeyData,
                                     MetaData foreignKeyData) throws MalformedMetaDataException {
        StringBuffer stmt = new StringBuffer();

        stmt.append("ALTER TABLE ");
        genIdentifierString(stmt, tableName);
        stmt.append(" ADD ");
        generateForeignKeyClause(stmt, parentName, primaryKeyData, foreignKeyData, false);
        return (stmt.toString());

    } // generateAddForeignKeyStmt

    /**
     * *************************************************************************
     * Generates an ALTER TABLE ... ADD PRIMARY KEY statement based on the input
     * <code>MetaData</code>
     * @param tableName   The table name
     * @param tableData   MetaData info for the table. The MetaData node is
     *                    usually (but does not have to be) a TABLE definition
     *                    and includes the Primary Key definition.
     * @return The ALTER TABLE ... ADD PRIMARY KEY statement.
     * @exception MalformedMetaDataException Invalid Metadata definition
     */

    String generateAddPrimaryKeyStmt(String tableName, MetaData tableData)
            throws MalformedMetaDataException {
        StringBuffer stmt = new StringBuffer();

        stmt.append("ALTER TABLE ");
        genIdentifierString(stmt, tableName);
        stmt.append(" ADD ");
        generatePrimaryKeyClause(stmt, tableData);
        return (stmt.toString());

    } // generateAddPrimaryKeyStmt

    /**
     * Appends an identifier, quoted when identifier quoting is enabled
     */
    void genIdentifierString(StringBuffer stmt, String name) {
        // Quoting applies only when enabled and the name does not already start with a double
        // quote, so a pre-quoted name is not wrapped twice. With quoting on, an empty name throws
        // StringIndexOutOfBoundsException and a null name throws NullPointerException.
        if (m_quoteIdentifiers && name.charAt(0) != '"') {
            stmt.append('"');
            stmt.append(name);
            stmt.append('"');
        } else
            stmt.append(name);
    }


    private static void debugPrint(String msg) {
        System.out.println(msg);
    }


    /*
     ***************************************************
     * Test/Main Section
     ***************************************************
     */

    private static boolean g_verbose;
    private static boolean g_do;
    private static String g_createMeta;
    private static String g_alterMeta;
    private static String g_jdbcURL;
    private static String g_jdbcDriver;
    private static String g_dbname;
    private static String g_user;
    private static String g_pwd;


    static void usage() {
        debugPrint("\nHit As400 Driver for SilverStream SqlDDLGenerator ver. 0.1");
        debugPrint("======================================================");
        debugPrint("Usage :");
        debugPrint("\t-v               - verbose");
        debugPrint("\t-e               - actually execute the statements");
        debugPrint("\t-d <database>    - Database");
        debugPrint("\t-L <JDBC URL>    - JDBC Driver specific URL");
        debugPrint("\t-D <JDBC Driver> - JDBC Driver");
        debugPrint("\t-U <user>        - User");
        debugPrint("\t-P <password>    - Password");
        debugPrint("\t-a < file>        - MetaData file for ALTER generation");
        debugPrint("\t-c < file>        - MetaData file for CREATE generation");
        debugPrint("\t-?               - print this message");
        debugPrint("======================================================");
    }

    static void parseArgs(String[] args) {

        int nArgs = args.length;
        for (int i = 0; i < nArgs; i++) {
            // -v is tested outside the if-else chain, so it is never shadowed by the other
            // options.
            if (args[i].equals("-v")) {
                g_verbose = true;
                debugPrint("-v=verbose on");
            }
            if (args[i].equals("-e")) {
                g_do = true;
                debugPrint("-e=execute on");
            } else if (args[i].equals("-c")) {
                // Each valued option takes the next argument; a trailing option with no value
                // throws ArrayIndexOutOfBoundsException.
                i++;
                g_createMeta = args[i];
                debugPrint(new StringBuffer("-c=").append(g_createMeta).toString());
            } else if (args[i].equals("-a")) {
                i++;
                g_alterMeta = args[i];
                debugPrint(new StringBuffer("-a=").append(g_alterMeta).toString());
            } else if (args[i].equals("-d")) {
                i++;
                g_dbname = args[i];
                debugPrint(new StringBuffer("-d=").append(g_dbname).toString());
            } else if (args[i].equals("-L")) {
                i++;
                g_jdbcURL = args[i];
                debugPrint(new StringBuffer("-L=").append(g_jdbcURL).toString());
            } else if (args[i].equals("-D")) {
                i++;
                g_jdbcDriver = args[i];
                debugPrint(new StringBuffer("-D=").append(g_jdbcDriver).toString());
            } else if (args[i].equals("-U")) {
                i++;
                g_user = args[i];
                debugPrint(new StringBuffer("-U=").append(g_user).toString());
            } else if (args[i].equals("-P")) {
                i++;
                g_pwd = args[i];
                // The password is masked in the echo.
                debugPrint("-P=********");
            } else if (args[i].equals("-?")) {
                usage();
                System.exit(0);
            }

        }

        // Checked once all arguments are read, so -e may come before -d or -L. Example: -d SALES
        // -e gives the URL jdbc:odbc:SALES.
        if (g_do) {
            if (g_jdbcURL == null) {
                if (g_dbname == null) {
                    debugPrint("** Must specify Database name or JDBC specific connection URL");
                    usage();
                    System.exit(1);
                } else {
                    g_jdbcURL = new StringBuffer("jdbc:odbc:").append(g_dbname).toString();
                }
            }
        }
    }

    /**
     * Returns the update count of the executed statement.
     */
    static int execute(Connection conn, String stmt) throws SQLException {
        Statement st = conn.createStatement();
        return (st.executeUpdate(stmt));
    }

    public static void main(String[] args) {

        Connection conn = null;

        parseArgs(args);

        try {
            if (g_do) {
                // A driver class is loaded only when executing. With -e but no -D, the null class
                // name throws, and the catch below prints it.
                Class.forName(g_jdbcDriver).newInstance();
                conn = DriverManager.getConnection(g_jdbcURL, g_user, g_pwd);
            }

            SqlDDLGenerator gen = new SqlDDLGenerator();

            // create
            if (g_createMeta != null) {
                String outSql;

                // The file may hold a DATABASE, whose TABLE children are each processed, or a
                // single TABLE.
                MetaData mdTmp = MetaDataParser.fromFile(g_createMeta);
                String cType = ((AgoMetaData) mdTmp).getType();
                if (cType.equals("DATABASE")) {
                    MetaData metaChild = mdTmp.getFirstChild();
                    while (metaChild != null) {
                        debugPrint(new StringBuffer("*** META : ").append(metaChild.getNameProperty()).toString());
                        if (((AgoMetaData) metaChild).getType().equals("TABLE")) {
                            // No connection is passed, so the create statement is executed here
                            // rather than inside the generator.
                            outSql = gen.generateCreateStmt(metaChild, null);
                            if (g_verbose) debugPrint(outSql);
                            if (g_do) execute(conn, outSql);
                        }
                        metaChild = metaChild.getNextMetaData();
                    }
                } else if (cType.equals("TABLE")) {
                    outSql = gen.generateCreateStmt(mdTmp, null);
                    if (g_verbose) debugPrint(outSql);
                    if (g_do) execute(conn, outSql);
                } else {
                    debugPrint("** BAD MetaData submitted for CREATION");
                }
            }

            if (g_alterMeta != null) {
                MetaData mdTmp = MetaDataParser.fromFile(g_alterMeta);
                String cType = ((AgoMetaData) mdTmp).getType();
                if (cType.equals("DATABASE")) {
                    MetaData metaChild = mdTmp.getFirstChild();
                    while (metaChild != null) {
                        if (((AgoMetaData) metaChild).getType().equals("TABLE")) {
                            // Alter statements are executed inside generateAlterStmts when -e is
                            // set; the returned array and the error messages are discarded.
                            gen.generateAlterStmts(metaChild, null, conn);
                        }
                        metaChild = metaChild.getNextMetaData();
                    }
                } else if (cType.equals("TABLE")) {
                    gen.generateAlterStmts(mdTmp, null, conn);
                } else {
                    debugPrint("** BAD MetaData submitted for ALTERATION");
                }
            }

        } catch (Exception ie) {
            debugPrint(new StringBuffer("** Exception - ").append(ie.toString()).toString());
        }
    }
}
