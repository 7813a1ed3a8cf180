/*
 * Stand-in for the host's own services that drive the component's jobs, each in its plainest form.
 * The service definitions are in host_services.hda.
 */
package intradoc.server;

import intradoc.data.DataResultSet;
import intradoc.server.alert.AlertUtils;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class HostService extends Service
{
    /** Lists the alerts that AlertUtils holds, as the result set SystemAlerts. */
    @IdcServiceAction
    public void getSystemAlerts()
    {
        DataResultSet drs = new DataResultSet(new String[] {"alertId", "alertMsg", "alertUrl"});
        for (Properties alert : AlertUtils.getAlerts().values())
        {
            drs.addRow(new Vector<Object>(List.of(alert.get("alertId"), alert.get("alertMsg"),
                alert.get("alertUrl"))));
        }
        m_binder.addResultSet("SystemAlerts", drs);
    }
}
