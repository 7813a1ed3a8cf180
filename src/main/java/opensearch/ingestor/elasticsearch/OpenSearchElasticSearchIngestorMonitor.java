/*
 * Copies documents from a remote Elasticsearch server into the active OpenSearch index, one remote
 * reindex task per security group, on a single background thread. performMigrationAction sends
 * start, resume and retry to startMigration, which creates and starts the thread only when none
 * exists. It sends cancel and pause to stopMigration, which clears the shared active flag and
 * cancels the run's reindex tasks that are still recorded as Running. run walks the security
 * groups while that flag stays set, records each task in the database, waits for it and adds its
 * counts to the run's tracker row. When the loop ends, updateForMigrationComplete sums the task
 * rows to decide whether the whole run completed or failed. The static thread, binder and flag are
 * shared between the request thread and the migration thread.
 */
package opensearch.ingestor.elasticsearch;

import intradoc.common.EnvUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.MapParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.server.IndexerMonitor;
import intradoc.server.alert.AlertUtils;
import intradoc.shared.SharedObjects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import opensearch.OpenSearchUtils;
import opensearch.credstore.CredentialStoreHelper;
import opensearch.health.OpenSearchHealthMonitor;
import opensearch.indexer.OpenSearchIndexerUtils;
import opensearch.indexer.tasks.OpenSearchTaskInfo;
import opensearch.indexer.tasks.OpenSearchTaskManager;

import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * This class is responsible for start, resume and retry of migration job.
 */
public class OpenSearchElasticSearchIngestorMonitor extends Thread
{
  /**
   * Workspace used by every static method and by the thread; it is looked up once, when the class
   * is loaded.
   */
  private static Workspace ws = WorkspaceUtils.getWorkspace("system");
  /**
   * The one migration thread; it is non-null while a thread exists and is reset to null near the
   * end of run so that a later start can create a new one.
   */
  private static Thread s_monitor = null;
  /**
   * Binder of the request that created the current thread; run reads the run number, source index,
   * action and development credentials from it, and also writes MigrationGroup and
   * MigrationGroupTotalitems into it for the per-group helpers.
   */
  private static DataBinder s_dataBinder = null;
  /**
   * Checked before each group in run and cleared by stopMigration, so a stop ends the loop once
   * the current group's task returns; startMigration sets it on every call, even when a thread is
   * already running.
   */
  private static boolean s_isMigrationActive = false;

  /**
   * init
   * Initializes the task.
   * @return
   */
  private synchronized static boolean init()
  {
    // Returns true only when it created the thread, so the caller starts it exactly once; a Thread
    // object cannot be started a second time.
    if(s_monitor == null)
    {
      s_monitor = new OpenSearchElasticSearchIngestorMonitor();
      s_monitor.setName("ES-OS-MigrationThread");
      return true;
    }
    return false;
  }

  /**
   * performMigrationAction action with the databinder passed
   * @param binder
   * @throws DataException
   * @throws ServiceException
   */
  public static void performMigrationAction(DataBinder binder) throws DataException, ServiceException
  {
    // Action is matched case-insensitively; any value other than the five listed does nothing.
    String action = binder.getLocal("Action");

    switch (action.toLowerCase())
    {
      case "start":   
      case "resume": 
      case "retry":   
        OpenSearchElasticSearchIngestorMonitor.startMigration(binder);
        break;

      case "cancel":  
      case "pause":   
        OpenSearchElasticSearchIngestorMonitor.stopMigration(binder);
        break;

      default:
          break;
    }
  }

  /**
   * Start doing the migration with the databinder passed
   * @param binder
   */
  private static synchronized void startMigration(DataBinder binder)
  {
    // When a thread already exists, the new binder is not stored, so the running thread keeps its
    // original run number and action and only the flag is set.
    s_isMigrationActive = true;
    if(init())
    {
      // The binder is assigned before start() so that the new thread reads this request's values.
      s_dataBinder = binder;
      s_monitor.start();
    }
  }

