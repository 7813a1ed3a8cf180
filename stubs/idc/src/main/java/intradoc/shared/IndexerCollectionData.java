/* Stand-in for the host's API: IndexerCollectionData, written from the component's callers. */
package intradoc.shared;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class IndexerCollectionData
{
    public Hashtable<String, FieldInfo> m_fieldInfos = new Hashtable<>();
    public Hashtable<String, Properties> m_fieldDesignMap = new Hashtable<>();
    public Hashtable<String, Properties> m_securityInfos = new Hashtable<>();

    /** Result sets SearchFieldInfo (one row per field) and SearchDesignOptions (field, key, value). */
    public DataBinder prepareBinderForSerialization()
    {
        DataResultSet fields = new DataResultSet(SearchFieldInfo.FIELD_COLUMNS);
        for (FieldInfo fi : m_fieldInfos.values())
        {
            Vector<Object> row = new Vector<>();
            for (Object v : new Object[] {fi.m_name, fi.m_type, fi.m_isFixedLen ? 1 : 0, fi.m_maxLen, fi.m_scale, fi.m_index})
            {
                row.add(String.valueOf(v));
            }
            fields.addRow(row);
        }
        DataResultSet options = new DataResultSet(new String[] {"fieldName", "key", "value"});
        for (Map.Entry<String, Properties> e : m_fieldDesignMap.entrySet())
        {
            for (String key : e.getValue().stringPropertyNames())
            {
                Vector<Object> row = new Vector<>();
                row.add(e.getKey());
                row.add(key);
                row.add(e.getValue().getProperty(key));
                options.addRow(row);
            }
        }
        DataBinder binder = new DataBinder();
        binder.addResultSet("SearchFieldInfo", fields);
        binder.addResultSet("SearchDesignOptions", options);
        return binder;
    }
}
