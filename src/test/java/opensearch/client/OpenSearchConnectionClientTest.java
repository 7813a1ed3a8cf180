/*
 * Checks OpenSearchConnectionClient.init against the test node over plain HTTP. One test shows
 * that a fresh client can run a request. The other shows that calling init again on an initialized
 * client returns false when its host cannot be reached.
 */
package opensearch.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intradoc.shared.SharedObjects;

import javax.json.JsonObject;

import opensearch.OpenSearchTestNode;

import org.apache.http.HttpHost;

import org.junit.jupiter.api.Test;

class OpenSearchConnectionClientTest
{
    @Test
    void connectsWithoutCertificateAndPerformsRequest() throws Exception
    {
        int port = OpenSearchTestNode.httpPort();
        // OpenSearchSecured is set to false, and close() runs first, so init does not start from a
        // client that another test left open.
        SharedObjects.putEnvironmentValue("OpenSearchSecured", "false");
        OpenSearchConnectionClient.close();

        assertTrue(OpenSearchConnectionClient.init("127.0.0.1:" + port, null, null, "PUBLIC", "", "", ""));
        OpenSearchResponse response = OpenSearchConnectionClient.performRequest(new OpenSearchRequest("GET", "/"));
        assertEquals(200, response.getStatus());
        JsonObject root = response.getResponseAsJsonObject();
        // The root endpoint reports the node's cluster name.
        assertEquals("opensearch-stand-in", root.getString("cluster_name"));
    }

    @Test
    void reportsAnUnreachableServerWhenAlreadyInitialized() throws Exception
    {
        String conn = "127.0.0.1:" + OpenSearchTestNode.httpPort();
        SharedObjects.putEnvironmentValue("OpenSearchSecured", "false");
        OpenSearchConnectionClient.close();
        assertTrue(OpenSearchConnectionClient.init(conn, null, null, "PUBLIC", "", "", ""));

        // The static host is swapped for a localhost address on port 1, which is expected to be
        // unreachable, so the second init returns false. The finally block puts the live host back
        // for later tests.
        HttpHost live = OpenSearchConnectionClient.host;
        OpenSearchConnectionClient.host = new HttpHost("127.0.0.1", 1, "http");
        try
        {
            assertFalse(OpenSearchConnectionClient.init(conn, null, null, "PUBLIC", "", "", ""));
        }
        finally
        {
            OpenSearchConnectionClient.host = live;
        }
    }
}
