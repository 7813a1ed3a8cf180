/* Stand-in for the host's API: SearchQueryUtils, written from the component's callers. */
package intradoc.search;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.shared.CommonSearchConfig;

public class SearchQueryUtils
{
    /** The elements container cached as "SearchParsingObject", or null. */
    public static ParsedQueryElements lookupSearchParsingObject(ExecutionContext cxt)
    {
        Object o = cxt == null ? null : cxt.getCachedObject("SearchParsingObject");
        return o instanceof ParsedQueryElements ? (ParsedQueryElements) o : null;
    }

    /** The stand-in keeps the raw elements as they are. */
    public static void processQueryElements(ParsedQueryElements elts, DataBinder binder, ExecutionContext cxt)
        throws DataException
    {
    }

    public static QueryElement createQueryElement(String field, int operator, String value, Object convertedValue,
        DataBinder binder, CommonSearchConfig config, ExecutionContext cxt)
    {
        return new QueryElement(field, operator, value, convertedValue);
    }

    public static String createErrorReport(ParsedQueryElements elts)
    {
        return "!csSearchQueryElementsError";
    }
}
