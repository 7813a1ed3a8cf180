/* Stand-in for the host's API: DataFormatter, written from the component's callers. */
package intradoc.data;

public class DataFormatter
{
    public String m_spec;
    public StringBuilder m_output = new StringBuilder();

    public DataFormatter(String spec)
    {
        m_spec = spec;
    }

    public String toString()
    {
        return m_output.toString();
    }
}
