/*
 * Test helper: starts one real OpenSearch node for the whole test run, on free ports and a
 * temporary data folder, through the stubs/opensearch launcher.
 */
package opensearch;

import java.net.ServerSocket;
import java.nio.file.Files;

import opensearch.node.OpenSearchNode;

public class OpenSearchTestNode
{
    private static int httpPort = -1;
    private static int remotePort = -1;

    public static synchronized int httpPort() throws Exception
    {
        if (httpPort < 0)
        {
            int port = freePort();
            OpenSearchNode.start("http.port=" + port, "transport.port=" + freePort(),
                    "path.home=" + Files.createTempDirectory("opensearch-node"), "reindex.remote.allowlist=127.0.0.1:*");
            httpPort = port;
        }
        return httpPort;
    }

    /** A second node, started on first use, standing in for the remote Elasticsearch server. */
    public static synchronized int remoteHttpPort() throws Exception
    {
        if (remotePort < 0)
        {
            int port = freePort();
            OpenSearchNode.start("http.port=" + port, "transport.port=" + freePort(), "node.name=remote",
                    "path.home=" + Files.createTempDirectory("opensearch-remote"));
            remotePort = port;
        }
        return remotePort;
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
}