  /**
   * Stop all monitoring and migration activity
   * @param binder
   * @throws DataException
   * @throws ServiceException
   */
  private static synchronized void stopMigration(DataBinder binder) throws DataException, ServiceException
  {
    // The flag is cleared only when a thread exists, but the task cancellation below runs in every
    // case.
    if(s_monitor != null)
    {
      s_isMigrationActive = false;
    }

    DataBinder statusBinder = new DataBinder();
    // Selects this run's task rows whose status is Running; they are copied into a DataResultSet
    // so they can be walked with first/next.
    statusBinder.putLocal("dMigrationRun", binder.getLocal("dMigrationRun"));
    statusBinder.putLocal("dMigrationStates", "Running");

    ResultSet rs= ws.createResultSet("QosesMigrationTasksByStatus", statusBinder);
    DataResultSet tasksdrs = new DataResultSet();
    tasksdrs.copy(rs);

    Report.trace("opensearch", "Number of Running Tasks -> " + tasksdrs.getNumRows(), null);            
    for(tasksdrs.first(); tasksdrs.isRowPresent(); tasksdrs.next())
    {
      String taskId  = ResultSetUtils.getValue(tasksdrs, "dTaskId");
      String group = ResultSetUtils.getValue(tasksdrs, "dSecurityGroup");
      Report.trace("opensearch", "Running Task -> " +  taskId + ";  Group -> " + group, null);

      OpenSearchTaskManager taskManager = new OpenSearchTaskManager();
      // Looks up the live reindex task by the id recorded in the row; when the cluster returns
      // nothing the row is only traced and left unchanged.
      OpenSearchTaskInfo task = taskManager.getTaskInfo("reindex",taskId);
      if(task != null) 
      {
        // Only a task that is neither finished nor cancelled is cancelled, and the wait that
        // follows blocks until the cluster reports it done.
        boolean taskFinished = task.isFinished();
        boolean taskCancelled = task.isCancelled();

        Report.trace("opensearch", "Task is Finished -> " +  taskFinished + ";  Cancelled -> " + taskCancelled, null);
        //If task is not finished and is not cancelled then only we will try to cancel the task
        if(!task.isFinished() && !task.isCancelled())

        {
          //Cancelling the os task
          taskManager.cancelTask(taskId);
          //Update migration status as task is cancelled. Tasks are updated once we wait for task completion
          taskManager.waitForTaskCompletion(task, null);
        }
      }
      else
      {
        Report.trace("opensearch", "..........Task is null.......", null);
      }
    }
  }

