/* Stand-in for the host's API: IndexerCollectionManager, written from the component's callers. */
package intradoc.indexer;

public class IndexerCollectionManager
{
}
