/* Stand-in for the host's API: Parameters, written from the component's callers. */
package intradoc.data;

public interface Parameters
{
    /** The value for the name; null or a DataException when there is none. */
    String get(String name) throws DataException;
}
