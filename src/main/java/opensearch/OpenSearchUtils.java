/*
 * Static helpers that connect the content server to an OpenSearch search engine. Configuration
 * flags are kept as dName/dValue rows behind the QosConfigTrackerMeta queries and copied into
 * SharedObjects environment values, so later lookups such as getOpenSearchServerConnInfo can read
 * them from memory. setupAndInitializeOpenSearch sets the order: mark configuration complete, load
 * the tracker rows into memory, create one index per security group and collection ID on the
 * server, then drop the setup alerts. Other helpers switch the active index across
 * ActiveIndexState, SharedObjects and SearchLoader, store the collection design as text, raise and
 * clear admin alerts tied to component config values, turn cluster stats into a result set, and
 * keep a comma-separated list of empty non-string fields in a Properties entry.
 */
package opensearch;

import intradoc.common.IdcCharArrayWriter;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.MapParameters;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.indexer.IndexerConfig;
import intradoc.json.JsonUtils;
import intradoc.server.IdcSystemLoader;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.SearchLoader;
import intradoc.server.SubjectManager;
import intradoc.server.alert.AlertUtils;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.SearchFieldInfo;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;
import opensearch.client.OpenSearchResponse;
import opensearch.indexer.OpenSearchIndexerUtils;

public class OpenSearchUtils
{
	/**
	 * Compared case-insensitively with the SearchIndexerEngineName environment value, and used as
	 * the engine key when reading the indexer config's CollectionID table.
	 */
	public static String os_searchIndexerEngineName = "OPENSEARCH";
	/**
	 * Each security group gets one server index per ID here, named ID + separator + lowercased
	 * group; group "Public" gives "os1_public" and "os2_public".
	 */
	public static String[] os_collectionIDs = {"os1", "os2"};
	public static String os_indexColIdSeparator = "_";
	public static String os_dataField = "data";
	public static String os_scoreField = "SCORE";
	
	//constants for storing OpenSearch configuration values in QosConfigTrackerMeta
	public static final String OS_CONFIGURATION_COMPLETE = "OS_CONFIGURATION_COMPLETE";
	public static final String OS_MIGRATION_COMPLETE = "OS_MIGRATION_COMPLETE";
	public static final String OS_INDEX_SETTINGS_UPTODATE = "OS_INDEX_SETTINGS_UPTODATE";
	public static final String OS_CONNECTION_STRINGS = "OS_CONNECTION_STRINGS";
	public static final String OS_CONNECTION_USERNAME = "OS_CONNECTION_USERNAME";
	public static final String OS_CONNECTION_PASSWORD = "OS_CONNECTION_PASSWORD";
	/**
	 * Name of the result set that getOpenSearchServerProperties adds to the caller's binder.
	 */
	public static final String OPENSEARCH_SERVER_PROPS_META = "OpenSearchServerPropertiesMeta";

	public static final String OS_CERT_TYPE = "OS_CERT_TYPE";
	public static final String OS_CERT_TYPE_PUBLIC = "PUBLIC";
	public static final String OS_CERT_TYPE_ROOT = "ROOT";
	public static final String OS_CERT_TYPE_NODE = "NODE";

	public static final String OS_CERT_PATH = "OS_CERT_PATH";
	public static final String OS_CERT_KEY_PATH = "OS_CERT_KEY_PATH";
	public static final String OS_CERT_KEY_PASSWORD = "OS_CERT_KEY_PASSWORD";
	public static final String OS_ROOT_CERT_PATH = "OS_ROOT_CERT_PATH";
	public static final String OS_ROOT_CERT_KEY_PATH = "OS_ROOT_CERT_KEY_PATH";
	public static final String OS_ROOT_CERT_KEY_PASSWORD = "OS_ROOT_CERT_KEY_PASSWORD";
	public static final String OS_NODE_CERT_PATH = "OS_NODE_CERT_PATH";
	public static final String OS_NODE_CERT_KEY_PATH = "OS_NODE_CERT_KEY_PATH";
	public static final String OS_NODE_CERT_KEY_PASSWORD = "OS_NODE_CERT_KEY_PASSWORD";
	public static final String OS_AUTH_TYPE = "OS_AUTH_TYPE";
	public static final String OS_AUTH_TYPE_BASIC = "BASIC";
	public static final String OS_AUTH_TYPE_NONE = "NONE";

	/**
	 * Alert IDs passed to AlertUtils; the setup methods raise the alerts and the clear methods or
	 * setupAndInitializeOpenSearch delete them.
	 */
	public static final String ALERT_INDEX_SETTINGS_WARNING = "OpenSearchIndexSettingsWarning";

	public static final String ALERT_CONFIGURATION_WARNING = "OpenSearchConfigurationWarning";

	public static final String ALERT_FULL_COLLECTION_REBUILD_WARNING = "OpenSearchFullRebuildWarning";

