/* Stand-in for the host's API: CommonSearchConfig, written from the component's callers. */
package intradoc.shared;

import intradoc.common.IdcStringBuilder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import java.util.Vector;

public class CommonSearchConfig
{
    /** The engine tables: values (Key, Value) and clause templates (OperatorKey, Template; %F% field, %V% value). */
    public static String m_valuesTable = "SearchEngineValues";
    public static String m_operatorTable = "SearchQueryOperators";

    protected String m_currentEngine;

    public CommonSearchConfig(String engine)
    {
        m_currentEngine = engine;
    }

    public String getCurrentEngineName()
    {
        return m_currentEngine;
    }

    public String getEngineValue(String key)
    {
        return getEngineValue(m_currentEngine, key);
    }

    /** The engine's value, else the environment value. */
    public String getEngineValue(String engine, String key)
    {
        String v = findValue(m_valuesTable, "SearchEngineName", engine, "Key", key, "Value");
        return v != null ? v : SharedObjects.getEnvironmentValue(key);
    }

    /** valCol of the shared table row whose keyCol is keyVal (null: the current engine); "" for an empty cell. */
    public String getStringFromTableWithInheritance(String table, String keyCol, String keyVal, String valCol)
    {
        return findValue(table, keyCol, keyVal == null ? m_currentEngine : keyVal, null, null, valCol);
    }

    /** valCol of the first row of a shared table matching one or two key columns (ignoring case), else null. */
    protected static String findValue(String table, String col1, String val1, String col2, String val2, String valCol)
    {
        DataResultSet drs = SharedObjects.getTable(table);
        int k1 = drs == null ? -1 : drs.getFieldInfoIndex(col1);
        int k2 = col2 == null || drs == null ? -2 : drs.getFieldInfoIndex(col2);
        int v = drs == null ? -1 : drs.getFieldInfoIndex(valCol);
        for (int i = 0; k1 >= 0 && k2 != -1 && v >= 0 && i < drs.getNumRows(); i++)
        {
            Vector row = drs.getRowValues(i);
            if (val1.equalsIgnoreCase(String.valueOf(row.get(k1))) && (k2 < 0 || val2.equalsIgnoreCase(String.valueOf(row.get(k2)))))
            {
                return row.get(v) == null ? "" : row.get(v).toString();
            }
        }
        return null;
    }

    public ClauseTemplate getParsedElements(String opKey, String engine) throws DataException
    {
        String t = findValue(m_operatorTable, "SearchEngineName", engine, "OperatorKey", opKey, "Template");
        if (t == null)
        {
            throw new DataException("!csSearchQueryOperatorUnknown," + opKey + "," + engine);
        }
        return new ClauseTemplate(t);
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
