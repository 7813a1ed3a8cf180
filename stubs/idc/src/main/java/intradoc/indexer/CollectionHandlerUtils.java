/* Stand-in for the host's API: CollectionHandlerUtils, written from the component's callers. */
package intradoc.indexer;

import intradoc.data.DataResultSet;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.SharedObjects;

public class CollectionHandlerUtils
{
    /** false: the active collection id; true: the other id of the table (the rebuild target). */
    public static String getActiveIndex(boolean forRebuild, DataResultSet collections)
    {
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
