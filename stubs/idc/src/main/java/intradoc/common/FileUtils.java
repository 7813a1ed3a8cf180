/* Stand-in for the host's API: FileUtils, written from the component's callers. */
package intradoc.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
    /**
     * Ignores depth and lets mkdirs create every missing parent; the host's method creates at most
     * depth levels.
     */
    public static void checkOrCreateDirectory(String dir, int depth) throws ServiceException
    {
        File f = new File(dir);
        if (!f.isDirectory() && !f.mkdirs())
        {
            throw new ServiceException(LocaleUtils.encodeMessage("syUnableToCreateDir", null, dir));
        }
    }

    public static void copyFile(String from, String to) throws ServiceException
    {
        try
        {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }
    }

    public static void deleteFile(String path)
    {
        new File(path).delete();
    }

    public static String getDirectory(String path)
    {
        String p = path.replace('\\', '/');
        int i = p.lastIndexOf('/');
        return i < 0 ? "" : p.substring(0, i);
    }
}