  /**
   * run will do the migration.
   */
  public void run()
  {
    try
    {
      // Defaults to -1 when the binder has no dMigrationRun; that value is then used as-is in
      // every query and tracker update below.
      int migrationRun = DataBinderUtils.getInteger(s_dataBinder, "dMigrationRun", -1);
      String migrationIndex = s_dataBinder.getLocal("dMigrationIndex");
      String action = s_dataBinder.getLocal("Action");
      Report.trace("opensearch", "Migration Run -> " + migrationRun +" ; Migration Index -> " + migrationIndex + " ; Action -> " + action, null);

      // The destination is the currently active search index; each group gets its own index named
      // by the base, the separator and the lowercased group.
      String activeIndex = OpenSearchUtils.getSearchIndex();
      String remoteHost = OpenSearchElasticSearchIngestorUtils.getRemoteElasticSearchServer(s_dataBinder, ws);
      String username = "";
      String password = "";

      // Credentials come from the request binder only in a development environment not hosted in
      // an app server; otherwise they come from the credential store, and both stay empty when no
      // entry is found there.
      if(!EnvUtils.isHostedInAppServer() &&  SystemUtils.m_isDevelopmentEnvironment)
      {
        username = s_dataBinder.getLocal("OS_ES_REMOTE_SERVER_USERNAME");
        password = s_dataBinder.getLocal("OS_ES_REMOTE_SERVER_PASSWORD");
      }
      else
      {
        PasswordCredential userCred = CredentialStoreHelper.readCredentialStore("oracle.wsm.security","OS_ES_REMOTE_CRED");
        if(userCred != null)
        {
          username = userCred.getName();
          // getPassword returns a char array, which is turned into a String for the reindex call.
          password = new String(userCred.getPassword());
        }
      }

      Report.trace("opensearch","Remote host -> " + remoteHost +"; User -> " + username, null);

      // The same security group list drives this loop and the per-group count check in
      // updateForMigrationComplete; returning here still runs the finally block below.
      Vector groups = SharedObjects.getOptList("securityGroups");
      String[] migratedGroups = null;
      if(groups == null)
      {
        return;
      }

      // For retry or resume, groups whose task already reached Completed in this run are collected
      // so the loop skips them. Example: groups A, B and C with A completed means only B and C are
      // reindexed again.
      if("Retry".equalsIgnoreCase(action) || "Resume".equalsIgnoreCase(action))
      {
        DataBinder statusBinder = new DataBinder();
        statusBinder.putLocal("dMigrationRun", (migrationRun + ""));
        statusBinder.putLocal("dMigrationStates", "Completed");

        ResultSet migratedGroupsRS= ws.createResultSet("QosesMigrationTasksByStatus", statusBinder);
        if(migratedGroupsRS != null && !migratedGroupsRS.isEmpty())
        {
          // The array holds the dSecurityGroup values of the completed rows; migratedGroups stays
          // null when no row matched.
          migratedGroups = ResultSetUtils.createFilteredStringArrayForColumn(migratedGroupsRS, "dSecurityGroup", null, null, false, false);
        }
      }

      Iterator itr = groups.iterator();
      // The flag is checked only between groups, so a stop never interrupts a group midway from
      // here; stopMigration cancels the running reindex itself.
      while(itr.hasNext() && s_isMigrationActive)
      {
        String group = (String)itr.next();

        // For group "Public" the source is migrationIndex, the separator and "public", and the
        // destination is built the same way from activeIndex.
        String sourceIndex = migrationIndex + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();
        String destIndex = activeIndex + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();
        //destIndex is dynamic for each list of collection
        if("Retry".equalsIgnoreCase(action) || "Resume".equalsIgnoreCase(action))
        {
          // Group names are compared ignoring case.
          if(migratedGroups != null && Arrays.stream(migratedGroups).anyMatch(group::equalsIgnoreCase))
          {
            continue;
          }
          try
          {
            // A destination index left with documents by an earlier attempt is dropped and
            // recreated empty, and the processed items that this group's earlier task recorded are
            // taken back off the run's total so they are not counted twice. Example: an earlier
            // row with 300 processed items gives an update of -300.
            if(OpenSearchIndexerUtils.checkIfIndexExists(destIndex) && OpenSearchIndexerUtils.getIndexTotalDocCount(destIndex) > 0)
            {
              OpenSearchIndexerUtils.deleteIndex(destIndex);

              //Recreate the deleted index with its mapping.
              OpenSearchIndexerUtils.addIndexWithMapping(activeIndex, group, ws);

              Map<String, String> params = new HashMap<>();
              params.put("dMigrationRun", migrationRun + "");
              params.put("dSecurityGroup", group);
              ResultSet rs = ws.createResultSet("QosesMigrationTasksByGroup", new MapParameters(params));

              //Updating the item count correctly.
              if (!rs.isEmpty())
              {
                rs.first();
                String processedItems = rs.getStringValueByName("dProcessedItemsCount");
                int processedItemsCount = NumberUtils.parseInteger(processedItems, 0);
                updateMigrationProcessedItemsCount(ws, migrationRun, (0 - processedItemsCount));
              }
            }

            DataBinder binder = new DataBinder();
            binder.putLocal("dMigrationRun", migrationRun + "");
            binder.putLocal("dSecurityGroup", group);

            // Removes this group's earlier task rows for the run, even when the index was empty,
            // so the row inserted below is the group's only record.
            ws.execute("DosesMigrationTasksByGroup", binder);
          }
          catch(Exception ex)
          {
            // Any failure in this cleanup is only traced, and the group is still reindexed below.
            if (Report.m_verbose)
            {
              Report.trace("opensearch","Could not delete index : " + destIndex, ex);
            }
            else
            {
              Report.trace("opensearch", "Could not delete index : " + destIndex, null);
            }
          }
        }

        // task stays null when remoteReindex throws; together with isFailed it picks which
        // counting branch the finally block takes.
        OpenSearchTaskInfo task = null;
        boolean isFailed = false;
        try
        {
          //Put MigrationGroup in databinder. Will be used in Resume and retry actions
          s_dataBinder.putLocal("MigrationGroup", group);

          // Order matters: addElasticSearchMigrationTask runs after remoteReindex because the row
          // is keyed by the returned task id, and updateElasticSearchMigrationTask runs only after
          // the wait so the row gets the final status and count.
          OpenSearchTaskManager taskManager = new OpenSearchTaskManager();
          // Starts a reindex on the cluster that pulls from the remote host and returns its task
          // handle without waiting.
          task = OpenSearchIndexerUtils.remoteReindex(sourceIndex, destIndex, remoteHost, username, password);

          addElasticSearchMigrationTask(task, ws, s_dataBinder);
          //Wait for completion
          taskManager.waitForTaskCompletion(task,null);
          //Update the status for the individual task if finished.
          updateElasticSearchMigrationTask(task, ws, s_dataBinder);
        }
        catch(ServiceException | DataException ex)
        {
          // Only ServiceException and DataException are caught here; any other exception reaches
          // the outer catch and ends the group loop.
          isFailed = true;
          Report.trace("opensearch","Exception while Reindexing from " + sourceIndex +" to " + destIndex, ex);
        }
        finally
        {
          //Need to update the migration job count at the ending of each group migration.
          try
          {
            // Group total last stored in the binder by one of the add helpers, or 0 when neither
            // has run yet.
            int totalItemsCount = DataBinderUtils.getInteger(s_dataBinder, "MigrationGroupTotalitems", 0);
            // Counts are added only for a finished task that did not throw: created documents go
            // to the processed count, and when the task reports an error the rest of the group
            // total goes to the failed count. Example: total 1000, created 950, error gives +950
            // processed and +50 failed.
            if(task != null && task.isFinished() && !isFailed)
            {
              if(Report.m_verbose)
              {
                Report.trace("opensearch","Task Full details -> " + task.getFullDetails(), null);
              }

              int processedItemsCount = task.getCreatedDocs();
              if(processedItemsCount > 0 )
              {
                Report.trace("opensearch","Updating the processed count by increasing :" + processedItemsCount, null);
                updateMigrationProcessedItemsCount(ws, migrationRun, processedItemsCount);
              }

              if(task.hasError())
              {
                int failedItemsCount = totalItemsCount - processedItemsCount;
                Report.trace("opensearch","Task has errors. Updating the failed count by increasing :" + failedItemsCount, null);
                updateMigrationFailedItemsCount(ws, migrationRun, failedItemsCount);
              }
            }
            else 
            {
              // When no task was started at all, a Failed row is inserted and the group total is
              // added to the failed count; a task that exists but did not finish adds nothing
              // here.
              if(task == null && isFailed)
              {
                addElasticSearchMigrationFailedTask(ws, s_dataBinder);
                Report.trace("opensearch","Task is failed. Updating the failed count by increasing :" + totalItemsCount, null);
                updateMigrationFailedItemsCount(ws, migrationRun, totalItemsCount);
              }
            }
          }
          catch (Exception e)
          {
            // Errors while recording counts are only logged, and the loop goes on to the next
            // group.
            Report.error("opensearch", "Exception in ingestor indexing thread auditing tasks/status.", e);
          }
        }
      }
    }
    catch(Exception ex)
    {
      // Any other exception ends the group loop; the finally block below still settles the run.
      Report.trace("opensearch","Exception in OpenSearchIngestorMonitor run()", ex);
    }
    finally
    {
      // Settled under the class lock that startMigration takes, so a start, resume or retry that
      // arrives meanwhile waits and then finds the reference cleared.
      synchronized(OpenSearchElasticSearchIngestorMonitor.class)
      {
      try
      {
        String action = s_dataBinder.getLocal("Action");
        // These are the only actions that reach startMigration, so every thread started through
        // performMigrationAction settles the run here.
        if("Start".equalsIgnoreCase(action) || "Resume".equalsIgnoreCase(action) || "Retry".equalsIgnoreCase(action))
        {
          //Complete status of migration job to done.
          updateForMigrationComplete(ws);
        }

        // Thread.interrupted is static and clears the interrupt status of the current thread.
        Thread.interrupted();
        
      }
      catch(Exception ex)
      {
        Report.trace("opensearch","Exception in OpenSearchElasticSearchIngestorThread run-finally().", ex);
        // If settling the run throws, the run is marked Failed instead.
        updateForMigrationFailure(ws);
      }
      // Clearing the reference, also after a failed settling, lets a later start create a new
      // thread; s_isMigrationActive is left as it is.
      s_monitor = null;
      }
    }
  }

