/*
 * Stand-in for the host's content, security group, metadata and indexer-control services, each in
 * its plainest form (content_services.hda). Each content change marks the revision for the indexer
 * (Revisions.dIndexerState: A index, M metadata update, D delete) and then runs the update cycle.
 */
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.filestore.FileStoreProvider;
import intradoc.filestore.FileStoreProviderLoader;
import intradoc.shared.PluginFilters;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class ContentService extends Service
{
    protected static final Map<String, String> COLUMN_TYPES = Map.of("Text", "VARCHAR(100)", "Memo", "VARCHAR(2000)",
        "Int", "BIGINT", "Date", "TIMESTAMP", "Decimal", "DECIMAL(38,2)");

    @IdcServiceAction
    public void addGroup() throws Exception
    {
        m_workspace.execute("IsecurityGroup", required("dGroupName"));
        IdcServer.loadSecurityGroups();
        PluginFilters.filter("postAddGroup", m_workspace, m_binder, this);
    }

    @IdcServiceAction
    public void deleteGroup() throws Exception
    {
        if (m_workspace.execute("DsecurityGroup", required("dGroupName")) == 0)
        {
            throw new ServiceException("!csGroupNotFound," + m_binder.getLocal("dGroupName"));
        }
        IdcServer.loadSecurityGroups();
        PluginFilters.filter("postDeleteGroup", m_workspace, m_binder, this);
    }

    /** Stores a new item, or a new revision of an existing one, with its file in the vault. */
    @IdcServiceAction
    public void checkinNew() throws Exception
    {
        required("dDocName");
        required("dSecurityGroup");
        DataResultSet prior = latestRevision();
        DataResultSet ids = new DataResultSet();
        ids.copy(m_workspace.createResultSet("QnextIDs", null));
        m_binder.putLocal("dID", ids.getStringValueByName("dID"));
        if (prior.isEmpty())
        {
            m_binder.putLocal("dRevClassID", ids.getStringValueByName("dRevClassID"));
            m_binder.putLocal("dRevisionID", "1");
            m_workspace.execute("IrevClass", m_binder);
        }
        else
        {
            m_binder.putLocal("dRevClassID", prior.getStringValueByName("dRevClassID"));
            m_binder.putLocal("dRevisionID", "" + (Integer.parseInt(prior.getStringValueByName("dRevisionID")) + 1));
            m_binder.addResultSet("DOC_INFO", prior);
            for (String key : new String[] {"isCheckin", "isRev", "isEditMode"})
            {
                m_binder.putLocal(key, "1");
            }
            m_binder.putLocal("isNew", "0");
            PluginFilters.filter("updateContentModification", m_workspace, m_binder, this);
        }
        if (m_binder.getLocal("dDocAuthor") == null)
        {
            m_binder.putLocal("dDocAuthor", m_binder.getLocal("dUser"));
        }
        String primary = m_binder.getLocal("primaryFile");
        if (primary != null)
        {
            File file = new File(primary);
            String name = file.getName();
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
            m_binder.putLocal("dExtension", ext);
            m_binder.putLocal("dWebExtension", ext);
            m_binder.putLocal("dOriginalName", name);
            m_binder.putLocal("dFormat", (ext.matches("txt|csv|md|html?|xml") ? "text/" : "application/") + ext);
            m_binder.putLocal("dFileSize", "" + file.length());
            m_binder.putLocal("dDocID", ids.getStringValueByName("dDocID"));
            String path = vaultPath(m_binder);
            new File(path).getParentFile().mkdirs();
            Files.copy(file.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            m_binder.putLocal("dLocation", path);
            m_workspace.execute("Idocument", m_binder);
        }
        m_workspace.execute("Irevision", m_binder);
        m_workspace.execute("UoldRevisions", m_binder);
        m_workspace.execute("IdocMeta", m_binder);
        updateDocMeta();
        IndexerMonitor.adjustIndexing("update", 4, new HashMap<>(), true);
    }

    /** Changes the metadata of the latest revision. */
    @IdcServiceAction
    public void updateDocInfo() throws Exception
    {
        required("dDocName");
        DataResultSet prior = latestRevision();
        if (prior.isEmpty())
        {
            throw new ServiceException("!csItemNotFound," + m_binder.getLocal("dDocName"));
        }
        m_binder.putLocal("dID", prior.getStringValueByName("dID"));
        m_binder.addResultSet("DOC_INFO", prior);
        m_binder.putLocal("IsUpdate", "1");
        m_binder.putLocal("IsUpdateMetaOnly", "1");
        PluginFilters.filter("postCheckUpdateDocInfo", m_workspace, m_binder, this);
        m_workspace.execute("UrevisionInfo", m_binder);
        updateDocMeta();
        IndexerMonitor.adjustIndexing("update", 4, new HashMap<>(), true);
    }

    /** Marks every revision of the item deleted; the update cycle removes it from the index and the tables. */
    @IdcServiceAction
    public void deleteDoc() throws Exception
    {
        if (m_workspace.execute("UdeleteDoc", required("dDocName")) == 0)
        {
            throw new ServiceException("!csItemNotFound," + m_binder.getLocal("dDocName"));
        }
        IndexerMonitor.adjustIndexing("update", 4, new HashMap<>(), true);
    }

    /**
     * Adds a metadata field (dName, dType Text|Memo|Int|Date|Decimal, dCaption, dIsSearchable) to
     * DocMeta and to the search design. A searchable field puts the design out of sync with the
     * index: the response carries the message that the filters may replace.
     */
    @IdcServiceAction
    public void addDocMetaField() throws Exception
    {
        String name = required("dName").getLocal("dName");
        String type = m_binder.getLocal("dType") == null ? "Text" : m_binder.getLocal("dType");
        if (!name.matches("x\\w+") || !COLUMN_TYPES.containsKey(type))
        {
            throw new ServiceException("!csInvalidMetaField," + name + "," + type);
        }
        m_binder.putLocal("dType", type);
        m_binder.putLocal("dColumnType", COLUMN_TYPES.get(type));
        if (m_binder.getLocal("dIsSearchable") == null)
        {
            m_binder.putLocal("dIsSearchable", "1");
        }
        m_workspace.execute("IdocMetaDefinition", m_binder);
        m_workspace.execute("AdocMetaColumn", m_binder);
        SearchLoader.reloadSearchDesign(SearchIndexerUtils.getSearchEngineName(this));
        if (m_binder.getLocal("dIsSearchable").equals("1"))
        {
            setCachedObject("IndexColSyncRequiredMsg", "csSearchDesignSyncRequired");
            PluginFilters.filter("alterIndexColSyncRequiredMsg", m_workspace, m_binder, this);
            m_binder.putLocal("IndexColSyncRequiredMsg", (String) getCachedObject("IndexColSyncRequiredMsg"));
        }
    }

    /** Indexer control (cycleID, action start|suspend|cancel, fastRebuild, esFullRebuild); answers INDEXER_STATUS. */
    @IdcServiceAction
    public void controlSearchIndex() throws Exception
    {
        PluginFilters.filter("validateIndexingFlags", m_workspace, m_binder, this);
        Map<String, Object> args = new HashMap<>();
        for (String key : new String[] {"action", "fastRebuild", "esFullRebuild"})
        {
            if (m_binder.getLocal(key) != null)
            {
                args.put(key, m_binder.getLocal(key));
            }
        }
        String cycle = m_binder.getLocal("cycleID");
        IndexerMonitor.runCycle(cycle == null ? "rebuild" : cycle, args);
        IndexerMonitor.getIndexerStatus(m_binder);
    }

    protected DataBinder required(String key) throws ServiceException
    {
        String value = m_binder.getLocal(key);
        if (value == null || value.trim().isEmpty())
        {
            throw new ServiceException("!csRequiredFieldMissing," + key);
        }
        return m_binder;
    }

    protected DataResultSet latestRevision() throws DataException
    {
        DataResultSet drs = new DataResultSet();
        drs.copy(m_workspace.createResultSet("QlatestRevision", m_binder));
        return drs;
    }

    /** Writes each metadata field of DocMetaDefinition that the request carries. */
    protected void updateDocMeta() throws DataException
    {
        ResultSet defs = m_workspace.createResultSet("QdocMetaDefinition", null);
        for (defs.first(); defs.isRowPresent(); defs.next())
        {
            String field = defs.getStringValueByName("dName");
            String value = m_binder.getLocal(field);
            if (value != null && !value.isEmpty())
            {
                DataBinder params = new DataBinder();
                params.putLocal("fieldName", field);
                params.putLocal("fieldValue", value);
                params.putLocal("dID", m_binder.getLocal("dID"));
                m_workspace.execute("UdocMetaField", params);
            }
        }
    }

    /** The vault file of a revision (dDocName, dID, dExtension), as the file store lays it out. */
    public static String vaultPath(DataBinder binder) throws DataException
    {
        FileStoreProvider store = FileStoreProviderLoader.initFileStore(null);
        return store.getFilesystemPathWithArgs(store.createDescriptor(binder, null, null), null, null);
    }
}
