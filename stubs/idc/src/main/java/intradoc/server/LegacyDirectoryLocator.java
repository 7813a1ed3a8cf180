/* Stand-in for the host's API: LegacyDirectoryLocator, written from the component's callers. */
package intradoc.server;

import intradoc.shared.SharedObjects;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LegacyDirectoryLocator
{
    /** <VaultDir>/~temp/ */
    public static String getVaultTempDirectory()
    {
        return SharedObjects.getEnvironmentValue("VaultDir") + "/~temp/";
    }

    /**
     * Finds an executable at TextExportPath or <IdcHomeDir>/<relPath>: sets "path" (with
     * "environment_settings", which tells the stand-in script stubs/textexport which java to run) or
     * "attemptedPaths". IdcHomeDir defaults to stubs/textexport under the working directory.
     */
    public static Map getOitMap(Map args, String relPath, String type)
    {
        List<String> attempted = new ArrayList<>();
        String home = SharedObjects.getEnvironmentValue("IdcHomeDir");
        home = home != null ? home : System.getProperty("user.dir") + "/stubs/textexport";
        String exportPath = SharedObjects.getEnvironmentValue("TextExportPath");
        for (String path : new String[] {exportPath, home + "/" + relPath})
        {
            if (path == null)
            {
                continue;
            }
            attempted.add(path);
            if (new File(path).canExecute() && new File(path).isFile())
            {
                args.put("path", path);
                String env = SharedObjects.getEnvironmentValue("TextExportEnvironment");
                args.put("environment_settings",
                    env != null ? env : "TEXTEXPORT_JAVA=" + System.getProperty("java.home") + "/bin/java");
                return args;
            }
        }
        args.put("attemptedPaths", attempted);
        return args;
    }
}
