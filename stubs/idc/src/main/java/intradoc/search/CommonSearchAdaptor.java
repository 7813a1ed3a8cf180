/* Stand-in for the host's API: CommonSearchAdaptor, written from the component's callers. */
package intradoc.search;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import java.io.InputStream;

public class CommonSearchAdaptor
{
    protected ExecutionContext m_context;

    public void init(CommonSearchConnection sc)
    {
    }

    public boolean prepareUse(ExecutionContext ctx)
    {
        m_context = ctx;
        return true;
    }

    /** null on success, else an error message. */
    public String doQuery(DataBinder binder)
    {
        // No search runs here: null reports success, and both result getters still give null.
        return null;
    }

    public String getResult()
    {
        return null;
    }

    public DataBinder getResultAsBinder()
    {
        return null;
    }

    public String retrieveHighlightInfo(DataBinder binder, int hlType, String hlBegin, String hlEnd)
    {
        return null;
    }

    public InputStream getTextExtractedContent(DataBinder binder) throws ServiceException
    {
        return null;
    }
}
