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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import opensearch.OpenSearchTestHost;
import opensearch.OpenSearchTestNode;
import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;

import org.junit.jupiter.api.Test;

class OpenSearchElasticSearchMigrationTest
{
    static Workspace ws;
    /**
     * Base URL of the second node; fillRemote writes to it directly, and the proxy forwards to it.
     */
    static String remote;
    /**
     * Incremented once per bulk item, so it ends at two per security group, the count that a
     * completed migration must report as processed.
     */
    static int remoteDocs;
    /**
     * First and last entries of the securityGroups list, read in the test; last is the group whose
     * remote index the proxy can hold.
     */
    static String first;
    static String last;
    /** While closed, the proxy holds the requests on the last group's remote index. */
    static volatile CountDownLatch gate = new CountDownLatch(0);

    /** Indexes docs on the remote node: es1_<group> with two items each. */
    static void fillRemote() throws Exception
    {
        StringBuilder bulk = new StringBuilder();
        for (Object group : SharedObjects.getOptList("securityGroups"))
        {
            // Group Public gives es1_public; the es1 prefix matches the ActiveIndex value that
            // start sets.
            String index = "es1_" + group.toString().toLowerCase();
            // remoteDocs grows in the loop header, once per item written.
            for (int i = 0; i < 2; i++, remoteDocs++)
            {
                // Each item is two NDJSON lines: the action with _index and _id "ES" + index + i,
                // then the source, whose dDocName equals that id.
                bulk.append("{\"index\":{\"_index\":\"").append(index).append("\",\"_id\":\"ES").append(index)
                        .append(i).append("\"}}\n{\"dDocName\":\"ES").append(index).append(i)
                        .append("\",\"data\":\"Wombat remote words\"}\n");
            }
        }
        // refresh=true makes the items searchable at once, before any migration reads them.
        HttpRequest request = HttpRequest.newBuilder(URI.create(remote + "/_bulk?refresh=true"))
                .header("Content-Type", "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk.toString())).build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /** A proxy in front of the remote node, the address that the migration is given. */
    static String proxy() throws Exception
    {
        // Port 0 lets the system pick a free port, and the cached pool lets other requests go
        // through while one is held at the gate.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try
            {
                // Only requests whose path names the last group's index wait; every other request
                // is forwarded at once.
                if (exchange.getRequestURI().getPath().contains("es1_" + last.toLowerCase()))
                {
                    gate.await();
                }
                // The method, the path with its query and the body are forwarded; of the request
                // headers, only Content-Type is copied.
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(remote + exchange.getRequestURI()))
                        .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
                exchange.getRequestHeaders().getOrDefault("Content-Type", List.of()).forEach(v -> request.header("Content-Type", v));
                HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                exchange.getResponseHeaders().put("Content-Type", response.headers().allValues("Content-Type"));
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(response.statusCode(), response.body().length == 0 ? -1 : response.body().length);
                exchange.getResponseBody().write(response.body());
                exchange.close();
            }
            catch (InterruptedException e)
            {
                // The handler may only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs a Pause or Cancel; the held reindex task of the last group goes on once the node reports it cancelled. */
    static DataBinder stop(String action) throws Exception
    {
        // The id of the held reindex task, read before the stop so it can be polled.
        String taskId = task(last).getStringValueByName("dTaskId");
        // Run on another thread, so the loop below can open the gate while the stop call may still
        // be waiting on the held task.
        CompletableFuture<DataBinder> stop = CompletableFuture.supplyAsync(() -> run("OS_PERFORM_MIGRATION Action=" + action));
        // Polls until the stop returns or the node marks the task cancelled, and only then
        // releases the held proxy request.
        while (!stop.isDone() && !OpenSearchConnectionClient.performRequest(new OpenSearchRequest("GET", "/_tasks/" + taskId))
                .getResponseAsJsonObject().getJsonObject("task").getBoolean("cancelled", false))
        {
            Thread.sleep(100);
        }
        gate.countDown();
        return stop.get();
    }

    static DataBinder start(String details)
    {
        // Set before every Start, so each run begins with the es1 collection active.
        ActiveIndexState.setActiveProperty("ActiveIndex", "es1");
        return run("OS_PERFORM_MIGRATION Action=Start dMigrationIndex=ELASTICSEARCH " + details);
    }

    static DataResultSet latestRun()
    {
        DataResultSet drs = (DataResultSet) run("OS_GET_MIGRATION_STATUS").getResultSet("OpenSearchMigrationTrackerMeta");
        // The first row is taken as the latest run, since the status lists runs newest first.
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
        // Copied into a DataResultSet, so the rows can be read after the query's result set moves
        // on.
        drs.copy(ws.createResultSet("QosesMigrationTasksByGroup", params));
        drs.first();
        return drs;
    }

    /** Waits until the last group's reindex task runs, or (waitForEnd) until the migration thread has ended. */
    static void await(boolean waitForEnd) throws Exception
    {
        // 600 tries of 100 ms, about a minute, before the AssertionError.
        for (int i = 0; i < 600; i++)
        {
            // The migration thread is found by name among all live threads.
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
        // The proxy URL with a username and password; the first Start below passes only the URL
        // and is refused with the details-missing message.
        String details = "OS_ES_REMOTE_SERVER_URL=" + proxy() + " OS_ES_REMOTE_SERVER_USERNAME=admin"
                + " OS_ES_REMOTE_SERVER_PASSWORD=secret";
        String before = ActiveIndexState.getActiveProperty("ActiveIndex");
        // Completion status "0" lets Start run; the finally block sets it back to "1".
        OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
        try
        {
            assertTrue(start("OS_ES_REMOTE_SERVER_URL=" + remote).getLocal("StatusMessage")
                    .contains("csOpenSearchElasticSearchRemoteReindexDetailsMissing"));

            // Closed before Start, so the last group's reindex stalls at the proxy long enough for
            // await(false) to see it Running.
            gate = new CountDownLatch(1);
            assertEquals("0", start(details).getLocal("StatusCode"));
            await(false);
            assertEquals("0", stop("Cancel").getLocal("StatusCode"));
            await(true);
            assertEquals("Canceled", latestRun().getStringValueByName("dMigrationStatus"));
            // The cancel is recorded both on the run and on the last group's task.
            assertEquals("Canceled", task(last).getStringValueByName("dMigrationStatus"));

            gate = new CountDownLatch(1);
            start(details);
            await(false);
            assertEquals("True", stop("Pause").getLocal("ResumeEnable"));
            await(true);
            assertEquals("Paused", latestRun().getStringValueByName("dMigrationStatus"));
            // Compared after Resume: an unchanged task id shows the first group was not migrated
            // again.
            String firstTask = task(first).getStringValueByName("dTaskId");
            run("OS_PERFORM_MIGRATION Action=Resume");
            await(true);
            DataResultSet row = latestRun();
            assertEquals("Completed", row.getStringValueByName("dMigrationStatus"));
            // Only the remote items count as processed; ESMIG on this server is not among them.
            assertEquals(String.valueOf(remoteDocs), row.getStringValueByName("dProcessedItemsCount"));
            assertEquals("0", row.getStringValueByName("dFailedItemsCount"));
            assertEquals(firstTask, task(first).getStringValueByName("dTaskId"));
            // After completion, the active index is switched to a name starting with os.
            assertTrue(CollectionHandlerUtils.getActiveIndex(false, null).startsWith("os"));
        }
        finally
        {
            gate.countDown();
            // Restored only when the run did not switch the active index away from es1 and an
            // earlier value exists.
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