  /**
   * Updates Elastic search task for a group
   * @param task
   * @param ws
   * @param binder
   * @throws DataException
   * @throws ServiceException
   */
  public static void updateElasticSearchMigrationTask(OpenSearchTaskInfo task, Workspace ws, DataBinder binder) throws DataException, ServiceException
  {
    if (Report.m_verbose)
    {
      Report.trace("opensearch", "OpenSearchElasticSearchIngestorImplementor.updateElasticSearchMigrationTask - START", null);
    }

    // Run number and group come from the binder that run filled in; the group is used only for
    // tracing here.
    String migrationRun = binder.getLocal("dMigrationRun");
    String securityGroup = binder.getLocal("MigrationGroup");
    String taskId = task.getId();
    String msg = "";
    String processedItems = "" + task.getCreatedDocs();

    // Unfinished tasks stay Running. For finished ones, cancellation is checked before error, so a
    // cancelled task that also has an error is stored as Canceled; only Failed rows carry the
    // task's error message.
    String status = "Running";

    if(task.isFinished())
    {
      if(task.isCancelled())
      {
        status = "Canceled";
      }
      else if(task.hasError())
      {
        status = "Failed";
        msg = task.getErrMsg();
      }
      else
      {
        status = "Completed";
      }
    }

    DataBinder db = new DataBinder();
    db.putLocal("dTaskId", taskId);
    db.putLocal("dMigrationRun", migrationRun);
    db.putLocal("dProcessedItemsCount", processedItems);
    db.putLocal("dMigrationStatus", status);
    db.putLocal("dMigrationMessage", msg);

    Report.trace("opensearch", "Updating Migration Task for security group " + securityGroup, null);
    // Updates the row for this task id and run with the created-document count as its processed
    // items.
    ws.execute("UosesMigrationTask", db);

    if (Report.m_verbose)
    {
      Report.trace("opensearch", "OpenSearchElasticSearchIngestorImplementor.updateElasticSearchMigrationTask - END" + taskId, null);
    }
  }