	public static final String ALERT_OPENSEARCH_REINDEX_WARNING = "OpenSearchReindexWarning";

	public static final String ALERT_MIGRATION_WARNING = "OpenSearchMigrationWarning";

	public static final String OS_GENERIC_INDEX_SETTINGS_TABLE = "OpenSearch_Generic_Index_Settings";

	public static final String OS_CLUSTER_INDICES_BREAKER_TOTAL_LIMIT = "indices.breaker.total.limit";
	public static final String OS_INDEX_MAPPING_TOTAL_FIELDS_LIMIT = "index.mapping.total_fields.limit";
	public static final String OS_INDEX_REFRESH_INTERVAL = "index.refresh_interval";
	public static final String OS_INDEX_NUMBER_OF_REPLICAS = "index.number_of_replicas";

	public static final String OWSM_MAP = "oracle.wsm.security";
	public static final String OS_CONN_CRED_KEY = "OS_CONN_CRED";
	public static final String OS_CERT_CRED_KEY = "OS_CERT_CRED";
	public static final String OS_CERT_KEY = "OS_CERT_KEY";

	public static final String CONFIG_COMP_NAME = "OpenSearch";
	public static final String CONFIG_COMP_VERSION = "12.1.4.0";
	/**
	 * Section names for component DB config values; the clear methods write "0" under them, and
	 * the is...Required checks treat any other stored value, or none, as meaning the action is
	 * still needed.
	 */
	public static final String CONFIG_COMP_REBUILD_VERSION_UPGRADE_SECTION = "ComponentUpdate";
	public static final String CONFIG_COMP_REINDEX_VERSION_UPGRADE_SECTION = "ReindexUpdate";
	public static final String CONFIG_COMP_VERSION_UPGRADE_VAL = "0";
	public static final String CONFIG_COMP_OPENSEARCH_REINDEX_VAL = "0";

	/**
	 * Properties key under which registerEmptyNonStringField builds, and getEmptyNonStringFields
	 * reads, a comma-separated list of field names.
	 */
	public static final String OS_EMPTY_NON_STRING_FIELDS_KEY = "osEmptyNonStringFields";

	/**
	 * Method to find, if OpenSearch is Searchengine or not is enabled
	 *
	 * @return true if OpenSearch is Enabled.
	 */
	public static boolean isSearchEngineOpenSearch()
	{
		// A null environment value gives false, because equalsIgnoreCase returns false for a null
		// argument.
		String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		if (os_searchIndexerEngineName.equalsIgnoreCase(searchEngineName))
		{
			return true;
		}
		return false;
	}

	public static String getSearchIndex() throws DataException, ServiceException
	{
		// Reads the "update" cycle indexer config and picks the active index from this engine's
		// CollectionID table, the same derivation prepareSearchCollectionConfig uses.
		IndexerConfig config = SearchIndexerUtils.getIndexerConfig(null, "update");
		DataResultSet drs = config.getTable(os_searchIndexerEngineName, "CollectionID");
		return CollectionHandlerUtils.getActiveIndex(true, drs);
	}

	/**
	 * Makes the computed index active everywhere in a fixed order: persistent active property,
	 * SearchCollections row, ActiveIndexState save, in-memory environment and table, current index
	 * design, then cache refresh so search, query and metadata caches stop using the old index.
	 */
	public static void setSearchIndex() throws DataException, ServiceException
	{
		String searchIndex = getSearchIndex();

		ActiveIndexState.setActiveProperty("ActiveIndex", searchIndex);

		String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		// The "rebuild" cycle design is the one installed as current further down, so it has to
		// describe the index being activated.
		IndexerCollectionData collectionDef =
				SearchLoader.retrieveIndexDesignWithCycleId(searchEngineName, "rebuild");

		DataResultSet drset = SharedObjects.getTable("SearchCollections");
		try
		{
			int idIdx = ResultSetUtils.getIndexMustExist(drset, "sCollectionID");
			int locIdx = ResultSetUtils.getIndexMustExist(drset, "sLocation");
			FieldInfo localeInfo = new FieldInfo();
			drset.getFieldInfo("sVerityLocale", localeInfo);

			String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
			// The row for this server is found by IDC_Name; when there is none, the table is left
			// unchanged but is still saved and republished below.
			Vector v = drset.findRow(idIdx, idcName);
			if (v != null)
			{
				v.setElementAt(searchIndex, locIdx);
				// The locale column is optional, and a field index of -1 means it was not found,
				// so only the location is rewritten.
				if ((localeInfo.m_index != -1))
				{
					String locale = SharedObjects.getEnvironmentValue("SystemLocale");
					v.setElementAt(locale, localeInfo.m_index);
				}
				ActiveIndexState.setSearchCollections(drset);
			}

			// Security field properties are pushed only when the design has at least one entry,
			// which leaves earlier values in place otherwise.
			if (collectionDef.m_securityInfos != null && !collectionDef.m_securityInfos.isEmpty())
			{
				SearchFieldInfo.setActiveIndexPropsOnCleanup(collectionDef.m_securityInfos);
			}
		} catch (DataException e)
		{
			// Column-lookup failures are wrapped so callers deal with only ServiceException from
			// this block.
			throw new ServiceException(e);
		}

		// Saved only after both the active property and the collections table have been updated,
		// so one save persists both.
		ActiveIndexState.save();

		SharedObjects.putEnvironmentValue("ActiveIndex", searchIndex);
		SharedObjects.putTable("SearchCollections", drset);
		SearchLoader.setCurrentIndexDesign(searchEngineName, collectionDef);

		// force a cache refresh
		SubjectManager.forceRefresh("searchapi");
		SubjectManager.forceRefresh("dynamicqueries");
		SubjectManager.forceRefresh("metadata");
	}

