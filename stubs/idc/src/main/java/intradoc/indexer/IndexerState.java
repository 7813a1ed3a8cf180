/* Stand-in for the host's API: IndexerState, written from the component's callers. */
package intradoc.indexer;

import java.util.Properties;

public class IndexerState
{
    public String m_cycleId;
    public String m_currentState = "Init";
    public Properties m_stateValues = new Properties();
    public long m_totalAddIndex;
    public long m_cumTotalAddIndex;
    public long m_totalFullTextAdd;
    public long m_cumTotalFullTextAdd;
    public long m_totalDummyTextAdd;
    public long m_cumTotalDummyTextAdd;
    public long m_totalDeleteIndex;
    public long m_cumTotalDeleteIndex;

    public IndexerState(String cycleId)
    {
        m_cycleId = cycleId;
    }

    public boolean isRebuild()
    {
        return "rebuild".equals(m_cycleId);
    }

    public String getStateValue(String key)
    {
        return m_stateValues.getProperty(key);
    }

    public String getCurrentState()
    {
        return m_currentState;
    }

    public void doStateTransition(String state)
    {
        m_currentState = state;
    }
}
