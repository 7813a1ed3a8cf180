/* Stand-in for the host's API: DataException, written from the component's callers. */
package intradoc.data;

public class DataException extends Exception
{
    public DataException(String msg)
    {
        super(msg);
    }

    public DataException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
