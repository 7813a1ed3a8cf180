/* Stand-in for the host's API: QueryElement, written from the component's callers. */
package intradoc.search;

public class QueryElement
{
    public String m_field;
    public int m_operator = -1;
    public String m_value;
    public Object m_convertedValue;
    public String m_rawNative;

    public QueryElement(String rawNative)
    {
        m_rawNative = rawNative;
    }

    public QueryElement(String field, int operator, String value, Object convertedValue)
    {
        m_field = field;
        m_operator = operator;
        m_value = value;
        m_convertedValue = convertedValue;
    }
}
