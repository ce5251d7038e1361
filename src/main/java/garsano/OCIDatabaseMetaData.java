package garsano;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

import mvx.runtime.FNDMessage;

/**
 * Database meta data of an OCIConnection. The native library mvxoci gives
 * no catalog information; the methods it cannot answer throw an
 * SQLException (the driver version numbers, which cannot throw, are 0).
 */
public class OCIDatabaseMetaData implements DatabaseMetaData {

    // the connection described
    private OCIConnection con;

    public OCIDatabaseMetaData(OCIConnection con) {
        this.con = con;
    }

    public boolean allProceduresAreCallable() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean allTablesAreSelectable() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getURL() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getUserName() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isReadOnly() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean nullsAreSortedLow() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getDatabaseProductName() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getDatabaseProductVersion() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getDriverName() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getDriverVersion() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getDriverMajorVersion() {
        return 0;
    }

    public int getDriverMinorVersion() {
        return 0;
    }

    public boolean usesLocalFiles() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getIdentifierQuoteString() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getSQLKeywords() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getNumericFunctions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getStringFunctions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getSystemFunctions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getTimeDateFunctions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getSearchStringEscape() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getExtraNameCharacters() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsColumnAliasing() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsConvert() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsGroupBy() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsOuterJoins() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getSchemaTerm() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getProcedureTerm() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getCatalogTerm() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isCatalogAtStart() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public String getCatalogSeparator() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsPositionedDelete() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsStoredProcedures() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsUnion() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsUnionAll() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxBinaryLiteralLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxCharLiteralLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxColumnNameLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxColumnsInIndex() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxColumnsInSelect() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxColumnsInTable() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxConnections() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxCursorNameLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxIndexLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxSchemaNameLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxProcedureNameLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxCatalogNameLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxRowSize() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxStatementLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxStatements() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxTableNameLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxTablesInSelect() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getMaxUserNameLength() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getDefaultTransactionIsolation() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsTransactions() throws SQLException {
        // commit and rollback are done by the native layer
        return true;
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getSchemas() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getCatalogs() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getTableTypes() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getTypeInfo() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsResultSetType(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsBatchUpdates() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public Connection getConnection() throws SQLException {
        return con;
    }

    public boolean supportsSavepoints() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsNamedParameters() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getResultSetHoldability() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getDatabaseMajorVersion() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getDatabaseMinorVersion() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getJDBCMajorVersion() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getJDBCMinorVersion() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public int getSQLStateType() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsStatementPooling() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new SQLException(FNDMessage.FND0035());
    }

}
