/*
 * Migration jobs through OS_PERFORM_MIGRATION and OS_GET_MIGRATION_STATUS: the status page, the
 * full migration with text extraction, the migration from ots collections, Pause/Resume, Retry of a
 * failed run and the incremental run.
 */
package opensearch.ingestor;

import static opensearch.OpenSearchTestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.FilterImplementor;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.json.JsonArray;
import javax.json.JsonObject;

import opensearch.OpenSearchTestHost;
import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenSearchIngestorTest
{
    /**
     * One static directory shared by all tests; each item has its own file name, and MIGTXT's file
     * is written again when it is checked in anew at the end.
     */
    @TempDir
    static Path dir;
    static Workspace ws;
    /** While closed, each migration batch waits at its IndexingEsMetaValueFilter event (Gate). */
    static volatile CountDownLatch gate = new CountDownLatch(0);

    /**
     * Registered for IndexingEsMetaValueFilter in startHost; each call blocks on whatever latch
     * gate holds at that moment, then returns CONTINUE so indexing carries on.
     */
    public static class Gate implements FilterImplementor
    {
        public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
        {
            try
            {
                gate.await();
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait; the flag is set again and the batch goes on.
                Thread.currentThread().interrupt();
            }
            return CONTINUE;
        }
    }

    @BeforeAll
    static void startHost() throws Exception
    {
        OpenSearchTestHost.start();
        ws = WorkspaceUtils.getWorkspace("system");
        // Registered before any migration runs, so every batch of every test passes through Gate.
        PluginFilters.registerFilter("IndexingEsMetaValueFilter", Gate.class.getName(), null);
        // Six items over two groups in plain text, HTML and PDF; MIGSEC, MIGKUDU and MIGSEC2 are
        // checked in one after another, an order the retry test relies on.
        checkin("MIGTXT", "Public", "ocelot.txt", "Ocelot plain words");
        checkin("MIGHTML", "Public", "marmoset.html", "<html><body><p>Marmoset page words</p></body></html>");
        checkin("MIGPDF", "Public", "quokka.pdf", OpenSearchTestHost.PDF);
        checkin("MIGSEC", "Secure", "tapir.txt", "Tapir secure words");
        checkin("MIGKUDU", "Public", "kudu.txt", "Kudu plain words");
        checkin("MIGSEC2", "Secure", "okapi.txt", "Okapi secure words");
    }

    static void checkin(String name, String group, String file, String content) throws Exception
    {
        Path path = Files.writeString(dir.resolve(file), content);
        DataBinder binder = run("CHECKIN_NEW dDocName=" + name + " dDocTitle=" + name + " dDocType=Document"
                + " dSecurityGroup=" + group + " primaryFile=" + path);
        assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
    }

    static DataBinder migrate(String args)
    {
        return run("OS_PERFORM_MIGRATION " + args);
    }

    static DataResultSet runs(DataBinder status)
    {
        DataResultSet drs = (DataResultSet) status.getResultSet("OpenSearchMigrationTrackerMeta");
        drs.first();
        return drs;
    }

    /** Waits for the latest run to leave Running and its thread to end; returns the status response. */
    static DataBinder await() throws Exception
    {
        // Both must hold: the latest run is no longer Running, and no monitor thread is alive.
        waitUntil(() -> !"Running".equals(runs(run("OS_GET_MIGRATION_STATUS")).getStringValueByName("dMigrationStatus"))
                && !monitorIn(null));
        return run("OS_GET_MIGRATION_STATUS");
    }

    /** Whether a migration monitor thread is alive and, when a method is named, is inside it. */
    static boolean monitorIn(String method)
    {
        // A null method matches any live monitor thread; otherwise a frame of that thread's stack
        // must have that method name.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().equals("OS-MigrationThread")
                && e.getKey().isAlive() && (method == null || Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals(method))));
    }

    static void waitUntil(BooleanSupplier done) throws Exception
    {
        // 600 tries of 200 ms, about two minutes, before the AssertionError.
        for (int i = 0; i < 600; i++)
        {
            if (done.getAsBoolean())
            {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("condition not reached");
    }

    static JsonObject rest(String method, String endpoint, String body) throws Exception
    {
        return OpenSearchConnectionClient.performRequest(body == null ? new OpenSearchRequest(method, endpoint)
                : new OpenSearchRequest(method, endpoint, body)).getResponseAsJsonObject();
    }

    static void deleteDocs(String index, String query) throws Exception
    {
        rest("POST", "/" + index + "/_refresh", null);
        // conflicts=proceed keeps version conflicts from stopping the delete, and refresh=true
        // makes the deletions visible at once.
        OpenSearchConnectionClient.performRequest(new OpenSearchRequest("POST", "/" + index + "/_delete_by_query",
                Map.of("conflicts", "proceed", "refresh", "true"), "{\"query\":" + query + "}"));
    }

    /** The stored document of that id in the active collection's group index, or null. */
    static JsonObject source(String group, String id) throws Exception
    {
        // group is passed lowercased, as in "public", to match the index names.
        String index = CollectionHandlerUtils.getActiveIndex(false, null) + "_" + group;
        rest("POST", "/" + index + "/_refresh", null);
        JsonArray hits = rest("POST", "/" + index + "/_search", "{\"query\":{\"ids\":{\"values\":[\"" + id + "\"]}}}")
                .getJsonObject("hits").getJsonArray("hits");
        return hits.isEmpty() ? null : hits.getJsonObject(0).getJsonObject("_source");
    }

    static String dID(String name) throws Exception
    {
        DataBinder params = new DataBinder();
        params.putLocal("dDocName", name);
        // The dID of the item's latest revision.
        return ws.createResultSet("QlatestRevision", params).getStringValueByName("dID");
    }

    @Test
    void statusListsRunsNewestFirstAndRefusesWhatNoRunAllows() throws Exception
    {
        // A small dID range from 0 to 0; the same Start runs twice, so two runs exist to compare.
        migrate("Action=Start dMigrationIndex=METADATA useIncrementalMigration=1 migrationFilter=dID dIDStart=0 dIDEnd=0");
        await();
        migrate("Action=Start dMigrationIndex=METADATA useIncrementalMigration=1 migrationFilter=dID dIDStart=0 dIDEnd=0");
        DataResultSet rows = runs(await());
        int latest = Integer.parseInt(rows.getStringValueByName("dMigrationRun"));
        assertEquals("Completed", rows.getStringValueByName("dMigrationStatus"));
        rows.next();
        // The next row has the run number one less, so runs are listed newest first with
        // consecutive numbers.
        assertEquals(latest - 1, Integer.parseInt(rows.getStringValueByName("dMigrationRun")));

        DataBinder status = run("OS_GET_MIGRATION_STATUS");
        assertEquals("True", status.getLocal("StartEnable"));
        assertNull(status.getLocal("PauseEnable"));
        // While the completion status is "1", Resume is refused as complete; after it is set to
        // "0", Resume fails because the latest run is not paused, Retry without dMigrationRun
        // finds no run, and an unknown action is refused.
        assertTrue(migrate("Action=Resume").getLocal("StatusMessage").contains("csOpenSearchMigrationCompleteError"));
        OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
        try
        {
            assertTrue(migrate("Action=Resume").getLocal("StatusMessage").contains("csOpenSearchMigrationStatusInvalid"));
            assertTrue(migrate("Action=Retry").getLocal("StatusMessage").contains("csOpenSearchMigrationRunEmpty"));
            assertTrue(migrate("Action=Bogus").getLocal("StatusMessage").contains("csOpenSearchMigrationActionInvalid"));
        }
        finally
        {
            OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
        }
    }

    @Test
    void fullMigrationIndexesEveryItemWithItsTextAndSwitchesTheActiveIndex() throws Exception
    {
        // Not reset in this test: the second Start below is refused as complete, which shows that
        // the finished full run set the status back itself.
        OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
        String before = CollectionHandlerUtils.getActiveIndex(false, null);
        DataBinder binder = migrate("Action=Start dMigrationIndex=METADATA");
        assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
        DataResultSet rows = runs(await());
        assertEquals("Completed", rows.getStringValueByName("dMigrationStatus"));
        // Every item counted in the total was processed.
        assertEquals(rows.getStringValueByName("dTotalItemsCount"), rows.getStringValueByName("dProcessedItemsCount"));
        assertNotEquals(before, CollectionHandlerUtils.getActiveIndex(false, null));
        assertTrue(source("public", "MIGTXT").getString("data").contains("Ocelot"));
        assertTrue(source("public", "MIGHTML").getString("data").contains("Marmoset"));
        assertTrue(source("public", "MIGPDF").getString("data").contains("Quokka"));
        assertTrue(source("secure", "MIGSEC").getString("data").contains("Tapir"));
        assertTrue(migrate("Action=Start dMigrationIndex=METADATA").getLocal("StatusMessage")
                .contains("csOpenSearchMigrationCompleteError"));
    }

    /** One worker thread held at the gate and more than ten pages: the paging waits for the queue. */
    static void fill() throws Exception
    {
        SharedObjects.putEnvironmentValue("OpenSearchMigrationThreadCount", "1");
        // SYSTEM_RANGE(1, 300) yields X from 1 to 300, so with the current maximum dID m the rows
        // get dIDs m+1 to m+300 and names MIGFILL1 to MIGFILL300.
        ws.executeSQL("INSERT INTO Revisions (dID, dDocName, dRevClassID, dDocTitle, dSecurityGroup, dReleaseState)"
                + " SELECT m + X, 'MIGFILL' || X, 0, 'Filler', 'Public', 'Y' FROM SYSTEM_RANGE(1, 300),"
                + " (SELECT MAX(dID) m FROM Revisions)");
        OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
        // Closed, so the single worker stops at its first batch and the pages back up behind it.
        gate = new CountDownLatch(1);
    }

    static void unfill() throws Exception
    {
        // Opened first so that held batches can finish before the thread count, the status and the
        // rows are put back.
        gate.countDown();
        SharedObjects.putEnvironmentValue("OpenSearchMigrationThreadCount", "10");
        OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
        ws.executeSQL("DELETE FROM Revisions WHERE dDocName LIKE 'MIGFILL%'");
        // Removes the filler documents from every os* index, matched by the lowercase name prefix.
        deleteDocs("os*", "{\"prefix\":{\"dDocName\":\"migfill\"}}");
    }

    @Test
    void pauseThenResumeCarriesOnWhereItStoppedAndCancelEndsTheRun() throws Exception
    {
        // Pause and Cancel land mid-run.
        fill();
        try
        {
            migrate("Action=Start dMigrationIndex=METADATA");
            // A second Start while the first is running is refused.
            assertTrue(migrate("Action=Start dMigrationIndex=METADATA").getLocal("StatusMessage")
                    .contains("csOpenSearchMigrationStatusError"));
            // The Pause lands while batches are held at the gate, so the run stops part-way.
            assertEquals("True", migrate("Action=Pause").getLocal("ResumeEnable"));
            gate.countDown();
            DataResultSet rows = runs(await());
            assertEquals("Paused", rows.getStringValueByName("dMigrationStatus"));
            int processed = Integer.parseInt(rows.getStringValueByName("dProcessedItemsCount"));
            assertTrue(processed < Integer.parseInt(rows.getStringValueByName("dTotalItemsCount")));
            // The last batched dID is no higher than MIGFILL300's, the highest inserted dID.
            assertTrue(Long.parseLong(rows.getStringValueByName("lastBatchedDID")) <= Long.parseLong(dID("MIGFILL300")));

            migrate("Action=Resume");
            rows = runs(await());
            assertEquals("Completed", rows.getStringValueByName("dMigrationStatus"));
            assertEquals(rows.getStringValueByName("dTotalItemsCount"), rows.getStringValueByName("dProcessedItemsCount"));
            assertEquals("Filler", source("public", "MIGFILL300").getString("dDocTitle"));

            gate = new CountDownLatch(1);
            // Run with the gate closed again, so the Cancel lands while this run is still going.
            migrate("Action=Start dMigrationIndex=METADATA useIncrementalMigration=1 migrationFilter=dID dIDStart=0 dIDEnd="
                    + dID("MIGFILL300"));
            migrate("Action=Cancel");
            gate.countDown();
            assertEquals("Canceled", runs(await()).getStringValueByName("dMigrationStatus"));
        }
        finally
        {
            unfill();
        }
    }

    @Test
    void resumeWhileThePausedRunStillDrainsItsPoolCarriesOnAfterwards() throws Exception
    {
        fill();
        try
        {
            migrate("Action=Start dMigrationIndex=METADATA");
            // The monitor inside isThreadExecutorQueueFull means pages are queued and it is
            // waiting for room.
            waitUntil(() -> monitorIn("isThreadExecutorQueueFull"));
            migrate("Action=Pause");
            // The monitor inside awaitTermination means the paused run is draining its pool, and
            // the Resume below arrives during that drain.
            waitUntil(() -> monitorIn("awaitTermination"));
            migrate("Action=Resume");
            gate.countDown();
            DataResultSet rows = runs(await());
            assertEquals("Completed", rows.getStringValueByName("dMigrationStatus"));
            assertEquals(rows.getStringValueByName("dTotalItemsCount"), rows.getStringValueByName("dProcessedItemsCount"));
        }
        finally
        {
            unfill();
        }
    }

    @Test
    void aRunWhoseSetupFailsIsNotMarkedComplete() throws Exception
    {
        // "soon" and "later" are not dates, so the run's setup fails.
        migrate("Action=Start dMigrationIndex=METADATA useIncrementalMigration=1 migrationFilter=dInDate"
                + " dInDateStart=soon dInDateEnd=later");
        try
        {
            waitUntil(() -> !monitorIn(null));
            // The thread has ended, yet the run is still Running rather than Completed.
            assertEquals("Running", runs(run("OS_GET_MIGRATION_STATUS")).getStringValueByName("dMigrationStatus"));
        }
        finally
        {
            // Cancel clears the run left Running, so later tests can start new ones.
            migrate("Action=Cancel");
            OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
        }
    }

    @Test
    void incrementalRunWithoutAFilterFallsBackToAFullRun() throws Exception
    {
        // No migrationFilter is given, and the run must still process items.
        migrate("Action=Start dMigrationIndex=METADATA useIncrementalMigration=1");
        DataResultSet rows = runs(await());
        assertEquals("Completed", rows.getStringValueByName("dMigrationStatus"));
        assertNotEquals("0", rows.getStringValueByName("dProcessedItemsCount"));
    }

    @Test
    void retrySendsTheFailedItemsOfAFailedRunAgain() throws Exception
    {
        // New Secure indices refuse writes, so the Secure item fails until the block is lifted.
        rest("PUT", "/_index_template/migblock",
                "{\"index_patterns\":[\"os*_secure\"],\"template\":{\"settings\":{\"index.blocks.write\":true}}}");
        try
        {
            OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
            DataBinder status = migrate("Action=Start dMigrationIndex=METADATA");
            assertEquals("0", status.getLocal("StatusCode"), status.getLocal("StatusMessage"));
            status = await();
            DataResultSet rows = runs(status);
            assertEquals("Failed", rows.getStringValueByName("dMigrationStatus"));
            assertNotEquals("0", rows.getStringValueByName("dFailedItemsCount"));
            assertEquals("True", status.getLocal("RetryEnable"));
            String runId = rows.getStringValueByName("dMigrationRun");
            // Retry names a run other than the latest failed one and is refused.
            assertTrue(migrate("Action=Retry dMigrationRun=" + (Integer.parseInt(runId) - 1)).getLocal("StatusMessage")
                    .contains("csOpenSearchMigrationRetryInvalid"));
        }
        finally
        {
            rest("DELETE", "/_index_template/migblock", null);
            // Deleting the template affects only new indices, so the block on the existing Secure
            // index is lifted by setting it to null.
            rest("PUT", "/os*_secure/_settings", "{\"index.blocks.write\":null}");
        }
        // The latest run, the one that failed.
        String runId = runs(run("OS_GET_MIGRATION_STATUS")).getStringValueByName("dMigrationRun");
        // The failed MIGSEC and MIGSEC2 share one page with MIGKUDU between them; held batches keep
        // them failed while the monitor pages.
        gate = new CountDownLatch(1);
        migrate("Action=Retry dMigrationRun=" + runId);
        // Waits until the monitor is draining its pool before the gate opens.
        waitUntil(() -> monitorIn("awaitTermination"));
        gate.countDown();
        DataResultSet rows = runs(await());
        assertEquals("Completed", rows.getStringValueByName("dMigrationStatus"));
        assertEquals("0", rows.getStringValueByName("dFailedItemsCount"));
        assertTrue(source("secure", "MIGSEC").getString("data").contains("Tapir"));
        // Version 1 shows MIGSEC2 was written exactly once, by the retry.
        assertEquals(1, rest("GET", "/" + CollectionHandlerUtils.getActiveIndex(false, null) + "_secure/_doc/MIGSEC2", null)
                .getInt("_version"));
    }

    @Test
    void otsMigrationExtractsTextThatIsNotStoredAndGivesEachItemOnlyItsOwnFolders() throws Exception
    {
        // Only MIGHTML has a row with stored text and folders; the items after it have none.
        ws.executeSQL("CREATE TABLE IdcText1 (dDocName VARCHAR(100), otsContent CLOB, otsMeta CLOB, dGif VARCHAR(30),"
                + " dFullTextFormat VARCHAR(30), URL VARCHAR(255))");
        ws.executeSQL("INSERT INTO IdcText1 VALUES ('MIGHTML', 'Marmoset stored words',"
                + " '<xParentFolders>12 /Zoo</xParentFolders>', '', 'txt', '')");
        String before = ActiveIndexState.getActiveProperty("ActiveIndex");
        // ots1 is active during the run; the finally block puts back the earlier value if ots1 is
        // still active.
        ActiveIndexState.setActiveProperty("ActiveIndex", "ots1");
        try
        {
            OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
            assertEquals("0", migrate("Action=Start dMigrationIndex=ORACLETEXTSEARCH").getLocal("StatusCode"));
            assertEquals("Completed", runs(await()).getStringValueByName("dMigrationStatus"));
            // The indexed folder is "/Zoo" from the tag value "12 /Zoo".
            assertEquals("/Zoo", source("public", "MIGHTML").getString("xParentFolders"));
            // MIGPDF, which has no row, gets no folders from MIGHTML and still gets its text
            // extracted.
            assertNull(source("public", "MIGPDF").get("xParentFolders"));
            assertTrue(source("public", "MIGPDF").getString("data").contains("Quokka"));
        }
        finally
        {
            if ("ots1".equals(ActiveIndexState.getActiveProperty("ActiveIndex")))
            {
                ActiveIndexState.setActiveProperty("ActiveIndex", before);
            }
            OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
            ws.executeSQL("DROP TABLE IdcText1");
        }
    }

    @Test
    void incrementalRunIndexesOnlyItsDIDRangeWithTheExtractedText() throws Exception
    {
        String index = CollectionHandlerUtils.getActiveIndex(false, null) + "_public";
        // Both documents are removed, so the run below must index MIGPDF again and leave MIGTXT
        // out.
        deleteDocs(index, "{\"ids\":{\"values\":[\"MIGTXT\",\"MIGPDF\"]}}");
        String pdf = dID("MIGPDF");
        // Start and end of the range are both MIGPDF's dID, so exactly one item is selected.
        migrate("Action=Start dMigrationIndex=METADATA useIncrementalMigration=1 migrationFilter=dID dIDStart=" + pdf
                + " dIDEnd=" + pdf);
        DataResultSet rows = runs(await());
        assertEquals("Completed", rows.getStringValueByName("dMigrationStatus"));
        assertEquals("1", rows.getStringValueByName("dProcessedItemsCount"));
        assertTrue(source("public", "MIGPDF").getString("data").contains("Quokka"));
        assertNull(source("public", "MIGTXT"));
        // Checked in again, so MIGTXT is back in the index for the other tests.
        checkin("MIGTXT", "Public", "ocelot.txt", "Ocelot plain words");
    }
}
