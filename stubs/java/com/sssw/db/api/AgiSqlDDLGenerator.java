/*
 * Stand-in for the SilverStream API: the DDL generator interface that a database driver's SQL
 * generator implements for the application server. Only the members that are called through it
 * are declared.
 */
package com.sssw.db.api;

import com.sssw.rt.util.MalformedMetaDataException;
import com.sssw.rt.util.MetaData;

import java.sql.Connection;

public interface AgiSqlDDLGenerator {

    /** Returns the CREATE TABLE statement for a TABLE node. */
    String generateCreateStmt(MetaData mdInfo, Connection conn) throws MalformedMetaDataException;
}
