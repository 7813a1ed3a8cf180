/*
 * Points the search client at a loopback port where nothing is expected to listen, then at the
 * test node's HTTP port, and checks that the ConnectionDown system alert appears and then clears.
 * Each address change is written to the config tracker and followed by
 * SubjectManager.notifyChanged, after which the test expects
 * OpenSearchConnectionClient.initialized to follow the new address; the helper then forces health
 * checks and polls the alert list.
 */
package opensearch.health;

import static opensearch.OpenSearchTestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.server.SubjectManager;

import opensearch.OpenSearchTestHost;
import opensearch.OpenSearchTestNode;
import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;

import org.junit.jupiter.api.Test;

class OpenSearchHealthMonitorTest
{
    /** Wakes the health thread until GET_SYSTEM_ALERTS shows (or no longer shows) ConnectionDown. */
    static boolean connectionDownShown(boolean expected) throws Exception
    {
        // Up to 50 rounds of a forced check plus a 200 ms sleep, about 10 seconds, before it gives
        // up and returns false.
        for (int i = 0; i < 50; i++)
        {
            OpenSearchHealthMonitor.getInstance().checkClusterHealthNow();
            Thread.sleep(200);
            boolean shown = false;
            ResultSet alerts = run("GET_SYSTEM_ALERTS").getResultSet("SystemAlerts");
            for (alerts.first(); alerts.isRowPresent(); alerts.next())
            {
                // Every row is scanned and any row with that alertId sets shown, so row order does
                // not matter.
                shown |= "OpenSearchHealthConnectionDown".equals(alerts.getStringValueByName("alertId"));
            }
            if (shown == expected)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    void raisesAndClearsConnectionDownAlert() throws Exception
    {
        OpenSearchTestHost.start();
        Workspace ws = WorkspaceUtils.getWorkspace("system");
        // Port 1 on loopback is the address the test expects every connection attempt to fail on.
        OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_CONNECTION_STRINGS", "127.0.0.1:1");
        SubjectManager.notifyChanged("opensearchclient");
        assertFalse(OpenSearchConnectionClient.initialized);
        assertTrue(connectionDownShown(true));

        OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_CONNECTION_STRINGS", "127.0.0.1:" + OpenSearchTestNode.httpPort());
        SubjectManager.notifyChanged("opensearchclient");
        assertTrue(OpenSearchConnectionClient.initialized);
        assertTrue(connectionDownShown(false));
    }
}
