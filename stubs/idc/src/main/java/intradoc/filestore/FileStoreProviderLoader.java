/* Stand-in for the host's API: FileStoreProviderLoader, written from the component's callers. */
package intradoc.filestore;

import intradoc.common.ExecutionContext;

public class FileStoreProviderLoader
{
    protected static final FileStoreProvider s_provider = new FileStoreProvider();

    public static FileStoreProvider initFileStore(ExecutionContext cxt)
    {
        return s_provider;
    }
}
