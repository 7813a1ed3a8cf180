/*
 * Stand-in for the host's start and service runner, written from the component's callers. It opens
 * the data folder (config.cfg, the H2 database, the vault), creates the tables, loads the host's and
 * the component's resources (glue files host.hda and OpenSearch.hda on the classpath), fires the
 * startup events and then runs one service request a line from standard input
 * ("SERVICE key=value ..."), printing each response binder in HDA.
 */
package intradoc.server;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.JdbcWorkspace;
import intradoc.data.ResultSet;
import intradoc.data.WorkspaceUtils;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class IdcServer
{
    /** Service name to {service class, template, comma-separated actions}. */
    protected static Map<String, String[]> s_services = new HashMap<>();
    protected static JdbcWorkspace s_workspace;

    public static void main(String[] args) throws Exception
    {
        start(args.length > 0 ? args[0] : "data");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(System.out, StandardCharsets.UTF_8);
        // Requests arrive one per line on standard input, and the process exits when input ends;
        // the real Content Server instead keeps running and takes service requests over its server
        // socket (IntradocServerPort).
        for (String line; (line = in.readLine()) != null;)
        {
            if (!line.isBlank())
            {
                executeService(parseRequest(line)).send(out);
            }
        }
        System.exit(0);
    }

    public static void start(String dataDir) throws Exception
    {
        File dir = new File(dataDir).getAbsoluteFile();
        new File(dir, "vault").mkdirs();
        File config = new File(dir, "config.cfg");
        if (!config.exists())
        {
            Files.writeString(config.toPath(), "SearchIndexerEngineName=OPENSEARCH\nIDC_Name=idc\nOpenSearchSecured=false\n");
        }
        SharedObjects.putEnvironmentValue("DataDir", dir.getPath());
        SharedObjects.putEnvironmentValue("VaultDir", new File(dir, "vault").getPath());
        s_workspace = new JdbcWorkspace("jdbc:h2:" + new File(dir, "idc").getPath());
        WorkspaceUtils.setWorkspace("system", s_workspace);

        loadComponent("host.hda");
        loadComponent("OpenSearch.hda");
        try (InputStream cfg = new FileInputStream(config))
        {
            loadEnvironment(cfg);
        }
        loadSecurityGroups();
        ActiveIndexState.m_stateFile = new File(dir, "activeindex.properties");
        ActiveIndexState.load();
        IndexerMonitor.autoRebuildOnIndexerChange(s_workspace);

        // Only these two startup events fire in this stub; the real server also runs its other
        // startup filter hooks, such as extraAfterConfigInit.
        for (String event : new String[] {"initSubjects", "initSearchIndexer"})
        {
            try
            {
                fireEvent(event, new DataBinder());
            }
            catch (Exception e)
            {
                // A failing startup filter is reported; the server still starts.
                Report.error("system", "Startup event " + event + " failed", e);
            }
        }
        for (String subject : SubjectManager.s_callbacks.keySet())
        {
            SubjectManager.notifyChanged(subject);
        }
    }

    public static int fireEvent(String event, DataBinder binder) throws Exception
    {
        return PluginFilters.filter(event, s_workspace, binder, new ExecutionContextAdaptor());
    }

    /** Reads a glue file and each resource file that it names. */
    protected static void loadComponent(String glue) throws Exception
    {
        DataBinder def = readHda(glue);
        ResultSet rs = def.getResultSet("ResourceDefinition");
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            String type = rs.getStringValueByName("type");
            String file = rs.getStringValueByName("filename");
            if (type.equals("environment"))
            {
                loadEnvironment(resource(file));
            }
            else if (type.equals("tables"))
            {
                createTables(new String(resource(file).readAllBytes(), StandardCharsets.UTF_8));
            }
            else
            {
                for (Map.Entry<String, ResultSet> e : readHda(file).getResultSets().entrySet())
                {
                    loadTable(type, e.getKey(), e.getValue());
                }
            }
        }
        ResultSet filters = def.getResultSet("Filters");
        for (boolean row = filters != null && filters.first(); row; row = filters.next())
        {
            PluginFilters.registerFilter(filters.getStringValueByName("type"),
                filters.getStringValueByName("location"), filters.getStringValueByName("parameter"));
        }
    }

    protected static void loadTable(String type, String name, ResultSet rs)
    {
        if (type.equals("resource"))
        {
            SharedObjects.putTable(name, (DataResultSet) rs);
            return;
        }
        Map<Integer, String[]> handlers = new TreeMap<>();
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            if (type.equals("query"))
            {
                s_workspace.addQuery(rs.getStringValue(0), rs.getStringValue(1), rs.getStringValue(2));
            }
            else if (name.equals("ServiceHandlers"))
            {
                handlers.put(Integer.valueOf(rs.getStringValueByName("searchOrder")), new String[] {
                    rs.getStringValueByName("serviceName"), rs.getStringValueByName("handler")});
            }
            else
            {
                s_services.put(rs.getStringValue(0), new String[] {rs.getStringValue(1), rs.getStringValue(2),
                    rs.getStringValue(3)});
            }
        }
        for (String[] h : handlers.values())
        {
            Service.registerHandler(h[0], h[1]);
        }
    }

    /**
     * Runs DDL statements ending in ';'. A CREATE TABLE and the statements after it, up to the next
     * CREATE TABLE, run only when that table does not exist yet.
     */
    protected static void createTables(String sql) throws Exception
    {
        boolean skip = false;
        for (String statement : sql.split(";\\s*(\\n|$)"))
        {
            statement = statement.replaceAll("(?m)^--.*$", "").trim();
            if (statement.isEmpty())
            {
                continue;
            }
            String[] words = statement.split("\\s+");
            if (words[0].equalsIgnoreCase("CREATE") && words[1].equalsIgnoreCase("TABLE"))
            {
                skip = WorkspaceUtils.doesTableExist(s_workspace, words[2].split("\\(")[0], null);
            }
            if (!skip)
            {
                s_workspace.executeSQL(statement);
            }
        }
    }

    protected static void loadEnvironment(InputStream in) throws Exception
    {
        Properties props = new Properties();
        props.load(in);
        for (String key : props.stringPropertyNames())
        {
            SharedObjects.putEnvironmentValue(key, props.getProperty(key).trim());
        }
    }

    /** The option list securityGroups, from the host's security groups table. */
    public static void loadSecurityGroups() throws Exception
    {
        Vector<String> groups = new Vector<>();
        ResultSet rs = s_workspace.createResultSetSQL("SELECT dGroupName FROM SecurityGroups ORDER BY dGroupName");
        for (rs.first(); rs.isRowPresent(); rs.next())
        {
            groups.add(rs.getStringValue(0));
        }
        SharedObjects.putOptList("securityGroups", groups);
    }

    protected static InputStream resource(String name) throws Exception
    {
        InputStream in = IdcServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
        {
            throw new ServiceException("!csResourceNotFound," + name);
        }
        return in;
    }

    protected static DataBinder readHda(String name) throws Exception
    {
        DataBinder binder = new DataBinder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(resource(name), StandardCharsets.UTF_8)))
        {
            binder.receive(r);
        }
        return binder;
    }

    /** "SERVICE key=value key=value ...": a value runs to the next " key=" and may hold spaces. */
    public static DataBinder parseRequest(String line)
    {
        DataBinder binder = new DataBinder();
        String[] parts = line.trim().split("\\s+(?=[\\w.]+=)");
        String[] first = parts[0].split("\\s+", 2);
        binder.putLocal("IdcService", first[0]);
        for (int i = 1; i < parts.length; i++)
        {
            int eq = parts[i].indexOf('=');
            binder.putLocal(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        return binder;
    }

    /** Runs the service named by IdcService; an error becomes StatusCode -1 and StatusMessage. */
    public static DataBinder executeService(DataBinder binder)
    {
        String name = binder.getLocal("IdcService");
        try
        {
            String[] def = s_services.get(name);
            if (def == null)
            {
                throw new ServiceException("!csServiceNotFound," + name);
            }
            // A request with no dUser runs as sysadmin in this stub, while the real server runs an
            // unauthenticated request as its anonymous user.
            if (binder.getLocal("dUser") == null)
            {
                binder.putLocal("dUser", "sysadmin");
            }
            Service service = (Service) Class.forName(def[0]).getDeclaredConstructor().newInstance();
            ServiceData data = new ServiceData();
            data.m_name = name;
            data.m_htmlPage = def[1];
            service.init(s_workspace, binder, data, new UserData(binder.getLocal("dUser")));
            service.createHandlersForService();
            service.preActions();
            for (String action : def[2].split(","))
            {
                service.doAction(action.trim());
            }
            binder.putLocal("StatusCode", "0");
        }
        catch (Throwable e)
        {
            Report.trace("system", "Service " + name + " failed", e);
            binder.putLocal("StatusCode", "-1");
            binder.putLocal("StatusMessage", String.valueOf(e.getMessage()));
        }
        return binder;
    }
}
