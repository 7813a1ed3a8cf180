/* Stand-in for the host's API: ActiveIndexState, written from the component's callers. */
package intradoc.shared;

import intradoc.common.ServiceException;
import intradoc.data.DataResultSet;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class ActiveIndexState
{
    protected static Properties s_props = new Properties();
    /** Where save() keeps the properties; set by the start (null keeps them in memory only). */
    public static File m_stateFile;

    public static synchronized String getActiveProperty(String key)
    {
        return s_props.getProperty(key);
    }

    /** Making an index active also records the engine that it belongs to (see hasIndexerChanged). */
    public static synchronized void setActiveProperty(String key, String value)
    {
        s_props.put(key, value);
        if (key.equals("ActiveIndex") && SharedObjects.getEnvironmentValue("SearchIndexerEngineName") != null)
        {
            s_props.put("IndexerEngineName", SharedObjects.getEnvironmentValue("SearchIndexerEngineName"));
        }
    }

    public static synchronized void setSearchCollections(DataResultSet drset)
    {
        SharedObjects.putTable("SearchCollections", drset);
    }

    /** Also publishes the table SearchCollections: this server (IDC_Name) and its active index. */
    public static synchronized void load() throws IOException
    {
        if (m_stateFile != null && m_stateFile.exists())
        {
            try (Reader r = new FileReader(m_stateFile))
            {
                s_props.load(r);
            }
        }
        DataResultSet drs = new DataResultSet(new String[] {"sCollectionID", "sLocation"});
        drs.addRow(new Vector<Object>(List.of(String.valueOf(SharedObjects.getEnvironmentValue("IDC_Name")),
            s_props.getProperty("ActiveIndex", ""))));
        setSearchCollections(drs);
    }

    public static synchronized void save() throws ServiceException
    {
        if (m_stateFile == null)
        {
            return;
        }
        try (Writer w = new FileWriter(m_stateFile))
        {
            s_props.store(w, null);
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }
    }
}
