/*
 * Manages the OpenSearch collection for the content indexer. init reads the rebuild flags and
 * picks one of three modes: fast rebuild, reindex, or full rebuild with extraction.
 * manageCollection then recreates the per-security-group indexes, copies the old indexes into new
 * ones, or updates the mapping in place. Field changes are found by comparing the design stored in
 * SearchCollectionConfig with the current design, and added fields are back-filled from their base
 * tables in bulk batches while a background thread counts rows for progress. The mode flags and
 * m_rebuildSettingsState set by init and manageCollection are read again by cleanUp, so init must
 * run first.
 */
package opensearch.indexer;

import intradoc.common.IdcStringBuilder;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.DataStreamValue;
import intradoc.data.FieldInfo;
import intradoc.data.MapParameters;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetFilter;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.CollectionHandlerImpl;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.indexer.IndexerCollectionManager;
import intradoc.indexer.IndexerDriverAdaptor;
import intradoc.indexer.IndexerState;
import intradoc.indexer.IndexerWorkObject;
import intradoc.server.SearchIndexerUtils;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.PluginFilters;
import intradoc.shared.SearchFieldInfo;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.indexer.tasks.OpenSearchTaskInfo;

/**
 *
 * Collection Handler specific to OpenSearch Connector
 *
 */
public class OpenSearchCollectionHandler extends CollectionHandlerImpl
{
  /** Workspace jdbc connection */
  Workspace m_workspace = null;

  /**
   * Section name used only by the verbose trace in updateCollectionUsingBaseTable; the other
   * traces pass the literal "opensearch".
   */
  protected String m_tracingSection = "opensearch"; //$NON-NLS-1$
  /**
   * Read in init from the fastRebuild state value; when true, init replaces m_activeIndex with the
   * index getActiveIndex returns for false.
   */
  protected boolean m_isFastRebuild    = false;
  /**
   * True only for a rebuild that is neither fast nor with extraction and whose indexer engine has
   * not changed. It selects the reIndexCollection path in manageCollection and makes
   * loadCollectionDesign read the design of the index getActiveIndex returns.
   */
  protected boolean m_isReindex  = false;
  /**
   * Read from esFullRebuild, or forced to true in init when the indexer engine changed. When set,
   * manageCollection skips the field diff and recreates the collection.
   */
  protected boolean m_isFullRebuildWithExtraction = false;  
  /**
   * Null when the work object carries no driver; init then reads only fastRebuild, from the cached
   * IndexerState.
   */
  protected IndexerDriverAdaptor m_driver;
  /**
   * Captured by preIndexingSettings in manageCollection and handed to postIndexingSettings in
   * cleanUp; it stays null when manageCollection made no change that needed it.
   */
  protected OpenSearchIndexerUtils.OpenSearchCollectionRebuildSettingsState m_rebuildSettingsState;
  /**
   * Starts as an empty array, so manageCollection can report its length even when no field was
   * deleted.
   */
  protected String[] m_deletedColumns = new String[0];

  /**  Runs a record count query on a background thread so that the caller
  * is not blocked by it. The caller starts the thread, polls for the result
  * and may interrupt the thread when the count is no longer needed.
  */
private static final class AsyncRecordCountTask implements Runnable {
      /** Workspace jdbc connection */
      private final Workspace m_workspace;

      /** The count sql that needs to be executed */
      private final String m_countSql;

      /** Base table name of the count sql */
      private final String m_baseTableName;

      /** Indicator whether the thread execution is completed */
      private volatile boolean m_done;

      /** Stores total number of documents for the corresponding basetable*/
      private volatile Integer m_totalCount;

      /** Records any exception during count query execution */
      private volatile Exception m_error;

      /** Resultset to store the result of count query */
      private ResultSet m_resultSet;

      /** Constructor for initializing all finals */
      AsyncRecordCountTask(Workspace workspace, String countSql, String baseTableName) {
          m_workspace = workspace;
          m_countSql = countSql;
          m_baseTableName = baseTableName;
      }

      /**
       * Interruption is checked before and after the query, so an interrupt from the caller leaves
       * m_totalCount null. A failure is kept in m_error instead of being thrown, and m_done is set
       * in finally, so a polling caller always sees completion, even after an error.
       */
      @Override
      public void run() {
          try {
              if (Thread.currentThread().isInterrupted()) {
                  return;
              }
              m_resultSet = m_workspace.createResultSetSQL(m_countSql);
              if (!Thread.currentThread().isInterrupted() && m_resultSet != null && !m_resultSet.isEmpty()) {
                  // resultcount is the alias the caller's COUNT(*) wrapper uses; an unparsable
                  // value is parsed as 0.
                  m_totalCount = NumberUtils.parseInteger(ResultSetUtils.getValue(m_resultSet, "resultcount"), 0);
              }
          } catch (Exception e) {
              m_error = e;
              Report.trace("opensearch",
                      "Async count failed for base table " + m_baseTableName + ": " + e.getMessage(), null);
          } finally {
              m_done = true;
          }
      }

      /**
       * The fields read here are volatile, so values written by the worker thread are visible to
       * the polling thread. Callers check isDone and getError before trusting getTotalCount.
       */
      boolean isDone() {
          return m_done;
      }

      Integer getTotalCount() {
          return m_totalCount;
      }

      Exception getError() {
          return m_error;
      }
  }

