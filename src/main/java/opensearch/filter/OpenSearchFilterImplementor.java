/*
 * Connects the OpenSearch search integration to the content server's filter events. doFilter reads
 * the event name from the "filterParameter" cached object, stores the workspace, binder and
 * context in fields for the handlers, and routes the event to a handler. If the configured engine
 * is not OpenSearch, it removes the OpenSearch alerts and cluster-health alerts once per server
 * run and then does nothing more. At startup, initSubjects resets or prepares the config-tracker
 * entries, migration state and alerts and registers the client subject. initSearchIndexer then
 * seeds per-security-group index settings and initializes the engine. Group and document events
 * keep the per-group indexes and their OSIndexSettings rows in step with security group changes,
 * and rebuild events set or check the fastRebuild and esFullRebuild flags.
 */
package opensearch.filter;

import intradoc.common.EnvUtils;
import intradoc.common.ExecutionContext;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.indexer.IndexerState;
import intradoc.server.IndexerMonitor;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.SearchLoader;
import intradoc.server.SubjectCallbackAdapter;
import intradoc.server.SubjectEventMonitor;
import intradoc.server.SubjectManager;
import intradoc.server.alert.AlertUtils;
import intradoc.shared.FilterImplementor;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.SharedObjects;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchConnectionClientSubjectCallback;
import opensearch.credstore.CredentialStoreHelper;
import opensearch.health.OpenSearchHealthMonitor;
import opensearch.indexer.OpenSearchIndexerUtils;
import opensearch.ingestor.OpenSearchIngestorImplementor;
import opensearch.ingestor.OpenSearchIngestorUtils;

/**
 * Per-call state lives in the three fields, so doFilter must run before any handler, and each
 * handler sees only the objects from the latest doFilter call.
 */
public class OpenSearchFilterImplementor implements FilterImplementor
{
  Workspace m_ws;
  DataBinder m_binder;
  ExecutionContext m_cxt;
  
