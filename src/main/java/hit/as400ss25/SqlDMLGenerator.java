package hit.as400ss25;

import com.sssw.db.api.AgiSqlDMLGenerator;
import com.sssw.rt.util.AgoMetaData;
import com.sssw.rt.util.MetaData;

import java.sql.Connection;
import java.util.Arrays;

/**
 * Builds INSERT statements and outer-join FROM fragments for the AS/400 driver. Auto-increment and
 * user-name statements are not produced here; those methods return null.
 */
public class SqlDMLGenerator implements AgiSqlDMLGenerator {

    private static final String kNull = "";

    private static final String kCommaSpace = ", ";
    private static final String kSpace = " ";
    private static final String kLeftOuterJoin = " LEFT OUTER JOIN ";
    private static final String kOn = " ON ";
    private static final String kEq = " = ";

    private static final int INDEPENDENTOUTER = 1;
    private static final int NESTEDOUTER = 2;

    /**
     * Set only from the "QuoteIdentifiers" driver option. When false, names are emitted exactly as
     * given.
     */
    private boolean m_quoteIdentifiers;

    /**
     * This helps generating identifiers (table name and column names).
     * For example the table names.
     */
    void genIdentifierString( StringBuffer stmtBuff, String ident ) {
        // An identifier that already starts with a double quote is passed through unchanged, so it
        // is not quoted twice. With quoting on, an empty identifier throws
        // StringIndexOutOfBoundsException.
        if( m_quoteIdentifiers && (ident.charAt(0) != '"') ) {
            stmtBuff.append('"');
            stmtBuff.append(ident);
            stmtBuff.append('"');
        } else {
            stmtBuff.append(ident);
        }
    }

    public String generateInsertStmt(String[] colNames, String[] insVals, MetaData tableMetaData) {
        StringBuffer stmt = new StringBuffer();
        stmt.append("INSERT INTO ");
        genIdentifierString(stmt, tableMetaData.getUnnormalizedNameProperty());
        stmt.append('(');
        // colNames and insVals must each hold at least one entry, or
        // ArrayIndexOutOfBoundsException is thrown.
        genIdentifierString(stmt, colNames[0]);
        for( int i=1; i<colNames.length; i++ ) {
            stmt.append(kCommaSpace);
            genIdentifierString(stmt, colNames[i]);
        }
        stmt.append(") VALUES (");
        // Values are appended verbatim, so each must already be an SQL literal or expression, such
        // as 'abc' with its quotes.
        stmt.append(insVals[0]);
        for( int i=1; i<insVals.length; i++ ) {
            stmt.append(kCommaSpace);
            stmt.append(insVals[i]);
        }
        stmt.append(')');
        return stmt.toString();
    }

    public String generateAutoIncrStmt(MetaData tableMetaData, String colName, Connection conn) {
        return null;
    }

    public String generateAutoIncrQueryStmt(String tableName, String autoincrColName) {
        return null;
    }

    public void setDMLGeneratorOptions(MetaData driverOptionsMetaData) {
        if( driverOptionsMetaData != null ) {
            m_quoteIdentifiers = driverOptionsMetaData.getBooleanValue("QuoteIdentifiers", false);
        }
    }

    public String generateUserNameStmt(String userName) {  return null; }

    /**
     * This method appends the table's alias (or the table name when the alias
     * is a single space) to the list of tables.
     */
    String[] addOuterTable (String tableName, String tableAlias, String[] outerTables) {
        // Returns a new array one longer than outerTables, with the alias (or table name) last.
        // Duplicates are kept, so N join entries yield 2N names.
        String[] tmpOuterTables = null;;
        // allocate memory for 1 more table.
        if( outerTables == null ) {
            tmpOuterTables = new String[1];
        } else {
            tmpOuterTables = new String[outerTables.length + 1];
            System.arraycopy(outerTables, 0, tmpOuterTables, 0, outerTables.length);
        }
        outerTables = tmpOuterTables;
        String tmp = null;
        // A single-space alias means the table has no alias.
        if (tableAlias.equals(kSpace)) {
            tmp = tableName;
        } else {
            tmp = tableAlias;
        }

        outerTables[outerTables.length - 1] = tmp;
        return outerTables;
    }

    /**
     * This method will generate ODBC outer join syntax.
     */
    public MetaData generateODBCOuterJoinMeta(MetaData metaData) {
        String resultSQL = kNull;;
        int currentType = 0;
        MetaData outerJoinMeta = null;
        boolean first = true;
        String leftTable = kNull;
        String leftAlias = kNull;
        String leftColumn = kNull;
        String rightTable = kNull;
        String rightAlias = kNull;
        String rightColumn = kNull;
        String[] outerTables = null;

        MetaData childmeta = metaData.getFirstChild();
        while (childmeta != null) {
            leftTable = childmeta.getStringValue("LeftTable");
            leftAlias = childmeta.getStringValue("LeftAlias");
            leftColumn = childmeta.getStringValue("LeftColumn");
            rightTable = childmeta.getStringValue("RightTable");
            rightAlias = childmeta.getStringValue("RightAlias");
            rightColumn = childmeta.getStringValue("RightColumn");

            // put the left and right tables into the list
            outerTables = addOuterTable(leftTable, leftAlias, outerTables);
            outerTables = addOuterTable(rightTable, rightAlias, outerTables);

            // An entry whose left alias (or table) is already among the tables of the entries
            // before it extends the previous join; otherwise a new comma-separated join starts. For
            // example, (A a, x to B b, y) then (B b, z to C c, w) gives "A a LEFT OUTER JOIN B b ON
            // x = y LEFT OUTER JOIN C c ON z = w".
            if (first) {
                currentType = INDEPENDENTOUTER;
                first = false;
            } else if (Arrays.asList(outerTables).subList(0, outerTables.length - 2).contains(outerTables[outerTables.length - 2])) {
                //nested
                currentType = NESTEDOUTER;
            } else {
                currentType = INDEPENDENTOUTER;
                resultSQL = resultSQL + kCommaSpace;
            }

            switch (currentType) {
                case INDEPENDENTOUTER :   //independent outer join
                    // LeftTable LeftAlias LEFT OUTER JOIN RightTable RightAlias
                    // ON LeftColumn = RightColumn
                    resultSQL = resultSQL + leftTable + kSpace + leftAlias;
                    resultSQL = resultSQL + kLeftOuterJoin + rightTable + kSpace + rightAlias + kOn + leftColumn + kEq + rightColumn;
                    break;

                case NESTEDOUTER :   //nested outer join
                    //   LEFT OUTER JOIN RightTable RightAlias
                    //    ON LeftColumn = RightColumn
                    resultSQL = resultSQL + kLeftOuterJoin + rightTable + kSpace + rightAlias + kOn + leftColumn + kEq + rightColumn;
                    break;
                default:
                    break;
            }

            childmeta = childmeta.getNextMetaData();
        }

        // Make MetaData
        outerJoinMeta = new MetaData();
        ((AgoMetaData)outerJoinMeta).setType("OUTERJOIN");

        // With no child entries, the FROM syntax is empty and OuterTables is null.
        outerJoinMeta.setProperty("FromOuterSyntax", resultSQL);
        // All join conditions are in the FROM clause, so the WHERE fragment stays empty.
        outerJoinMeta.setProperty("WhereOuterSyntax", "");
        outerJoinMeta.setProperty("OuterTables", outerTables);
        return outerJoinMeta;
    }

    public MetaData generateNativeOuterJoinMeta(MetaData metaData) {
        return generateODBCOuterJoinMeta(metaData);
    }
}
