/* Stand-in for the host's API: IndexerExecution, written from the component's callers. */
package intradoc.indexer;

public class IndexerExecution
{
    public IndexerWorkObject m_data;
    public IndexerConfig m_config;
    public String m_activeCollectionId;
}