	/**
	 * @param ws pointer to the database
	 */
	public static void loadOpenSearchConfigToMemory(Workspace ws) throws DataException
	{
		// A null workspace does nothing; otherwise each tracker row becomes an environment value,
		// a later row with the same dName overwrites an earlier one, and names not in the table
		// keep their current values.
		if (ws != null)
		{
			ResultSet rs = ws.createResultSet("QosConfigTrackerMetaData", null);
			if (rs != null && !rs.isEmpty())
			{
				String fieldName;
				String fieldValue;
				rs.first();
				while (rs.isRowPresent())
				{
					fieldName = rs.getStringValueByName("dName");
					fieldValue = rs.getStringValueByName("dValue");
					SharedObjects.putEnvironmentValue(fieldName, fieldValue);
					rs.next();
				}
			}
		}
	}

	/**
	 * @return the OS Connection string and null if the connection string is not set
	 */
	public static String getOpenSearchServerConnInfo()
	{
		// Reads only the in-memory value, so it stays null until loadOpenSearchConfigToMemory has
		// copied the tracker row.
		return SharedObjects.getEnvironmentValue(OS_CONNECTION_STRINGS);
	}

	/**
	 * @param ws working
	 * @return value of completion status
	 * @throws DataException
	 */
	public static boolean isConfigurationComplete(Workspace ws) throws DataException
	{
		// Reads dValue of the row selected by dName; anything convertToBool cannot read as true or
		// false falls back to false.
		DataBinder binder = new DataBinder();
		binder.putLocal("dName", OS_CONFIGURATION_COMPLETE);
		ResultSet rs = ws.createResultSet("QosConfigTrackerMeta", binder);
		return StringUtils.convertToBool(rs.getStringValueByName("dValue"), false);
	}

	/**
	 * @param ws working
	 * @return value of completion status
	 * @throws DataException
	 */
	public static boolean isIndexSettingsUptodate(Workspace ws) throws DataException
	{
		// Same lookup as isConfigurationComplete, keyed on the index-settings flag.
		DataBinder binder = new DataBinder();
		binder.putLocal("dName", OS_INDEX_SETTINGS_UPTODATE);
		ResultSet rs = ws.createResultSet("QosConfigTrackerMeta", binder);
		return StringUtils.convertToBool(rs.getStringValueByName("dValue"), false);
	}

	/**
	 * @param ws working
	 * @return value of completion status
	 * @throws DataException
	 */
	public static boolean isMigrationComplete(Workspace ws) throws DataException
	{
		// Same lookup as isConfigurationComplete, keyed on the migration flag;
		// setupOpenSearchIndexes relies on it.
		DataBinder binder = new DataBinder();
		binder.putLocal("dName", OS_MIGRATION_COMPLETE);
		ResultSet rs = ws.createResultSet("QosConfigTrackerMeta", binder);
		return StringUtils.convertToBool(rs.getStringValueByName("dValue"), false);
	}

	/**
	 * @param ws working
	 * @param value value to be set
	 * @throws DataException
	 */
	public static void updateConfigurationCompletionStatus(Workspace ws, String value) throws DataException
	{
		// Runs the same UosConfigTrackerMeta query as updateConfigTrackerMeta, with the name fixed
		// to the configuration flag.
		DataBinder configBinder = new DataBinder();
		configBinder.putLocal("dName", OS_CONFIGURATION_COMPLETE);
		configBinder.putLocal("dValue", value);
		ws.execute("UosConfigTrackerMeta", configBinder);
	}

	/**
	 * @param ws working
	 * @param value value to be set
	 * @throws DataException
	 */
	public static void updateMigrationCompletionStatus(Workspace ws, String value) throws DataException
	{
		DataBinder configBinder = new DataBinder();
		configBinder.putLocal("dName", OS_MIGRATION_COMPLETE);
		configBinder.putLocal("dValue", value);
		ws.execute("UosConfigTrackerMeta", configBinder);
	}

