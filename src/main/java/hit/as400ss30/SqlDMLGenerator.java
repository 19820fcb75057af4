/*
 * Builds SQL text for inserts, updates and outer-join FROM clauses from field names, parameter
 * placeholders and MetaData that describes the table or join. Table and field names go through
 * genIdentifierString, which wraps them in double quotes once setDMLGeneratorOptions has turned
 * QuoteIdentifiers on; parameter names and join columns are copied as given. That flag is the only
 * state, so options should be set before statements are generated. The outer-join methods walk the
 * join children of a MetaData node and return a new OUTERJOIN node, while the auto-increment and
 * user-name methods return null.
 */
package hit.as400ss30;

import com.sssw.db.api.AgiSqlDMLGenerator;
import com.sssw.rt.util.MetaData;

import java.sql.Connection;
import java.util.Arrays;

public class SqlDMLGenerator implements AgiSqlDMLGenerator {
    private static final String kNull = "";
    private static final String kCommaSpace = ", ";
    private static final String kSpace = " ";
    private static final String kLeftOuterJoin = " LEFT OUTER JOIN ";
    private static final String kOn = " ON ";
    private static final String kEq = " = ";
    
    /**
     * Kinds of join step: INDEPENDENTOUTER writes the left table, its alias and the join, while
     * NESTEDOUTER appends only another LEFT OUTER JOIN to the text already built.
     */
    private static final int INDEPENDENTOUTER = 1;
    private static final int NESTEDOUTER = 2;
    
    /**
     * False until setDMLGeneratorOptions reads QuoteIdentifiers as true; genIdentifierString reads
     * it for every table and field name.
     */
    private boolean m_quoteIdentifiers;
    
    public SqlDMLGenerator() {
    }
    
    public String generateAutoIncrQueryStmt(String qualifiedTableName, String fieldName) {
        return null;
    }
    
    public String generateAutoIncrStmt(MetaData idInfo, String targetProp, Connection con) {
        return null;
    }
	
    /**
     * fieldNames and paramNames must each hold at least one element, since index 0 is read
     * directly, and their lengths are not checked against each other. Example: table T, fields {A,
     * B} and params {?, ?} give INSERT INTO T(A, B) VALUES (?, ?), or INSERT INTO "T"("A", "B")
     * VALUES (?, ?) with quoting on.
     */
    public String generateInsertStmt(String[] fieldNames, String[] paramNames, MetaData map) {
        StringBuffer insertStmt = new StringBuffer();
        insertStmt.append("INSERT INTO ");
        genIdentifierString(insertStmt, map.getUnnormalizedNameProperty());
        insertStmt.append('(');
        genIdentifierString(insertStmt, fieldNames[0]);
        for (int i = 1; i < fieldNames.length; i++) {
        	insertStmt.append(", ");
            genIdentifierString(insertStmt, fieldNames[i]);
        }
        insertStmt.append(") VALUES (");
        insertStmt.append(paramNames[0]);
        for (int n = 1; n < paramNames.length; n++) {
        	insertStmt.append(", ");
            insertStmt.append(paramNames[n]);
        }
        insertStmt.append(')');
        return insertStmt.toString();
    }
    
    public MetaData generateNativeOuterJoinMeta(MetaData omd) {
        // Both outer-join methods produce the same text.
        return generateODBCOuterJoinMeta(omd);
    }
    
