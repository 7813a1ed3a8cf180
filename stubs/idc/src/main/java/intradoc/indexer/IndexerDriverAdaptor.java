/* Stand-in for the host's API: IndexerDriverAdaptor, written from the component's callers. */
package intradoc.indexer;

import intradoc.data.DataBinder;

public class IndexerDriverAdaptor
{
    protected DataBinder m_stateBinder = new DataBinder();

    public DataBinder getIndexerStateBinder()
    {
        return m_stateBinder;
    }
}