  /**
   * super.init runs first, so m_isRebuild, m_collections and m_activeIndex are set before the mode
   * flags are derived. Example: a rebuild with fastRebuild=false and esFullRebuild=false becomes a
   * reindex, but if hasIndexerChanged reports true it becomes a full rebuild with extraction
   * instead.
   */
  @Override
  public void init(IndexerWorkObject data, IndexerCollectionManager m) throws ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("opensearch", "OpenSearchCollectionHandler Init", null); //$NON-NLS-1$
    }
    super.init(data, m);
    m_workspace = data.m_workspace;
    m_driver = data.m_driver;
    if (m_driver != null)
    {
      m_isFastRebuild = DataBinderUtils.getBoolean(m_driver.getIndexerStateBinder(),"fastRebuild", false);
      m_isFullRebuildWithExtraction =  DataBinderUtils.getBoolean(m_driver.getIndexerStateBinder(),"esFullRebuild", false);

      // A reindex is chosen only when both other rebuild modes are off; a non-rebuild run leaves
      // all three flags as read.
      if(m_isRebuild && !m_isFastRebuild && !m_isFullRebuildWithExtraction)
      {
        m_isReindex = true;
      }
      if(m_isReindex)
      {
        //if the indexer engine has changed since the previous rebuild, do a full rebuild with extraction instead of a reindex
        try
        {
          if(SearchIndexerUtils.hasIndexerChanged(OpenSearchUtils.os_searchIndexerEngineName))
          {
            m_isFullRebuildWithExtraction = true;
            m_isReindex = false;
          }
        }
        catch(DataException ex)
        {
          // A failure to compare indexer engines aborts init rather than guessing a mode.
          throw new ServiceException(ex);
        }
      }

    }
    else
    {
      // Without a driver only fastRebuild is read, so m_isReindex and
      // m_isFullRebuildWithExtraction keep their false defaults.
      IndexerState indexerState = (IndexerState)data.getCachedObject("IndexerState");
      indexerState.getStateValue("fastRebuild"); //$NON-NLS-1$
      m_isFastRebuild = StringUtils.convertToBool(indexerState.getStateValue("fastRebuild"), false); //$NON-NLS-1$
    }
    if(m_isFastRebuild)
    {
      // This is the same lookup that loadCollectionDesign and reIndexCollection use to find the
      // existing index.
      m_activeIndex = CollectionHandlerUtils.getActiveIndex(false, m_collections);
    }
    // The return value is ignored here, unlike in validateConfiguration.
    OpenSearchConnectionClient.init();
    Report.trace("opensearch", "IsFastRebuild -> " + m_isFastRebuild+ "; IsOpenSearchReindex -> " + m_isReindex  + "; IsRebuildWithExtraction -> " + m_isFullRebuildWithExtraction + "; active index -> " +m_activeIndex , null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  /**
   * Checks whether the MD field definitions have changed from the previous definitions.
   *
   * @param data workobject for the indexer
   * @return true if there are no changes in the MD definition
   */
  public boolean isCollectionUpToDate(IndexerWorkObject data) throws ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("opensearch","Entered OpenSearchCollectionHandler.isCollectionUpToDate", null); //$NON-NLS-1$
    }
    boolean isSame = true;
    // The answer is cached on the work object under CollectionDesignUpToDate, so later calls skip
    // the database load; manageCollection sets the same key to true once it has stored the design.
    Boolean createdCollection = (Boolean)data.getCachedObject("CollectionDesignUpToDate"); //$NON-NLS-1$
    if (createdCollection != null)
    {
      isSame = createdCollection.booleanValue();
    }
    else
    {
      // A rebuild is always reported as out of date, so manageCollection runs for it.
      if (m_isRebuild == false)
      {
        IndexerCollectionData oldDef = new IndexerCollectionData();
        this.loadCollectionDesign(oldDef);

        // compareMaps never fills slot 2, so the result depends on the added and deleted slots.
        // The design map is compared only when the field infos already match.
        HashMap[] diffs = compareMaps(oldDef.m_fieldInfos, data.m_collectionDef.m_fieldInfos);
        if(diffs[0] != null || diffs[1] != null || diffs[2] != null)
        {
          isSame = false;
        }
        if(isSame)
        {
          diffs = compareMaps(oldDef.m_fieldDesignMap, data.m_collectionDef.m_fieldDesignMap);
          if(diffs[0] != null || diffs[1] != null || diffs[2] != null)
          {
            isSame = false;
          }
        }
      }
      else
      {
        isSame = false;
      }
      data.setCachedObject("CollectionDesignUpToDate", isSame); //$NON-NLS-1$
    }
    return isSame;
  }

  /**
   * compares maps with a <code>Object, Object</code> asociation
   * @return map with column diff
   */
  public HashMap[] compareMaps(Map oldMap, Map newMap)
  {
    // Slot 0 holds added or changed keys with their new values, and slot 1 holds keys that have no
    // non-null value in newMap. A slot stays null when it has no entries.
    HashMap[] diffs = new HashMap[3];
    int added = 0;
    int deleted = 1;
    // Example: old {a:x, b:y} and new {a:x, c:z} give deleted {b} and added {c:z}; if a were
    // mapped to w instead, added would also hold a:w.
    for(Object key: oldMap.keySet())
    {
      Object value = newMap.get(key);
      Object oldValue = oldMap.get(key);

      // A missing or null new value counts as a deletion only when the old value was non-null; a
      // key null in both maps appears in neither slot.
      if(value == null)
      {
        if(oldValue != null)
        {
          if(diffs[deleted] == null)
          {
            diffs[deleted] = new HashMap();
          }
          diffs[deleted].put(key, value);
        }
      }
      else
      {
        boolean isEqual = false;
        // FieldInfo pairs use isExistingFieldValid instead of equals, so a field that only shrank
        // its maxLen is not a change.
        if ((value instanceof FieldInfo) && (oldValue instanceof FieldInfo))
        {
          isEqual = isExistingFieldValid((FieldInfo)oldValue, (FieldInfo)value);
        }
        else
        {
          isEqual = value.equals(oldValue);
        }
        // A key present in both maps with a null old value and a non-null new value is recorded as
        // added.
        if(oldValue == null || !isEqual)
        {
          if(diffs[added] == null)
          {
            diffs[added] = new HashMap();
          }
          diffs[added].put(key, newMap.get(key));
        }
      }
    }
    // The second pass catches keys that exist only in newMap; keys already seen in the first pass
    // are skipped by containsKey.
    for(Object key: newMap.keySet())
    {
      if(!oldMap.containsKey(key))
      {
        if(diffs[added] == null)
        {
          diffs[added] = new HashMap();
        }
        diffs[added].put(key, newMap.get(key));
      }
    }
    return diffs;
  }

  /**
   * For an existing column, its addition is considered valid if it follows the following rules:
   *
   * Existing column name, type, scale, index must be the same as now
   * Existing length should be 0 or >= the new one
   *
   * @param oldField Previously present FieldInfo
   * @param newField Current FieldInfo
   * @return true Is valid
   */
  public boolean isExistingFieldValid(FieldInfo oldField, FieldInfo newField)
  {
    // Example: an old maxLen of 100 accepts a new maxLen of 80 but not 200, and an old maxLen of 0
    // accepts any new length. A change in name, type, scale or index also makes the field count as
    // added.
    if (oldField.m_name.equals(newField.m_name) && oldField.m_type == newField.m_type &&
        oldField.m_scale == newField.m_scale &&
        (oldField.m_maxLen == 0 || oldField.m_maxLen >= newField.m_maxLen) &&
        oldField.m_index == newField.m_index)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   *
   * Creates the collection on a full rebuild, reindexes it on a rebuild, or
   * otherwise updates the mapping and the existing documents for added and
   * deleted fields. Afterwards the collection design is stored.
   *
   * @param def The collection design
   * @param data The workobject for the indexer
   * @return The collection status
   */
  public String manageCollection(IndexerCollectionData def, IndexerWorkObject data) throws ServiceException
  {
    if(Report.m_verbose)
    {
      Report.trace("opensearch", "Entered Managed Collection", null); //$NON-NLS-1$
    }

    // The stored design is loaded before anything is changed, because the diff below and any
    // reindex depend on the previous state.
    IndexerCollectionData oldDef = new IndexerCollectionData();
    this.loadCollectionDesign(oldDef);
    String status = "CollectionUpToDate";

    ArrayList<String> deletedColumns = new ArrayList<String>();
    ArrayList addedColumns = new ArrayList();
    if(!m_isFullRebuildWithExtraction)
    {
      // Deleted keys become deletedColumns, and added or changed FieldInfos become addedColumns.
      // An existing field whose length grew is therefore back-filled like a new one.
      Map[] diffs = compareMaps(oldDef.m_fieldInfos, def.m_fieldInfos);
      if(diffs[1] != null)
      {
        for(Object obj: diffs[1].keySet())
        {
          deletedColumns.add((String)obj);
        }
      }
      if(diffs[0] != null)
      {
        for(Object obj: diffs[0].entrySet())
        {
          FieldInfo fi = (FieldInfo)((Map.Entry)obj).getValue();
          addedColumns.add(fi);
        }
      }
    }
    boolean needAdd = !addedColumns.isEmpty();
    boolean needDelete = !deletedColumns.isEmpty();

    // Full rebuild path: the indexes are recreated and pre-indexing settings are applied with
    // true. No back-fill is done here, and the status is DesignUpToDate instead of
    // CollectionUpToDate.
    if(m_isFullRebuildWithExtraction)
    {
      try
      {
        createCollection(m_activeIndex);
        m_rebuildSettingsState = OpenSearchIndexerUtils.preIndexingSettings(m_activeIndex, true);
        status = "DesignUpToDate";
      }
      catch (DataException e)
      {
        String msg = LocaleUtils.encodeMessage("csUnableToCreateOpenSearchCollection", null, m_activeIndex); //$NON-NLS-1$
        throw new ServiceException(msg, e);
      }
    }
    else
    {
      // Defaults to an empty array, so the progress message below and the back-fill calls work
      // when nothing was added.
      FieldInfo[] fis = new FieldInfo[0];
      if(needAdd)
      {
        fis = (FieldInfo[]) addedColumns.toArray(new FieldInfo[addedColumns.size()]);
        // Placeholder fields are dropped only from the back-fill list; the mapping update below
        // still receives the full def.m_fieldInfos.
        fis = filterFieldsForIndexUpdate(fis);

      }
      if(needDelete)
      {
        m_deletedColumns = deletedColumns.toArray(new String[deletedColumns.size()]);
      }
      // The new collection must exist before reIndexCollection copies into it. The back-fill runs
      // after the copy, so the copied documents receive the added field values.
      if(m_isReindex)
      {
        try
        {
          createCollection(m_activeIndex);
          m_rebuildSettingsState = OpenSearchIndexerUtils.preIndexingSettings(m_activeIndex, true);
          reIndexCollection(m_activeIndex, deletedColumns);
          if(needAdd)
          {
            this.updateCollectionUsingBaseTable(m_activeIndex, fis, def, data);
          }
        }
        catch(DataException e)
        {
          String msg = LocaleUtils.encodeMessage("csOpenSearchReindexError", null, m_activeIndex); //$NON-NLS-1$
          throw new ServiceException(msg, e);
        }
      }
      else
      {
        try
        {
          // Reports how many fields are being added and deleted.
          String msg = LocaleUtils.encodeMessage("csOpenSearchModifyingFields", null,
                  "" + fis.length, Integer.valueOf(m_deletedColumns.length)); //$NON-NLS-1$ //$NON-NLS-2$
          m_data.reportProgress(2, msg, BigDecimal.ZERO, BigDecimal.valueOf(-1));
          Report.trace("opensearch", msg, null);
          // In-place path: the mapping is updated with the full current design before fields are
          // deleted or values back-filled.
          OpenSearchIndexerUtils.updateCollectionMapping(m_activeIndex, def.m_fieldInfos, def.m_fieldDesignMap);
          // preIndexingSettings is called with false here, and only when documents will be
          // touched.
          if(needDelete || needAdd)
          {
            m_rebuildSettingsState = OpenSearchIndexerUtils.preIndexingSettings(m_activeIndex, false);
          }
          if (needDelete)
          {
            OpenSearchIndexerUtils.deleteFieldsFromCollection(m_activeIndex, m_deletedColumns);
          }
          // The SkipUpdateToExistingContentOnFastRebuild environment flag skips only the
          // back-fill; the mapping and the deletions above still apply.
          if(needAdd && !SharedObjects.getEnvValueAsBoolean("SkipUpdateToExistingContentOnFastRebuild", false))
          {
            this.updateCollectionUsingBaseTable(m_activeIndex, fis, def, data);
          }
        }
        catch(DataException e)
        {
          String msg = LocaleUtils.encodeMessage("csUnableToModifyOpenSearchCollection", null, m_activeIndex); //$NON-NLS-1$
          throw new ServiceException(msg, e);
        }
      }
    }
    // The design is stored on every path, so the next loadCollectionDesign compares against it.
    OpenSearchUtils.storeCollectionDesign(m_activeIndex, def);
    data.setCachedObject("CollectionDesignUpToDate", true);
    return status;
  }

  /**
   * Load the collection design from the SearchCollectionConfig table for the
   * active index.
   *
   * @param colData Collection data where field information will be stored
   * @return True if a collection was found
   */
  public boolean loadCollectionDesign(IndexerCollectionData colData) throws ServiceException
  {
    boolean loaded = false;
    // When the table is absent the method returns false and leaves colData untouched.
    boolean cfgTableExists = WorkspaceUtils.doesTableExist(m_workspace, "SearchCollectionConfig", null); //$NON-NLS-1$

    if (cfgTableExists)
    {
      try
      {
        MapParameters param = new MapParameters(new Properties());
        String index = m_activeIndex;
        // During a reindex, m_activeIndex is the new target, so the design is read for the index
        // getActiveIndex returns.
        if(m_isReindex)
        {
          index = CollectionHandlerUtils.getActiveIndex(false, m_collections);
        }
        param.setObject("collectionId", index); //$NON-NLS-1$

        // The row is read as a DataStreamValue so the dTextCollectionConfig column can be streamed
        // as characters into a DataBinder.
        DataStreamValue rset = (DataStreamValue)m_workspace.createResultSet("QsearchCollectionConfig", param); //$NON-NLS-1$

        if (((ResultSet)rset).isRowPresent())
        {
          Reader reader = rset.getCharacterReader("dTextCollectionConfig"); //$NON-NLS-1$
          DataBinder binder = new DataBinder();
          binder.receive(new BufferedReader(reader));

          SearchFieldInfo.loadFieldInfo(OpenSearchUtils.os_searchIndexerEngineName, binder, m_data.m_workspace, colData);

          loaded = true;

        }
      }
      catch (Exception e)
      {
        // Any failure while querying or parsing the stored design is wrapped in one
        // ServiceException.
        String msg = LocaleUtils.encodeMessage("csOpenSearchUnableLoadCollectionDesign", null); //$NON-NLS-1$
        throw new ServiceException(msg, e);
      }
    }
    return loaded;
  }

  /**
   * Updates the documents of the OpenSearch collection with the values of the
   * added fields, read from their base tables.
   *
   *
   * @param collectionId
   * @param fieldInfoAddedCols - Information About Added Columns
   * @param collectionData
   * @param data
   *
   */
  public void updateCollectionUsingBaseTable(String collectionId, FieldInfo[ ] fieldInfoAddedCols, IndexerCollectionData collectionData, IndexerWorkObject data) throws DataException, ServiceException
  {
    checkForAbort();
    if (Report.m_verbose)
    {
      Report.trace(m_tracingSection, "Updating OpenSearch indexes using base table for metadata fields added", null); //$NON-NLS-1$
    }
    m_data.reportProgress(2, "!csOpenSearchUpdatingValues", BigDecimal.ZERO, BigDecimal.valueOf(-1));
    // Bucket size is the number of rows copied from the cursor at a time, and batch size is the
    // number of rows per bulk update request. The defaults are 10000 and 500.
    int indexerUpdateBucketSize = SharedObjects.getEnvironmentInt("OpenSearchIndexerFastRebuildBucketSize", 10000);
    int indexerUpdateBatchSize = SharedObjects.getEnvironmentInt("OpenSearchIndexerFastRebuildBatchSize", 500);
    // One select query is built per base table. A field whose design has no baseTable is grouped
    // under a null key, and that group is skipped below.
    HashMap baseTableFieldMap = (HashMap) groupFieldsPerBaseTable(fieldInfoAddedCols, collectionData);
    Set baseTableKeys = baseTableFieldMap.keySet();
    Iterator keysIterator = baseTableKeys.iterator();
    while (keysIterator.hasNext())
    {
      checkForAbort();
      String baseTableName = (String) keysIterator.next();
      if (baseTableName == null)
      {
        continue;
      }
      // In the baseTableFieldMap all fields having same base table are added to same list
      List selectFields = (List)baseTableFieldMap.get(baseTableName);
      // The relational column is taken from the first field only, so all fields of one base table
      // are assumed to share it.
      FieldInfo firstField = (FieldInfo)selectFields.get(0);
      String relColumn = getRelationalColumnForField(collectionData, firstField);
      String selectQuery = constructSelectQuery(selectFields, baseTableName, relColumn);
      int totalItemsToUpdate = -1;
      // The count wraps the same select in a second query on its own thread, so the data select
      // starts at once. Progress with totals is reported only after the count has finished without
      // error.
      final AsyncRecordCountTask countTask = new AsyncRecordCountTask(m_workspace,"SELECT COUNT(*) resultcount FROM (" + selectQuery + ")", baseTableName);
      Thread countThread = new Thread(countTask, "OSAsyncRecordCountTask-" + baseTableName);
      // As a daemon, the count thread cannot keep the process alive if the count query is still
      // running.
      countThread.setDaemon(true);
      countThread.start();

      m_data.reportProgress(2, "!csOpenSearchUpdatingValues", BigDecimal.ZERO, BigDecimal.valueOf(-1));
      Properties connectionProps = new Properties();
      // Uses a forward-only cursor, so the rows are consumed once, bucket by bucket, in the loop
      // below.
      connectionProps.put("UseForwardOnlyCursor", "1");
      ResultSet baseTableResultSet =  data.m_workspace.createResultSetSQL(selectQuery, new PropParameters(connectionProps));
      FieldInfo relColumnFieldInfo = new FieldInfo();
      baseTableResultSet.getFieldInfo(relColumn, relColumnFieldInfo);
      int itemsCompleted = 0;
      while (baseTableResultSet.isRowPresent())
      {
        checkForAbort();
        // The count result is picked up at most once, at the start of the first bucket after it
        // finishes; until then totalItemsToUpdate stays -1 and progress reports are skipped.
        if (totalItemsToUpdate < 0 && countTask.isDone() && countTask.getError() == null && countTask.getTotalCount() != null)
        {
          totalItemsToUpdate = countTask.getTotalCount();
        }
        DataResultSet processBucket = new DataResultSet();
        // The outer loop ends only when the base table cursor has no row left, so each copy must
        // move the cursor forward by the rows it takes.
        ResultSetFilter filter = processBucket.createMaxNumResultSetFilter(indexerUpdateBucketSize);
        processBucket.copyFilteredEx(baseTableResultSet, null, filter, false);
        int bucketStart = itemsCompleted;
        StringBuilder sb = new StringBuilder();
        java.util.Properties updateProps = new java.util.Properties();
        java.util.Properties docProps = new java.util.Properties();

        processBucket.first();
        while (processBucket.isRowPresent())
        {
          Map<String, String> fieldMap = processBucket.getCurrentRowMap();
          // updateProps is recreated for every row so that no values leak from the previous
          // document. docProps is reused, but both of its keys are overwritten on every row.
          updateProps = new java.util.Properties();
          docProps.put("dDocName", fieldMap.get("dDocName"));
          docProps.put("dSecurityGroup", fieldMap.get("dSecurityGroup"));
          for (int i = 0; i < selectFields.size(); i++)
          {
            FieldInfo fi = (FieldInfo) selectFields.get(i);
            String value = fieldMap.get(fi.m_name);
            // Values of STRING fields are kept even when blank and cut to
            // OpenSearchIndexerHandler.m_maxSize characters; for example, with a size of 1000, a
            // 1500-character value keeps its first 1000. Values of other types are dropped when
            // null or whitespace.
            if (fi.m_type == FieldInfo.STRING)
            {
              if(value != null)
              {
                if (value.length() > OpenSearchIndexerHandler.m_maxSize)
                {
                  value = value.substring(0, OpenSearchIndexerHandler.m_maxSize);
                }
                updateProps.put(fi.m_name, value);
              }
            }
            else if (value != null && !value.trim().isEmpty())
            {
              if (fi.m_type == FieldInfo.DATE)
              {
                try
                {
                  // For DATE fields, only values starting with "{ts '" are reformatted; other values
                  // pass through unchanged. A parse failure aborts the whole update with a
                  // DataException.
                  if(value.startsWith("{ts '")) //$NON-NLS-1$
                  {
                    // convert ODBC timestamps to the bulkload date format
                    Date date = LocaleResources.m_odbcFormat.parseDate(value);
                    value = LocaleResources.m_bulkloadFormat.format(date);
                  }
                }
                catch (ParseException pe)
                {
                  throw new DataException("Exception while parsing Date Value while updating newly added date columns :" + value,  pe);
                }
              }
              updateProps.put(fi.m_name, value);
            }
          }
          // Each row adds one update entry to the pending bulk body.
          sb.append(OpenSearchIndexerUtils.createUpdateDocQuery(collectionId, updateProps, docProps));
          // Flushes when the current row index is a positive multiple of the batch size (500,
          // 1000, and so on with the default), and then starts a new body.
          if (processBucket.getCurrentRow() > 0 && processBucket.getCurrentRow() % indexerUpdateBatchSize == 0)
          {
            checkForAbort();
            OpenSearchIndexerUtils.updateCollection(collectionId, sb.toString());
            sb = new StringBuilder();
            itemsCompleted += indexerUpdateBatchSize;
            String msg = LocaleUtils.encodeMessage("csOpenSearchUpdatingValuesProgress", null, baseTableName);
            if (totalItemsToUpdate >= 0)
            {
              m_data.reportProgress(1, msg, BigDecimal.valueOf(itemsCompleted), BigDecimal.valueOf(totalItemsToUpdate));
            }
          }
          processBucket.next();
        }
        // Sends what is left after the bucket loop; itemsCompleted then counts the whole bucket
        // once, including the rows already counted at each flush.
        if (sb.length() > 0)
        {
          checkForAbort();
          OpenSearchIndexerUtils.updateCollection(collectionId, sb.toString());
          itemsCompleted = bucketStart + processBucket.getNumRows();
          String msg = LocaleUtils.encodeMessage("csOpenSearchUpdatingValuesProgress", null, baseTableName);
          if (totalItemsToUpdate >= 0)
          {
            m_data.reportProgress(1, msg, BigDecimal.valueOf(itemsCompleted), BigDecimal.valueOf(totalItemsToUpdate));
          }
        }
      }
      // Interrupt count thread if it's still running (cleanup)
      if (!countTask.isDone())
      {
        // The task checks the interrupt flag only before and after its query, so an interrupt
        // stops it at those points.
        countThread.interrupt();
      }
    }

  }

  /**
   * Method to construct the select query (OpenSearch fields mapped to Meta table columns)
   * to go against the base table and fetch the individual metafield value .
   *
   * @param fieldsToSelect list of Fields
   * @param baseTableName the name of base table
   * @param relColumn : the column in the base table that maps the base table with the revisions table
   */
  public String constructSelectQuery(List fieldsToSelect, String baseTableName, String relColumn)
  {
    // Table and column names are compared without regard to case.
    boolean baseIsRevisions = "Revisions".equalsIgnoreCase(baseTableName);
    boolean baseIsDocuments = "Documents".equalsIgnoreCase(baseTableName);
    boolean relIsDocName = "dDocName".equalsIgnoreCase(relColumn);
    boolean relIsDId = "dID".equalsIgnoreCase(relColumn);
    // Example: base table ExtraMeta, relColumn dID, fields xA and xB give "SELECT
    // Revisions.dDocName,Revisions.dSecurityGroup ,ExtraMeta.xA,ExtraMeta.xB FROM
    // ExtraMeta,Revisions WHERE (ExtraMeta.xA IS NOT NULL OR ExtraMeta.xB IS NOT NULL) AND
    // Revisions.dID = ExtraMeta.dID AND dReleaseState IN ('Y', 'U', 'I')".
    IdcStringBuilder query = new IdcStringBuilder();
    IdcStringBuilder additionalWhereClause = new IdcStringBuilder();
    query.append("SELECT ");

    //If relation column is dDocName select the base.relColumn as dDocName else select Revisions.dDocName.

    //Append base table dDocName
    if (relIsDocName)
    {
      // The selected column is named dDocName in both branches, which is the key the caller reads
      // from each row map.
      query.append(baseTableName);
      query.append(".");
      query.append(relColumn);
    }
    else
    {
      query.append("Revisions.dDocName");
    }

    //Append Revisions dSecurityGroup in any case.
    query.append(",Revisions.dSecurityGroup ");

    //Fields that needs to be selected.
    for (int fieldNo = 0; fieldNo < fieldsToSelect.size(); fieldNo++)
    {
      FieldInfo currentFieldInfo = (FieldInfo) fieldsToSelect.get(fieldNo);
      query.append(",");
      query.append(baseTableName);
      query.append(".");
      query.append(currentFieldInfo.m_name);
      // The conditions are joined with OR, so a row is selected when at least one of the fields
      // has a value.
      if (fieldNo != 0)
      {
        additionalWhereClause.append("OR ");
      }
      additionalWhereClause.append(baseTableName);
      additionalWhereClause.append(".");
      additionalWhereClause.append(currentFieldInfo.m_name);
      additionalWhereClause.append(" IS NOT NULL ");

    }
    query.append(" FROM ");
    query.append(baseTableName);

    // Revisions is already in the FROM Clause when it is the base table
    if (!baseIsRevisions)
    {
      query.append(",Revisions");
    }

    // WHERE Clause
    query.append(" WHERE ");
    query.append("(");
    query.append(additionalWhereClause.toString().trim());
    query.append(")");

    //Append Revisions.dID = <baseTableName>.dID
    //if relIsDId we need to append the join condition between two tables
    if (relIsDId && !baseIsRevisions)
    {
      // The dID join is added only when the relation column is dID and the base is not Revisions
      // itself.
      query.append(" AND Revisions.dID = ");
      query.append(baseTableName);
      query.append(".dID");
    }

    //Append Primary dID Condition for primary table.
    if (baseIsDocuments)
    {
      // For Documents, only primary rows are selected.
      query.append(" AND dIsPrimary = 1");
    }

    //Only documents in release state 'Y', 'U' or 'I'
    query.append(" AND dReleaseState IN ('Y', 'U', 'I')");
    return query.toString();

  }

  /**
   * Filter out the fields to be indexed.
   *
   *
   * @param fieldInfoAddedCols - array of added columns
   *
   */
  public FieldInfo[] filterFieldsForIndexUpdate(FieldInfo[] fieldInfoAddedCols)
  {
    // Keeps the input order of the non-placeholder fields.
    List<FieldInfo> fieldListForIndexing = new ArrayList<FieldInfo>();
    for(int fNo=0; fNo<fieldInfoAddedCols.length; fNo++)
    {
      if(!isPlaceHolderIndexField(fieldInfoAddedCols[fNo]))
      {
        fieldListForIndexing.add(fieldInfoAddedCols[fNo]);
      }
    }
    FieldInfo[] fieldInfosForIndexing = new FieldInfo[fieldListForIndexing.size()];
    for(int fNo=0; fNo<fieldListForIndexing.size(); fNo++)
    {
      fieldInfosForIndexing[fNo] = fieldListForIndexing.get(fNo);
    }
    return fieldInfosForIndexing;
  }

  /**
   * Utility method to check if a field is a place holder field, using the field design
   * of the collection or else the DocMetaDefinition table.
   */
  public boolean isPlaceHolderIndexField(FieldInfo fi)
  {
    // Starts as "0", so a field found in neither source is not a placeholder.
    String isPlaceHolderField = "0";
    Map fieldDesignMap = m_data.m_collectionDef.m_fieldDesignMap;
    // The collection's field design takes precedence; the DocMetaDefinition table is consulted
    // only when the design has no entry for the field. The two sources use the keys
    // dIsPlaceholderField and dIsPlaceHolderField as written.
    if (fieldDesignMap != null && fieldDesignMap.get(fi.m_name) != null)
    {
      Properties prop = (Properties) fieldDesignMap.get(fi.m_name);
      isPlaceHolderField = prop.getProperty("dIsPlaceholderField");
    }
    else
    {
      DataResultSet drset = SharedObjects.getTable("DocMetaDefinition");
      if(drset != null && drset.getNumRows() > 0)
      {
        FieldInfo dNameFieldInfo = new FieldInfo();
        FieldInfo dIsPlaceHolderFieldInfo = new FieldInfo();
        drset.getFieldInfo("dName", dNameFieldInfo);
        drset.getFieldInfo("dIsPlaceHolderField", dIsPlaceHolderFieldInfo);
        // Looks up the field name in the dName column, starting at row 0.
        List fieldRow = drset.findRow(dNameFieldInfo.m_index, fi.m_name, 0, 0);
        if (fieldRow != null)
        {
          isPlaceHolderField = (String) fieldRow.get(dIsPlaceHolderFieldInfo.m_index);
        }
      }
    }
    return  StringUtils.convertToBool(isPlaceHolderField, false);
  }

  /**
   * Utility method that derives relational column from the indexer collection data for the given FieldInfo.
   * Returns dID as the relational column if the relColumn property is not set, otherwise returns relationalColumn.
   *
   * @param def The collection design which contains relationalColumn for field
   * @param fInfo If absent returns dID
   * @return relational column name
   */
  public String getRelationalColumnForField(IndexerCollectionData def, FieldInfo fInfo)
  {
    // Assumes the design map has an entry for the field; only a missing relColumn property falls
    // back to dID.
    Properties prop = def.m_fieldDesignMap.get(fInfo.m_name);
    String relColumn = prop.getProperty("relColumn");
    if (relColumn == null)
    {
      relColumn = "dID";
    }
    return relColumn;
  }

  /**
   * Utility method that derives base table for a given field.
   *
   * @param def The collection design which contains basetable for a field as part of fieldDesignMap.
   *
   * @return baseTable selected for the the metadata field.
   */
  public String getBaseTableForField(IndexerCollectionData def, FieldInfo fInfo)
  {
    // Returns null when the design has no baseTable property; groupFieldsPerBaseTable then groups
    // the field under a null key.
    Properties prop = def.m_fieldDesignMap.get(fInfo.m_name);
    return prop.getProperty("baseTable");
  }

  /**
   * Utility method to group fields per base tables. For every field we will fetch baseTable from
   * fieldDesignMap and then group fields per base tables inorder to construct queries per basetable
   */
  public Map groupFieldsPerBaseTable(FieldInfo[] fieldInfoAddedCols, IndexerCollectionData collectionData)
  {
    // Example: xA and xB with base table ExtraMeta and xC with base table Revisions give
    // {ExtraMeta:[xA, xB], Revisions:[xC]}. Input order is kept within each list, and null or
    // empty input gives an empty map.
    Map baseTableFieldMap = new HashMap();
    if (fieldInfoAddedCols != null && fieldInfoAddedCols.length > 0)
    {
      for (int fieldNo = 0; fieldNo < fieldInfoAddedCols.length; fieldNo++)
      {
        String baseTable = getBaseTableForField(collectionData, fieldInfoAddedCols[fieldNo]);
        Object listOfFields = baseTableFieldMap.get(baseTable);
        if (listOfFields == null)
        {
          listOfFields = new ArrayList();
          baseTableFieldMap.put(baseTable, listOfFields);
        }
        ((List)listOfFields).add(fieldInfoAddedCols[fieldNo]);
      }
    }
    return baseTableFieldMap;
  }


  /**
   * Creates the collection on OpenSearch, one index per security group. Called on reindex
   * or full rebuild with extraction.
   *
   * @throws ServiceException
   * @throws DataException
   *
   */
    public void createCollection(String collectionID)
    throws ServiceException, DataException
  {
    // Every index matching the collection prefix and separator is deleted first, so no group index
    // from an earlier collection with this id survives.
    checkForAbort();
    OpenSearchIndexerUtils.deleteIndex(collectionID + OpenSearchUtils.os_indexColIdSeparator + "*");

    Hashtable fieldInfos =  m_data.m_collectionDef.m_fieldInfos;
    Hashtable fieldDesignMap =  m_data.m_collectionDef.m_fieldDesignMap;

    // retrieve security groups
    Vector groupNames = SharedObjects.getOptList("securityGroups");

    // When there is no securityGroups list, nothing is created and the mapping is not set.
    if (groupNames != null)
    {
      //Check if index settings exists or not. If no, use default values.
      DataResultSet indexesdrs = new DataResultSet();
      // The settings rows are copied into a DataResultSet so findRow can look them up by
      // lowercased group name in column 0.
      ResultSet indexes = m_workspace.createResultSet("QallOSIndexSettings", null);
      indexesdrs.copy(indexes);
      boolean needAdd = false;

      for (int i = 0; i < groupNames.size(); i++)
      {
        String group = (String)groupNames.elementAt(i);
        Vector v = indexesdrs.findRow(0, group.toLowerCase());
        // The defaults of 5 shards and 1 replica apply when a group has no settings row or a value
        // does not parse.
        int shardCount = OpenSearchIndexerUtils.os_defaultIndexShardCount;
        int replicaCount = OpenSearchIndexerUtils.os_defaultIndexReplicaCount;

        if(v != null)
        {
          shardCount	= NumberUtils.parseInteger((String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dShardCount")), shardCount);
          replicaCount	= NumberUtils.parseInteger((String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs, "dReplicaCount")), replicaCount);
        }

        java.util.Properties props = new java.util.Properties();
        props.put("dShardCount",         shardCount + "");
        props.put("dReplicaCount",       replicaCount + "");
        props.put("dIndexName",          group.toLowerCase());

        PropParameters params = new PropParameters(props);

        // Missing settings rows are queued as a batch insert with the defaults and written once,
        // after the loop.
        if(v==null)
        {
          needAdd = true;
          Report.trace("opensearch", "Index Settings for group "+group+" not found. Setting Defaults.", null);
          m_workspace.addBatch("IosIndexSettings", params);
        }

        // Index name is the collection id, the separator, and the lowercased group name.
        String index = collectionID + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();
        OpenSearchIndexerUtils.addIndex(index, params);
      }

      if(needAdd)
      {
        m_workspace.executeBatch();
      }

      // Generic settings and the mapping are applied once, after every group index exists; the
      // plugin hook runs last.
      OpenSearchIndexerUtils.updateGenericIndexSettings(collectionID);
      OpenSearchIndexerUtils.updateCollectionMapping(collectionID, fieldInfos, fieldDesignMap);
      PluginFilters.filter("postOpenSearchCreateCollection", m_data.m_workspace, null, m_data);
    }
  }

  /**
   *
   * Re-index an existing collection on OpenSearch into the collection newColId,
   * one security group index at a time. The deletedColumns are the columns that
   * have been deleted from the index.
   *
   * @throws ServiceException
   */
  
  public void reIndexCollection(String newColId, ArrayList<String> deletedColumns)
    throws ServiceException
  {
    // The source is the existing index found through m_collections, and the destination is the id
    // passed in.
    String oldColId = CollectionHandlerUtils.getActiveIndex(false, m_collections);

    // retrieve security groups
    Vector groupNames = SharedObjects.getOptList("securityGroups");

    if (groupNames != null)
    {
      // The total across all group indexes is the denominator for the progress reported in the
      // loop.
      int totalDocCount = OpenSearchIndexerUtils.getIndexTotalDocCount(oldColId + OpenSearchUtils.os_indexColIdSeparator + "*");

      for (int i = 0; i < groupNames.size(); i++)
      {
        checkForAbort();
        String group = (String)groupNames.elementAt(i);

        String sourceIndex = oldColId + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();
        String destIndex = newColId + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();

      //Update doc count values from the OpenSearch index

        int indexDocCount = OpenSearchIndexerUtils.getIndexTotalDocCount(sourceIndex);
        int indexFullTextDocCount = OpenSearchIndexerUtils.getIndexFullTextDocCount(sourceIndex);
        int indexMetaOnlyDocCount = OpenSearchIndexerUtils.getIndexMetaOnlyDocCount(sourceIndex);

        // Each group's counts are added to both the per-run and cumulative totals before its copy
        // starts, so progress counts the group as added up front.
        IndexerState indexerState= (IndexerState) m_data.getCachedObject("IndexerState");

        indexerState.m_totalAddIndex = indexerState.m_totalAddIndex + indexDocCount;
        indexerState.m_cumTotalAddIndex = indexerState.m_cumTotalAddIndex + indexDocCount;

        indexerState.m_totalFullTextAdd = indexerState.m_totalFullTextAdd + indexFullTextDocCount;
        indexerState.m_cumTotalFullTextAdd = indexerState.m_cumTotalFullTextAdd + indexFullTextDocCount;

        indexerState.m_totalDummyTextAdd = indexerState.m_totalDummyTextAdd + indexMetaOnlyDocCount;
        indexerState.m_cumTotalDummyTextAdd = indexerState.m_cumTotalDummyTextAdd + indexMetaOnlyDocCount;

        m_data.reportProgress(0, "!csIndexingAdditions",
                                          BigDecimal.valueOf(indexerState.m_totalAddIndex), BigDecimal.valueOf(totalDocCount));

        // Documents reported as deleted by the copy task are added to the delete counters.
        OpenSearchTaskInfo task = OpenSearchIndexerUtils.reIndex(sourceIndex, destIndex, deletedColumns, m_data);
        indexerState.m_totalDeleteIndex += task.getDeletedDocs();
        indexerState.m_cumTotalDeleteIndex += task.getDeletedDocs();
      }
    }
  }

  /**
   * Processing Indexer activities performed after indexing has completed.
   * Perfoms Post Indexing Activities Like clearing re-index/full rebuild
   * alerts.
   *
   * @param data the work object for the indexer
   */
  @Override
  public void cleanUp(IndexerWorkObject data) throws ServiceException
  {
    // Alerts for a full rebuild and the post-indexing settings are handled only when the indexer
    // state is FinishRebuild.
    boolean rebuildFinish = data.m_state.getCurrentState().equals("FinishRebuild");
    try
    {
      // Each alert step has its own try, so a failure is logged and later steps still run; the
      // outer catch covers the config tracker update.
      if(m_isReindex)
      {
        data.reportProgress(2, "!csPerformingCleanup", BigDecimal.ZERO, BigDecimal.valueOf(-1));
        try
        {
          OpenSearchUtils.clearOpenSearchReindexAlert();
        }
        catch(Exception ex)
        {
          Report.error("opensearch", "Unable to clear validate OpenSearchReindexWarning alert.", ex);
        }
      }
      if(m_isFullRebuildWithExtraction && rebuildFinish)
      {
        try
        {
          OpenSearchUtils.clearFullRebuildCollectionAlert();
          OpenSearchUtils.clearOpenSearchReindexAlert();
          OpenSearchUtils.clearOpenSearchMigrationAlert();
          if (!OpenSearchUtils.isMigrationComplete(m_workspace))
          {
            OpenSearchUtils.updateMigrationCompletionStatus(m_workspace, "1");
          }
        }
        catch(Exception ex)
        {
          Report.error("opensearch", "Unable to clear validate OpenSearchFullRebuild/OpenSearchReindexWarning alert.", ex);
        }
      }
      if(m_isReindex || m_isFullRebuildWithExtraction)
      {
        // Marks the index settings as up to date after any run that created indexes.
        OpenSearchUtils.updateConfigTrackerMeta(m_workspace, "OS_INDEX_SETTINGS_UPTODATE", "1");
      }
    }
    catch(Exception ex)
    {
      Report.error("opensearch", "Unable to cleanup alerts and messages.", ex);
    }

    // Restores settings only for a known collection id, using the state captured by
    // preIndexingSettings in manageCollection.
    if (rebuildFinish
      && Arrays.asList(OpenSearchUtils.os_collectionIDs).contains(m_activeIndex))
    {
      OpenSearchIndexerUtils.postIndexingSettings(m_activeIndex, m_workspace, m_rebuildSettingsState);
    }
    super.cleanUp(data);
    // The connection is released last, after every step above that uses m_workspace.
    m_workspace.releaseConnection();

  }
  
  /**
   * Validates the search engine configuration
   */
  public void validateConfiguration()
  {
    // The validity flag is stored in m_config as the string "true" or "false".
    String isValidConfig = "false";
    if(OpenSearchConnectionClient.init())
    {
      isValidConfig = "true";
    }
    m_config.setValue("SearchEngineValidConfig", isValidConfig);
  }

  /**
   * Checks abort flag and, if the flag is set, clears the flags if doing a
   * rebuild and then throws an exception.
   */
  public synchronized void checkForAbort()
    throws ServiceException
  {
    // Synchronized, so two callers cannot run the abort cleanup at the same time. Rebuild flags
    // are cleared first, then the state moves to Finished even if clearing failed, and an
    // exception is always thrown.
    if (m_data.m_isAbort)
    {
      IndexerState indexerState = (IndexerState) m_data.getCachedObject("IndexerState");
      Exception exception = null;
      try
      {
        if (m_isRebuild)
        {
          m_data.clearRebuildFlags();
        }
      }
      catch (DataException e)
      {
        exception = e;
      }
      indexerState.doStateTransition("Finished");
      if (null != exception)
      {
        throw new ServiceException("!csIndexerCancelCleanupError", exception);
      }
      String msg = LocaleUtils.encodeMessage("csIndexerCancelled", null, new Date());
      throw new ServiceException(-65, msg);
    }
  }

  /**
   * Returns IDC version information.
   *
   * @param arg
   * @return String
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a constant descriptor string and ignores arg.
    return "releaseInfo=dev,releaseRevision=$Rev: 175207 $"; //$NON-NLS-1$
  }
}
