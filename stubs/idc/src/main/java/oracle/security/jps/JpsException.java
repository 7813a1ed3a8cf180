/* Stand-in for the host's credential store API: JpsException, written from the component's callers. */
package oracle.security.jps;

public class JpsException extends Exception
{
    public JpsException(String msg)
    {
        super(msg);
    }
}
