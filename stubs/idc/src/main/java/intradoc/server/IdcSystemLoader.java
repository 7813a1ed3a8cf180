/* Stand-in for the host's API: IdcSystemLoader, written from the component's callers. */
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.WorkspaceUtils;

public class IdcSystemLoader
{
    public static ExtendedLoader m_extendedLoader = new ExtendedLoader();

    /** Keeps the DB config values (section, name, version) in the table DBConfigValues. */
    public static class ExtendedLoader
    {
        public String getDBConfigValue(String section, String name, String version) throws DataException
        {
            ResultSet rs = WorkspaceUtils.getWorkspace("system").createResultSet("QdbConfigValue",
                params(section, name, version, null));
            return rs.isRowPresent() ? rs.getStringValue(0) : null;
        }

        public void setDBConfigValue(String section, String name, String version, String value) throws DataException
        {
            WorkspaceUtils.getWorkspace("system").execute("UdbConfigValue", params(section, name, version, value));
        }

        protected static DataBinder params(String section, String name, String version, String value)
        {
            DataBinder binder = new DataBinder();
            binder.putLocal("dSection", section);
            binder.putLocal("dName", name);
            binder.putLocal("dVersion", version);
            if (value != null)
            {
                binder.putLocal("dValue", value);
            }
            return binder;
        }
    }
}
