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

    /** Finds an executable under <BinDir or IdcHomeDir>/<relPath>: sets "path" or "attemptedPaths". */
    public static Map getOitMap(Map args, String relPath, String type)
    {
        List<String> attempted = new ArrayList<>();
        for (String key : new String[] {"TextExportPath", "BinDir", "IdcHomeDir"})
        {
            String base = SharedObjects.getEnvironmentValue(key);
            if (base == null)
            {
                continue;
            }
            String path = key.equals("TextExportPath") ? base : base + "/" + relPath;
            attempted.add(path);
            if (new File(path).canExecute() && new File(path).isFile())
            {
                args.put("path", path);
                args.put("environment_settings", SharedObjects.getEnvironmentValue("TextExportEnvironment"));
                return args;
            }
        }
        args.put("attemptedPaths", attempted);
        return args;
    }
}
