/*
 * Test helper: starts the OpenSearch node and the host stand-in with the component once for the
 * whole test run, on a temporary data folder, and saves the connection settings as an admin does
 * on first setup. Services then run as the stand-in's start runs them.
 */
package opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import intradoc.data.DataBinder;
import intradoc.server.IdcServer;

import java.nio.file.Files;

public class OpenSearchTestHost
{
    /** A one-page PDF whose only text is "Quokka pdf words". */
    public static final String PDF = "%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n"
            + "2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj\n3 0 obj <</Type/Page/Parent 2 0 R"
            + "/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>> endobj\n"
            + "4 0 obj <</Length 44>> stream\nBT /F1 18 Tf 20 50 Td (Quokka pdf words) Tj ET\nendstream endobj\n"
            + "5 0 obj <</Type/Font/Subtype/Type1/BaseFont/Helvetica>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n";

    private static boolean started = false;

    public static synchronized void start() throws Exception
    {
        if (!started)
        {
            int port = OpenSearchTestNode.httpPort();
            IdcServer.start(Files.createTempDirectory("idc-data").toString());
            DataBinder binder = run("OS_SAVE_CONFIG_STATUS OS_CONNECTION_STRINGS=127.0.0.1:" + port
                    + " OS_CERT_TYPE=PUBLIC OS_AUTH_TYPE=NONE");
            assertEquals("1", binder.getLocal("osConfigUpdateSuccess"), binder.getLocal("StatusMessage"));
            started = true;
        }
    }

    /** Runs one request line, "SERVICE key=value ...", and returns the response binder. */
    public static DataBinder run(String request)
    {
        return IdcServer.executeService(IdcServer.parseRequest(request));
    }
}
