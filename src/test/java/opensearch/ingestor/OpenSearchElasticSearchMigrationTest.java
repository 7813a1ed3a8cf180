/*
 * Migration from a remote Elasticsearch server (a second node) by remote reindex, per security
 * group: Start to Completed, Pause and Resume, Cancel, and the refusal without remote details.
 */
package opensearch.ingestor;

import static opensearch.OpenSearchTestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.SharedObjects;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import opensearch.OpenSearchTestHost;
import opensearch.OpenSearchTestNode;
import opensearch.OpenSearchUtils;

import org.junit.jupiter.api.Test;

class OpenSearchElasticSearchMigrationTest
{
    static Workspace ws;
    static String remote;
    static int remoteDocs;
    static String first;
    static String last;

    /** Indexes docs on the remote node: es1_<group> with two items each, the last group with 20000 more. */
    static void fillRemote() throws Exception
    {
        StringBuilder bulk = new StringBuilder();
        for (Object group : SharedObjects.getOptList("securityGroups"))
        {
            String index = "es1_" + group.toString().toLowerCase();
            for (int i = 0; i < (group.equals(last) ? 20002 : 2); i++, remoteDocs++)
            {
                bulk.append("{\"index\":{\"_index\":\"").append(index).append("\",\"_id\":\"ES").append(index)
                        .append(i).append("\"}}\n{\"dDocName\":\"ES").append(index).append(i)
                        .append("\",\"data\":\"Wombat remote words\"}\n");
            }
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(remote + "/_bulk?refresh=true"))
                .header("Content-Type", "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk.toString())).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    static DataBinder start(String details)
    {
        ActiveIndexState.setActiveProperty("ActiveIndex", "es1");
        return run("OS_PERFORM_MIGRATION Action=Start dMigrationIndex=ELASTICSEARCH " + details);
    }

    static DataResultSet latestRun()
    {
        DataResultSet drs = (DataResultSet) run("OS_GET_MIGRATION_STATUS").getResultSet("OpenSearchMigrationTrackerMeta");
        drs.first();
        return drs;
    }

    /** The latest run's task row of that group (dTaskId, dMigrationStatus ...). */
    static DataResultSet task(String group) throws Exception
    {
        DataBinder params = new DataBinder();
        params.putLocal("dMigrationRun", latestRun().getStringValueByName("dMigrationRun"));
        params.putLocal("dSecurityGroup", group);
        DataResultSet drs = new DataResultSet();
        drs.copy(ws.createResultSet("QosesMigrationTasksByGroup", params));
        drs.first();
        return drs;
    }

    /** Waits until the last group's reindex task runs, or (waitForEnd) until the migration thread has ended. */
    static void await(boolean waitForEnd) throws Exception
    {
        for (int i = 0; i < 600; i++)
        {
            boolean threadAlive = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("ES-OS-MigrationThread") && t.isAlive());
            if (waitForEnd ? !threadAlive : "Running".equals(task(last).getStringValueByName("dMigrationStatus")))
            {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @Test
    void copiesEachGroupFromTheRemoteServerAndSwitchesTheActiveIndex() throws Exception
    {
        OpenSearchTestHost.start();
        ws = WorkspaceUtils.getWorkspace("system");
        remote = "http://127.0.0.1:" + OpenSearchTestNode.remoteHttpPort();
        first = (String) SharedObjects.getOptList("securityGroups").firstElement();
        last = (String) SharedObjects.getOptList("securityGroups").lastElement();
        fillRemote();
        // The migration needs content on this server too.
        Path file = Files.writeString(Files.createTempFile("es", ".txt"), "Numbat");
        assertEquals("0", run("CHECKIN_NEW dDocName=ESMIG dDocTitle=ESMIG dSecurityGroup=Public primaryFile=" + file)
                .getLocal("StatusCode"));
        String details = "OS_ES_REMOTE_SERVER_URL=" + remote + " OS_ES_REMOTE_SERVER_USERNAME=admin"
                + " OS_ES_REMOTE_SERVER_PASSWORD=secret";
        String before = ActiveIndexState.getActiveProperty("ActiveIndex");
        OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
        try
        {
            assertTrue(start("OS_ES_REMOTE_SERVER_URL=" + remote).getLocal("StatusMessage")
                    .contains("csOpenSearchElasticSearchRemoteReindexDetailsMissing"));

            assertEquals("0", start(details).getLocal("StatusCode"));
            await(false);
            assertEquals("0", run("OS_PERFORM_MIGRATION Action=Cancel").getLocal("StatusCode"));
            await(true);
            assertEquals("Canceled", latestRun().getStringValueByName("dMigrationStatus"));
            assertEquals("Canceled", task(last).getStringValueByName("dMigrationStatus"));

            start(details);
            await(false);
            assertEquals("True", run("OS_PERFORM_MIGRATION Action=Pause").getLocal("ResumeEnable"));
            await(true);
            assertEquals("Paused", latestRun().getStringValueByName("dMigrationStatus"));
            String firstTask = task(first).getStringValueByName("dTaskId");
            run("OS_PERFORM_MIGRATION Action=Resume");
            await(true);
            DataResultSet row = latestRun();
            assertEquals("Completed", row.getStringValueByName("dMigrationStatus"));
            assertEquals(String.valueOf(remoteDocs), row.getStringValueByName("dProcessedItemsCount"));
            assertEquals("0", row.getStringValueByName("dFailedItemsCount"));
            assertEquals(firstTask, task(first).getStringValueByName("dTaskId"));
            assertTrue(CollectionHandlerUtils.getActiveIndex(false, null).startsWith("os"));
        }
        finally
        {
            if ("es1".equals(ActiveIndexState.getActiveProperty("ActiveIndex")) && before != null)
            {
                ActiveIndexState.setActiveProperty("ActiveIndex", before);
            }
            OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
            // Start recreated both collections: index this server's content again.
            assertEquals("0", run("CONTROL_SEARCH_INDEX cycleID=rebuild action=start esFullRebuild=1").getLocal("StatusCode"));
        }
    }
}