    /**
     * Walks the children in order. A child whose left alias (or table) is already among the tables
     * of the children before it is chained onto the previous join. Any other child starts a new
     * join after ", ". WhereOuterSyntax is always empty.
     */
    public MetaData generateODBCOuterJoinMeta(MetaData omd) {
    	String fromOuterSyntax = "";
    	String whereOuterSyntax = "";
    	String outerTables[] = null;

    	boolean first = true;
    	
    	MetaData curChild = omd.getFirstChild();
    	while (curChild != null) {
    		String leftTable = curChild.getStringValue("LeftTable");
    		String leftAlias = curChild.getStringValue("LeftAlias");
    		String leftColumn = curChild.getStringValue("LeftColumn");
    		String rightTable = curChild.getStringValue("RightTable");
    		String rightAlias = curChild.getStringValue("RightAlias");
    		String rightColumn = curChild.getStringValue("RightColumn");

            // Each child adds two entries, left then right, each being the alias or, when the
            // alias is a single space, the table; names repeat when children share them. After
            // this call the current left entry sits at length-2, and earlier children fill every
            // slot before it.
            outerTables = addOuterTable(rightTable, rightAlias, addOuterTable(leftTable, leftAlias, outerTables));
            
    		int curRel;
    		if (first) {
    			curRel = INDEPENDENTOUTER;
    			first = false;
    		}
    		else {    			
        		// Example: children (A a, B b) then (a, C c) make outerTables [a, b, a, c]; entry
        		// 2 is a, which is found among [a, b], so the text reads A a LEFT OUTER JOIN B b
        		// ON ... LEFT OUTER JOIN C c ON ...
        		if (Arrays.asList(outerTables).subList(0, outerTables.length - 2).contains(outerTables[outerTables.length - 2])) {
        			curRel = NESTEDOUTER;
        		}
        		else {
        			curRel = INDEPENDENTOUTER;
        			fromOuterSyntax += ", ";
        		}
    		}
    		
			switch (curRel) {
			case NESTEDOUTER:
				fromOuterSyntax += " LEFT OUTER JOIN " + rightTable + " " + rightAlias + " ON " +
					leftColumn + " = " + rightColumn;
				break;
				
			case INDEPENDENTOUTER:
				fromOuterSyntax += leftTable + " " + leftAlias + " LEFT OUTER JOIN " + rightTable + " " + rightAlias + " ON " +
					leftColumn + " = " + rightColumn;
				break;
			}
    	
    		curChild = curChild.getNextMetaData();
    	}
    	
    	// With no children the text stays empty and OuterTables stays null.
    	MetaData jmd = new MetaData();
    	jmd.setType("OUTERJOIN");
        jmd.setProperty("FromOuterSyntax", fromOuterSyntax);
        jmd.setProperty("WhereOuterSyntax", whereOuterSyntax);
        jmd.setProperty("OuterTables", outerTables);
        return jmd;
    }
    
    String[] addOuterTable(String curTable, String curAlias, String[] outerTables) {
		String[] otmp;
		if (outerTables == null) {
			otmp = new String[1];
		}
		else {
			// Grows the array by one on each call, copying the old entries, so entries keep the
			// order of the calls.
			otmp = new String[outerTables.length+1];
			System.arraycopy(outerTables, 0, otmp, 0, outerTables.length);
		}
		outerTables = otmp;
    	
		// A single space marks a missing alias; curAlias must be non-null because equals is called
		// on it.
		if (!curAlias.equals(kSpace)) {
    		outerTables[outerTables.length-1] = curAlias;
    	}
    	else {
    		outerTables[outerTables.length-1] = curTable;
    	}
		
		return outerTables;
    }
        
    public String generateUpdateStmt(String[] fieldNames, String[] paramNames, MetaData map, String whereClause) {
        StringBuffer updateStmt = new StringBuffer();
        // The first field gets a leading space and each later field gets a comma and space, giving
        // for example UPDATE T SET A = ?, B = ?; an empty fieldNames leaves just UPDATE T SET.
        String del = kSpace;
        updateStmt.append("UPDATE ");
        genIdentifierString(updateStmt, map.getUnnormalizedNameProperty());

        updateStmt.append(" SET");
        for (int i = 0; i < fieldNames.length; i++) {
        	updateStmt.append(del);
            genIdentifierString(updateStmt, fieldNames[i]);
            // paramNames must be at least as long as fieldNames.
            updateStmt.append(kEq);
            updateStmt.append(paramNames[i]);
        	del = kCommaSpace;
        }
        // With a null whereClause no WHERE is written and the statement applies to every row;
        // otherwise the clause text is appended as given.
        if (whereClause != null) {
	        updateStmt.append(" WHERE ");
	        updateStmt.append(whereClause);
        }
        return updateStmt.toString();
    }
    
    public String generateUserNameStmt(String qualifiedTableName) {
        return null;
    }
    
    void genIdentifierString(StringBuffer sb, String identifier) {
    	// An identifier that already starts with a double quote is left alone, so pre-quoted names
    	// are not quoted twice. With quoting on, an empty identifier throws
    	// StringIndexOutOfBoundsException from charAt(0).
    	if (m_quoteIdentifiers && identifier.charAt(0) != '"') {
    		sb.append('\"');
    		sb.append(identifier);
    		sb.append('\"');
    	}
    	else {
    		sb.append(identifier);
    	}
    }
    
    public void setDMLGeneratorOptions(MetaData options) {
    	// A null options object keeps the current setting; a missing QuoteIdentifiers value turns
    	// quoting off.
    	if (options != null)
    		m_quoteIdentifiers = options.getBooleanValue("QuoteIdentifiers", false);
    }
}
