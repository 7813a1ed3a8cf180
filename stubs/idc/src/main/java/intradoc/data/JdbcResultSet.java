/* Stand-in for the host's API: a database result set whose text columns can be streamed. */
package intradoc.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public class JdbcResultSet extends DataResultSet implements DataStreamValue
{
    protected String valueMustExist(String column) throws DataException
    {
        String v = getStringValueByName(column);
        if (v == null)
        {
            throw new DataException("!csNoColumnValue," + column);
        }
        return v;
    }

    public InputStream getDataStream(String column) throws DataException
    {
        return new ByteArrayInputStream(valueMustExist(column).getBytes(StandardCharsets.UTF_8));
    }

    public Reader getCharacterReader(String column) throws DataException
    {
        return new StringReader(valueMustExist(column));
    }
}
