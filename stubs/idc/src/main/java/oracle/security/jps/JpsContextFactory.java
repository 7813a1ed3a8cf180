/* Stand-in for the host's credential store API: JpsContextFactory, written from the component's callers. */
package oracle.security.jps;

public class JpsContextFactory
{
    protected static final JpsContextFactory s_factory = new JpsContextFactory();
    protected final JpsContext m_context = new JpsContext();

    public static JpsContextFactory getContextFactory() throws JpsException
    {
        return s_factory;
    }

    public JpsContext getContext() throws JpsException
    {
        return m_context;
    }
}
