/* Stand-in for the host's API: DataResultSet, written from the component's callers. */
package intradoc.data;

import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleResources;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DataResultSet implements ResultSet
{
    protected Vector<FieldInfo> m_fieldList = new Vector<>();
    protected Vector<Vector> m_values = new Vector<>();
    protected int m_currentRow = 0;
    protected IdcDateFormat m_dateFormat = LocaleResources.m_odbcFormat;

    public DataResultSet()
    {
    }

    public DataResultSet(String[] fields)
    {
        for (String f : fields)
        {
            addField(f, FieldInfo.STRING);
        }
    }

    public FieldInfo addField(String name, int type)
    {
        FieldInfo fi = new FieldInfo();
        fi.m_name = name;
        fi.m_type = type;
        fi.m_index = m_fieldList.size();
        m_fieldList.add(fi);
        for (Vector row : m_values)
        {
            row.add("");
        }
        return fi;
    }

    public boolean isEmpty()
    {
        return m_values.isEmpty();
    }

    public boolean isRowPresent()
    {
        return m_currentRow >= 0 && m_currentRow < m_values.size();
    }

    public boolean first()
    {
        m_currentRow = 0;
        return isRowPresent();
    }

    public boolean next()
    {
        if (m_currentRow < m_values.size())
        {
            m_currentRow++;
        }
        return isRowPresent();
    }

    public int getNumFields()
    {
        return m_fieldList.size();
    }

    public int getNumRows()
    {
        return m_values.size();
    }

    public int getCurrentRow()
    {
        return m_currentRow;
    }

    public void setCurrentRow(int row)
    {
        m_currentRow = row;
    }

    public String getFieldName(int index)
    {
        return m_fieldList.get(index).m_name;
    }

    public int getFieldInfoIndex(String name)
    {
        for (FieldInfo fi : m_fieldList)
        {
            if (fi.m_name.equalsIgnoreCase(name))
            {
                return fi.m_index;
            }
        }
        return -1;
    }

    public boolean getFieldInfo(String name, FieldInfo fi)
    {
        int i = getFieldInfoIndex(name);
        if (i < 0)
        {
            fi.m_index = -1;
            return false;
        }
        fi.copy(m_fieldList.get(i));
        return true;
    }

    public void getIndexFieldInfo(int index, FieldInfo fi)
    {
        fi.copy(m_fieldList.get(index));
    }

    public String getStringValue(int index)
    {
        if (!isRowPresent() || index < 0 || index >= m_fieldList.size())
        {
            return null;
        }
        Object o = m_values.get(m_currentRow).get(index);
        if (o instanceof Date)
        {
            return m_dateFormat.format((Date) o);
        }
        return o == null ? "" : o.toString();
    }

    public String getStringValueByName(String name)
    {
        return getStringValue(getFieldInfoIndex(name));
    }

    public void setDateFormat(IdcDateFormat format)
    {
        m_dateFormat = format;
    }

    public void closeInternals()
    {
    }

    public Map<String, String> getCurrentRowMap()
    {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < m_fieldList.size(); i++)
        {
            map.put(m_fieldList.get(i).m_name, getStringValue(i));
        }
        return map;
    }

    public Vector createEmptyRow()
    {
        Vector<Object> row = new Vector<>();
        for (int i = 0; i < m_fieldList.size(); i++)
        {
            row.add("");
        }
        return row;
    }

    public void addRow(Vector row)
    {
        m_values.add(row);
    }

    public Vector getRowValues(int index)
    {
        return m_values.get(index);
    }

    public Vector findRow(int col, String val)
    {
        List r = findRow(col, val, 0, 0);
        return (Vector) r;
    }

    public List findRow(int col, String val, int start, int flags)
    {
        for (int i = Math.max(start, 0); col >= 0 && i < m_values.size(); i++)
        {
            Object o = m_values.get(i).get(col);
            if (o != null && o.toString().equals(val))
            {
                m_currentRow = i;
                return m_values.get(i);
            }
        }
        return null;
    }

    /** Adds src's missing columns, then replaces the rows whose key matches a src row and appends the rest. */
    public void mergeWithFlags(String key, DataResultSet src, int flags, int max)
    {
        int[] map = new int[src.getNumFields()];
        for (int i = 0; i < map.length; i++)
        {
            int j = getFieldInfoIndex(src.getFieldName(i));
            map[i] = j >= 0 ? j : addField(src.getFieldName(i), src.m_fieldList.get(i).m_type).m_index;
        }
        int srcKey = key == null ? -1 : src.getFieldInfoIndex(key);
        for (Vector srcRow : src.m_values)
        {
            Vector row = srcKey < 0 ? null : (Vector) findRow(getFieldInfoIndex(key), String.valueOf(srcRow.get(srcKey)), 0, 0);
            if (row == null)
            {
                row = createEmptyRow();
                m_values.add(row);
            }
            for (int i = 0; i < map.length; i++)
            {
                row.set(map[i], srcRow.get(i));
            }
        }
        m_currentRow = 0;
    }

    protected void copyFieldInfo(ResultSet rs)
    {
        m_fieldList = new Vector<>();
        m_values = new Vector<>();
        for (int i = 0; i < rs.getNumFields(); i++)
        {
            FieldInfo fi = new FieldInfo();
            rs.getIndexFieldInfo(i, fi);
            fi.m_index = i;
            m_fieldList.add(fi);
        }
    }

    protected Vector<Object> currentRowOf(ResultSet rs)
    {
        Vector<Object> row = new Vector<>();
        for (int i = 0; i < m_fieldList.size(); i++)
        {
            row.add(rs.getStringValue(i));
        }
        return row;
    }

    /** Copies the fields and all rows of rs (as Strings); this set is left on its first row. */
    public void copy(ResultSet rs)
    {
        copyFieldInfo(rs);
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            m_values.add(currentRowOf(rs));
        }
        m_currentRow = 0;
    }

    public ResultSetFilter createMaxNumResultSetFilter(int max)
    {
        return (value, numCopied, row) -> max > 0 && numCopied >= max ? -1 : 1;
    }

    /** Copies rows from the current position of rs until the filter stops; rs stays on the first row not copied. */
    public void copyFilteredEx(ResultSet rs, String key, ResultSetFilter filter, boolean isLockPosition)
    {
        copyFieldInfo(rs);
        int keyIndex = key == null ? -1 : getFieldInfoIndex(key);
        while (rs.isRowPresent())
        {
            Vector<Object> row = currentRowOf(rs);
            int rc = filter == null ? 1 : filter.checkRow(keyIndex < 0 ? null : (String) row.get(keyIndex), m_values.size(), row);
            if (rc < 0)
            {
                break;
            }
            if (rc > 0)
            {
                m_values.add(row);
            }
            rs.next();
        }
        m_currentRow = 0;
    }
}
