/*
 * Carries out the state changes behind each migration action and records per-item and per-run
 * results in the migration tracker and history tables. performSearchIndexMigration reads Action
 * from the binder and runs the matching prepare step, which checks the tracker state and fills or
 * updates binder values. It then passes the same binder to
 * OpenSearchIngestorMonitor.performMigrationAction. A run's dMigrationStatus moves among Running,
 * Paused, Failed, Canceled and Completed, and each prepare step checks the current state with
 * QosMigrationTrackerStatusMeta before changing it. prepareBatchMigrationRunHistory queues history
 * rows for a batch, and the two completion methods decide a run's final status from its
 * failed-item count.
 */
package opensearch.ingestor;

import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.server.IndexerMonitor;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.alert.AlertUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import opensearch.OpenSearchUtils;
import opensearch.health.OpenSearchHealthMonitor;
import opensearch.indexer.OpenSearchIndexerUtils;

/**
 * The OpenSearchIngestorImplementor class implements function for ingestor.
 * 
 * 
 */
public class OpenSearchIngestorImplementor
{
	/**
	 * The method performs migration actions based on start/resume/pause/cancel/retry actions.
	 * 
	 * @param ws
	 * @param binder
	 * @param user
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void performSearchIndexMigration(Workspace ws, DataBinder binder, String user) throws ServiceException, DataException
	{
		// Action is matched case-insensitively; a null Action or anything other than the five
		// known values throws before the monitor is called.
		String action = binder.getLocal("Action");
		if(Report.m_verbose)
		{
			Report.trace("opensearch", "OpenSearchIngestorImplementor.performSearchIndexMigration() - START. Action -> " + action, null);

		}
		// Passes the action user for tracking later
		binder.putLocal("dMigrationUser", user);

		// dMigrationUser is set before dispatch because the resume and retry steps read the user
		// back from the binder, while pause and cancel receive it as an argument.
		if("Start".equalsIgnoreCase(action))
		{
			prepareStartMigration(ws, binder);

		}
		else if("Resume".equalsIgnoreCase(action))
		{
			prepareResumeMigration(ws, binder);

		}
		else if("Pause".equalsIgnoreCase(action))
		{
			preparePauseMigration(ws, user);

		}
		else if("Cancel".equalsIgnoreCase(action))
		{
			prepareCancelMigration(ws, user);

		}
		else if("Retry".equalsIgnoreCase(action))
		{
			prepareRetryMigration(ws, binder);

		}
		else
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationActionInvalid", null, null));
		}

		// Reached only after a prepare step returned normally; a failed state check throws first,
		// so the monitor never sees a rejected action.
		OpenSearchIngestorMonitor.performMigrationAction(binder);
		if(Report.m_verbose)
		{
			Report.trace("opensearch", "OpenSearchIngestorImplementor.performSearchIndexMigration() - END", null);

		}
	}

	/**
	 * The method prepares data to insert/update metadata for each item's migration status.
	 * 
	 * @param ws
	 * @param batchBinder
	 * @param isInsert
	 * @throws DataException
	 */
	public static void prepareBatchMigrationRunHistory(Workspace ws, DataBinder batchBinder, boolean isInsert) throws DataException
	{
		// Insert mode uses IosMigrationHistoryRunMeta, gives every row the remark InProcess and
		// adds dID; update mode uses UosMigrationHistoryRunMeta and takes each row's own remark.
		String migrationRemark = "";

		String historyQuery = "UosMigrationHistoryRunMeta";
		if(isInsert)
		{
			historyQuery = "IosMigrationHistoryRunMeta";
			migrationRemark = "InProcess";
		}

		// One binder is reused for all rows, and each pass overwrites the same locals before
		// queuing; dMigrationRun is set once and shared by every row.
		DataBinder historyBinder = new DataBinder();

		historyBinder.putLocal("dMigrationRun", batchBinder.getLocal("dMigrationRun"));

		// Expects the batch binder to hold a MigrationBatchSet result set; an empty set queues
		// nothing.
		ResultSet batchRS = batchBinder.getResultSet("MigrationBatchSet");
		// Iterate through the batch result set to store their migration status
		batchRS.first();
		while(batchRS.isRowPresent())
		{
			// A missing or empty dMigratedToOS is recorded as 0.
			String migratedToOpenSearch = batchRS.getStringValueByName("dMigratedToOS");
			if(migratedToOpenSearch == null || migratedToOpenSearch.isEmpty())
			{
				migratedToOpenSearch = "0";
			}

			// Only updates take the migration remark from the batch
			if(!isInsert)
			{
				// For example, an update row with an empty dMigrationRemark is stored with the
				// remark Batch failure.
				migrationRemark = batchRS.getStringValueByName("dMigrationRemark");
				if(migrationRemark == null || migrationRemark.isEmpty())
				{
					migrationRemark = "Batch failure";
				}
			}

			historyBinder.putLocal("dDocName", batchRS.getStringValueByName("dDocName"));
			historyBinder.putLocal("dMigratedToOS", migratedToOpenSearch);
			historyBinder.putLocal("dMigrationRemark", migrationRemark);

			// Only inserts need the dID
			if(isInsert)
			{
				historyBinder.putLocal("dID", batchRS.getStringValueByName("dID"));
			}

			// For each item, log one row
			ws.addBatch(historyQuery, historyBinder);
			// This method only queues rows with addBatch and never executes the batch itself.
			batchRS.next();
		}
	}

