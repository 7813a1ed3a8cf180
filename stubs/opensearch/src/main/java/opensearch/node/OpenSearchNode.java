/*
 * Launcher for a real OpenSearch node, run from the Maven Central artifacts. It stands in for the
 * OpenSearch server (and, on other ports, for the remote Elasticsearch server of the migration).
 * Arguments are node settings as key=value, e.g. http.port=9201 transport.port=9301
 * path.home=target/node2 reindex.remote.allowlist=127.0.0.1:9201.
 */
package opensearch.node;

import java.util.Arrays;
import java.util.List;

import org.opensearch.analysis.common.CommonAnalysisPlugin;
import org.opensearch.common.settings.Settings;
import org.opensearch.env.Environment;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.node.Node;
import org.opensearch.painless.PainlessPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.transport.Netty4Plugin;

public class OpenSearchNode extends Node
{
    private static final List<Class<? extends Plugin>> PLUGINS = Arrays.asList(Netty4Plugin.class,
            CommonAnalysisPlugin.class, ReindexPlugin.class, PainlessPlugin.class);

    public OpenSearchNode(Settings settings)
    {
        super(new Environment(settings, null), PLUGINS, true);
    }

    /** Starts a node with the defaults below, overridden by the given key=value settings. */
    public static Node start(String... args) throws Exception
    {
        Settings.Builder builder = Settings.builder()
                .put("cluster.name", "opensearch-stand-in")
                .put("node.name", "node-1")
                .put("network.host", "127.0.0.1")
                .put("http.port", "9200")
                .put("transport.port", "9300")
                .put("path.home", "target/opensearch-node")
                .put("discovery.type", "single-node")
                .put("cluster.default_number_of_replicas", "0")
                .put("cluster.routing.allocation.disk.threshold_enabled", "false");
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            builder.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return new OpenSearchNode(builder.build()).start();
    }

    public static void main(String[] args) throws Exception
    {
        start(args);
        System.out.println("OpenSearch node started");
        // The node's threads are daemons, so main blocks to keep the process alive.
        Thread.currentThread().join();
    }
}
