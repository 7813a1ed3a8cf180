/* Stand-in for the host's API: IndexerInfo, written from the component's callers. */
package intradoc.indexer;

public class IndexerInfo
{
    public Object m_indexKey;
    public boolean m_isDelete;
    public boolean m_isUpdate;
    public int m_indexStatus;
}