	/**
	 * The method updates migration status after completion of migration.
	 * 
	 * @param ws
	 * @param user
	 * @param runStr
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void updateForMigrationComplete(Workspace ws, String user, String runStr) throws DataException, ServiceException
	{
		// The status starts as Failed and becomes Completed only when the run's failed-count query
		// returns no row or a first column of 0.
		String migrationStatus = "Failed";
		DataBinder historyStateBinder = new DataBinder();
		historyStateBinder.putLocal("dMigrationRun", runStr);
		ResultSet failedItemsResultSet = ws.createResultSet("QosMigrationHistoryFailMetaCount", historyStateBinder);

		// For example, a count of 3 leaves the status Failed and skips all cleanup. A count of 0
		// sets the completion mark, updates the index config, clears the migration, rebuild,
		// reindex and cluster-health alerts, and sets OS_INDEX_SETTINGS_UPTODATE to 1.
		if(failedItemsResultSet.isEmpty() || 0 == Integer.valueOf(failedItemsResultSet.getStringValue(0)))
		{
			// Mark the migration completion status
			OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
			migrationStatus = "Completed";

			// Update the index config after all migration steps are completed
			OpenSearchUtils.setSearchIndex();
			// Remove migration warnings
			AlertUtils.deleteAlertSimple("OpenSearchMigrationWarning");
			// Remove indexer rebuild warnings
			AlertUtils.deleteAlertSimple("AutoIndexerRebuildWarning");
			OpenSearchUtils.clearFullRebuildCollectionAlert();
			OpenSearchUtils.clearOpenSearchReindexAlert();

			OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_INDEX_SETTINGS_UPTODATE", "1");

			//Clear Cluster Health Web Alerts
			OpenSearchHealthMonitor.getInstance().clearClusterHealthAlerts();

			//Try to trigger immediate update cycle for status update.
			try
			{
				Report.trace("opensearch", "About to trigger update cycle.", null);
				Map defaultArgs = new HashMap<Object, Object>();
				// Asking for an immediate update cycle is best effort: any exception is logged,
				// and the run status below is still recorded.
				IndexerMonitor.adjustIndexing("update", 4, defaultArgs, true);
			}
			catch(Exception se)
			{
				Report.error("opensearch", "Failed to trigger update cycle.", se);
			}
		}

		// The tracker status is written in both outcomes, Completed or Failed, for the given run.
		Report.trace("opensearch", "Update migration status before completing the migration job.", null);
		// Tracking the migration execution status auditing
		OpenSearchIngestorUtils.updateMigrationStatus(ws, user, migrationStatus, runStr);

	}

	/**
	 * The method updates incremental migration status after completion of migration.
	 * 
	 * @param ws
	 * @param user
	 * @param runStr
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void updateForIncrementalMigrationComplete(Workspace ws, String user, String runStr) throws DataException, ServiceException
	{
		// Uses the same failed-count rule as a full completion, but success only sets the
		// completion mark; the index config and alerts are left as they are.
		String migrationStatus = "Failed";
		DataBinder historyStateBinder = new DataBinder();
		historyStateBinder.putLocal("dMigrationRun", runStr);
		ResultSet failedItemsResultSet = ws.createResultSet("QosMigrationHistoryFailMetaCount", historyStateBinder);

		if(failedItemsResultSet.isEmpty() || 0 == Integer.valueOf(failedItemsResultSet.getStringValue(0)))
		{
			// Mark the migration completion status
			OpenSearchUtils.updateMigrationCompletionStatus(ws, "1");
			migrationStatus = "Completed";
		}

		Report.trace("opensearch", "Update migration status before completing the migration job.", null);
		// Tracking the migration execution status auditing
		OpenSearchIngestorUtils.updateMigrationStatus(ws, user, migrationStatus, runStr);
	}

	/**
	 * The method prepares for migration during start action.
	 * 
	 * @param ws
	 * @param binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	private static void prepareStartMigration(Workspace ws, DataBinder binder) throws DataException, ServiceException
	{

		// Incremental migration
		boolean useIncrementalMigration = DataBinderUtils.getLocalBoolean(binder, "useIncrementalMigration", false);

		// Skip the running/paused check for incremental operation
		if(!useIncrementalMigration)
		{
			// Only one instance of Running/Paused execution is allowed at a time.
			DataBinder statusBinder = new DataBinder();
			// A full start is refused while any tracker row is Running or Paused; incremental
			// starts skip this check.
			statusBinder.putLocal("dMigrationStates", "Running,Paused");
			ResultSet rs = ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);
			if(rs != null && !rs.isEmpty())
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationStatusError", null, null));
			}
		}
		// Incremental migration only needs the cleanup when the indexer has changed
		if(!useIncrementalMigration || SearchIndexerUtils.hasIndexerChanged(OpenSearchUtils.os_searchIndexerEngineName))
		{
			/**
			 * Step III: Drop & Recreate: Avoid demolishing for incremental operation
			 */
			// Get the collection name.
			String collectionID = OpenSearchUtils.getSearchIndex();

