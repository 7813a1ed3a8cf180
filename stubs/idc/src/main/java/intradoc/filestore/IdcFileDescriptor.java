/* Stand-in for the host's API: IdcFileDescriptor, written from the component's callers. */
package intradoc.filestore;

public interface IdcFileDescriptor
{
    String getProperty(String key);
}
