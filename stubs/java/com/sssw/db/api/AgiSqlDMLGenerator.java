/*
 * Stand-in for the SilverStream API: the DML generator interface that a database driver's SQL
 * generator implements for the application server. Only the members that are called through it
 * are declared.
 */
package com.sssw.db.api;

import com.sssw.rt.util.MetaData;

public interface AgiSqlDMLGenerator {

    /** Returns the INSERT statement for the named columns of a table, with the values as given. */
    String generateInsertStmt(String[] colNames, String[] insVals, MetaData tableMetaData);
}
