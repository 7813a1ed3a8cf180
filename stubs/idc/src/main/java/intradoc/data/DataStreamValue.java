/* Stand-in for the host's API: DataStreamValue, written from the component's callers. */
package intradoc.data;

import java.io.InputStream;
import java.io.Reader;

public interface DataStreamValue
{
    InputStream getDataStream(String column) throws DataException;

    Reader getCharacterReader(String column) throws DataException;
}