  /**
   * Get the total items for the group and then add an entry to
   * database. The binder is used to pass total item count.
   * 
   * @param task
   * @param binder
   * @throws DataException
   * @throws ServiceException
   */
  public static void addElasticSearchMigrationTask(OpenSearchTaskInfo task, Workspace ws, DataBinder binder) throws DataException, ServiceException
  {
    if (Report.m_verbose)
    {
      Report.trace("opensearch","OpenSearchElasticSearchIngestorImplementor.addElasticSearchMigrationTask - START", null);
    }

    // Must be called after the reindex has started, since the row is keyed by the cluster's task
    // id.
    String taskId = task.getId();
    String migrationRun = binder.getLocal("dMigrationRun");
    String securityGroup = binder.getLocal("MigrationGroup");

    //getting total items per group from the db.
    int totalItems = OpenSearchUtils.getTotalItemsCountByGroup(ws, securityGroup);
    //Setting group's total item count to the migration binder. This total item count will be needed in resume and retry job
    binder.putLocal("MigrationGroupTotalitems", totalItems + "");

    Report.trace("opensearch","Inserting Migration Task for security group " + securityGroup + "; TaskId -> " + taskId, null);     

    // Inserts a Running row with the group total found at insert time;
    // updateElasticSearchMigrationTask later overwrites its status and processed count.
    Map<String, String> params = new HashMap<>();
    params.put("dTaskId", taskId);
    params.put("dMigrationRun", migrationRun);
    params.put("dSecurityGroup", securityGroup);
    params.put("dTotalItemsCount", totalItems + "");
    params.put("dMigrationStatus", "Running");
    params.put("dMigrationMessage", "");
    ws.execute("IosesMigrationTask", new MapParameters(params));

    if (Report.m_verbose)
    {
      Report.trace("opensearch","OpenSearchElasticSearchIngestorImplementor.addElasticSearchMigrationTask - END" + taskId, null);
    }
  }

