package hit.as400sql;

import hit.as400.As400Driver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Database metadata of an As400Connection. The catalog result sets come from the server's catalog
 * requests (E006) through GeneratedKeysSource, with the columns the JDBC interface names for each
 * method in its order. A null schema pattern means the default library (the first of the
 * libraries property, or the user) unless list_all_libraries is set, then all libraries. Null table
 * and column patterns mean all. getBestRowIdentifier asks for unique identifiers only (1) when
 * nullable columns are not wanted, else for any (4).
 * getCatalogs and getTableTypes are built by the driver. What the driver has no request for
 * throws SQLFeatureNotSupportedException.
 */
public class As400DatabaseMetaData implements DatabaseMetaData
{
	private As400Connection connection;
	private As400Driver driver;

	public As400DatabaseMetaData(As400Connection connection, As400Driver driver)
	{
		this.connection = connection;
		this.driver = driver;
	}

	// *** helpers ***
	private String schema(String schemaPattern)
	{
		return (schemaPattern == null && !connection.listAllLibraries) ? connection.defaultSchema : schemaPattern;
	}

	private static String all(String pattern)
	{
		return pattern == null ? "%" : pattern;
	}

	/**
	 * A result set of one VARCHAR column built in the driver, one row per value.
	 */
	private ResultSet driverResultSet(String column, String[] values) throws SQLException
	{
		int width = 1;
		for (int i = 0; i < values.length; i++)
			width = Math.max(width, values[i].length());
		RowBuffer rows = new RowBuffer(1);
		rows.addColumn(449, width + 2, 0, width, 37, column.length(), 37, column);
		for (int i = 0; i < values.length; i++)
		{
			rows.nextRow();
			rows.setVarString(0, values[i]);
		}
		try
		{
			return new AS400ResultSet(new GeneratedKeysSource(connection),
				new As400ResultSetMetaData(new As400InputStream(rows.getBuffer())), rows.getRowCount(), rows.toByteArray(), true);
		}
		catch (IOException e)
		{
			throw new As400SqlException(e);
		}
	}

	private static SQLException notSupported(String method)
	{
		return new SQLFeatureNotSupportedException("DatabaseMetaData." + method + " is not supported");
	}

	// *** product and driver ***
	public String getURL() throws SQLException { return connection.getConnectionInfo().getURL(); }
	public String getUserName() throws SQLException { return connection.user; }
	public Connection getConnection() throws SQLException { return connection; }
	public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
	public String getDatabaseProductName() throws SQLException { return "DB2 for OS/400"; }
	// the server function level and its version and release, as the login reported them
	public String getDatabaseProductVersion() throws SQLException { return connection.serverFunctionLevel == null ? null : connection.serverFunctionLevel.trim(); }
	public int getDatabaseMajorVersion() throws SQLException { return connection.serverVersion; }
	public int getDatabaseMinorVersion() throws SQLException { return connection.serverRelease; }
	public String getDriverName() throws SQLException { return driver.getClass().getName(); }
	public String getDriverVersion() throws SQLException { return driver.getMajorVersion() + "." + driver.getMinorVersion(); }
	public int getDriverMajorVersion() { return driver.getMajorVersion(); }
	public int getDriverMinorVersion() { return driver.getMinorVersion(); }
	public int getJDBCMajorVersion() throws SQLException { return 4; }
	public int getJDBCMinorVersion() throws SQLException { return 0; }
	public int getSQLStateType() throws SQLException { return sqlStateSQL; }

