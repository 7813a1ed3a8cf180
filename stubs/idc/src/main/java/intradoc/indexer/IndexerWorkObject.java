/* Stand-in for the host's API: IndexerWorkObject, written from the component's callers. */
package intradoc.indexer;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.Report;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.IndexerCollectionData;
import java.math.BigDecimal;

public class IndexerWorkObject extends ExecutionContextAdaptor
{
    public Workspace m_workspace;
    public IndexerDriverAdaptor m_driver;
    public IndexerCollectionData m_collectionDef;
    public IndexerState m_state;
    public String m_debugLevel;
    public boolean m_isAbort;

    public void reportProgress(int type, String msg, BigDecimal done, BigDecimal total)
    {
        Report.trace("indexer", msg + " " + done + "/" + total, null);
    }

    /** Clears fastRebuild and esFullRebuild in the driver's state binder. */
    public void clearRebuildFlags() throws DataException
    {
        if (m_driver != null)
        {
            m_driver.getIndexerStateBinder().putLocal("fastRebuild", "0");
            m_driver.getIndexerStateBinder().putLocal("esFullRebuild", "0");
        }
    }
}
