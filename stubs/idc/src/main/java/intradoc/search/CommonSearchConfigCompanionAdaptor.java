/* Stand-in for the host's API: CommonSearchConfigCompanionAdaptor, written from the component's callers. */
package intradoc.search;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcStringBuilder;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.shared.CommonSearchConfig;
import java.util.Map;

public class CommonSearchConfigCompanionAdaptor implements QueryParserCallback, SearchQueryValidator
{
    protected String m_callbackFilterName;

    public void init(CommonSearchConfig config) throws ServiceException
    {
    }

    /** No fields or operators are monitored by the stand-in: returns the given operator mask. */
    public long initCallbackMonitor(Map monitoredFields, long monitoredOperators)
    {
        return monitoredOperators;
    }

    /** The stand-in passes full-text queries through unchanged. */
    public String prepareFullTextQuery(String queryText, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        return queryText;
    }

    public int prepareQuery(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
    {
        return 0;
    }

    public int prepareQueryText(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
    {
        return 0;
    }

    public int fixUpAndValidateQuery(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
    {
        return 0;
    }

    public int appendQueryTextFilters(DataBinder binder, String filter) throws DataException
    {
        return 0;
    }

    public int doCallback(IdcStringBuilder builder, DataBinder binder, ExecutionContext cxt, String[] parts)
        throws ServiceException
    {
        return 1;
    }

    public boolean isQueryContainsNativeSyntax(char[] query) throws DataException
    {
        return false;
    }

    public boolean validateSearchQuery(CommonSearchConfig config, ExecutionContext cxt, DataBinder binder, String[] parts)
    {
        return true;
    }
}
