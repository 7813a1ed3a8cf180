/* Stand-in for the host's API: CollectionHandlerImpl, written from the component's callers. */
package intradoc.indexer;

import intradoc.common.ServiceException;
import intradoc.data.DataResultSet;
import intradoc.server.SearchIndexerUtils;
import intradoc.shared.IndexerCollectionData;

public class CollectionHandlerImpl
{
    public IndexerWorkObject m_data;
    public IndexerConfig m_config;
    public DataResultSet m_collections;
    public boolean m_isRebuild;
    public String m_activeIndex;

    public void init(IndexerWorkObject data, IndexerCollectionManager manager) throws ServiceException
    {
        m_data = data;
        m_isRebuild = data.m_state != null && data.m_state.isRebuild();
        m_config = SearchIndexerUtils.getIndexerConfig(data, m_isRebuild ? "rebuild" : "update");
        m_collections = m_config.getTable(SearchIndexerUtils.getSearchEngineName(data), "CollectionID");
        m_activeIndex = CollectionHandlerUtils.getActiveIndex(m_isRebuild, m_collections);
    }

    public void validateConfiguration()
    {
    }

    public boolean isCollectionUpToDate(IndexerWorkObject data) throws ServiceException
    {
        return true;
    }

    public String manageCollection(IndexerCollectionData def, IndexerWorkObject data) throws ServiceException
    {
        return "CollectionUpToDate";
    }

    public boolean loadCollectionDesign(IndexerCollectionData colData) throws ServiceException
    {
        return false;
    }

    public void checkForAbort() throws ServiceException
    {
    }

    public void cleanUp(IndexerWorkObject data) throws ServiceException
    {
    }
}
