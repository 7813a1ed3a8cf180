/*
 * Stand-in for the host's API: SearchLoader, written from the component's callers. The configured
 * search design is the standard fields plus each searchable row of DocMetaDefinition; the design of
 * the active index is the one the last rebuild used (the configured one until then).
 */
package intradoc.server;

import intradoc.common.Report;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.WorkspaceUtils;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.SharedObjects;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SearchLoader
{
    /** name:type[:base table] of the standard fields; data and dFullTextFormat come from the file. */
    protected static final String[] STANDARD_FIELDS = {"dID:3:Revisions", "dDocName:6:Revisions",
        "dDocTitle:6:Revisions", "dDocType:6:Revisions", "dDocAuthor:6:Revisions", "dSecurityGroup:6:Revisions",
        "dDocAccount:6:Revisions", "dRevLabel:6:Revisions", "dRevisionID:3:Revisions", "dCreateDate:5:Revisions",
        "dInDate:5:Revisions", "dReleaseDate:5:Revisions", "dOutDate:5:Revisions", "dWebExtension:6:Revisions",
        "dFormat:6:Documents", "dExtension:6:Documents", "dFullTextFormat:6", "data:6"};
    protected static final Map<String, Integer> META_TYPES = Map.of("Text", FieldInfo.STRING, "Memo", FieldInfo.STRING,
        "Int", FieldInfo.INT, "Date", FieldInfo.DATE, "Decimal", FieldInfo.DECIMAL);

    /** The configured search design per engine. */
    protected static Map<String, IndexerCollectionData> s_searchDesigns = new ConcurrentHashMap<>();
    /** The design of the active index per engine. */
    protected static Map<String, IndexerCollectionData> s_currentDesigns = new ConcurrentHashMap<>();

    public static IndexerCollectionData retrieveSearchDesign(String engine)
    {
        return s_searchDesigns.computeIfAbsent(engine, k -> loadSearchDesign());
    }

    /** Reads the configured design again (after a metadata field was added). */
    public static void reloadSearchDesign(String engine)
    {
        s_searchDesigns.remove(engine);
        retrieveSearchDesign(engine);
    }

    /** A rebuild builds the configured design; any other cycle keeps the active index's design. */
    public static IndexerCollectionData retrieveIndexDesignWithCycleId(String engine, String cycle)
    {
        return "rebuild".equals(cycle) ? retrieveSearchDesign(engine) : getCurrentSearchableFieldsAllowInit(engine);
    }

    public static IndexerCollectionData getCurrentSearchableFields(String engine)
    {
        return s_currentDesigns.get(engine);
    }

    public static IndexerCollectionData getCurrentSearchableFieldsAllowInit(String engine)
    {
        IndexerCollectionData data = s_currentDesigns.get(engine);
        return data != null ? data : retrieveSearchDesign(engine);
    }

    /** Whether the field is one of the security fields of the engine's current design. */
    public static boolean isSecurityFieldInEngine(String field, String engine)
    {
        return getCurrentSearchableFieldsAllowInit(engine).m_securityInfos.containsKey(field);
    }

    public static void setCurrentIndexDesign(String engine, IndexerCollectionData data)
    {
        s_currentDesigns.put(engine, data);
    }

    /** Also publishes the table DocMetaDefinition. */
    protected static IndexerCollectionData loadSearchDesign()
    {
        IndexerCollectionData data = new IndexerCollectionData();
        for (String f : STANDARD_FIELDS)
        {
            String[] p = f.split(":");
            addField(data, p[0], Integer.parseInt(p[1]), p.length > 2 ? p[2] : null, "0");
        }
        try
        {
            DataResultSet defs = new DataResultSet();
            defs.copy(WorkspaceUtils.getWorkspace("system").createResultSet("QdocMetaDefinition", null));
            SharedObjects.putTable("DocMetaDefinition", defs);
            for (defs.first(); defs.isRowPresent(); defs.next())
            {
                if ("1".equals(defs.getStringValueByName("dIsSearchable")))
                {
                    addField(data, defs.getStringValueByName("dName"),
                        META_TYPES.getOrDefault(defs.getStringValueByName("dType"), FieldInfo.STRING), "DocMeta",
                        defs.getStringValueByName("dIsPlaceHolderField"));
                }
            }
        }
        catch (Exception e)
        {
            Report.trace("system", "Could not read DocMetaDefinition", e);
        }
        data.m_securityInfos.put("dSecurityGroup", new Properties());
        data.m_securityInfos.put("dDocAccount", new Properties());
        return data;
    }

    protected static void addField(IndexerCollectionData data, String name, int type, String baseTable, String placeholder)
    {
        FieldInfo fi = new FieldInfo();
        fi.m_name = name;
        fi.m_type = type;
        fi.m_scale = type == FieldInfo.DECIMAL ? 2 : 0;
        data.m_fieldInfos.put(name, fi);
        Properties design = new Properties();
        if (baseTable != null)
        {
            design.put("baseTable", baseTable);
            design.put("relColumn", "dID");
        }
        design.put("dIsPlaceholderField", placeholder);
        data.m_fieldDesignMap.put(name, design);
    }
}
