/* Stand-in for the host's API: Workspace, written from the component's callers. */
package intradoc.data;

public interface Workspace
{
    /** Runs a named query; the result is on its first row. */
    ResultSet createResultSet(String query, Parameters params) throws DataException;

    ResultSet createResultSetSQL(String sql) throws DataException;

    ResultSet createResultSetSQL(String sql, Parameters params) throws DataException;

    long execute(String query, Parameters params) throws DataException;

    long executeSQL(String sql) throws DataException;

    void addBatch(String query, Parameters params) throws DataException;

    void executeBatch() throws DataException;

    void clearBatch();

    void beginTran() throws DataException;

    void commitTran() throws DataException;

    void rollbackTran();

    void releaseConnection();

    void createTable(String table, FieldInfo[] fields, String[] primaryKeys) throws DataException;

    String[] getTableList() throws DataException;
}