  /**
   * adds a failed ES migration task
   * @param ws
   * @param binder
   * @throws DataException
   * @throws ServiceException
   */
  public static void addElasticSearchMigrationFailedTask( Workspace ws, DataBinder binder) throws DataException, ServiceException
  {
    if (Report.m_verbose)
    {
      Report.trace("opensearch","OpenSearchElasticSearchIngestorImplementor.addElasticSearchMigrationFailedTask - START", null);
    }

    // Used when no reindex task could be started, so the row gets an empty task id.
    String migrationRun = binder.getLocal("dMigrationRun");
    String securityGroup = binder.getLocal("MigrationGroup");
    //getting total items per group from the db.
    int totalItems = OpenSearchUtils.getTotalItemsCountByGroup(ws, securityGroup);
    //Setting group's total item count to the migration binder. This total item count will be needed in resume and retry job
    binder.putLocal("MigrationGroupTotalitems", totalItems + "");

    // The Failed status makes updateForMigrationComplete add this row's dTotalItemsCount to the
    // failed items and mark the run Failed.
    Map<String, String> params = new HashMap<>();
    params.put("dTaskId", "");
    params.put("dMigrationRun", migrationRun);
    params.put("dSecurityGroup", securityGroup);
    params.put("dTotalItemsCount", totalItems + "");
    params.put("dMigrationStatus", "Failed");
    params.put("dMigrationMessage", "");

    Report.trace("opensearch","Inserting Failed Migration Task for security group " + securityGroup, null);     
    ws.execute("IosesMigrationTask", new MapParameters(params));

    if (Report.m_verbose)
    {
      Report.trace("opensearch","OpenSearchElasticSearchIngestorImplementor.addElasticSearchMigrationFailedTask - END", null);
    } 
  }

  /**
   * This method will complete the migration job if all the tasks of migration are completed successfully.
   * If tasks with failed status than it will be treated as failure.
   * @param ws
   * @throws DataException
   * @throws ServiceException
   */
  public static void updateForMigrationComplete(Workspace ws) throws DataException, ServiceException
  {
    boolean isMigrationCompleted = false;
    boolean isMigrationFailed = false;
    // Reads the static binder, so this can only run after startMigration has stored one.
    String migrationRun = s_dataBinder.getLocal("dMigrationRun");
    String user = s_dataBinder.getLocal("dMigrationUser");

    String migrationStatus = "";
    DataResultSet taskSet = new DataResultSet();

    DataBinder binder = new DataBinder();
    binder.putLocal("dMigrationRun", migrationRun);

    //Geting all the tasks of a migration run
    taskSet.copy(ws.createResultSet("QosesMigrationTasks", binder));
    //Getting the total group and checking from that
    Vector groups = SharedObjects.getOptList("securityGroups");

    int totalProcessedItems = 0;
    int totalFailedItems = 0;
    // Completion needs exactly one task row per security group, and any row that is not Completed
    // clears it again. Example: 3 groups with rows Completed, Completed and Failed is not
    // completed but failed, and the failed count is the third row's total.
    if(!taskSet.isEmpty() && taskSet.getNumRows() == groups.size())
    {
      isMigrationCompleted = true;
    }

    //Updating the total Items count from the tasks.
    for(taskSet.first(); taskSet.isRowPresent(); taskSet.next())
    {
      String processedItemsCount = ResultSetUtils.getValue(taskSet, "dProcessedItemsCount");
      totalProcessedItems += NumberUtils.parseInteger(processedItemsCount, 0);

      String status = ResultSetUtils.getValue(taskSet, "dMigrationStatus");

      //If any of the task is not completed, then do not complete the migration job and keep it in running status.
      if(!("Completed".equalsIgnoreCase(status)))
      {
        isMigrationCompleted = false;
      }

      //If any of the task is finished with failed status, then migration job will be failed.
      if("Failed".equalsIgnoreCase(status))
      {
        isMigrationFailed = true;
        String faileditems = ResultSetUtils.getValue(taskSet, "dTotalItemsCount");
        totalFailedItems += NumberUtils.parseInteger(faileditems, 0);
      }
    }

    // When neither flag is set, for example when rows are Canceled or still Running, no job status
    // is written and only the item counts below are updated.
    if(isMigrationCompleted)
    {
      // On completion the search index is switched, migration alerts are cleared, the remote
      // connection details are removed and an update cycle is requested before the status is set
      // to Completed.
      OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
      migrationStatus = "Completed";


      //update index and default search row.
      OpenSearchUtils.setSearchIndex();

      AlertUtils.deleteAlertSimple("OpenSearchMigrationWarning");
      AlertUtils.deleteAlertSimple("AutoIndexerRebuildWarning");
      OpenSearchUtils.clearFullRebuildCollectionAlert();

      OpenSearchUtils.clearOpenSearchReindexAlert();

      OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_INDEX_SETTINGS_UPTODATE", "1");

      //Clear cluster health alerts if any
      OpenSearchHealthMonitor.getInstance().clearClusterHealthAlerts();


      //Removing the connection details and credentials.
      OpenSearchElasticSearchIngestorUtils.removeRemoteElasticSearchServerConnCredentials();

      // A failure to request the update cycle is only logged, so the Completed status below is
      // still written.
      try
      {
        Report.trace("opensearch", "About to trigger update cycle.", null);
        Map defaultArgs = new HashMap();
        IndexerMonitor.adjustIndexing("update", 4, defaultArgs, true);
      }
      catch (Exception e)
      {
        Report.error("opensearch", "Failed to trigger update cycle.", e);
      }

      Report.trace("opensearch", "Update migration status before completing the migration job.", null);
      OpenSearchElasticSearchIngestorUtils.updateMigrationStatus(ws, user, migrationStatus, migrationRun);
    }
    else if(isMigrationFailed)
    {
      //If the migration is not completed and any of the tasks has failed status, then failed.
      Report.trace("opensearch", "Update migration status before completing the migration job.", null);

      migrationStatus = "Failed";
      OpenSearchElasticSearchIngestorUtils.updateMigrationStatus(ws, user, migrationStatus, migrationRun);
    }

    //Update the items count before complete the migration job.
    OpenSearchElasticSearchIngestorUtils.updateMigrationItemsCount(ws, totalProcessedItems, totalFailedItems, migrationRun);
  }