	/**
	 * @throws DataException
	 */
	public static void updateConfigTrackerMeta(Workspace ws, String name, String value) throws DataException
	{
		DataBinder configBinder = new DataBinder();
		configBinder.putLocal("dName", name);
		configBinder.putLocal("dValue", value);
		ws.execute("UosConfigTrackerMeta", configBinder);
	}

	/**
	 * @throws DataException
	 */
	public static void setConfigTrackerMeta(Workspace ws, String name, String value) throws DataException
	{
		// Runs IosConfigTrackerMeta rather than the U query used by the update methods;
		// isConfigTrackerMetaPresent lets a caller check for the row before choosing one.
		DataBinder configBinder = new DataBinder();
		configBinder.putLocal("dName", name);
		configBinder.putLocal("dValue", value);
		ws.execute("IosConfigTrackerMeta", configBinder);
	}

	/**
	 * @throws DataException
	 */
	public static boolean isConfigTrackerMetaPresent(Workspace ws, String name) throws DataException
	{
		// True when at least one tracker row matches the name, whatever its value.
		DataBinder binder = new DataBinder();
		binder.putLocal("dName", name);
		ResultSet rs = ws.createResultSet("QosConfigTrackerMeta", binder);
		return (rs.isEmpty()) ? false : true;
	}

	/**
	 * @throws DataException
	 */
	public static void setupConfigurationAlert() throws ServiceException, DataException
	{
		// The message is an lcMessage script call resolved at display time, and the URL points the
		// admin to the configuration status service; 1 is the same flag the clear methods pass to
		// existsAlert.
		String alertMsg = "<$lcMessage('!csOpenSearchConfigurationWarning')$>";
		String url = "?IdcService=OS_GET_CONFIG_STATUS";
		AlertUtils.setAlertSimple(ALERT_CONFIGURATION_WARNING, alertMsg, url, 1);
	}

	/**
	 * Show alert for updating index settings
	 *
	 * @throws ServiceException, DataException
	 */
	public static void setupIndexSettingsAlert() throws ServiceException, DataException
	{
		String alertMsg = "<$lcMessage('!csOpenSearchIndexSettingsWarning')$>";
		String url = "?IdcService=OS_CONFIG_INDEX_SETTINGS_FORM";
		AlertUtils.setAlertSimple(ALERT_INDEX_SETTINGS_WARNING, alertMsg, url, 1);
	}

	/**
	 * Show alert for manual rebuilding of collection.
	 *
	 * @throws ServiceException, DataException
	 */
	public static void setupFullCollectionRebuildAlert() throws ServiceException, DataException
	{
		// No URL is passed, so this alert carries a message but no link.
		String alertMsg = "<$lcMessage('!csOpenSearchIndexColFullRebuildRequiredMsg')$>";
		AlertUtils.setAlertSimple(ALERT_FULL_COLLECTION_REBUILD_WARNING, alertMsg, null, 1);
	}

	/**
	 * Show alert for OpenSearch Reindex.
	 *
	 * @throws ServiceException, DataException
	 */
	public static void setupOpenSearchReindexAlert() throws ServiceException, DataException
	{
		String alertMsg = "<$lcMessage('!csOpenSearchIndexColOSReindexRequiredMsg')$>";
		AlertUtils.setAlertSimple(ALERT_OPENSEARCH_REINDEX_WARNING, alertMsg, null, 1);
	}

	/**
	 * @throws DataException, ServiceException
	 */
	public static void clearFullRebuildCollectionAlert() throws DataException, ServiceException
	{
		// The alert is deleted only if present, but "0" is always written to the rebuild section,
		// so isComponentConfigVersionUpgradeRequired returns false afterwards even when no alert
		// existed.
		boolean fullRebuildAlertExists =
				AlertUtils.existsAlert(ALERT_FULL_COLLECTION_REBUILD_WARNING, 1);
		if (fullRebuildAlertExists)
		{
			AlertUtils.deleteAlertSimple(ALERT_FULL_COLLECTION_REBUILD_WARNING);
		}
		IdcSystemLoader.m_extendedLoader.setDBConfigValue(CONFIG_COMP_REBUILD_VERSION_UPGRADE_SECTION, CONFIG_COMP_NAME,
				CONFIG_COMP_VERSION, CONFIG_COMP_VERSION_UPGRADE_VAL);
	}

	/**
	 * @throws DataException, ServiceException
	 */
	public static void clearOpenSearchReindexAlert() throws DataException, ServiceException
	{
		// Same pattern as clearFullRebuildCollectionAlert, writing "0" to the reindex section so
		// isComponentConfigUpgradeOpenSearchReindexRequired turns false.
		boolean reindexAlertExists =
				AlertUtils.existsAlert(ALERT_OPENSEARCH_REINDEX_WARNING, 1);
		if (reindexAlertExists)
		{
			AlertUtils.deleteAlertSimple(ALERT_OPENSEARCH_REINDEX_WARNING);
		}
		IdcSystemLoader.m_extendedLoader.setDBConfigValue(CONFIG_COMP_REINDEX_VERSION_UPGRADE_SECTION, CONFIG_COMP_NAME,
				CONFIG_COMP_VERSION, CONFIG_COMP_OPENSEARCH_REINDEX_VAL);
	}

