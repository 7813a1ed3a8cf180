/* Stand-in for the host's API: SearchFieldInfo, written from the component's callers. */
package intradoc.shared;

import intradoc.common.NumberUtils;
import intradoc.data.DataBinder;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import java.util.Hashtable;
import java.util.Properties;

public class SearchFieldInfo
{
    static final String[] FIELD_COLUMNS = {"fieldName", "fieldType", "isFixedLen", "maxLen", "scale", "index"};

    /** Reads back what IndexerCollectionData.prepareBinderForSerialization wrote. */
    public static void loadFieldInfo(String engine, DataBinder binder, Workspace ws, IndexerCollectionData data)
    {
        ResultSet fields = binder.getResultSet("SearchFieldInfo");
        for (boolean ok = fields != null && fields.first(); ok; ok = fields.next())
        {
            FieldInfo fi = new FieldInfo();
            fi.m_name = ResultSetUtils.getValue(fields, "fieldName");
            fi.m_type = NumberUtils.parseInteger(ResultSetUtils.getValue(fields, "fieldType"), FieldInfo.STRING);
            fi.m_isFixedLen = "1".equals(ResultSetUtils.getValue(fields, "isFixedLen"));
            fi.m_maxLen = NumberUtils.parseInteger(ResultSetUtils.getValue(fields, "maxLen"), 0);
            fi.m_scale = NumberUtils.parseInteger(ResultSetUtils.getValue(fields, "scale"), 0);
            fi.m_index = NumberUtils.parseInteger(ResultSetUtils.getValue(fields, "index"), -1);
            data.m_fieldInfos.put(fi.m_name, fi);
        }
        ResultSet options = binder.getResultSet("SearchDesignOptions");
        for (boolean ok = options != null && options.first(); ok; ok = options.next())
        {
            String field = ResultSetUtils.getValue(options, "fieldName");
            data.m_fieldDesignMap.computeIfAbsent(field, k -> new Properties())
                .put(ResultSetUtils.getValue(options, "key"), ResultSetUtils.getValue(options, "value"));
        }
    }

    /** Publishes the security fields' properties of a newly active index (kept as active properties). */
    public static void setActiveIndexPropsOnCleanup(Hashtable<String, Properties> securityInfos)
    {
        for (Properties p : securityInfos.values())
        {
            for (String key : p.stringPropertyNames())
            {
                ActiveIndexState.setActiveProperty(key, p.getProperty(key));
            }
        }
    }
}