  /**
   * Returns CONTINUE for unknown or absent parameters. Only the autoRebuildOnIndexerChange branch
   * returns ABORT, and validateIndexingFlags refuses a request by throwing instead.
   */
  public int doFilter (Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt;
    
    int returnCode = FilterImplementor.CONTINUE;
    String parameter = (String) cxt.getCachedObject("filterParameter");
    
    // A call without a parameter name carries no OpenSearch event, so nothing is done.
    if(parameter == null)
    {
      return returnCode;
    }

    if(!OpenSearchUtils.isSearchEngineOpenSearch())
    {
      // The flag is kept in the shared environment, so the cleanup runs once per server run
      // instead of on every filter event while another engine is active.
      if(!SharedObjects.getEnvValueAsBoolean("NonOSEngineCheckDone", false))
      {
        AlertUtils.deleteAlertSimple("OpenSearchIndexSettingsWarning");
        AlertUtils.deleteAlertSimple("OpenSearchConfigurationWarning");
        AlertUtils.deleteAlertSimple("OpenSearchMigrationWarning");
        AlertUtils.deleteAlertSimple("OpenSearchFullRebuildWarning");
        AlertUtils.deleteAlertSimple("OpenSearchReindexWarning");

        OpenSearchHealthMonitor.getInstance().clearClusterHealthAlerts();

        SharedObjects.putEnvironmentValue("NonOSEngineCheckDone", "1");
      }
      return returnCode;
    }

    if(parameter.equals("autoRebuildOnIndexerChange"))
    {
      OpenSearchUtils.loadOpenSearchConfigToMemory(m_ws);
      // The rebuild is aborted only when the configuration is incomplete and the client also fails
      // to initialize. In every other case it proceeds as a full OpenSearch rebuild with fast
      // rebuild turned off.
      if((!OpenSearchUtils.isConfigurationComplete(m_ws))
          && (!OpenSearchConnectionClient.init()))
      {
        Report.trace("opensearch", "Configuration not complete, skipping auto-rebuild.", null);
        return FilterImplementor.ABORT;
      }
      else
      {
        Map defaultArgs = (Map) m_cxt.getCachedObject("rebuildParams");
        // When no rebuildParams object is cached, the rebuild goes ahead with the caller's own
        // flags.
        if(defaultArgs != null)
        {
          defaultArgs.put("esFullRebuild","1");
          defaultArgs.put("fastRebuild","0");
        }
      }
    }
    else if(parameter.equals("initSubjects"))
    {
      returnCode = initSubjects();
    }
    else if(parameter.equals("initSearchIndexer"))
    {
      returnCode = initSearchIndexer();
    }
    else if(parameter.equals("postAddGroup"))
    {
      returnCode = postAddGroup();
    }
    else if(parameter.equals("postDeleteGroup"))
    {
      returnCode = postDeleteGroup();
    }
    else if(parameter.equals("updateContentModification"))
    {
      returnCode = updateContentModification();
    }
    else if(parameter.equals("postCheckUpdateDocInfo"))
    {
      returnCode = postCheckUpdateDocInfo();
    }
    else if(parameter.equals("postIndexerStateLoad"))
    {
      IndexerState state = (IndexerState)m_cxt.getCachedObject("IndexerState");
      // For a rebuild that is being started or resumed, not cancelled or suspended, each missing
      // flag defaults to "0" so later code always finds both keys. Values that are already present
      // are kept.
      if(state != null && state.isRebuild())
      {
        Map initParams = (Map)m_cxt.getCachedObject("initParams");
        if(initParams!=null)
        {
          String action = (String)initParams.get("action");
          if(action != null && !action.equals("cancel") && !action.equals("suspend"))
          {
            String fastRebuild = (String)initParams.get("fastRebuild");
            String esFullRebuild = (String)initParams.get("esFullRebuild");

            if(null == fastRebuild)
            {
              initParams.put("fastRebuild","0");
            }
            if(null == esFullRebuild)
            {
              initParams.put("esFullRebuild","0");
            }
          }

        }
      }
    }
    else if(parameter.equals("validateIndexingFlags"))
    {
      String cycleID = m_binder.getLocal("cycleID");
      // Only rebuild-cycle requests are checked. A request with no action passes unchecked.
      if((cycleID != null) && cycleID.equals("rebuild"))
      {
        String action = m_binder.getLocal("action");
        if(action != null)
        {
          if(!(action.equals("cancel") || action.equals("suspend")))
          {
            String fastRebuild = m_binder.getLocal("fastRebuild");
            String esFullRebuild = m_binder.getLocal("esFullRebuild");

            // Example: fastRebuild=1 together with esFullRebuild=1 throws, while either flag alone
            // or neither passes. Both values default to false when missing or unparsable.
            if(StringUtils.convertToBool(fastRebuild, false) && StringUtils.convertToBool(esFullRebuild, false))
            {
              throw new ServiceException("!csOpenSearchInvalidRebuildOptions");
            }
          }
          // A suspend request is checked against the current indexer status rows, looking for a
          // rebuild cycle that has not finished.
          if(action.equals("suspend")){
            DataBinder db = new DataBinder();
            IndexerMonitor.getIndexerStatus(db);

            DataResultSet drset = (DataResultSet)db.getResultSet("INDEXER_STATUS");
            if(drset != null)
            {
              drset.first();
              while(drset.isRowPresent())
              {
                String cycle = ResultSetUtils.getValue(drset, "sCycleID");
                String state = ResultSetUtils.getValue(drset, "state");
                if (Report.m_verbose)
                {
                  Report.trace("opensearch", "state -> "+state +";cycle -> "+cycle, null);
                }
                if(!"Finished".equals(state) && 
                    ("rebuild".equals(cycle)))
                {
                  String isFastRebuild = ResultSetUtils.getValue(drset, "fastRebuild");
                  String isESFullRebuild = ResultSetUtils.getValue(drset, "esFullRebuild");
                  if (Report.m_verbose)
                  {
                    Report.trace("opensearch", "isFastRebuild -> "+isFastRebuild +";isESFullRebuild -> "+isESFullRebuild, null);
                  }

                  // Suspending is refused only for a plain rebuild, where both flags are known
                  // (not the "!csUnknown" placeholder) and both false. A fast rebuild, a full
                  // rebuild, or a row whose flags are unknown may be suspended.
                  if(!"!csUnknown".equals(isFastRebuild) && !StringUtils.convertToBool(isFastRebuild, false) && 
                      !"!csUnknown".equals(isESFullRebuild) && !StringUtils.convertToBool(isESFullRebuild, false))
                  {
                    throw new ServiceException("!csOpenSearchSuspendNotSupported");
                  }
                }
                drset.next();
              }
            }
          }
        }
      }
    }
    else if(parameter.equals("alterIndexColSyncRequiredMsg"))
    {
      // Replaces the message key that the caller shows when the index and collection need syncing.
      m_cxt.setCachedObject("IndexColSyncRequiredMsg", "csOpenSearchIndexColSyncRequiredMsg");
    }
    return returnCode;
  }

