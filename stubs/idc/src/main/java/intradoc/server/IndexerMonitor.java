/*
 * Stand-in for the host's API: IndexerMonitor, written from the component's callers. It runs the
 * host's indexer cycle synchronously on the handler classes that the engine's IndexerHandlers table
 * names: state load (postIndexerStateLoad), collection handler init, isCollectionUpToDate,
 * manageCollection, the documents in batches (prepareIndexDoc, executeIndexer), cleanUp, and after
 * a rebuild that is not fast the switch of the active index. A file that is not text goes through
 * the text-export executable first. An engine with no handlers (DATABASE) takes the pending items.
 */
package intradoc.server;

import intradoc.common.LocaleResources;
import intradoc.common.Report;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.CollectionHandlerImpl;
import intradoc.indexer.IndexerCollectionManager;
import intradoc.indexer.IndexerConfig;
import intradoc.indexer.IndexerDriverAdaptor;
import intradoc.indexer.IndexerExecution;
import intradoc.indexer.IndexerExecutionHandler;
import intradoc.indexer.IndexerInfo;
import intradoc.indexer.IndexerState;
import intradoc.indexer.IndexerWorkObject;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.FilterImplementor;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.taskmanager.TaskMonitor;
import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class IndexerMonitor
{
    /** Per cycle: {state, fastRebuild, esFullRebuild}. */
    protected static Map<String, String[]> s_status = new ConcurrentHashMap<>();

    public static void setIndexerStatus(String cycle, String state, String fastRebuild, String esFullRebuild)
    {
        s_status.put(cycle, new String[] {state, fastRebuild, esFullRebuild});
    }

    /** Runs the cycle now; a failure is reported and the cycle's items stay pending. */
    public static void adjustIndexing(String cycle, int action, Map args, boolean inContext)
    {
        try
        {
            // Unlike the host, where indexing runs on the indexer's own thread, this call returns
            // only after the whole cycle has run, including text export and the active-index
            // switch; runCycle is synchronized, so a second caller waits, and a failure stays
            // inside this method because it is only reported.
            runCycle(cycle, args);
        }
        catch (Exception e)
        {
            Report.error("indexer", "The " + cycle + " cycle failed", e);
        }
    }

    /** At startup: after an engine change, fires autoRebuildOnIndexerChange and, unless aborted, rebuilds. */
    public static void autoRebuildOnIndexerChange(Workspace ws) throws Exception
    {
        String engine = SearchIndexerUtils.getSearchEngineName(null);
        if (engine != null && SearchIndexerUtils.hasIndexerChanged(engine))
        {
            IndexerWorkObject cxt = new IndexerWorkObject();
            Map<String, Object> params = new HashMap<>();
            cxt.setCachedObject("rebuildParams", params);
            if (PluginFilters.filter("autoRebuildOnIndexerChange", ws, new DataBinder(), cxt) != FilterImplementor.ABORT)
            {
                adjustIndexing("rebuild", 4, params, true);
            }
        }
    }

    public static synchronized void runCycle(String cycle, Map args) throws Exception
    {
        String engine = SearchIndexerUtils.getSearchEngineName(null);
        IndexerConfig config = SearchIndexerUtils.getIndexerConfig(null, cycle);
        DataResultSet handlers = engine == null ? null : config.getTable(engine, "IndexerHandlers");
        Workspace ws = WorkspaceUtils.getWorkspace("system");
        boolean rebuild = cycle.equals("rebuild");
        DataResultSet items = (DataResultSet) ws.createResultSet(rebuild ? "QindexerRebuildItems" : "QindexerPendingItems", null);
        items.setDateFormat(LocaleResources.m_bulkloadFormat);
        for (items.first(); handlers == null && items.isRowPresent(); items.next())
        {
            // Another engine's cycle takes the pending items; nothing goes to OpenSearch.
            markIndexed(ws, items.getStringValueByName("dID"), "D".equals(items.getStringValueByName("dIndexerState")));
        }
        if (handlers == null || (!rebuild && items.isEmpty()))
        {
            return;
        }
        IndexerWorkObject data = new IndexerWorkObject();
        data.m_workspace = ws;
        data.m_state = new IndexerState(cycle);
        data.m_driver = new IndexerDriverAdaptor();
        Map<String, Object> initParams = new HashMap<>(args == null ? Map.of() : args);
        data.setCachedObject("IndexerState", data.m_state);
        data.setCachedObject("initParams", initParams);
        PluginFilters.filter("postIndexerStateLoad", ws, new DataBinder(), data);
        DataBinder stateBinder = data.m_driver.getIndexerStateBinder();
        for (Map.Entry<String, Object> e : initParams.entrySet())
        {
            stateBinder.putLocal(e.getKey(), String.valueOf(e.getValue()));
            data.m_state.m_stateValues.put(e.getKey(), String.valueOf(e.getValue()));
        }
        if (!rebuild)
        {
            stateBinder.putLocal("fastRebuild", "0");
            stateBinder.putLocal("esFullRebuild", "0");
        }
        String[] flags = {stateBinder.getLocal("fastRebuild"), stateBinder.getLocal("esFullRebuild")};
        Object action = initParams.get("action");
        if ("cancel".equals(action) || "suspend".equals(action))
        {
            if (action.equals("cancel"))
            {
                setIndexerStatus(cycle, "Finished", flags[0], flags[1]);
            }
            return;
        }
        transition(data, "Init", flags);
        data.m_collectionDef = SearchLoader.retrieveIndexDesignWithCycleId(engine, cycle);
        CollectionHandlerImpl ch = (CollectionHandlerImpl) newHandler(handlers, "CollectionHandler");
        ch.init(data, new IndexerCollectionManager());
        boolean feed = !rebuild;
        if (!ch.isCollectionUpToDate(data))
        {
            feed |= "DesignUpToDate".equals(ch.manageCollection(data.m_collectionDef, data));
        }
        transition(data, "Indexing", flags);
        if (feed)
        {
            IndexerExecution exec = new IndexerExecution();
            exec.m_data = data;
            exec.m_config = ch.m_config;
            exec.m_activeCollectionId = ch.m_activeIndex;
            IndexerExecutionHandler ih = (IndexerExecutionHandler) newHandler(handlers, "IndexerExecutionHandler");
            ih.init(exec);
            indexItems(ih, data, items, rebuild, SharedObjects.getEnvironmentInt("IndexerBatchSize", 100));
        }
        if (rebuild)
        {
            transition(data, "FinishRebuild", flags);
        }
        ch.cleanUp(data);
        if (rebuild)
        {
            if (!"1".equals(flags[0]))
            {
                ActiveIndexState.setActiveProperty("ActiveIndex", ch.m_activeIndex);
                ActiveIndexState.save();
                ActiveIndexState.load();
                SharedObjects.putEnvironmentValue("ActiveIndex", ch.m_activeIndex);
            }
            SearchLoader.setCurrentIndexDesign(engine, data.m_collectionDef);
        }
        transition(data, "Finished", flags);
    }

    /** Feeds the items in batches; a confirmed item leaves the pending state (a deleted one its rows). */
    protected static void indexItems(IndexerExecutionHandler ih, IndexerWorkObject data, DataResultSet items,
        boolean rebuild, int batchSize) throws Exception
    {
        Vector<IndexerInfo> list = new Vector<>();
        Hashtable<Object, Properties> props = new Hashtable<>();
        for (items.first(); items.isRowPresent();)
        {
            Map<String, String> row = items.getCurrentRowMap();
            IndexerInfo ii = new IndexerInfo();
            ii.m_indexKey = row.get("dID");
            ii.m_isDelete = "D".equals(row.get("dIndexerState"));
            ii.m_isUpdate = !rebuild && "M".equals(row.get("dIndexerState"));
            Properties p = new Properties();
            for (String field : data.m_collectionDef.m_fieldInfos.keySet())
            {
                if (row.get(field) != null)
                {
                    p.put(field, row.get(field));
                }
            }
            boolean hasFile = row.get("dFormat") != null && !ii.m_isDelete;
            boolean isText = hasFile && row.get("dFormat").startsWith("text/");
            DataBinder file = new DataBinder();
            for (String key : new String[] {"dDocName", "dID", "dExtension"})
            {
                file.putLocal(key, row.get(key));
            }
            // A file that is not text is converted to text first, as the host's text indexer does.
            String fn = !hasFile ? "" : isText ? ContentService.vaultPath(file) : convertToText(ContentService.vaultPath(file), row.get("dID"));
            boolean isConverted = !isText && !fn.isEmpty();
            if (isConverted)
            {
                p.put("conversionPerformed", "1");
            }
            p.put("dFullTextFormat", isText ? row.get("dExtension") : isConverted ? "txt" : "");
            p.put("DOC_FN", fn);
            p.put("dDocName", row.get("dDocName"));
            p.put("dSecurityGroup", row.get("dSecurityGroup"));
            ih.prepareIndexDoc(p, ii);
            list.add(ii);
            props.put(ii.m_indexKey, p);
            boolean more = items.next();
            if (list.size() >= batchSize || !more)
            {
                ih.executeIndexer(list, props);
                for (IndexerInfo done : list)
                {
                    if (done.m_indexStatus != 5)
                    {
                        markIndexed(data.m_workspace, (String) done.m_indexKey, done.m_isDelete);
                    }
                }
                File[] converted = new File(LegacyDirectoryLocator.getVaultTempDirectory(), "indexer").listFiles();
                for (File f : converted == null ? new File[0] : converted)
                {
                    f.delete();
                }
                list.clear();
                props.clear();
            }
        }
    }

    /** The item leaves the pending state; a deleted one loses its rows. */
    protected static void markIndexed(Workspace ws, String dID, boolean isDelete) throws DataException
    {
        DataBinder params = new DataBinder();
        params.putLocal("dID", dID);
        for (String query : isDelete ? new String[] {"DdocMetaByID", "DdocumentsByID", "DrevisionByID"} : new String[] {"UrevisionIndexed"})
        {
            ws.execute(query, params);
        }
    }

    /** Has the text-export executable write the file's text to the vault's temp folder: that file, or "" when it fails. */
    protected static String convertToText(String in, String dID)
    {
        Map oit = LegacyDirectoryLocator.getOitMap(new HashMap(), "lib/contentaccess/textexport", "type_executable");
        File out = new File(LegacyDirectoryLocator.getVaultTempDirectory() + "indexer/" + dID + ".txt");
        try
        {
            out.getParentFile().mkdirs();
            // The text export prints "0 success", or "1 failed: ..." with exit code 1.
            String output = TaskMonitor.execute(List.of((String) oit.get("path"), in, out.getPath()),
                new String[] {(String) oit.get("environment_settings")});
            return output.startsWith("0") ? out.getPath() : "";
        }
        catch (Exception e)
        {
            Report.error("indexer", "The text export of " + in + " failed", e);
            return "";
        }
    }

    protected static Object newHandler(DataResultSet handlers, String type) throws Exception
    {
        return Class.forName(handlers.findRow(0, type).get(1).toString()).getDeclaredConstructor().newInstance();
    }

    protected static void transition(IndexerWorkObject data, String state, String[] flags)
    {
        data.m_state.doStateTransition(state);
        setIndexerStatus(data.m_state.m_cycleId, state, flags[0], flags[1]);
    }

    public static void getIndexerStatus(DataBinder binder)
    {
        DataResultSet drs = new DataResultSet(new String[] {"sCycleID", "state", "fastRebuild", "esFullRebuild"});
        for (String cycle : new String[] {"update", "rebuild"})
        {
            String[] s = s_status.getOrDefault(cycle, new String[] {"Finished", null, null});
            Vector<Object> row = new Vector<>();
            row.add(cycle);
            for (String v : s)
            {
                row.add(v == null ? "!csUnknown" : v);
            }
            drs.addRow(row);
        }
        binder.addResultSet("INDEXER_STATUS", drs);
    }
}
