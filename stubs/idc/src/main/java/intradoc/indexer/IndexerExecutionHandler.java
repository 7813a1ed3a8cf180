/* Stand-in for the host's API: IndexerExecutionHandler, written from the component's callers. */
package intradoc.indexer;

import intradoc.common.ServiceException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class IndexerExecutionHandler
{
    public IndexerExecution m_execution;
    public IndexerWorkObject m_data;
    public IndexerConfig m_config;

    public void init(IndexerExecution exec) throws ServiceException
    {
        m_execution = exec;
        m_data = exec.m_data;
        m_config = exec.m_config;
    }

    public void prepareIndexDoc(Properties prop, IndexerInfo ii)
    {
    }

    public void executeIndexer(Vector list, Hashtable props) throws ServiceException
    {
    }
}
