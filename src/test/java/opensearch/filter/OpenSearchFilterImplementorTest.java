/*
 * The filters on the host's events, fired as the host fires them: startup, security groups, and
 * the rebuild-control events.
 */
package opensearch.filter;

import static opensearch.OpenSearchTestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.indexer.IndexerState;
import intradoc.server.IdcServer;
import intradoc.server.IndexerMonitor;
import intradoc.server.SubjectManager;
import intradoc.server.alert.AlertUtils;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;

import opensearch.OpenSearchTestHost;
import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenSearchFilterImplementorTest
{
    @BeforeAll
    static void startHost() throws Exception
    {
        OpenSearchTestHost.start();
    }

    /**
     * Returns the node's HTTP status for a HEAD on the index: 200 when it exists, 404 when it does
     * not.
     */
    static int status(String index) throws Exception
    {
        return OpenSearchConnectionClient.performRequest(new OpenSearchRequest("HEAD", "/" + index)).getStatus();
    }

    /**
     * Copies the QallOSIndexSettings rows and finds the one whose first column equals group; that
     * row becomes current for the getters. It returns "shards/replicas", for example "5/1", or
     * null when the group has no row.
     */
    static String settingsRow(String group) throws Exception
    {
        DataResultSet drs = new DataResultSet();
        drs.copy(WorkspaceUtils.getWorkspace("system").createResultSet("QallOSIndexSettings", null));
        return drs.findRow(0, group) == null ? null
                : drs.getStringValueByName("dShardCount") + "/" + drs.getStringValueByName("dReplicaCount");
    }

    /**
     * Reads the rebuild row of INDEXER_STATUS as "fastRebuild/esFullRebuild". For example, "0/1"
     * is a full rebuild without the fast option.
     */
    static String rebuildFlags(DataBinder binder)
    {
        DataResultSet drs = (DataResultSet) binder.getResultSet("INDEXER_STATUS");
        drs.findRow(0, "rebuild");
        return drs.getStringValueByName("fastRebuild") + "/" + drs.getStringValueByName("esFullRebuild");
    }

    @Test
    void startupRestoresIndicesAndSettingsAndAnotherEngineClearsTheAlertsOnce() throws Exception
    {
        Workspace ws = WorkspaceUtils.getWorkspace("system");
        // The inactive set: os2 when os1 is active, otherwise os1.
        String other = "os1".equals(CollectionHandlerUtils.getActiveIndex(false, null)) ? "os2" : "os1";
        // The current secure counts are saved so they can be written back after the startup events
        // replace them.
        String counts = settingsRow("secure");
        // Deletes the inactive secure index and runs DosIndexSettings on the secure row. The
        // startup events must then bring back both the index and a 5/1 row.
        OpenSearchConnectionClient.performRequest(new OpenSearchRequest("DELETE", "/" + other + "_secure"));
        DataBinder params = new DataBinder();
        params.putLocal("dIndexName", "secure");
        ws.execute("DosIndexSettings", params);

        // The events fire in the host's startup order: initSubjects, then initSearchIndexer.
        IdcServer.fireEvent("initSubjects", new DataBinder());
        IdcServer.fireEvent("initSearchIndexer", new DataBinder());
        assertEquals(200, status(other + "_secure"));
        assertEquals("5/1", settingsRow("secure"));
        assertEquals("1", SharedObjects.getEnvironmentValue("OS_CONFIGURATION_COMPLETE"));
        // The params binder still names the secure row, so UosIndexSettings writes back the counts
        // saved earlier.
        params.putLocal("dShardCount", counts.split("/")[0]);
        params.putLocal("dReplicaCount", counts.split("/")[1]);
        ws.execute("UosIndexSettings", params);

        // With another engine configured, initSubjects clears the OpenSearch configuration alert.
        // After the alert is set again, initSearchIndexer leaves it in place, so the clearing
        // happens only once.
        SharedObjects.putEnvironmentValue("SearchIndexerEngineName", "DATABASE.FULLTEXT");
        try
        {
            AlertUtils.setAlertSimple("OpenSearchConfigurationWarning", "msg", null, 1);
            IdcServer.fireEvent("initSubjects", new DataBinder());
            assertFalse(AlertUtils.existsAlert("OpenSearchConfigurationWarning", 1));
            AlertUtils.setAlertSimple("OpenSearchConfigurationWarning", "msg", null, 1);
            IdcServer.fireEvent("initSearchIndexer", new DataBinder());
            assertTrue(AlertUtils.existsAlert("OpenSearchConfigurationWarning", 1));
        }
        finally
        {
            // The engine name, NonOSEngineCheckDone and the alert are all reset, so later tests
            // start from the OpenSearch setup.
            SharedObjects.putEnvironmentValue("SearchIndexerEngineName", "OPENSEARCH");
            SharedObjects.putEnvironmentValue("NonOSEngineCheckDone", "0");
            AlertUtils.deleteAlertSimple("OpenSearchConfigurationWarning");
        }
    }

    @Test
    void addingAndDeletingAGroupCreatesAndDeletesItsIndicesAndSettingsRow() throws Exception
    {
        // Adding a group creates its index in both sets, named by the lower-cased group
        // (os1_legal8 and os2_legal8), and a settings row with the given counts, "2/0".
        DataBinder binder = run("ADD_GROUP dGroupName=Legal8 dShardCount=2 dReplicaCount=0");
        assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
        assertTrue(SharedObjects.getOptList("securityGroups").contains("Legal8"));
        assertEquals(200, status("os1_legal8"));
        assertEquals(200, status("os2_legal8"));
        assertEquals("2/0", settingsRow("legal8"));

        // The active set is read before the delete, and only that set's index is checked for
        // removal. The wildcard DELETE at the end removes any legal8 index still left on either
        // set.
        String active = CollectionHandlerUtils.getActiveIndex(false, null);
        run("DELETE_GROUP dGroupName=Legal8");
        assertFalse(SharedObjects.getOptList("securityGroups").contains("Legal8"));
        assertEquals(404, status(active + "_legal8"));
        assertEquals(null, settingsRow("legal8"));
        OpenSearchConnectionClient.performRequest(new OpenSearchRequest("DELETE", "/os*_legal8"));
    }

    @Test
    void rebuildControlRefusesBothFlagsAndSuspendingAPlainRebuild() throws Exception
    {
        // Setting both fastRebuild and esFullRebuild is refused.
        assertTrue(run("CONTROL_SEARCH_INDEX cycleID=rebuild action=start fastRebuild=1 esFullRebuild=1")
                .getLocal("StatusMessage").contains("csOpenSearchInvalidRebuildOptions"));
        try
        {
            // With the third status value at 0, suspending the running rebuild is refused. With 1,
            // the suspend succeeds with StatusCode 0.
            IndexerMonitor.setIndexerStatus("rebuild", "Indexing", "0", "0");
            assertTrue(run("CONTROL_SEARCH_INDEX cycleID=rebuild action=suspend")
                    .getLocal("StatusMessage").contains("csOpenSearchSuspendNotSupported"));
            IndexerMonitor.setIndexerStatus("rebuild", "Indexing", "1", "0");
            assertEquals("0", run("CONTROL_SEARCH_INDEX cycleID=rebuild action=suspend").getLocal("StatusCode"));
        }
        finally
        {
            // The rebuild is marked Finished, so no later test sees one still running.
            IndexerMonitor.setIndexerStatus("rebuild", "Finished", null, null);
        }
    }

    @Test
    void rebuildInitParamsGetTheZeroDefaults() throws Exception
    {
        ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
        // The maps are HashMap copies because the filter writes into them, and Map.of results
        // cannot be changed.
        Map<String, Object> initParams = new HashMap<>(Map.of("action", "start", "fastRebuild", "1"));
        cxt.setCachedObject("IndexerState", new IndexerState("rebuild"));
        cxt.setCachedObject("initParams", initParams);
        PluginFilters.filter("postIndexerStateLoad", WorkspaceUtils.getWorkspace("system"), new DataBinder(), cxt);
        // A start action gains esFullRebuild=0 and keeps the fastRebuild it was given. A cancel
        // action is left with no flags added.
        assertEquals(Map.of("action", "start", "fastRebuild", "1", "esFullRebuild", "0"), initParams);

        initParams = new HashMap<>(Map.of("action", "cancel"));
        cxt.setCachedObject("initParams", initParams);
        PluginFilters.filter("postIndexerStateLoad", WorkspaceUtils.getWorkspace("system"), new DataBinder(), cxt);
        assertEquals(Map.of("action", "cancel"), initParams);
    }

    @Test
    void automaticRebuildAfterAnEngineChangeIsAFullRebuildUnlessTheServerIsUnreachable() throws Exception
    {
        Workspace ws = WorkspaceUtils.getWorkspace("system");
        String conn = SharedObjects.getEnvironmentValue("OS_CONNECTION_STRINGS");
        String before = CollectionHandlerUtils.getActiveIndex(false, null);
        // Recording another engine as the active index's engine makes autoRebuildOnIndexerChange
        // see an engine change.
        ActiveIndexState.setActiveProperty("IndexerEngineName", "DATABASE.FULLTEXT");
        try
        {
            // With configuration marked incomplete and the connection pointed at port 1 with the
            // client closed, no rebuild starts, and the active set stays the same.
            OpenSearchUtils.updateConfigurationCompletionStatus(ws, "0");
            OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_CONNECTION_STRINGS", "127.0.0.1:1");
            OpenSearchConnectionClient.close();
            IndexerMonitor.autoRebuildOnIndexerChange(ws);
            assertEquals(before, CollectionHandlerUtils.getActiveIndex(false, null));
        }
        finally
        {
            // The real connection and the completion flag are put back, and the opensearchclient
            // subject is notified of the change.
            OpenSearchUtils.updateConfigurationCompletionStatus(ws, "1");
            OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_CONNECTION_STRINGS", conn);
            SubjectManager.notifyChanged("opensearchclient");
        }

        // The engine property still names the other engine, so the change is detected again. This
        // time the rebuild switches the active set and records OPENSEARCH, with the flags reading
        // "0/1", a full rebuild.
        IndexerMonitor.autoRebuildOnIndexerChange(ws);
        assertNotEquals(before, CollectionHandlerUtils.getActiveIndex(false, null));
        assertEquals("OPENSEARCH", ActiveIndexState.getActiveProperty("IndexerEngineName"));
        DataBinder binder = new DataBinder();
        IndexerMonitor.getIndexerStatus(binder);
        assertEquals("0/1", rebuildFlags(binder));
    }
}
