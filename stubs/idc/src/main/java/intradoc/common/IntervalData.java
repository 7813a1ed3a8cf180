/* Stand-in for the host's API: IntervalData, written from the component's callers. */
package intradoc.common;

public class IntervalData
{
    protected String m_msg;
    protected long m_start = System.currentTimeMillis();

    public IntervalData(String msg)
    {
        m_msg = msg;
    }

    public void traceAndRestart(String section, String msg)
    {
        Report.trace(section, msg + " (" + (System.currentTimeMillis() - m_start) + " ms since " + m_msg + ")", null);
        m_start = System.currentTimeMillis();
    }
}
