/* Stand-in for the host's API: CommonSearchConfig, written from the component's callers. */
package intradoc.shared;

import intradoc.common.IdcStringBuilder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class CommonSearchConfig
{
    /** Table of clause templates: SearchEngineName, OperatorKey, Template (%F% field, %V% value). */
    public static String m_operatorTable = "OpenSearchQueryOperatorMap";

    protected String m_currentEngine;
    protected Map<String, Properties> m_engineValues = new ConcurrentHashMap<>();

    public CommonSearchConfig(String engine)
    {
        m_currentEngine = engine;
    }

    public String getCurrentEngineName()
    {
        return m_currentEngine;
    }

    public void setEngineValue(String engine, String key, String value)
    {
        m_engineValues.computeIfAbsent(engine, k -> new Properties()).put(key, value);
    }

    public String getEngineValue(String key)
    {
        return getEngineValue(m_currentEngine, key);
    }

    /** The engine's value, else the environment value. */
    public String getEngineValue(String engine, String key)
    {
        Properties p = m_engineValues.get(engine);
        String v = p == null ? null : p.getProperty(key);
        return v != null ? v : SharedObjects.getEnvironmentValue(key);
    }

    /** valCol of the shared table row whose keyCol is keyVal (null: the current engine); "" for an empty cell. */
    public String getStringFromTableWithInheritance(String table, String keyCol, String keyVal, String valCol)
    {
        DataResultSet drs = SharedObjects.getTable(table);
        int k = drs == null ? -1 : drs.getFieldInfoIndex(keyCol);
        int v = drs == null ? -1 : drs.getFieldInfoIndex(valCol);
        for (int i = 0; k >= 0 && v >= 0 && i < drs.getNumRows(); i++)
        {
            if (String.valueOf(keyVal == null ? m_currentEngine : keyVal).equals(drs.getRowValues(i).get(k)))
            {
                Object o = drs.getRowValues(i).get(v);
                return o == null ? "" : o.toString();
            }
        }
        return null;
    }

    public ClauseTemplate getParsedElements(String opKey, String engine) throws DataException
    {
        DataResultSet drs = SharedObjects.getTable(m_operatorTable);
        int e = drs == null ? -1 : drs.getFieldInfoIndex("SearchEngineName");
        int k = drs == null ? -1 : drs.getFieldInfoIndex("OperatorKey");
        int t = drs == null ? -1 : drs.getFieldInfoIndex("Template");
        for (int i = 0; e >= 0 && k >= 0 && t >= 0 && i < drs.getNumRows(); i++)
        {
            if (engine.equalsIgnoreCase(String.valueOf(drs.getRowValues(i).get(e)))
                && opKey.equals(drs.getRowValues(i).get(k)))
            {
                return new ClauseTemplate(String.valueOf(drs.getRowValues(i).get(t)));
            }
        }
        throw new DataException("!csSearchQueryOperatorUnknown," + opKey + "," + engine);
    }

    public void appendClauseElement(IdcStringBuilder builder, String opKey, String engine, String field, String value)
        throws DataException
    {
        getParsedElements(opKey, engine).appendElements(builder, field, value);
    }

    /** One operator template. */
    public static class ClauseTemplate
    {
        protected String m_template;

        public ClauseTemplate(String template)
        {
            m_template = template;
        }

        public void appendElements(IdcStringBuilder builder, String field, String value)
        {
            builder.append(m_template.replace("%F%", field == null ? "" : field).replace("%V%", value == null ? "" : value));
        }
    }
}