  private int initSubjects() throws ServiceException, DataException
  {
    // When the indexer engine has just changed to OpenSearch, the stored connection and index
    // configuration is wiped first. prepareOpenSearchReConfig then finds the configuration
    // incomplete and raises the setup alerts.
    if(SearchIndexerUtils.hasIndexerChanged(OpenSearchUtils.os_searchIndexerEngineName))
    {
      Report.trace("opensearch", "Cleaning Up OpenSearch tables configuration as the indexer has been changed.", null);
      cleanupOpenSearchConfig();
    }
    prepareOpenSearchReConfig();

    SubjectCallbackAdapter opensearchConnectionClientCallback = new OpenSearchConnectionClientSubjectCallback();
    opensearchConnectionClientCallback.setWorkspace(m_ws);
    SubjectManager.registerCallback("opensearchclient", opensearchConnectionClientCallback);
    // checkForChange always returns false and handleChange does nothing, so this monitor neither
    // detects nor handles any change itself.
    SubjectEventMonitor opensearchConnectionClientMonitor = new SubjectEventMonitor()
    {
      public boolean checkForChange(String subject, long curTime)
      {
        return false;
      }
      public void handleChange(String subject, boolean isExternal, long counter, long curTime)
      {
      }
    };
    SubjectManager.addSubjectMonitor("opensearchclient", opensearchConnectionClientMonitor);

    return FilterImplementor.CONTINUE;
  }

  private int initSearchIndexer() throws ServiceException, DataException
  {
    
    // Settings rows are seeded for every security group before the configuration gate below, so
    // they exist even when setup is skipped.
    setupInitialIndexSettings();
    AlertUtils.deleteAlertSimple("AutoIndexerRebuildWarning");

    if(SearchIndexerUtils.hasIndexerChanged(OpenSearchUtils.os_searchIndexerEngineName)){
      
      // After an engine switch, a content set with 100 or more items needs migration and gets the
      // alert. prepareOpenSearchReConfig marks smaller sets as migrated.
      if(OpenSearchUtils.getMin100ItemsCheckCount(m_ws) >= 100 ) 
      {
        Report.trace("opensearch", "Migration not complete, adding alert.", null);
        OpenSearchIngestorUtils.setupMigrationAlert();
      }
    }

    boolean isOpenSearchSetupInitializeRequired = true;
    // This is the same gate as the auto-rebuild branch: setup is skipped only when the
    // configuration is incomplete and client initialization also fails.
    if((!OpenSearchUtils.isConfigurationComplete(m_ws))
        && (!OpenSearchConnectionClient.init()))
    {
      isOpenSearchSetupInitializeRequired = false;
      Report.trace("opensearch", "Configuration not complete, no further processing.", null);
    }
    
    if(isOpenSearchSetupInitializeRequired)
    {
      OpenSearchUtils.setupAndInitializeOpenSearch(m_ws);
    }
    
    return FilterImplementor.CONTINUE;
  }
  
