/* Stand-in for the host's API: ResultSetUtils, written from the component's callers. */
package intradoc.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ResultSetUtils
{
    public static String getValue(ResultSet rs, String col)
    {
        FieldInfo fi = new FieldInfo();
        return rs.getFieldInfo(col, fi) ? rs.getStringValue(fi.m_index) : null;
    }

    public static DataResultSet createResultSetFromProperties(Properties props)
    {
        String[] names = props.stringPropertyNames().toArray(new String[0]);
        DataResultSet drs = new DataResultSet(names);
        Vector<Object> row = new Vector<>();
        for (String n : names)
        {
            row.add(props.getProperty(n));
        }
        drs.addRow(row);
        return drs;
    }

    /** valCol of the first row whose keyCol equals keyVal, or null. */
    public static String findValue(ResultSet rs, String keyCol, String keyVal, String valCol) throws DataException
    {
        int k = getIndexMustExist(rs, keyCol);
        int v = getIndexMustExist(rs, valCol);
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            if (String.valueOf(keyVal).equals(rs.getStringValue(k)))
            {
                return rs.getStringValue(v);
            }
        }
        return null;
    }

    /** Sorts the rows by the given columns, as text, ascending. */
    public static void sortResultSet(DataResultSet drs, String[] cols) throws DataException
    {
        int[] idx = new int[cols.length];
        for (int i = 0; i < cols.length; i++)
        {
            idx[i] = getIndexMustExist(drs, cols[i]);
        }
        drs.m_values.sort((a, b) ->
        {
            for (int i : idx)
            {
                int c = String.valueOf(a.get(i)).compareTo(String.valueOf(b.get(i)));
                if (c != 0)
                {
                    return c;
                }
            }
            return 0;
        });
        drs.first();
    }

    public static int getIndexMustExist(ResultSet rs, String col) throws DataException
    {
        FieldInfo fi = new FieldInfo();
        if (!rs.getFieldInfo(col, fi))
        {
            throw new DataException("!csRequiredFieldMissing," + col);
        }
        return fi.m_index;
    }

    public static String[] createFilteredStringArrayForColumn(ResultSet rs, String col, String filterCol,
        String filterValue, boolean allowEmpty, boolean isCaseSensitive) throws DataException
    {
        int index = getIndexMustExist(rs, col);
        List<String> list = new ArrayList<>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            String v = rs.getStringValue(index);
            if (filterCol != null && !String.valueOf(filterValue).equals(getValue(rs, filterCol)))
            {
                continue;
            }
            if (allowEmpty || (v != null && !v.isEmpty()))
            {
                list.add(v);
            }
        }
        return list.toArray(new String[0]);
    }

    /** Appends newCol (if missing) whose value is map.get(row[keyCol]) or defaultValue. */
    public static void addColumnWithMappedValues(DataResultSet rs, String defaultValue, String keyCol, String newCol,
        Map map) throws DataException
    {
        int keyIndex = getIndexMustExist(rs, keyCol);
        int newIndex = rs.getFieldInfoIndex(newCol);
        if (newIndex < 0)
        {
            newIndex = rs.addField(newCol, FieldInfo.STRING).m_index;
        }
        for (int i = 0; i < rs.getNumRows(); i++)
        {
            Object key = rs.getRowValues(i).get(keyIndex);
            Object v = key == null ? null : map.get(key);
            rs.getRowValues(i).set(newIndex, v == null ? defaultValue : v.toString());
        }
    }
}
