/* Stand-in for the host's API: DataBinder, written from the component's callers. */
package intradoc.data;

import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleResources;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class DataBinder implements Parameters
{
    protected Properties m_localData = new Properties();
    protected Map<String, ResultSet> m_resultSets = new LinkedHashMap<>();
    /** Field types by name ("date", "int", "decimal", ...); unnamed fields are text. */
    protected Map<String, String> m_fieldTypes = new LinkedHashMap<>();
    public IdcDateFormat m_blDateFormat = LocaleResources.m_systemDateFormat;

    public Properties getLocalData()
    {
        return m_localData;
    }

    public void setLocalData(Properties props)
    {
        m_localData = props;
    }

    public void setFieldType(String name, String type)
    {
        m_fieldTypes.put(name, type);
    }

    public String getFieldType(String name)
    {
        return m_fieldTypes.get(name);
    }

    public Map<String, ResultSet> getResultSets()
    {
        return m_resultSets;
    }

    public String getLocal(String key)
    {
        return m_localData.getProperty(key);
    }

    public void putLocal(String key, String value)
    {
        m_localData.put(key, value);
    }

    public void removeLocal(String key)
    {
        m_localData.remove(key);
    }

    /** Local data first, then the current row of each result set. */
    public String getActiveAllowMissing(String key)
    {
        String v = getLocal(key);
        for (ResultSet rs : m_resultSets.values())
        {
            FieldInfo fi = new FieldInfo();
            if (v == null && rs.isRowPresent() && rs.getFieldInfo(key, fi))
            {
                v = rs.getStringValue(fi.m_index);
            }
        }
        return v;
    }

    public String getAllowMissing(String key)
    {
        return getActiveAllowMissing(key);
    }

    public String get(String key) throws DataException
    {
        String v = getActiveAllowMissing(key);
        if (v == null)
        {
            throw new DataException("!csRequiredFieldMissing," + key);
        }
        return v;
    }

    public ResultSet addResultSet(String name, ResultSet rs)
    {
        return m_resultSets.put(name, rs);
    }

    public ResultSet addResultSetDirect(String name, ResultSet rs)
    {
        return addResultSet(name, rs);
    }

    public ResultSet getResultSet(String name)
    {
        return m_resultSets.get(name);
    }

    /** Writes the binder in HDA. */
    public void send(Writer w) throws IOException
    {
        w.write("@Properties LocalData\n");
        for (Object k : new TreeSet<>(m_localData.keySet()))
        {
            w.write(k + "=" + m_localData.get(k) + "\n");
        }
        w.write("@end\n");
        for (Map.Entry<String, ResultSet> e : m_resultSets.entrySet())
        {
            ResultSet rs = e.getValue();
            w.write("@ResultSet " + e.getKey() + "\n" + rs.getNumFields() + "\n");
            for (int i = 0; i < rs.getNumFields(); i++)
            {
                w.write(rs.getFieldName(i) + "\n");
            }
            for (rs.first(); rs.isRowPresent(); rs.next())
            {
                for (int i = 0; i < rs.getNumFields(); i++)
                {
                    String v = rs.getStringValue(i);
                    w.write((v == null ? "" : v) + "\n");
                }
            }
            rs.first();
            w.write("@end\n");
        }
        w.flush();
    }

    /** Reads HDA into this binder. */
    public void receive(BufferedReader r) throws IOException
    {
        String line;
        while ((line = r.readLine()) != null)
        {
            if (line.startsWith("@Properties"))
            {
                while ((line = r.readLine()) != null && !line.equals("@end"))
                {
                    int eq = line.indexOf('=');
                    if (eq > 0)
                    {
                        m_localData.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
            }
            else if (line.startsWith("@ResultSet "))
            {
                String name = line.substring(11).trim();
                int n = Integer.parseInt(r.readLine().trim());
                String[] fields = new String[n];
                for (int i = 0; i < n; i++)
                {
                    fields[i] = r.readLine().trim().split("\\s+")[0];
                }
                DataResultSet drs = new DataResultSet(fields);
                Vector<Object> row = new Vector<>();
                while ((line = r.readLine()) != null && !line.equals("@end"))
                {
                    row.add(line);
                    if (row.size() == n)
                    {
                        drs.addRow(row);
                        row = new Vector<>();
                    }
                }
                m_resultSets.put(name, drs);
            }
        }
    }
}
