/* Stand-in for the host's API: Service, written from the component's callers. */
package intradoc.server;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.UserData;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Service extends ExecutionContextAdaptor
{
    /** Handler class names per handler-set name, in registration order. */
    protected static Map<String, List<String>> s_handlers = new ConcurrentHashMap<>();

    protected DataBinder m_binder;
    protected Workspace m_workspace;
    protected ServiceData m_serviceData = new ServiceData();
    protected UserData m_userData;
    protected List<ServiceHandler> m_handlers = new ArrayList<>();

    public static synchronized void registerHandler(String name, String className)
    {
        s_handlers.computeIfAbsent(name, k -> new ArrayList<>()).add(className);
    }

    public void init(Workspace ws, DataBinder binder, ServiceData data, UserData user)
    {
        m_workspace = ws;
        m_binder = binder;
        m_serviceData = data;
        m_userData = user;
    }

    public DataBinder getBinder()
    {
        return m_binder;
    }

    public Workspace getWorkspace()
    {
        return m_workspace;
    }

    public ServiceData getServiceData()
    {
        return m_serviceData;
    }

    public UserData getUserData()
    {
        return m_userData;
    }

    /**
     * This stub does nothing here, so a service gets handlers only through an explicit
     * createHandlers call with a registered name; in the host this method creates the handlers
     * configured for the service.
     */
    public void createHandlersForService() throws ServiceException, DataException
    {
    }

    public void createHandlers(String name) throws ServiceException
    {
        for (String className : s_handlers.getOrDefault(name, List.of()))
        {
            try
            {
                ServiceHandler h = (ServiceHandler) Class.forName(className).getDeclaredConstructor().newInstance();
                h.init(this);
                m_handlers.add(h);
            }
            catch (ReflectiveOperationException e)
            {
                throw new ServiceException("!csServiceHandlerLoadError," + className, e);
            }
        }
    }

    public void preActions() throws ServiceException
    {
    }

    /** Runs the public no-arg method of that name on the service, else on the first handler that has it. */
    public void doAction(String methodName) throws ServiceException, DataException
    {
        List<Object> targets = new ArrayList<>();
        targets.add(this);
        targets.addAll(m_handlers);
        for (Object target : targets)
        {
            Method m;
            try
            {
                m = target.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException e)
            {
                continue;
            }
            try
            {
                m.invoke(target);
                return;
            }
            catch (InvocationTargetException e)
            {
                Throwable t = e.getCause();
                if (t instanceof ServiceException)
                {
                    throw (ServiceException) t;
                }
                if (t instanceof DataException)
                {
                    throw (DataException) t;
                }
                throw new ServiceException(t);
            }
            catch (IllegalAccessException e)
            {
                throw new ServiceException(e);
            }
        }
        throw new ServiceException("!csServiceMethodNotFound," + methodName);
    }
}