	/**
	 * @throws DataException, ServiceException
	 */
	public static void clearOpenSearchMigrationAlert() throws DataException, ServiceException
	{
		// Unlike the other two clear methods, this writes no DB config value and only deletes the
		// alert.
		boolean migrationAlertExists =
				AlertUtils.existsAlert(ALERT_MIGRATION_WARNING, 1);
		if (migrationAlertExists)
		{
			AlertUtils.deleteAlertSimple(ALERT_MIGRATION_WARNING);
		}
	}

	/**
	 * @throws DataException, ServiceException
	 */
	public static boolean isComponentConfigVersionUpgradeRequired() throws DataException, ServiceException
	{
		// Defaults to true: null gives true, "0" gives false, and "1" or any other value gives
		// true.
		boolean update = true;
		String updateState = IdcSystemLoader.m_extendedLoader.getDBConfigValue(CONFIG_COMP_REBUILD_VERSION_UPGRADE_SECTION,
				CONFIG_COMP_NAME, CONFIG_COMP_VERSION);
		if ((updateState != null) && updateState.equalsIgnoreCase(CONFIG_COMP_VERSION_UPGRADE_VAL))
		{
			update = false;
		}
		return update;
	}

	/**
	 * @throws DataException, ServiceException
	 */
	public static boolean isComponentConfigUpgradeOpenSearchReindexRequired() throws DataException, ServiceException
	{
		// Same rule as isComponentConfigVersionUpgradeRequired, applied to the reindex section.
		boolean update = true;
		String updateState = IdcSystemLoader.m_extendedLoader.getDBConfigValue(CONFIG_COMP_REINDEX_VERSION_UPGRADE_SECTION,
				CONFIG_COMP_NAME, CONFIG_COMP_VERSION);
		if ((updateState != null) && updateState.equalsIgnoreCase(CONFIG_COMP_OPENSEARCH_REINDEX_VAL))
		{
			update = false;
		}
		return update;
	}

	/**
	 * @throws ServiceException
	 */
	public static void setupAndInitializeOpenSearch(Workspace ws) throws ServiceException, DataException
	{
		Report.trace("opensearch", "Marking configuration complete.", null);
		// The flag is written before the load below, so the in-memory copy already shows
		// configuration complete when indices are created.
		updateConfigurationCompletionStatus(ws, "1");
		Report.trace("opensearch", "Loading configuration metadata to memory.", null);
		loadOpenSearchConfigToMemory(ws);
		Report.trace("opensearch", "Setting up indices on OpenSearch server.", null);
		// Failures on single indices are caught and traced inside, so only database or design
		// errors here stop the alerts from being removed.
		setupOpenSearchIndexes(ws);
		Report.trace("opensearch", "Configuration completed, removing alerts.", null);
		AlertUtils.deleteAlertSimple(ALERT_CONFIGURATION_WARNING);
		AlertUtils.deleteAlertSimple(ALERT_INDEX_SETTINGS_WARNING);
	}

	/**
	 * @param ws data workspace
	 * @return total items count.
	 * @throws DataException
	 */
	public static int getTotalItemsCount(Workspace ws) throws DataException
	{
		// Returns 0 when there is no row or the first column is empty; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		int totalItemsCount = 0;
		ResultSet totalItemsResultSet = ws.createResultSet("QTotalItemsCount", null);
		if (!totalItemsResultSet.isEmpty())
		{
			totalItemsResultSet.first();
			String totalItemsCountVal = totalItemsResultSet.getStringValue(0);
			if ((totalItemsCountVal != null) && (!totalItemsCountVal.isEmpty()))
			{
				totalItemsCount = Integer.valueOf(totalItemsResultSet.getStringValue(0));
			}
		}
		return totalItemsCount;
	}

	/**
	 * @param ws data workspace
	 * @return total 100 items count check.
	 * @throws DataException
	 */
	public static int getMin100ItemsCheckCount(Workspace ws) throws DataException
	{
		// Same parsing as getTotalItemsCount, over the QMin100ItemsCheckCount query.
		int totalItemsCount = 0;
		ResultSet totalItemsResultSet = ws.createResultSet("QMin100ItemsCheckCount", null);
		if (!totalItemsResultSet.isEmpty())
		{
			totalItemsResultSet.first();
			String totalItemsCountVal = totalItemsResultSet.getStringValue(0);
			if ((totalItemsCountVal != null) && (!totalItemsCountVal.isEmpty()))
			{
				totalItemsCount = Integer.valueOf(totalItemsResultSet.getStringValue(0));
			}
		}
		return totalItemsCount;
	}

