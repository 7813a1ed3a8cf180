/* Stand-in for the host's API: ServiceException, written from the component's callers. */
package intradoc.common;

public class ServiceException extends Exception
{
    public int m_errorCode = -1;

    public ServiceException(String msg)
    {
        super(msg);
    }

    public ServiceException(Throwable t)
    {
        super(t);
    }

    public ServiceException(String msg, Throwable t)
    {
        super(msg, t);
    }

    public ServiceException(int code, String msg)
    {
        super(msg);
        m_errorCode = code;
    }
}
