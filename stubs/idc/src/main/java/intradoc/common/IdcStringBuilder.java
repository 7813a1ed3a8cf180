/* Stand-in for the host's API: IdcStringBuilder, written from the component's callers. */
package intradoc.common;

public class IdcStringBuilder implements CharSequence
{
    protected StringBuilder m_sb = new StringBuilder();

    public IdcStringBuilder append(Object o)
    {
        m_sb.append(o);
        return this;
    }

    public IdcStringBuilder append(String s)
    {
        m_sb.append(s);
        return this;
    }

    public IdcStringBuilder append(char[] chars, int start, int len)
    {
        m_sb.append(chars, start, len);
        return this;
    }

    public IdcStringBuilder append(char c)
    {
        m_sb.append(c);
        return this;
    }

    public int length()
    {
        return m_sb.length();
    }

    public char charAt(int i)
    {
        return m_sb.charAt(i);
    }

    public CharSequence subSequence(int s, int e)
    {
        return m_sb.subSequence(s, e);
    }

    public void setLength(int len)
    {
        m_sb.setLength(len);
    }

    public String toString()
    {
        return m_sb.toString();
    }
}