	/**
	 * @param ws data workspace
	 * @return total items count.
	 * @throws DataException
	 */
	public static int getTotalItemsCountByGroup(Workspace ws, String group) throws DataException
	{
		// Same parsing as getTotalItemsCount, with the group bound as dSecurityGroup.
		int totalItemsCount = 0;
		Map params = new HashMap();
		params.put("dSecurityGroup", group);
		ResultSet totalItemsResultSet =
				ws.createResultSet("QTotalItemsCountBySecurityGroup", new MapParameters(params));
		if (!totalItemsResultSet.isEmpty())
		{
			totalItemsResultSet.first();
			String totalItemsCountVal = totalItemsResultSet.getStringValue(0);
			if ((totalItemsCountVal != null) && (!totalItemsCountVal.isEmpty()))
			{
				totalItemsCount = Integer.valueOf(totalItemsResultSet.getStringValue(0));
			}
		}
		return totalItemsCount;
	}

	/**
	 * @throws ServiceException
	 */
	private static void setupOpenSearchIndexes(Workspace ws) throws ServiceException, DataException
	{
		// A null securityGroups list makes the whole method a no-op: no settings rows and no
		// server indices.
		Vector groups = SharedObjects.getOptList("securityGroups");

		//skip index setup if groups could not be read
		if (groups != null)
		{
			String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
			// The current searchable design supplies the field infos and design map used as the
			// mapping for each newly created index.
			IndexerCollectionData collectionDef =
					SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
			Hashtable fieldInfos = collectionDef.m_fieldInfos;
			Hashtable fieldDesignMap = collectionDef.m_fieldDesignMap;
			String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);

			// When migration is flagged complete and the active collection does not exist on the
			// server, the index-settings flag is set to "1".
			if (isMigrationComplete(ws) && !OpenSearchIndexerUtils.checkIfCollectionExists(activeIndex))
			{
				updateConfigTrackerMeta(ws, OS_INDEX_SETTINGS_UPTODATE, "1");
			}

			// Copied into a DataResultSet so findRow can search column 0 once per group; column 0
			// is compared with the lowercased group name.
			DataResultSet indexesdrs = new DataResultSet();
			ResultSet indexes = ws.createResultSet("QallOSIndexSettings", null);

			indexesdrs.copy(indexes);

			boolean needAdd = false;

			for (int i = 0; i < groups.size(); i++)
			{
				String group = (String) groups.elementAt(i);
				Vector v = indexesdrs.findRow(0, group.toLowerCase());

				int shardCount, replicaCount;
				// Defaults are 5 shards and 1 replica; a stored row overrides them, and
				// parseInteger keeps the default for a value it cannot parse, so dShardCount "3"
				// with an empty dReplicaCount gives 3 and 1.
				shardCount = 5;
				replicaCount = 1;

				if (v != null)
				{
					shardCount = NumberUtils.parseInteger(
							(String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dShardCount")), shardCount);
					replicaCount = NumberUtils.parseInteger(
							(String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dReplicaCount")), replicaCount);
				}

				// The same parameters feed both the settings-row insert and the creation of each
				// server index for this group.
				Properties props = new Properties();
				props.put("dShardCount", "" + shardCount);
				props.put("dReplicaCount", "" + replicaCount);
				props.put("dIndexName", group.toLowerCase());
				PropParameters params = new PropParameters(props);

				// Groups without a stored row get a default settings row queued in the batch;
				// needAdd ensures executeBatch runs only when something was queued.
				if (v == null)
				{
					needAdd = true;
					Report.trace("opensearch", "Index Settings for group " + group + " not found. Setting Defaults.", null);
					ws.addBatch("IosIndexSettings", params);
				}
				//Add Indexes to opensearch server for each collection per security group
				for (String collectionID : os_collectionIDs)
				{
					String index = collectionID + os_indexColIdSeparator + group.toLowerCase();
					try
					{
						// Only missing indices are created, in the order create, generic settings,
						// mapping; existing indices are left as they are, even if stored shard or
						// replica counts differ.
						if (!OpenSearchIndexerUtils.checkIfIndexExists(index))
						{
							OpenSearchIndexerUtils.addIndex(index, params);
							OpenSearchIndexerUtils.updateGenericIndexSettings(index);
							OpenSearchIndexerUtils.updateIndexWithMapping(index, fieldInfos, fieldDesignMap);
						}
					} catch (Exception ex)
					{
						// A failure on one index is only traced, so the remaining collections and
						// groups are still processed.
						Report.trace("opensearch", "Could not create index : " + index, ex);
					}
				}
			}
			if (needAdd)
			{
				ws.executeBatch();
			}
		}
	}

	/**
	 * @throws ServiceException
	 */
	public static void prepareSearchCollectionConfig() throws ServiceException, DataException
	{
		String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		IndexerCollectionData collectionDef =
				SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);

		// generate active index value and store it along with collection config
		// using collectionID of current active index
		IndexerConfig config = SearchIndexerUtils.getIndexerConfig(null, "update");
		DataResultSet drs = config.getTable(os_searchIndexerEngineName, "CollectionID");
		// Derives the active index name the same way getSearchIndex does, and uses it as the key
		// for the stored design.
		String activeIndex = CollectionHandlerUtils.getActiveIndex(true, drs);
		storeCollectionDesign(activeIndex, collectionDef);
	}

	/**
	 * @param collectionId Collection id under which the collection config is stored
	 * @param data Collection config of the search engine
	 * @throws ServiceException
	 */
	public static void storeCollectionDesign(String collectionId, IndexerCollectionData data)
			throws ServiceException
	{
		// Serializes the design's binder to text and upserts it under collectionId: the query
		// decides between update and insert; any failure, including serialization, becomes a
		// ServiceException with a localized message.
		try
		{
			Workspace ws = WorkspaceUtils.getWorkspace("system");
			// The table must exist before the select below runs.
			checkOrCreateCollectionConfigTable("SearchCollectionConfig");

			// serialize to DataBinder and then persist resultset
			DataBinder binder = data.prepareBinderForSerialization();
			IdcCharArrayWriter sw = new IdcCharArrayWriter();
			// The writer is closed before toStringRelease reads it; the text and ID are then put
			// back into the same binder that supplies the query parameters.
			binder.send(sw);
			sw.close();
			binder.putLocal("collectionConfig", sw.toStringRelease());
			binder.putLocal("collectionId", collectionId);
			ResultSet rset = ws.createResultSet("QsearchCollectionConfig", binder);
			if (rset.isRowPresent())
			{
				ws.execute("UsearchCollectionConfig", binder);
			} else
			{
				ws.execute("IsearchCollectionConfig", binder);
			}
		} catch (Exception e)
		{
			String msg = LocaleUtils.encodeMessage("csOpenSearchUnableStoreCollectionDesign", null);
			throw new ServiceException(msg, e);
		}
	}

	/**
	 * @param table Table name
	 * @throws ServiceException
	 */
	public static void checkOrCreateCollectionConfigTable(String table) throws ServiceException
	{
		Workspace ws = WorkspaceUtils.getWorkspace("system");
		boolean cfgTableExists = WorkspaceUtils.doesTableExist(ws, "SearchCollectionConfig", null);

		// An existing table is left as is; a new one gets a fixed-length 50-character ID as
		// primary key and a MEMO config column.
		if (!cfgTableExists)
		{
			// search index name
			FieldInfo idFI = new FieldInfo();
			idFI.m_name = "dTextCollectionID";
			idFI.m_isFixedLen = true;
			idFI.m_maxLen = 50;

			// search config binder as string
			FieldInfo config = new FieldInfo();
			config.m_name = "dTextCollectionConfig";
			config.m_type = FieldInfo.MEMO;

			try
			{
				ws.createTable(table, new FieldInfo[]{idFI, config}, new String[]{idFI.m_name});
			} catch (DataException e)
			{
				String msg = LocaleUtils.encodeMessage("csUnableCreateSearchCollectionConfigTable", null);
				throw new ServiceException(msg, e);
			}
		}
	}

	/**
	 * @param binder add result set into binder
	 */
	public static void getOpenSearchServerProperties(DataBinder binder)
	{
		try
		{
			// Does nothing unless the client is initialized and present, so the binder may end up
			// without the properties result set.
			if (OpenSearchConnectionClient.initialized && OpenSearchConnectionClient.client != null)
			{
				String endpoint = "/_cluster/stats";
				Map<String, String> params = new HashMap<String, String>();
				params.put("human", "true");
				params.put("pretty", "true");

				OpenSearchRequest request = new OpenSearchRequest("GET", endpoint, params);
				OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
				String responseEntity = response.getEntity();
				// Parses the whole response body from offset 0 into a map of the top-level JSON
				// keys.
				Map<String, Object> responseParams = JsonUtils.createObject(responseEntity.toCharArray(), new int[]{0}, responseEntity.length());
				DataResultSet osServerPropertyDRS = parseOpenSearchResponseForProperties(responseParams);
				binder.addResultSet(OPENSEARCH_SERVER_PROPS_META, osServerPropertyDRS);
			}
		} catch (IOException | ServiceException e)
		{
			// Errors are logged and not rethrown, so callers see only a missing result set.
			Report.error("opensearch", "Exception while getting opensearch server properties", e);
		}
	}

	/**
	 * @param responseParams response json
	 * @return result set with opensearch server properties
	 */
	public static DataResultSet parseOpenSearchResponseForProperties(Map<String, Object> responseParams)
	{
		// Only known stats keys become rows, in a fixed order, and a missing key skips its row, so
		// an empty map gives an empty result set; values are added as parsed, and only status is
		// converted to an uppercase string, for example "green" to "GREEN".
		String[] fieldNames = {"dPropertyName", "dPropertyValue"};
		DataResultSet propertiesDRS = new DataResultSet(fieldNames);

		if (!responseParams.isEmpty())
		{
			if (responseParams.containsKey("cluster_name"))
			{
				Vector propertyRow = new Vector();
				propertyRow.add("Cluster Name");
				propertyRow.add(responseParams.get("cluster_name"));
				propertiesDRS.addRow(propertyRow);
			}

			if (responseParams.containsKey("status"))
			{
				String status = String.valueOf(responseParams.get("status"));
				Vector propertyRow = new Vector();
				propertyRow.add("Status");
				propertyRow.add(status.toUpperCase());
				propertiesDRS.addRow(propertyRow);
			}

			if (responseParams.containsKey("nodes"))
			{
				// The casts assume "nodes" and "count" are JSON objects in the stats response.
				Map nodesMap = (Map) responseParams.get("nodes");
				if (nodesMap.containsKey("versions"))
				{
					Vector propertyRow = new Vector();
					propertyRow.add("Version");
					propertyRow.add(nodesMap.get("versions"));
					propertiesDRS.addRow(propertyRow);
				}
				if (nodesMap.containsKey("count"))
				{
					Map nodesCountMap = (Map) nodesMap.get("count");
					if (nodesCountMap.containsKey("total"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Total Number of Nodes");
						propertyRow.add(nodesCountMap.get("total"));
						propertiesDRS.addRow(propertyRow);
					}
					if (nodesCountMap.containsKey("master"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Master-eligible Nodes");
						propertyRow.add(nodesCountMap.get("master"));
						propertiesDRS.addRow(propertyRow);
					}
					if (nodesCountMap.containsKey("data"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Data Nodes");
						propertyRow.add(nodesCountMap.get("data"));
						propertiesDRS.addRow(propertyRow);
					}
					if (nodesCountMap.containsKey("ingest"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Ingest Nodes");
						propertyRow.add(nodesCountMap.get("ingest"));
						propertiesDRS.addRow(propertyRow);
					}
					if (nodesCountMap.containsKey("coordinating_only"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Coordinating only Nodes");
						propertyRow.add(nodesCountMap.get("coordinating_only"));
						propertiesDRS.addRow(propertyRow);
					}
					if (nodesCountMap.containsKey("ml"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Machine Learning Nodes");
						propertyRow.add(nodesCountMap.get("ml"));
						propertiesDRS.addRow(propertyRow);
					}
					if (nodesCountMap.containsKey("voting_only"))
					{
						Vector propertyRow = new Vector();
						propertyRow.add("Voting-only master-eligible Nodes");
						propertyRow.add(nodesCountMap.get("voting_only"));
						propertiesDRS.addRow(propertyRow);
					}
				}
			}
		}
		return propertiesDRS;
	}

	/*
		Get file extension
	*/
	public static String getFileExtension(String filepath)
	{
		// Uses only the file-name part of the path: "a/archive.tar.gz" gives "gz", "file." gives
		// an empty string, and null, no dot or only a leading dot (".profile") gives null.
		String ext = null;
		if (filepath != null)
		{
			File file = new File(filepath);
			String filename = file.getName();
			if (filename.lastIndexOf(".") != -1 && filename.lastIndexOf(".") != 0)
			{
				ext = filename.substring(filename.lastIndexOf(".") + 1);
			}
		}
		return ext;
	}

	public static void registerEmptyNonStringField(Properties props, String emptyField)
	{
		// Appends with a comma separator and never removes duplicates; a missing or blank value is
		// replaced, so "dDate" then "xCount" gives "dDate,xCount".
		String existing = props.getProperty(OS_EMPTY_NON_STRING_FIELDS_KEY);

		if (existing == null || existing.trim().isEmpty())
		{
			props.setProperty(OS_EMPTY_NON_STRING_FIELDS_KEY, emptyField);
		} else
		{
			existing = existing + "," + emptyField;
			props.setProperty(OS_EMPTY_NON_STRING_FIELDS_KEY, existing);
		}
	}

	public static String[] getEmptyNonStringFields(Properties props)
	{
		// Missing or blank yields an empty array; entries are split on commas and trimmed, so
		// field names must not contain commas.
		String value = props.getProperty(OS_EMPTY_NON_STRING_FIELDS_KEY);

		if (value == null || value.trim().isEmpty())
		{
			return new String[0];
		}

		String[] fields = value.split(",");

		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = fields[i].trim();
		}

		return fields;
	}

	public static Object idcVersionInfo(Object arg)
	{
		// Ignores its argument and returns a fixed comma-separated list of key=value pairs.
		return "releaseInfo=dev,releaseRevision=$Rev: 175016 $";
	}
}
