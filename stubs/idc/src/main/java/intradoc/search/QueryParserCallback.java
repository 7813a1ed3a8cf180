/* Stand-in for the host's API: QueryParserCallback, written from the component's callers. */
package intradoc.search;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcStringBuilder;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;

public interface QueryParserCallback
{
    /** parts: operator, field, value, last operator, last conjunction; 1 lets the parser append the clause. */
    int doCallback(IdcStringBuilder builder, DataBinder binder, ExecutionContext cxt, String[] parts)
        throws ServiceException;

    boolean isQueryContainsNativeSyntax(char[] query) throws DataException;
}
