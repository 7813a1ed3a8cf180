/* Stand-in for the host's API: FileStoreProvider, written from the component's callers. */
package intradoc.filestore;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.shared.SharedObjects;
import java.util.Map;

/** Vault layout of the stand-in: <VaultDir>/<lower(dDocName)>/<dID>.<extension>, both renditions the same file. */
public class FileStoreProvider
{
    public IdcFileDescriptor createDescriptor(DataBinder binder, Map args, ExecutionContext cxt) throws DataException
    {
        BasicIdcFileDescriptor d = new BasicIdcFileDescriptor();
        for (String key : new String[] {"dDocName", "dID", "RenditionId", "dExtension", "dWebExtension"})
        {
            d.put(key, binder.getActiveAllowMissing(key));
        }
        return d;
    }

    public String getFilesystemPathWithArgs(IdcFileDescriptor d, Map args, ExecutionContext cxt) throws DataException
    {
        String docName = d.getProperty("dDocName");
        if (docName == null || d.getProperty("dID") == null)
        {
            throw new DataException("!csFileStoreMissingDocInfo," + docName);
        }
        String ext = d.getProperty("dExtension");
        if ("webViewableFile".equals(d.getProperty("RenditionId")) && d.getProperty("dWebExtension") != null)
        {
            ext = d.getProperty("dWebExtension");
        }
        return SharedObjects.getEnvironmentValue("VaultDir") + "/" + docName.toLowerCase() + "/" + d.getProperty("dID")
            + (ext == null || ext.isEmpty() ? "" : "." + ext);
    }

    /** HttpWebRoot-relative URL of the file. */
    public String getClientURL(IdcFileDescriptor d, String type, Map args, ExecutionContext cxt) throws DataException
    {
        String root = SharedObjects.getEnvironmentValue("HttpWebRoot");
        String path = getFilesystemPathWithArgs(d, args, cxt);
        String vault = SharedObjects.getEnvironmentValue("VaultDir");
        return (root == null ? "/" : root) + "vault" + path.substring(vault.length());
    }
}