  protected int postAddGroup() throws ServiceException, DataException
  {
    // Without a group name nothing is created and no settings row is written.
    String group = m_binder.getLocal("dGroupName");
    if(group != null)
    {
        String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
        IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
        Hashtable fieldInfos = collectionDef.m_fieldInfos;
        Hashtable fieldDesignMap = collectionDef.m_fieldDesignMap;
        
        Properties props = new Properties();
        // Missing or unparsable shard and replica counts default to 5 and 1. The same parameters
        // are used to create the indexes and to insert the settings row.
        int shardCount = NumberUtils.parseInteger(m_binder.getLocal("dShardCount"), 5);
        int replicaCount = NumberUtils.parseInteger(m_binder.getLocal("dReplicaCount"), 1);
        props.put("dShardCount", shardCount+"");
        props.put("dReplicaCount", replicaCount+"");
        props.put("dIndexName", group.toLowerCase());
        PropParameters params = new PropParameters(props);
  
        
      for (String collectionID : OpenSearchUtils.os_collectionIDs)
      {
        // Each collection ID gets its own index named collection ID + separator + lower-cased
        // group. For example, collection "a" with group "Public" gives "a", the separator, then
        // "public".
        String index = collectionID+OpenSearchUtils.os_indexColIdSeparator+group.toLowerCase();
        // A failure on one index is traced and skipped, so the remaining indexes and the settings
        // insert still go ahead.
        try
        {
          if(!OpenSearchIndexerUtils.checkIfIndexExists(index))
          {
            // The steps run in order: create the index, apply the generic settings, then the field
            // mappings. An index that already exists is left untouched, mapping included.
            OpenSearchIndexerUtils.addIndex(index ,params);
            OpenSearchIndexerUtils.updateGenericIndexSettings(index);
            OpenSearchIndexerUtils.updateIndexWithMapping(index, fieldInfos,fieldDesignMap);
          }
        }
        catch (Exception ex)
        {
          Report.trace("opensearch", "Could not create index : "+index,ex);
        }
      }
        
      // One settings row is inserted per group, however many indexes were created.
      m_ws.execute("IosIndexSettings", params);
    }
    return FilterImplementor.CONTINUE;
  }
  
