/* Stand-in for the host's API: AlertUtils, written from the component's callers. */
package intradoc.server.alert;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class AlertUtils
{
    protected static final Map<String, Properties> s_alerts = new LinkedHashMap<>();

    public static synchronized void setAlertSimple(String id, String msg, String url, int flags)
        throws ServiceException, DataException
    {
        Properties p = new Properties();
        p.put("alertId", id);
        p.put("alertMsg", msg == null ? "" : msg);
        p.put("alertUrl", url == null ? "" : url);
        p.put("flags", String.valueOf(flags));
        s_alerts.put(id, p);
    }

    public static synchronized boolean existsAlert(String id, int flags) throws ServiceException, DataException
    {
        return s_alerts.containsKey(id);
    }

    public static synchronized void deleteAlertSimple(String id) throws ServiceException, DataException
    {
        s_alerts.remove(id);
    }

    /** A copy of the alerts, in the order they were raised. */
    public static synchronized Map<String, Properties> getAlerts()
    {
        return new LinkedHashMap<>(s_alerts);
    }
}