			// Drop & Recreate the index
			Report.trace("opensearch", "Drop and recreate of opensearch index started.", null);
			// The index drop and recreate and the history cleanup run for a full start, or for an
			// incremental start only when SearchIndexerUtils reports the indexer has changed;
			// otherwise existing index content and history are kept.
			OpenSearchIndexerUtils.createCollection(ws, collectionID);
			Report.trace("opensearch", "Drop and recreate of opensearch index ended.", null);

			// Cleanup history auditing 
			Report.trace("opensearch", "Cleanup of history auditing started.", null);
			Properties props = new Properties();

			// In EBR mode the table name given to TosMigrationHistory gets a trailing underscore.
			String tableToTruncate = "OSMigrationHistory";
			if(WorkspaceUtils.EBRModeActive(ws))
			{
				tableToTruncate += "_";
			}
			props.put("tableName", tableToTruncate);
			PropParameters params = new PropParameters(props);
			ws.execute("TosMigrationHistory", params);
			Report.trace("opensearch", "Cleanup of history auditing ended.", null);

			/**
			 * Step IV: Drop and Recreate SEQ
			 */
			Report.trace("opensearch", "Drop and recreate SEQ started.", null);
			try
			{
				// A failing drop is treated as a missing sequence and only traced, so the create
				// below still runs.
				ws.execute("DropSeqOSMigrationHistory", null);
			}
			catch(DataException de)
			{
				Report.trace("opensearch", "Sequence does not exist. Will attempt to create.", null);
			}
		}
		try
		{
			// The create runs on every start, including incremental starts that kept the sequence;
			// any exception from it is logged at info level and ignored.
			ws.execute("CreateSeqOSMigrationHistory", null);
		}
		catch(Exception e)
		{
			Report.info("opensearch", "IDCSEQOSMIGRATIONHISTORY Sequence already exists.", null);
		}

		/**
		 * Step V: Fill the binder
		 */
		binder.putLocal("dMigrationRun", String.valueOf(OpenSearchIngestorUtils.getNextMigrationRun(ws)));
		// The new run is written as Running with the number from getNextMigrationRun;
		// dMigrationRemoteServerHost is stored empty.
		binder.putLocal("dMigrationStatus", "Running");
		binder.putLocal("dMigrationIndex", OpenSearchIngestorUtils.getMigrationIndex(binder, ws));
		binder.putLocal("dMigrationBatchSize", String.valueOf(OpenSearchIngestorUtils.getMigrationBatchSize(binder)));
		binder.putLocal("dOSServerData", OpenSearchUtils.getOpenSearchServerConnInfo());

		// Record whether this run is incremental
		binder.putLocal("dIsIncremental", useIncrementalMigration ? "1" : "0");
		binder.putLocal("dMigrationRemoteServerHost", "");

		Report.trace("opensearch", "Populate migration tracker meta before starting the migration job.", null);
		// The tracker row is inserted from this binder, so every local set above must already be
		// present. Collection config setup then happens only after that row exists, under the same
		// full-or-changed-indexer condition as the cleanup.
		ws.execute("IosMigrationTrackerMeta", binder);

		// Full migration, or incremental migration with a changed indexer
		if(!useIncrementalMigration || SearchIndexerUtils.hasIndexerChanged(OpenSearchUtils.os_searchIndexerEngineName))
		{
			/**
			 * Step VI: Setup OpenSearch Collection
			 */
			OpenSearchUtils.prepareSearchCollectionConfig();
		}
	}

	/**
	 * The method prepares for migration during resume action.
	 * 
	 * @param ws
	 * @param binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	private static void prepareResumeMigration(Workspace ws, DataBinder binder) throws DataException, ServiceException
	{
		// Only one instance of Paused execution is allowed at a time.
		DataBinder statusBinder = new DataBinder();
		// Only a Paused run can resume. The first Paused row's settings and counters, including
		// lastBatchedDID, are copied into the binder for the monitor call that follows.
		statusBinder.putLocal("dMigrationStates", "Paused");
		ResultSet rs = ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);
		if(rs != null && !rs.isEmpty())
		{
			rs.first();
			binder.putLocal("dMigrationRun", rs.getStringValueByName("dMigrationRun"));
			binder.putLocal("dMigrationStatus", rs.getStringValueByName("dMigrationStatus"));

			binder.putLocal("dMigrationIndex", rs.getStringValueByName("dMigrationIndex"));
			binder.putLocal("dMigrationBatchSize", rs.getStringValueByName("dMigrationBatchSize"));
			binder.putLocal("dIsMetaOnly", rs.getStringValueByName("dIsMetaOnly"));
			binder.putLocal("dOSServerData", rs.getStringValueByName("dOSServerData"));

			binder.putLocal("dTotalItemsCount", rs.getStringValueByName("dTotalItemsCount"));
			binder.putLocal("dProcessedItemsCount", rs.getStringValueByName("dProcessedItemsCount"));
			binder.putLocal("dFailedItemsCount", rs.getStringValueByName("dFailedItemsCount"));

			binder.putLocal("lastBatchedDID", rs.getStringValueByName("lastBatchedDID"));

			// Update latest state of the migration tracker
			String user = binder.getLocal("dMigrationUser");
			String runStr = rs.getStringValueByName("dMigrationRun");
			Report.trace("opensearch", "Update migration status before resuming the migration job.", null);
			// The tracker is switched to Running, but the binder keeps the dMigrationStatus read
			// above, which is Paused.
			OpenSearchIngestorUtils.updateMigrationStatus(ws, user, "Running", runStr);
		}
		else
		{
			// With no Paused run the request fails, and the message argument names the state that
			// was expected.
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationStatusInvalid", null, "Paused"));
		}
	}

	/**
	 * The method prepares for migration during pause action.
	 * 
	 * @param ws
	 * @param user
	 * @throws DataException
	 * @throws ServiceException
	 */
	private static void preparePauseMigration(Workspace ws, String user) throws DataException, ServiceException
	{
		// Only one instance of Running execution is allowed at a time.
		DataBinder statusBinder = new DataBinder();
		// Pause applies only to a Running run and changes just the tracker status; no run data is
		// put into the binder.
		statusBinder.putLocal("dMigrationStates", "Running");
		ResultSet rs = ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);
		if(rs != null && !rs.isEmpty())
		{
			// Paused the migration
			rs.first();
			String runStr = rs.getStringValueByName("dMigrationRun");
			Report.trace("opensearch", "Update migration status before pausing the migration job.", null);
			OpenSearchIngestorUtils.updateMigrationStatus(ws, user, "Paused", runStr);
		}
		else
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationStatusInvalid", null, "Running"));
		}
	}

	/**
	 * The method prepares for migration during cancel action.
	 * 
	 * @param ws
	 * @param user
	 * @throws DataException
	 * @throws ServiceException
	 */
	private static void prepareCancelMigration(Workspace ws, String user) throws DataException, ServiceException
	{
		// Only one instance of Running/Paused/Failed execution is allowed at a time.
		DataBinder statusBinder = new DataBinder();
		// Cancel accepts a Running, Paused or Failed run and marks the first match Canceled; with
		// no run in those states it fails.
		statusBinder.putLocal("dMigrationStates", "Running,Paused,Failed");
		ResultSet rs = ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);
		if(rs != null && !rs.isEmpty())
		{
			// Canceled the migration
			rs.first();
			String runStr = rs.getStringValueByName("dMigrationRun");
			Report.trace("opensearch", "Update migration status before canceling the migration job.", null);
			OpenSearchIngestorUtils.updateMigrationStatus(ws, user, "Canceled", runStr);
		}
		else
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationStatusInvalid", null, "Running/Paused/Failed"));
		}
	}

	/**
	 * The method prepares for migration during retry action.
	 * 
	 * @param ws
	 * @param binder
	 * @throws DataException
	 * @throws ServiceException
	 */
	private static void prepareRetryMigration(Workspace ws, DataBinder binder) throws DataException, ServiceException
	{
		// Retry needs the run number from the request and accepts it only for the latest run, and
		// only if that run is Failed.
		String migrationRunStr = binder.getLocal("dMigrationRun");

		if(migrationRunStr == null || migrationRunStr.isEmpty())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationRunEmpty", null, null));
		}
		else
		{
			/*
			 * Validate 1: Check Migration Run is Latest
			 */
			int latestMigrationRun = OpenSearchIngestorUtils.getNextMigrationRun(ws) - 1;
			// For example, if getNextMigrationRun returns 8, only dMigrationRun 7 passes and 6 is
			// rejected. A non-numeric value makes Integer.valueOf throw NumberFormatException.
			int migrationRun = Integer.valueOf(migrationRunStr);
			if(latestMigrationRun != migrationRun)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationRetryInvalid", null, null));
			}
			else
			{
				/*
				 * Validate 2: Check Latest Run Status is Failed
				 */
				ResultSet runRS = ws.createResultSet("QosMigrationTrackerRunMeta", binder);
				// QosMigrationTrackerRunMeta is queried with the request binder, so it looks up
				// the dMigrationRun the caller gave.
				runRS.first();
				String status = runRS.getStringValueByName("dMigrationStatus");
				if(!"Failed".equalsIgnoreCase(status))
				{
					throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationRetryInvalid", null, null));
				}
				else
				{
					// As with resume, the binder keeps the old status (Failed) while the tracker
					// is set to Running, and the run's stored settings, counters and
					// lastBatchedDID are reloaded.
					binder.putLocal("dMigrationStatus", status);
					binder.putLocal("dMigrationIndex", runRS.getStringValueByName("dMigrationIndex"));
					binder.putLocal("dMigrationBatchSize", runRS.getStringValueByName("dMigrationBatchSize"));
					binder.putLocal("dIsMetaOnly", runRS.getStringValueByName("dIsMetaOnly"));
					binder.putLocal("dOSServerData", runRS.getStringValueByName("dOSServerData"));
					binder.putLocal("dTotalItemsCount", runRS.getStringValueByName("dTotalItemsCount"));
					binder.putLocal("dProcessedItemsCount", runRS.getStringValueByName("dProcessedItemsCount"));
					binder.putLocal("dFailedItemsCount", runRS.getStringValueByName("dFailedItemsCount"));

					binder.putLocal("lastBatchedDID", runRS.getStringValueByName("lastBatchedDID"));

					// Update the retry execution status of the migration
					String user = binder.getLocal("dMigrationUser");
					Report.trace("opensearch", "Update migration status before retrying the migration job.", null);
					OpenSearchIngestorUtils.updateMigrationStatus(ws, user, "Running", migrationRunStr);
				}
			}
		}
	}

	/**
	 * @param arg
	 * @return Idc version info.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174915 $";
	}
}
