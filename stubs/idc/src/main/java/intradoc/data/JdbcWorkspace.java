/* Stand-in for the host's API: a JDBC (H2) Workspace, written from the component's callers. */
package intradoc.data;

import intradoc.common.LocaleResources;
import intradoc.common.StringUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcWorkspace implements Workspace
{
    protected String m_url;
    protected Map<String, String[]> m_queries = new ConcurrentHashMap<>();
    protected ThreadLocal<Connection> m_connection = new ThreadLocal<>();
    protected ThreadLocal<Boolean> m_inTran = ThreadLocal.withInitial(() -> false);
    protected ThreadLocal<List<Object[]>> m_batch = ThreadLocal.withInitial(ArrayList::new);

    /** url: an H2 JDBC url such as jdbc:h2:/path/db; the identifier options are appended. */
    public JdbcWorkspace(String url)
    {
        m_url = url + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;LOCK_TIMEOUT=10000";
    }

    /** params: comma-separated "name type" pairs, in the order of the '?' in sql. */
    public void addQuery(String name, String sql, String params)
    {
        m_queries.put(name, new String[] {sql, params == null ? "" : params});
    }

    protected Connection getConnection() throws SQLException
    {
        Connection c = m_connection.get();
        if (c == null || c.isClosed())
        {
            c = DriverManager.getConnection(m_url, "sa", "");
            m_connection.set(c);
        }
        return c;
    }

    protected DataException dataException(String what, Exception e)
    {
        return new DataException("!csDbError," + what + ": " + e.getMessage(), e);
    }

    /** A missing parameter is bound as NULL. */
    protected static String lookup(Parameters params, String name)
    {
        try
        {
            return params == null ? null : params.get(name);
        }
        catch (DataException e)
        {
            return null;
        }
    }

    /** Prepares a named query: identifiers are put into the SQL, the other parameters are bound. */
    protected PreparedStatement prepare(String query, Parameters params) throws DataException, SQLException
    {
        String[] def = m_queries.get(query);
        if (def == null)
        {
            throw new DataException("!csQueryNotFound," + query);
        }
        List<String[]> specs = new ArrayList<>();
        for (String p : def[1].split(","))
        {
            if (!p.trim().isEmpty())
            {
                String[] nt = p.trim().split("\\s+");
                specs.add(new String[] {nt[0], nt.length > 1 ? nt[1].toLowerCase() : "varchar"});
            }
        }
        StringBuilder sql = new StringBuilder();
        List<String[]> bound = new ArrayList<>();
        String s = def[0];
        boolean quoted = false;
        int n = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            quoted ^= c == '\'';
            if (c == '?' && !quoted && n < specs.size())
            {
                String[] spec = specs.get(n++);
                String v = lookup(params, spec[0]);
                if (spec[1].equals("column") || spec[1].equals("table"))
                {
                    sql.append(v == null ? "" : v);
                    continue;
                }
                bound.add(new String[] {spec[1], v});
            }
            sql.append(c);
        }
        PreparedStatement ps = getConnection().prepareStatement(sql.toString());
        for (int i = 0; i < bound.size(); i++)
        {
            bind(ps, i + 1, bound.get(i)[0], bound.get(i)[1]);
        }
        return ps;
    }

    protected void bind(PreparedStatement ps, int i, String type, String v) throws SQLException
    {
        if (v == null || (v.isEmpty() && !type.equals("varchar") && !type.equals("clob")))
        {
            ps.setNull(i, Types.NULL);
        }
        else if (type.startsWith("int") || type.equals("long"))
        {
            ps.setLong(i, Long.parseLong(v.trim()));
        }
        else if (type.equals("decimal"))
        {
            ps.setBigDecimal(i, new BigDecimal(v.trim()));
        }
        else if (type.equals("boolean"))
        {
            ps.setString(i, StringUtils.convertToBool(v, false) ? "1" : "0");
        }
        else if (type.equals("date"))
        {
            ps.setTimestamp(i, parseDate(v));
        }
        else
        {
            ps.setString(i, v);
        }
    }

    /** ODBC, "yyyy-MM-dd[ HH:mm:ss[.SSS]]" or the system date format. */
    protected static Timestamp parseDate(String v)
    {
        try
        {
            return new Timestamp(LocaleResources.m_odbcFormat.parseDate(v).getTime());
        }
        catch (java.text.ParseException e)
        {
            try
            {
                return new Timestamp(LocaleResources.m_systemDateFormat.parseDate(v).getTime());
            }
            catch (java.text.ParseException e2)
            {
                throw new IllegalArgumentException("Bad date '" + v + "'", e2);
            }
        }
    }

    protected ResultSet read(PreparedStatement ps) throws SQLException
    {
        JdbcResultSet rs = new JdbcResultSet();
        try (java.sql.ResultSet r = ps.executeQuery())
        {
            ResultSetMetaData md = r.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                FieldInfo fi = rs.addField(md.getColumnLabel(i), fieldType(md.getColumnType(i)));
                fi.m_maxLen = Math.max(md.getPrecision(i), 0);
                fi.m_scale = md.getScale(i);
            }
            while (r.next())
            {
                Vector<Object> row = new Vector<>();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    Object o = rs.m_fieldList.get(i - 1).m_type == FieldInfo.DATE ? r.getTimestamp(i) : r.getString(i);
                    row.add(o == null ? "" : o);
                }
                rs.addRow(row);
            }
        }
        finally
        {
            ps.close();
        }
        return rs;
    }

    protected static int fieldType(int sqlType)
    {
        switch (sqlType)
        {
            case Types.BOOLEAN:
            case Types.BIT:
                return FieldInfo.BOOLEAN;
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
                return FieldInfo.INT;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return FieldInfo.DATE;
            case Types.CLOB:
            case Types.NCLOB:
                return FieldInfo.MEMO;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return FieldInfo.DECIMAL;
            default:
                return FieldInfo.STRING;
        }
    }

    public ResultSet createResultSet(String query, Parameters params) throws DataException
    {
        try
        {
            return read(prepare(query, params));
        }
        catch (SQLException | RuntimeException e)
        {
            throw dataException(query, e);
        }
    }

    public ResultSet createResultSetSQL(String sql) throws DataException
    {
        return createResultSetSQL(sql, null);
    }

    public ResultSet createResultSetSQL(String sql, Parameters params) throws DataException
    {
        try
        {
            return read(getConnection().prepareStatement(sql));
        }
        catch (SQLException e)
        {
            throw dataException(sql, e);
        }
    }

    public long execute(String query, Parameters params) throws DataException
    {
        try (PreparedStatement ps = prepare(query, params))
        {
            return ps.executeLargeUpdate();
        }
        catch (SQLException | RuntimeException e)
        {
            throw dataException(query, e);
        }
    }

    public long executeSQL(String sql) throws DataException
    {
        try (Statement st = getConnection().createStatement())
        {
            return st.executeLargeUpdate(sql);
        }
        catch (SQLException e)
        {
            throw dataException(sql, e);
        }
    }

    /** Resolves the parameters now; the statement runs at executeBatch. */
    public void addBatch(String query, Parameters params)
    {
        DataBinder copy = new DataBinder();
        String[] def = m_queries.get(query);
        for (String p : def == null ? new String[0] : def[1].split(","))
        {
            String name = p.trim().split("\\s+")[0];
            String v = name.isEmpty() ? null : lookup(params, name);
            if (v != null)
            {
                copy.putLocal(name, v);
            }
        }
        m_batch.get().add(new Object[] {query, copy});
    }

    public void executeBatch() throws DataException
    {
        List<Object[]> batch = new ArrayList<>(m_batch.get());
        m_batch.get().clear();
        for (Object[] b : batch)
        {
            execute((String) b[0], (Parameters) b[1]);
        }
    }

    public void clearBatch()
    {
        m_batch.get().clear();
    }

    public void beginTran() throws DataException
    {
        try
        {
            getConnection().setAutoCommit(false);
            m_inTran.set(true);
        }
        catch (SQLException e)
        {
            throw dataException("beginTran", e);
        }
    }

    public void commitTran() throws DataException
    {
        try
        {
            Connection c = getConnection();
            c.commit();
            c.setAutoCommit(true);
            m_inTran.set(false);
        }
        catch (SQLException e)
        {
            throw dataException("commitTran", e);
        }
    }

    public void rollbackTran()
    {
        try
        {
            Connection c = getConnection();
            c.rollback();
            c.setAutoCommit(true);
        }
        catch (SQLException e)
        {
            intradoc.common.Report.error("systemdatabase", "rollback failed", e);
        }
        m_inTran.set(false);
    }

    /** Closes this thread's connection unless a transaction is open on it. */
    public void releaseConnection()
    {
        Connection c = m_connection.get();
        if (c != null && !m_inTran.get())
        {
            try
            {
                c.close();
            }
            catch (SQLException ignore)
            {
            }
            m_connection.remove();
        }
    }

    public void createTable(String table, FieldInfo[] fields, String[] primaryKeys) throws DataException
    {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
        for (FieldInfo fi : fields)
        {
            sql.append(fi.m_name).append(' ').append(sqlType(fi)).append(", ");
        }
        if (primaryKeys != null && primaryKeys.length > 0)
        {
            sql.append("PRIMARY KEY (").append(String.join(", ", primaryKeys)).append(")");
        }
        else
        {
            sql.setLength(sql.length() - 2);
        }
        executeSQL(sql.append(")").toString());
    }

    protected static String sqlType(FieldInfo fi)
    {
        switch (fi.m_type)
        {
            case FieldInfo.BOOLEAN:
                return "CHAR(1)";
            case FieldInfo.INT:
                return "BIGINT";
            case FieldInfo.DATE:
                return "TIMESTAMP";
            case FieldInfo.MEMO:
                return "CLOB";
            case FieldInfo.BLOB:
                return "BLOB";
            case FieldInfo.DECIMAL:
                return "DECIMAL(38," + fi.m_scale + ")";
            default:
                return "VARCHAR(" + (fi.m_maxLen > 0 ? fi.m_maxLen : 255) + ")";
        }
    }

    public String[] getTableList() throws DataException
    {
        List<String> list = new ArrayList<>();
        try (java.sql.ResultSet r = getConnection().getMetaData().getTables(null, null, null, new String[] {"TABLE"}))
        {
            while (r.next())
            {
                if (!"INFORMATION_SCHEMA".equalsIgnoreCase(r.getString("TABLE_SCHEM")))
                {
                    list.add(r.getString("TABLE_NAME"));
                }
            }
        }
        catch (SQLException e)
        {
            throw dataException("getTableList", e);
        }
        return list.toArray(new String[0]);
    }
}
