/*
 * Indexer jobs through the host's content and indexer-control services: incremental indexing,
 * moving an item between group indices, and the full, reindex and fast rebuilds.
 */
package opensearch.indexer;

import static opensearch.OpenSearchTestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.Workspace;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.indexer.IndexerExecution;
import intradoc.indexer.IndexerInfo;
import intradoc.indexer.IndexerWorkObject;
import intradoc.shared.IndexerCollectionData;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.json.JsonArray;
import javax.json.JsonObject;

import opensearch.OpenSearchTestHost;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenSearchIndexerTest
{
    /**
     * Static, so all tests share one directory; checkin names each file after its item, and
     * checking in the same name again overwrites the file.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startHost() throws Exception
    {
        OpenSearchTestHost.start();
    }

    /**
     * Group indices are this name, an underscore and the lowercased group, so an active name X
     * gives X_public and X_secure.
     */
    static String active()
    {
        return CollectionHandlerUtils.getActiveIndex(false, null);
    }

    static void checkin(String name, String group, String text, String extra) throws Exception
    {
        // Text starting with %PDF is saved as .pdf and anything else as .txt, so the extension
        // matches the content that the conversion step receives.
        Path file = Files.writeString(dir.resolve(name + (text.startsWith("%PDF") ? ".pdf" : ".txt")), text);
        // extra is appended as it is, so callers start it with a space, e.g. " xComments=second",
        // or pass "" for nothing.
        DataBinder binder = run("CHECKIN_NEW dDocName=" + name + " dDocTitle=Title " + name + " dDocType=Document"
                + " dSecurityGroup=" + group + " primaryFile=" + file + extra);
        // StatusMessage is the assertion message, so a failed checkin reports the server's reason.
        assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
    }

    static JsonObject rest(String method, String endpoint, String body) throws Exception
    {
        // A null body selects the two-argument request; the response is parsed as one JSON object.
        return OpenSearchConnectionClient.performRequest(body == null ? new OpenSearchRequest(method, endpoint)
                : new OpenSearchRequest(method, endpoint, body)).getResponseAsJsonObject();
    }

    /** The stored document of that id in the index (refreshed first), or null. */
    static JsonObject source(String index, String id) throws Exception
    {
        // Refreshing first makes documents written since the last refresh visible to the search
        // below.
        rest("POST", "/" + index + "/_refresh", null);
        // An ids query matches only a document with that _id, so hits holds one entry or none, and
        // none gives null.
        JsonArray hits = rest("POST", "/" + index + "/_search", "{\"query\":{\"ids\":{\"values\":[\"" + id + "\"]}}}")
                .getJsonObject("hits").getJsonArray("hits");
        return hits.isEmpty() ? null : hits.getJsonObject(0).getJsonObject("_source");
    }

    static DataBinder rebuild(String flags)
    {
        // flags is appended raw and starts with a space; an empty string starts the plain rebuild,
        // which the reindex test shows copies the old collection.
        DataBinder binder = run("CONTROL_SEARCH_INDEX cycleID=rebuild action=start" + flags);
        assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
        return binder;
    }

    @Test
    void indexesCheckedInUpdatedRevisedAndDeletedItems() throws Exception
    {
        checkin("IX14A", "Public", "The zebra crossing report", "");
        checkin("IX14B", "Public", "Another text", " xComments=second");
        checkin("IX14C", "Public", OpenSearchTestHost.PDF, "");
        assertTrue(source(active() + "_public", "IX14A").getString("data").contains("zebra"));
        assertEquals("txt", source(active() + "_public", "IX14A").getString("dFullTextFormat"));
        // The PDF is indexed with its text, converted by the text export.
        assertTrue(source(active() + "_public", "IX14C").getString("data").contains("Quokka"));
        assertEquals("txt", source(active() + "_public", "IX14C").getString("dFullTextFormat"));
        // The _* pattern covers every group index of the active collection, so only IX14A may hold
        // zebra across all groups at this point.
        assertEquals(1, rest("POST", "/" + active() + "_*/_count", "{\"query\":{\"match\":{\"data\":\"zebra\"}}}")
                .getInt("count"));

        run("UPDATE_DOCINFO dDocName=IX14B dDocTitle=Renamed item xComments=changed");
        // The metadata update must keep the full text already stored, which the check on data
        // still containing "Another" proves.
        JsonObject doc = source(active() + "_public", "IX14B");
        assertEquals("Renamed item", doc.getString("dDocTitle"));
        assertEquals("changed", doc.getString("xComments"));
        assertTrue(doc.getString("data").contains("Another"));

        // A new revision in another group leaves the old group's index (updateContentModification).
        checkin("IX14A", "Secure", "The zebra crossing, revised", "");
        assertNull(source(active() + "_public", "IX14A"));
        // Revision 2 shows that the Secure index holds the new revision, not the old one.
        assertEquals("2", source(active() + "_secure", "IX14A").getString("dRevisionID"));

        run("DELETE_DOC dDocName=IX14B");
        assertNull(source(active() + "_public", "IX14B"));
        // The update after the delete answers csItemNotFound, so the item is gone from the
        // repository as well as from the index.
        assertTrue(run("UPDATE_DOCINFO dDocName=IX14B dDocTitle=x").getLocal("StatusMessage").contains("csItemNotFound"));
    }

    @Test
    void updateDocInfoMovesItemToTheNewGroupIndex() throws Exception
    {
        checkin("IX9", "Public", "Moving text", "");
        assertNotNull(source(active() + "_public", "IX9"));
        run("UPDATE_DOCINFO dDocName=IX9 dSecurityGroup=Secure");
        assertNull(source(active() + "_public", "IX9"));
        JsonObject doc = source(active() + "_secure", "IX9");
        assertEquals("Secure", doc.getString("dSecurityGroup"));
        assertTrue(doc.getString("data").contains("Moving"));
    }

    @Test
    void fullRebuildIndexesEveryItemIntoTheOtherCollection() throws Exception
    {
        checkin("IX11", "Public", "Full rebuild text", "");
        // Kept to show that the rebuild switched the active collection to another one.
        String before = active();
        // Lost from the index: only a rebuild that reads the items again brings it back.
        rest("DELETE", "/" + before + "_public/_doc/IX11", null);
        DataResultSet status = (DataResultSet) rebuild(" esFullRebuild=1").getResultSet("INDEXER_STATUS");
        // The test relies on findRow leaving the rebuild cycle's row current, so the next getter
        // reads that row.
        status.findRow(0, "rebuild");
        assertEquals("1", status.getStringValueByName("esFullRebuild"));
        assertNotEquals(before, active());
        assertTrue(source(active() + "_public", "IX11").getString("data").contains("Full rebuild"));
    }

    @Test
    void reindexRebuildCopiesTheCollection() throws Exception
    {
        checkin("IX12A", "Public", "Copied text", "");
        checkin("IX12B", "Public", "Lost text", "");
        String before = active();
        rest("DELETE", "/" + before + "_public/_doc/IX12B", null);
        // The rebuild copies by a search, which sees refreshed documents only.
        rest("POST", "/" + before + "_*/_refresh", null);
        // The count of .tasks documents before the rebuild; a larger count afterwards shows that
        // the rebuild left a task record on the node.
        long tasks = rest("GET", "/.tasks*/_count", null).getJsonNumber("count").longValue();
        rebuild("");
        assertNotEquals(before, active());
        assertTrue(source(active() + "_public", "IX12A").getString("data").contains("Copied"));
        // Copied from the old collection, not read from the items again.
        assertNull(source(active() + "_public", "IX12B"));
        // Refreshed so that the count sees a task record written since the last refresh.
        rest("POST", "/.tasks*/_refresh", null);
        assertTrue(rest("GET", "/.tasks*/_count", null).getJsonNumber("count").longValue() > tasks);
    }

    @Test
    void fastRebuildAddsTheNewFieldInPlaceAndBackFillsIt() throws Exception
    {
        DataBinder binder = run("ADD_DOCMETA_FIELD dName=xRegionIx13 dType=Text dCaption=Region");
        // Adding a field answers with a message that the index collection needs a sync.
        assertEquals("csOpenSearchIndexColSyncRequiredMsg", binder.getLocal("IndexColSyncRequiredMsg"));
        checkin("IX13", "Public", "Regional text", " xRegionIx13=north");
        String before = active();
        // Even an item checked in after the field was added has no xRegionIx13 in the index until
        // the fast rebuild.
        assertNull(source(before + "_public", "IX13").get("xRegionIx13"));

        rebuild(" fastRebuild=1");
        // Unlike the full and reindex rebuilds, the fast rebuild keeps the same collection.
        assertEquals(before, active());
        assertEquals("north", source(before + "_public", "IX13").getString("xRegionIx13"));
        // The term query on the .keyword subfield finding one document shows the new field was
        // mapped with that subfield and filled in.
        assertEquals(1, rest("POST", "/" + before + "_public/_count",
                "{\"query\":{\"term\":{\"xRegionIx13.keyword\":\"north\"}}}").getInt("count"));
    }

    @Test
    void deleteWithoutContentFileNameIsPreparedAndSent() throws Exception
    {
        checkin("IX3", "Public", "Deleted text", "");
        // The handler is built by hand with just an execution that carries the active collection
        // id and an empty collection definition; the test shows this is enough for a delete.
        OpenSearchIndexerHandler ih = new OpenSearchIndexerHandler();
        ih.m_execution = new IndexerExecution();
        ih.m_execution.m_activeCollectionId = active();
        ih.m_data = new IndexerWorkObject();
        ih.m_data.m_collectionDef = new IndexerCollectionData();
        Properties prop = new Properties();
        prop.put("dDocName", "IX3");
        prop.put("dSecurityGroup", "Public");
        IndexerInfo ii = new IndexerInfo();
        // The index key "1" ties this IndexerInfo to its properties in the map given to
        // executeIndexer.
        ii.m_indexKey = "1";
        ii.m_isDelete = true;
        // No content file name is set, and prepareIndexDoc must still accept the delete.
        ih.prepareIndexDoc(prop, ii);
        ih.executeIndexer(new Vector<>(List.of(ii)), new Hashtable<>(Map.of("1", prop)));
        // Status 0 is what the test takes as a delete that was sent and applied.
        assertEquals(0, ii.m_indexStatus);
        assertNull(source(active() + "_public", "IX3"));
    }

    @Test
    void replicaRestorationEndsWhenTheSettingsQueryFails() throws Exception
    {
        // Every method of this Workspace proxy throws DataException, so any database query that
        // postIndexingSettings makes fails.
        Workspace failing = (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(), new Class[] {Workspace.class},
                (proxy, method, args) -> {
                    throw new DataException("down");
                });
        OpenSearchIndexerUtils.postIndexingSettings(active(), failing,
                new OpenSearchIndexerUtils.OpenSearchCollectionRebuildSettingsState(false, true));
        // Even with that query failing, the public index ends with one replica.
        assertEquals("1", rest("GET", "/" + active() + "_public/_settings", null).getJsonObject(active() + "_public")
                .getJsonObject("settings").getJsonObject("index").getString("number_of_replicas"));
    }

    @Test
    void updateByQueryChangesOnlyTheDocumentsWithThatRelatedValue() throws Exception
    {
        checkin("IX15A", "Public", "Related text", "");
        checkin("IX15B", "Public", "Other text", "");
        // Only the names are set on the two FieldInfo objects.
        FieldInfo field = new FieldInfo();
        field.m_name = "xComments";
        FieldInfo related = new FieldInfo();
        related.m_name = "dDocTitle";
        // The update goes by a search, which sees refreshed documents only.
        rest("POST", "/" + active() + "_public/_refresh", null);
        // The list holds the related field's value to match, "Title IX15A" as checkin titles that
        // item, and the value to write; IX15B, titled "Title IX15B", must keep its own value.
        OpenSearchIndexerUtils.updateCollectionByQuery(active(), field, related, List.of("Title IX15A", "related"));
        assertEquals("related", source(active() + "_public", "IX15A").getString("xComments"));
        // The default null covers IX15B having no xComments at all.
        assertNotEquals("related", source(active() + "_public", "IX15B").getString("xComments", null));
    }
}