	// *** terms, names and functions ***
	public String getIdentifierQuoteString() throws SQLException { return "\""; }
	public String getSQLKeywords() throws SQLException { return ""; }
	// the {fn ...} escapes that nativeSQL translates (As400Util)
	public String getNumericFunctions() throws SQLException { return "ABS,ATAN2,LOG,LOG10,PI"; }
	public String getStringFunctions() throws SQLException { return "INSERT,LEFT,LTRIM,RIGHT,RTRIM,UCASE"; }
	public String getSystemFunctions() throws SQLException { return "USER"; }
	public String getTimeDateFunctions() throws SQLException { return "CURDATE,CURTIME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,NOW,QUARTER,WEEK"; }
	public String getSearchStringEscape() throws SQLException { return "\\"; }
	public String getExtraNameCharacters() throws SQLException { return "$#@"; }
	public String getSchemaTerm() throws SQLException { return "library"; }
	public String getProcedureTerm() throws SQLException { return "procedure"; }
	public String getCatalogTerm() throws SQLException { return "database"; }
	public boolean isCatalogAtStart() throws SQLException { return true; }
	public String getCatalogSeparator() throws SQLException { return "."; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseIdentifiers() throws SQLException { return true; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }

	// *** capabilities ***
	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean allTablesAreSelectable() throws SQLException { return false; }
	public boolean nullsAreSortedHigh() throws SQLException { return true; }
	public boolean nullsAreSortedLow() throws SQLException { return false; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public boolean usesLocalFiles() throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return true; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return true; }
	public boolean supportsColumnAliasing() throws SQLException { return true; }
	public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
	// nativeSQL translates no {fn CONVERT}
	public boolean supportsConvert() throws SQLException { return false; }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
	public boolean supportsOrderByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupBy() throws SQLException { return true; }
	public boolean supportsGroupByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
	public boolean supportsLikeEscapeClause() throws SQLException { return true; }
	public boolean supportsMultipleResultSets() throws SQLException { return true; }
	public boolean supportsMultipleTransactions() throws SQLException { return true; }
	public boolean supportsNonNullableColumns() throws SQLException { return true; }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	public boolean supportsOuterJoins() throws SQLException { return true; }
	public boolean supportsFullOuterJoins() throws SQLException { return false; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
	// with use_unqualified_tablename the tables are found through the library list, not by schema
	public boolean supportsSchemasInDataManipulation() throws SQLException { return !connection.useUnqualifiedTableName; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return !connection.useUnqualifiedTableName; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return !connection.useUnqualifiedTableName; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return !connection.useUnqualifiedTableName; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return !connection.useUnqualifiedTableName; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	// updatable result sets update and delete WHERE CURRENT OF their cursor
	public boolean supportsPositionedDelete() throws SQLException { return true; }
	public boolean supportsPositionedUpdate() throws SQLException { return true; }
	public boolean supportsSelectForUpdate() throws SQLException { return true; }
	public boolean supportsStoredProcedures() throws SQLException { return true; }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
	public boolean supportsSubqueriesInExists() throws SQLException { return true; }
	public boolean supportsSubqueriesInIns() throws SQLException { return true; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
	public boolean supportsUnion() throws SQLException { return true; }
	public boolean supportsUnionAll() throws SQLException { return true; }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return connection.getHoldability() == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	public boolean supportsBatchUpdates() throws SQLException { return true; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	public boolean locatorsUpdateCopy() throws SQLException { return true; }
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

	// *** limits (0: none known); 1024 cursors per connection ***
	public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	public int getMaxCharLiteralLength() throws SQLException { return 0; }
	public int getMaxColumnNameLength() throws SQLException { return 0; }
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 0; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 0; }
	public int getMaxProcedureNameLength() throws SQLException { return 0; }
	public int getMaxCatalogNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	public int getMaxStatementLength() throws SQLException { return 0; }
	public int getMaxStatements() throws SQLException { return 1024; }
	public int getMaxTableNameLength() throws SQLException { return 0; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 0; }

	// *** transactions (the isolation levels DatabaseConnection maps, savepoints and holdability from V5R2) ***
	public boolean supportsTransactions() throws SQLException { return true; }
	public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_READ_COMMITTED; }
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		try
		{
			return DatabaseConnection.toIsolationCode(level) > 0;
		}
		catch (SQLException e)
		{
			return false;
		}
	}
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return true; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	public boolean supportsSavepoints() throws SQLException { return connection.v5r2Supported; }
	public boolean supportsGetGeneratedKeys() throws SQLException { return connection.v5r2Supported; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	public boolean supportsResultSetHoldability(int holdability) throws SQLException
	{
		return connection.v5r2Supported
			&& (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}
	public int getResultSetHoldability() throws SQLException { return connection.getHoldability(); }

	// *** result sets (any scrollable type becomes TYPE_SCROLL_SENSITIVE) ***
	public boolean supportsResultSetType(int type) throws SQLException
	{
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		return supportsResultSetType(type)
			&& (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
	}
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean updatesAreDetected(int type) throws SQLException { return false; }
	public boolean deletesAreDetected(int type) throws SQLException { return false; }
	public boolean insertsAreDetected(int type) throws SQLException { return false; }

	// *** catalog ***
	/**
	 * One row: catalog_qualifier if set, else the relational database name the server reported at
	 * login.
	 */
	public ResultSet getCatalogs() throws SQLException
	{
		String name = connection.catalogQualifier.length() > 0 ? connection.catalogQualifier
			: connection.relDbName == null ? "" : connection.relDbName.trim();
		return driverResultSet("TABLE_CAT", new String[] { name });
	}

	/**
	 * The types getTables can filter on.
	 */
	public ResultSet getTableTypes() throws SQLException
	{
		return driverResultSet("TABLE_TYPE", new String[] { "SYSTEM TABLE", "TABLE", "VIEW" });
	}

	public ResultSet getSchemas() throws SQLException
	{
		return new GeneratedKeysSource(connection).getSchemas();
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		// the schema request is always sent for all libraries
		if (schemaPattern != null && !schemaPattern.equals("%"))
			throw notSupported("getSchemas(catalog, schemaPattern)");
		return getSchemas();
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
	{
		return new GeneratedKeysSource(connection).getTables(schema(schemaPattern), all(tableNamePattern), types);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		return new GeneratedKeysSource(connection).getColumns(schema(schemaPattern), all(tableNamePattern), all(columnNamePattern));
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		return new GeneratedKeysSource(connection).getPrimaryKeys(schema(schema), table);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
	{
		return new GeneratedKeysSource(connection).getIndexInfo(schema(schema), table, unique);
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
	{
		return new GeneratedKeysSource(connection).getBestRowIdentifier(schema(schema), table, !nullable);
	}

	// no catalog request for these
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { throw notSupported("getProcedures"); }
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getProcedureColumns"); }
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw notSupported("getColumnPrivileges"); }
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getTablePrivileges"); }
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw notSupported("getVersionColumns"); }
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw notSupported("getImportedKeys"); }
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw notSupported("getExportedKeys"); }
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw notSupported("getCrossReference"); }
	public ResultSet getTypeInfo() throws SQLException { throw notSupported("getTypeInfo"); }
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw notSupported("getUDTs"); }
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw notSupported("getSuperTypes"); }
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getSuperTables"); }
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw notSupported("getAttributes"); }
	public ResultSet getClientInfoProperties() throws SQLException { throw notSupported("getClientInfoProperties"); }
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw notSupported("getFunctions"); }
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getFunctionColumns"); }
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getPseudoColumns"); }

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
