/* Stand-in for the host's API: FieldInfo, written from the component's callers. */
package intradoc.data;

public class FieldInfo
{
    public static final int BOOLEAN = 1;
    public static final int INT = 3;
    public static final int DATE = 5;
    public static final int STRING = 6;
    public static final int BLOB = 9;
    public static final int MEMO = 10;
    public static final int DECIMAL = 11;

    public String m_name;
    public int m_type = STRING;
    public boolean m_isFixedLen;
    public int m_maxLen;
    public int m_scale;
    public int m_index = -1;

    public void copy(FieldInfo fi)
    {
        m_name = fi.m_name;
        m_type = fi.m_type;
        m_isFixedLen = fi.m_isFixedLen;
        m_maxLen = fi.m_maxLen;
        m_scale = fi.m_scale;
        m_index = fi.m_index;
    }
}