  /**
   * updateForMigrationFailure
   * @param ws
   */
  public static void updateForMigrationFailure(Workspace ws)
  {
    if(Report.m_verbose)
    {
      Report.trace("opensearch", "OpenSearchElasticSearchIngestorMonitor.updateForMigrationFailure - START", null);
    }

    // Only DataException is caught, and the method declares no checked exceptions, so it can be
    // called from run's finally handler.
    try
    {
      String migrationRun = s_dataBinder.getLocal("dMigrationRun");
      String user = s_dataBinder.getLocal("dMigrationUser");
      String migrationStatus = "Failed";
      OpenSearchElasticSearchIngestorUtils.updateMigrationStatus(ws, user, migrationStatus, migrationRun);
    }
    catch(DataException ex)
    {
      Report.error("opensearch", "Error while updating the migration job to FAILED",  null);
    }

    if(Report.m_verbose)
    {
      Report.trace("opensearch","OpenSearchElasticSearchIngestorMonitor.updateForMigrationFailure - END", null);
    }
  }

  /**
   * This method will update the 
   * Migration Tracker table's dProcessedItemsCount field with processedItemsCount in the calculated format.
   * @param ws
   * @param migrationRun
   * @param count
   * @throws DataException
   */
  public synchronized static void updateMigrationProcessedItemsCount(Workspace ws, int migrationRun, int count) throws DataException
  {
    // count is a signed change for the run's tracker row: run passes a task's created documents
    // after a group, and the negative of an earlier task's count when a group is redone. Being
    // static synchronized, calls to this and the failed-count method never overlap.
    DataBinder migrationStatsBinder = new DataBinder();
    migrationStatsBinder.putLocal("dMigrationRun", String.valueOf(migrationRun));
    migrationStatsBinder.putLocal("dProcessedItemsCount", String.valueOf(count));
    ws.execute("UosMigrationTrackerProcessedItemsCount", migrationStatsBinder);
  }

  /**
   * This method will update the Migration Tracker table's dFailedItemsCount field with failedItemsCount in the calculated format.
   * @param ws
   * @param migrationRun
   * @param count
   * @throws DataException
   */
  public synchronized static void updateMigrationFailedItemsCount(Workspace ws, int migrationRun, int count) throws DataException
  {
    // run passes the group total when no task started, or total minus created documents when the
    // task reports an error.
    DataBinder migrationStatsBinder = new DataBinder();
    migrationStatsBinder.putLocal("dMigrationRun", String.valueOf(migrationRun));
    migrationStatsBinder.putLocal("dFailedItemsCount", String.valueOf(count));
    ws.execute("UosMigrationTrackerFailedItemsCount", migrationStatsBinder);
  }

  /**
   * Returns the same fixed string whatever argument is passed.
   */
  public static Object idcVersionInfo(Object arg0)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173146 $";
  }
}