  protected int postDeleteGroup() throws ServiceException, DataException
  {

    String group = m_binder.getLocal("dGroupName");
    if(group != null)
    {
      // Only the group's index under the active collection is deleted. A failed deletion is traced
      // and does not stop removal of the settings row.
      String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);
      String index = activeIndex+OpenSearchUtils.os_indexColIdSeparator+group.toLowerCase();
      
      try
      {
        if(OpenSearchIndexerUtils.checkIfIndexExists(index))
        {
          OpenSearchIndexerUtils.deleteIndex(index);
        }
      }
      catch (Exception ex)
      {
        Report.trace("opensearch", "Could not delete index : "+index,ex);
      }
      // dIndexName is written into the request's own binder, so it stays visible to later steps of
      // the same request.
      m_binder.putLocal("dIndexName", group.toLowerCase());
      m_ws.execute("DosIndexSettings", m_binder);
    }
    return FilterImplementor.CONTINUE;
  }

  protected int postCheckUpdateDocInfo() throws ServiceException, DataException
  {
    // On a metadata-only update that moves a document to another security group, the document is
    // copied from the old group's index to the new one and then deleted from the old one. Copying
    // first keeps the document searchable throughout.
    if(DataBinderUtils.getBoolean(m_binder, "IsUpdate", false) && DataBinderUtils.getBoolean(m_binder, "IsUpdateMetaOnly", false))
    {
      String newSecurityGroup = m_binder.getLocal("dSecurityGroup");
      String oldSecurityGroup = null;
      DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
      DataResultSet drs = new DataResultSet();
      drs.copy(docInfo);
      if(drs!=null)
      {
        // The loop keeps the value from the last DOC_INFO row as the old group.
        for(drs.first();drs.isRowPresent();drs.next())
        {
          oldSecurityGroup = ResultSetUtils.getValue(drs, "dSecurityGroup");
        }
      }

      if(newSecurityGroup != null && !(newSecurityGroup.equals(oldSecurityGroup)))
      {
        String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);
        String sourceIndex = activeIndex+OpenSearchUtils.os_indexColIdSeparator+oldSecurityGroup.toLowerCase();
        String destIndex = activeIndex+OpenSearchUtils.os_indexColIdSeparator+newSecurityGroup.toLowerCase();
        // The document id is dDocName upper-cased, so "abc_01" becomes "ABC_01".
        String docId = m_binder.getLocal("dDocName").toUpperCase();

        OpenSearchIndexerUtils.reIndexDocument(sourceIndex, destIndex, docId);
        OpenSearchIndexerUtils.deleteDocument(sourceIndex, docId);
      }
    }
    return FilterImplementor.CONTINUE;
  }
  
  protected int updateContentModification() throws ServiceException, DataException
  {
    // Applies only to an edit-mode revision check-in of an existing document. Unlike
    // postCheckUpdateDocInfo, the document is only removed from the old group's index and is not
    // copied anywhere.
    if(DataBinderUtils.getBoolean(m_binder, "isCheckin", false) && !DataBinderUtils.getBoolean(m_binder, "isNew", false) && 
        DataBinderUtils.getBoolean(m_binder, "isRev", false) && DataBinderUtils.getBoolean(m_binder, "isEditMode", false))
    {
      String newSecurityGroup = m_binder.getLocal("dSecurityGroup");
      String oldSecurityGroup = null;
      DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
      DataResultSet drs = new DataResultSet();
      drs.copy(docInfo);
      if(drs!=null)
      {
        for(drs.first();drs.isRowPresent();drs.next())
        {
          oldSecurityGroup = ResultSetUtils.getValue(drs, "dSecurityGroup");
        }
      }
      
      if(newSecurityGroup != null && !(newSecurityGroup.equals(oldSecurityGroup)))
      {
        String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);
        String sourceIndex = activeIndex+OpenSearchUtils.os_indexColIdSeparator+oldSecurityGroup.toLowerCase();
        String docId = m_binder.getLocal("dDocName").toUpperCase();
        OpenSearchIndexerUtils.deleteDocument(sourceIndex, docId);
      }
    }
    return FilterImplementor.CONTINUE;
  }
  
  private void setupInitialIndexSettings() throws DataException
  {
    DataResultSet indexesdrs = new DataResultSet();
    // Column 0 of the settings result holds the lower-cased index name, and each security group is
    // looked up there.
    ResultSet rs = m_ws.createResultSet("QallOSIndexSettings", null);
    indexesdrs.copy(rs);
    
    Vector groups = SharedObjects.getOptList("securityGroups");
    if(groups != null)
    {
      boolean needAdd = false;
      for (int i = 0; i < groups.size(); i++)
      {
        String group = (String)groups.get(i);
        Vector v = indexesdrs.findRow(0, group.toLowerCase());
        // Only groups without a row are added, with 5 shards and 1 replica. Existing rows keep
        // their counts.
        if(v == null)
        {
          Properties props = new Properties();
          props.put("dShardCount", "5");
          props.put("dReplicaCount", "1");
          props.put("dIndexName", group.toLowerCase());
          PropParameters params = new PropParameters(props);
          
          m_ws.addBatch("IosIndexSettings", params);
          needAdd = true;
        }
      }
      // The batch is executed once, and only when at least one row was queued.
      if(needAdd)
        m_ws.executeBatch();
    }
  }
  
  protected void upgradeComponent()throws ServiceException, DataException
  {
    // Nothing is raised until the configuration is complete. A required version upgrade takes
    // precedence, so at most one of the two alerts is raised.
    if(OpenSearchUtils.isConfigurationComplete(m_ws))
    {
      if(OpenSearchUtils.isComponentConfigVersionUpgradeRequired())
      {
        OpenSearchUtils.setupFullCollectionRebuildAlert();
      }
      else if(OpenSearchUtils.isComponentConfigUpgradeOpenSearchReindexRequired())
      {
        OpenSearchUtils.setupOpenSearchReindexAlert();
      }
    }
  }

  public void cleanupOpenSearchConfig() throws ServiceException, DataException
  {
    // Entries are blanked rather than deleted, so the presence checks in prepareOpenSearchReConfig
    // leave them blank instead of recreating them. The index-settings flag is set to "1" only when
    // its entry already exists.
    if(WorkspaceUtils.doesTableExist(m_ws, "OSConfigTracker", null))
    {
      OpenSearchUtils.updateConfigurationCompletionStatus(m_ws, "0");
      
      OpenSearchUtils.updateConfigTrackerMeta(m_ws, "OS_CONNECTION_STRINGS", "");
      OpenSearchUtils.updateConfigTrackerMeta(m_ws, "OS_AUTH_TYPE", "");
      OpenSearchUtils.updateConfigTrackerMeta(m_ws, "OS_CERT_TYPE", "");
      OpenSearchUtils.updateConfigTrackerMeta(m_ws, "OS_CERT_PATH", "");
      OpenSearchUtils.updateConfigTrackerMeta(m_ws, "OS_CERT_KEY_PATH", "");
      
      if(OpenSearchUtils.isConfigTrackerMetaPresent(m_ws, "OS_INDEX_SETTINGS_UPTODATE"))
      {
        OpenSearchUtils.updateConfigTrackerMeta(m_ws, "OS_INDEX_SETTINGS_UPTODATE","1");
      }
      
      OpenSearchUtils.updateMigrationCompletionStatus(m_ws, "0");
      
      // Every generic index setting that has a tracker entry is cleared. Settings without an entry
      // are skipped.
      DataResultSet drset = SharedObjects.getTable("OpenSearch_Generic_Index_Settings");
      drset.first();
      while(drset.isRowPresent())
      {
          String setting = ResultSetUtils.getValue(drset, "settingConfig");
          if(OpenSearchUtils.isConfigTrackerMetaPresent(m_ws, setting))
          {
            OpenSearchUtils.updateConfigTrackerMeta(m_ws, setting, "");
          }
          drset.next();
      }

    }
    if(WorkspaceUtils.doesTableExist(m_ws, "OSIndexSettings", null))
    {
      Report.trace("opensearch", "Cleanup of Index Settings started.", null);
      Properties props = new Properties();
      String tableToTruncate = "OSIndexSettings";

      // When edition-based redefinition mode is active, the delete targets the table name with a
      // trailing underscore.
      if(WorkspaceUtils.EBRModeActive(m_ws))
      {
        tableToTruncate += "_";
      }
      props.put("tableName", tableToTruncate);
      PropParameters params = new PropParameters(props);
      m_ws.execute("DosIndexSettingsAllRows", params);
      Report.trace("opensearch", "Cleanup of Index Settings ended.", null);
    }
    
    // Credentials are removed only when hosted in an application server. A failure is traced and
    // not rethrown, so the cleanup still completes.
    if(EnvUtils.isHostedInAppServer())
    {
      try
      {
        CredentialStoreHelper.deleteCredential("oracle.wsm.security", "OS_CONN_CRED");
        CredentialStoreHelper.deleteCredential("oracle.wsm.security", "OS_CERT_CRED");
      }
      catch (Exception ex)
      {
        Report.trace("opensearch", "Error while Deleting OpenSearch related Credentials from CSF.", ex);
      }
    }
  }
  
  public void prepareOpenSearchReConfig() throws ServiceException, DataException
  {
    // Missing tracker entries are created, while existing values are never overwritten. A fresh
    // entry for the index-settings flag starts at "1".
    if(!OpenSearchUtils.isConfigTrackerMetaPresent(m_ws, "OS_INDEX_SETTINGS_UPTODATE"))
    {
      OpenSearchUtils.setConfigTrackerMeta(m_ws, "OS_INDEX_SETTINGS_UPTODATE", "1");
    }
    
    DataResultSet drset = SharedObjects.getTable("OpenSearch_Generic_Index_Settings");
    drset.first();
    while(drset.isRowPresent())
    {
        String setting = ResultSetUtils.getValue(drset, "settingConfig");
        if(!OpenSearchUtils.isConfigTrackerMetaPresent(m_ws, setting))
        {
          OpenSearchUtils.setConfigTrackerMeta(m_ws, setting, "");
        }
        drset.next();
    }
    
    // Upgrade alerts are checked after the tracker entries exist and before the completeness check
    // below.
    upgradeComponent();
    
    // With an incomplete configuration, both setup alerts are raised and whatever configuration is
    // stored is still loaded into memory.
    if(!OpenSearchUtils.isConfigurationComplete(m_ws))
    {
      Report.trace("opensearch", "Initial index Settings configuration not complete, adding alert.", null);
      OpenSearchUtils.setupIndexSettingsAlert();
      
      Report.trace("opensearch", "Configuration not complete, adding alert.", null);
      OpenSearchUtils.setupConfigurationAlert();

      OpenSearchUtils.loadOpenSearchConfigToMemory(m_ws);
    }
    
    if (!OpenSearchUtils.isMigrationComplete(m_ws))
    {
      //If Total Items to process are < 100 then, We are Not doing migration
      if(OpenSearchUtils.getMin100ItemsCheckCount(m_ws) < 100)
      {
        Report.trace("opensearch", "Total doc count < 100, marking migration complete.", null);
        OpenSearchUtils.updateMigrationCompletionStatus(m_ws, "1");
      }
      else
      {
      DataBinder statusBinder = new DataBinder();
      statusBinder.putLocal("dMigrationStates", "Running");
      ResultSet statusRS = m_ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);

      // Only the first row with state "Running" is considered. For example, total 500, processed
      // 500 and failed 0 marks the run complete. Processed 480, or any failures, records the run
      // as "Paused", so a run interrupted by a restart is not left marked as running.
      if(statusRS != null && !statusRS.isEmpty())
      {
        statusRS.first();
        String runStr = statusRS.getStringValueByName("dMigrationRun");
        int totalItemsCount = Integer.valueOf(statusRS.getStringValueByName("dTotalItemsCount"));
        int processedItemsCount = Integer.valueOf(statusRS.getStringValueByName("dProcessedItemsCount"));
        int failedItemsCount = Integer.valueOf(statusRS.getStringValueByName("dFailedItemsCount"));

        if((totalItemsCount == processedItemsCount) && (failedItemsCount <= 0))
        {
          OpenSearchIngestorImplementor.updateForMigrationComplete(m_ws, "sysadmin", runStr);
        }
        else
        {
          OpenSearchIngestorUtils.updateMigrationStatus(m_ws, "sysadmin", "Paused",runStr);
        }
      }
      }
    }

    // Completion is checked again after the updates above, so a migration marked complete in this
    // same call also has its alerts cleared.
    if (OpenSearchUtils.isMigrationComplete(m_ws))
    {
      Report.trace("opensearch", "Migration completed, removing alert.", null);
      AlertUtils.deleteAlertSimple("OpenSearchMigrationWarning");
      AlertUtils.deleteAlertSimple("AutoIndexerRebuildWarning");
    }
  }

  /**
   * Returns a fixed release-information string.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 174926 $";
  }
}
