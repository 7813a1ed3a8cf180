/* Stand-in for the host's API: CollectionHandlerUtils, written from the component's callers. */
package intradoc.indexer;

import intradoc.data.DataResultSet;
import intradoc.server.SearchIndexerUtils;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.SharedObjects;

public class CollectionHandlerUtils
{
    /**
     * false: the active collection id; true: the other id of the table (the rebuild target). Without
     * a table, the engine's CollectionID table; before any index is active, its first id.
     */
    public static String getActiveIndex(boolean forRebuild, DataResultSet collections)
    {
        if (collections == null)
        {
            collections = SearchIndexerUtils.getIndexerConfig(null, "update")
                .getTable(String.valueOf(SearchIndexerUtils.getSearchEngineName(null)), "CollectionID");
        }
        String active = ActiveIndexState.getActiveProperty("ActiveIndex");
        if (active == null)
        {
            active = SharedObjects.getEnvironmentValue("ActiveIndex");
        }
        if (collections == null || collections.getNumRows() == 0 || collections.getNumFields() == 0)
        {
            return active;
        }
        for (int i = 0; i < collections.getNumRows(); i++)
        {
            String id = String.valueOf(collections.getRowValues(i).get(0));
            if (active == null || (forRebuild && !id.equalsIgnoreCase(active)))
            {
                return id;
            }
        }
        return active;
    }
}
