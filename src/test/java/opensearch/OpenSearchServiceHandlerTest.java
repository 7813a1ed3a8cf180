/*
 * Drives the OpenSearch admin services end to end, each one through OpenSearchTestHost.run, which
 * sends one request line and returns the response binder; start() brings up the host and node once
 * before the tests. Each test checks the binder's local values, such as StatusCode, StatusMessage
 * and success flags, or rows looked up through value(). Where a check is made on the node itself,
 * it goes through OpenSearchConnectionClient.performRequest. Tests that change shared state
 * (engine name, migration and configuration flags) set it back right after the call, so the other
 * tests run against a configured OpenSearch setup.
 */
package opensearch;

import static opensearch.OpenSearchTestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.shared.SharedObjects;

import javax.json.JsonObject;

import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;
import opensearch.credstore.CredentialStoreHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenSearchServiceHandlerTest
{
    @BeforeAll
    static void startHost() throws Exception
    {
        OpenSearchTestHost.start();
    }

    /**
     * Walks the named result set from its first row and returns valueCol of the first row whose
     * keyCol equals key, or null when no row matches. The cast assumes the service put a
     * DataResultSet under rsName.
     */
    static String value(DataBinder binder, String rsName, String keyCol, String key, String valueCol)
    {
        DataResultSet drs = (DataResultSet) binder.getResultSet(rsName);
        for (drs.first(); drs.isRowPresent(); drs.next())
        {
            if (key.equals(drs.getStringValueByName(keyCol)))
            {
                return drs.getStringValueByName(valueCol);
            }
        }
        return null;
    }

    @Test
    void refusesWhenAnotherEngineIsConfiguredOrAGateIsIncomplete() throws Exception
    {
        SharedObjects.putEnvironmentValue("SearchIndexerEngineName", "DATABASE.FULLTEXT");
        DataBinder binder = run("OS_GET_CONFIG_STATUS");
        // The engine name is restored before any assertion, so a failing check cannot leave the
        // other tests running under the other engine.
        SharedObjects.putEnvironmentValue("SearchIndexerEngineName", "OPENSEARCH");
        // The refusal shows as StatusCode -1, with the message key in StatusMessage.
        assertEquals("-1", binder.getLocal("StatusCode"));
        assertTrue(binder.getLocal("StatusMessage").contains("csSearchIndexerNotOpenSearch"));

        Workspace ws = WorkspaceUtils.getWorkspace("system");
        // A migration flag of 0 in the system workspace must block OS_GET_ALL_INDEX_SETTINGS. The
        // flag goes back to 1 before the check.
        OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
        binder = run("OS_GET_ALL_INDEX_SETTINGS");
        OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
        assertTrue(binder.getLocal("StatusMessage").contains("csOpenSearchMigrationnNotCompleteError"));

        // The same pattern for the configuration flag, which must block
        // OS_UPDATE_GENERIC_INDEX_SETTINGS.
        OpenSearchUtils.updateConfigurationCompletionStatus(ws, "0");
        binder = run("OS_UPDATE_GENERIC_INDEX_SETTINGS");
        OpenSearchUtils.updateConfigurationCompletionStatus(ws, "1");
        assertTrue(binder.getLocal("StatusMessage").contains("csOpenSearchConfigurationNotCompleteError"));
    }

    @Test
    void savesConnectionSettingsAndShowsStatus() throws Exception
    {
        String conn = "127.0.0.1:" + OpenSearchTestNode.httpPort();
        // Each invalid save gets its own key: empty connection strings, an unknown OS_CERT_TYPE,
        // no OS_CERT_TYPE at all (asks for a certificate path), and BASIC auth with a username but
        // no password.
        assertTrue(run("OS_SAVE_CONFIG_STATUS OS_CONNECTION_STRINGS= OS_AUTH_TYPE=NONE")
                .getLocal("StatusMessage").contains("csOSHostDetailsError"));
        assertTrue(run("OS_SAVE_CONFIG_STATUS OS_CONNECTION_STRINGS=" + conn + " OS_CERT_TYPE=BOGUS")
                .getLocal("StatusMessage").contains("csOSCertificateTypeInvalid"));
        assertTrue(run("OS_SAVE_CONFIG_STATUS OS_CONNECTION_STRINGS=" + conn + " OS_AUTH_TYPE=NONE")
                .getLocal("StatusMessage").contains("csOSCertificatePathMissing"));
        assertTrue(run("OS_SAVE_CONFIG_STATUS OS_CONNECTION_STRINGS=" + conn + " OS_CERT_TYPE=PUBLIC"
                + " OS_AUTH_TYPE=BASIC OS_CONNECTION_USERNAME=admin").getLocal("StatusMessage")
                .contains("csOSUserCredentialsError"));

        // With every field valid, the save sets osConfigUpdateSuccess to 1. It stores the username
        // in the credential store under OS_CONN_CRED and writes OS_AUTH_TYPE to ConfigTrackerMeta.
        DataBinder binder = run("OS_SAVE_CONFIG_STATUS OS_CONNECTION_STRINGS=" + conn + " OS_CERT_TYPE=PUBLIC"
                + " OS_AUTH_TYPE=BASIC OS_CONNECTION_USERNAME=admin OS_CONNECTION_PASSWORD=secret");
        assertEquals("1", binder.getLocal("osConfigUpdateSuccess"));
        assertEquals("admin", CredentialStoreHelper.readCredentialStore("oracle.wsm.security", "OS_CONN_CRED").getName());
        assertEquals("BASIC", value(binder, "ConfigTrackerMeta", "dName", "OS_AUTH_TYPE", "dValue"));

        // Reading the status back returns the saved connection and user, plus the node's own
        // properties, such as its cluster name, in OpenSearchServerPropertiesMeta.
        binder = run("OS_GET_CONFIG_STATUS");
        assertEquals(conn, value(binder, "ConfigTrackerMeta", "dName", "OS_CONNECTION_STRINGS", "dValue"));
        assertEquals("admin", value(binder, "ConfigTrackerMeta", "dName", "OS_CONNECTION_USERNAME", "dValue"));
        assertEquals("opensearch-stand-in", value(binder, "OpenSearchServerPropertiesMeta", "dPropertyName",
                "Cluster Name", "dPropertyValue"));
        // After the save, both index sets (os1 and os2), each with a public and a secure index,
        // exist on the node. HEAD answers 200 for an existing index.
        for (String index : new String[] {"os1_public", "os2_public", "os1_secure", "os2_secure"})
        {
            assertEquals(200, OpenSearchConnectionClient.performRequest(new OpenSearchRequest("HEAD", index)).getStatus());
        }
    }

    @Test
    void keepsTheStoredCredentialWhenAnUpdateFails() throws Exception
    {
        CredentialStoreHelper.saveCredential("oracle.wsm.security", "OS_TEST_CRED", "elastic", "secret");
        // Saving a null password throws ServiceException, and the credential saved just before
        // still reads back with its user name.
        assertThrows(ServiceException.class,
                () -> CredentialStoreHelper.saveCredential("oracle.wsm.security", "OS_TEST_CRED", "elastic", null));
        assertEquals("elastic", CredentialStoreHelper.readCredentialStore("oracle.wsm.security", "OS_TEST_CRED").getName());
    }

    @Test
    void updatesStoredShardAndReplicaCounts()
    {
        // The public row of OSConfigIndexes shows the new counts, and osIndexSettingsUptoDate
        // comes back as 0 after the change.
        DataBinder binder = run("OS_UPDATE_INDEX_SETTINGS publicShardCount=3 publicReplicaCount=2");
        assertEquals("3", value(binder, "OSConfigIndexes", "dIndexName", "public", "dShardCount"));
        assertEquals("2", value(binder, "OSConfigIndexes", "dIndexName", "public", "dReplicaCount"));
        assertEquals("0", binder.getLocal("osIndexSettingsUptoDate"));

        // Rejected inputs are a non-numeric shard count, a secure shard count of 301, and a secure
        // replica count of 0.
        assertTrue(run("OS_UPDATE_INDEX_SETTINGS publicShardCount=abc").getLocal("StatusMessage")
                .contains("csOpenSearchIndexShardError"));
        assertTrue(run("OS_UPDATE_INDEX_SETTINGS secureShardCount=301").getLocal("StatusMessage")
                .contains("csOpenSearchIndexShardError"));
        assertTrue(run("OS_UPDATE_INDEX_SETTINGS secureReplicaCount=0").getLocal("StatusMessage")
                .contains("csOpenSearchIndexReplicaError"));
        // A valid update still applies after the rejected ones.
        binder = run("OS_UPDATE_INDEX_SETTINGS publicShardCount=5 publicReplicaCount=1");
        assertEquals("5", value(binder, "OSConfigIndexes", "dIndexName", "public", "dShardCount"));
    }

    @Test
    void showsLiveIndexSettings()
    {
        DataBinder binder = run("OS_GET_ALL_INDEX_SETTINGS");
        // OSIndices rows are named by the active set plus the group. If ActiveIndex is os1, the
        // row is os1_public.
        String active = SharedObjects.getEnvironmentValue("ActiveIndex");
        assertNotNull(value(binder, "OSIndices", "dIndexName", active + "_public", "dShardCount"));
    }

    @Test
    void updatesGenericIndexSettingsOnTheLiveIndices() throws Exception
    {
        // A total fields limit of 20 is refused with the number error, while 2000 is accepted and
        // listed in GenericIndexSettings.
        assertTrue(run("OS_UPDATE_GENERIC_INDEX_SETTINGS index.mapping.total_fields.limit_value=20"
                + " index.mapping.total_fields.limit_selected=1").getLocal("StatusMessage")
                .contains("csOpenSearchGenericSettingsNumberError"));

        DataBinder binder = run("OS_UPDATE_GENERIC_INDEX_SETTINGS index.mapping.total_fields.limit_value=2000"
                + " index.mapping.total_fields.limit_selected=1");
        assertEquals("1", binder.getLocal("IsGenericIndexSettingsUpdateSuccessful"));
        assertEquals("2000", value(binder, "GenericIndexSettings", "settingConfig", "index.mapping.total_fields.limit",
                "settingValue"));
        // The check reads the live index. The _settings response gives values as strings, hence
        // getString and "2000".
        String index = SharedObjects.getEnvironmentValue("ActiveIndex") + "_public";
        JsonObject settings = OpenSearchConnectionClient.performRequest(new OpenSearchRequest("GET", index + "/_settings"))
                .getResponseAsJsonObject();
        assertEquals("2000", settings.getJsonObject(index).getJsonObject("settings").getJsonObject("index")
                .getJsonObject("mapping").getJsonObject("total_fields").getString("limit"));
    }
}
