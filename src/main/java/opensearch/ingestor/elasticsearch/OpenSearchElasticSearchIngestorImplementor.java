/*
 * Carries out one migration action from a remote ElasticSearch server, chosen by the binder's
 * Action value (Start, Resume, Pause, Cancel or Retry). Each action has a prepare step that checks
 * the tracker table for a run in an allowed state. The prepare step then copies that run's details
 * into the binder and writes the new status. The same binder then goes to the monitor, which runs
 * the action. dMigrationUser is put into the binder first so every prepare step can read it. Start
 * also rebuilds every collection and inserts a new tracker row, while Retry accepts only the
 * latest run and only when it has Failed.
 */
package opensearch.ingestor.elasticsearch;

import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;

import opensearch.OpenSearchUtils;
import opensearch.indexer.OpenSearchIndexerUtils;
import opensearch.ingestor.OpenSearchIngestorUtils;

/**
 * Holds only static steps and keeps nothing between calls; all state lives in the binder and the
 * tracker table.
 */
public class OpenSearchElasticSearchIngestorImplementor {
	/**
	 * Prepares and performs the requested action (Start, Resume, Pause, Cancel or
	 * Retry) of the migration from a remote ElasticSearch server into OpenSearch.
	 *
	 * @param ws     Workspace
	 * @param binder DataBinder
	 * @param user   User name of the currently running job
	 * @throws DataException, ServiceException
	 */
	public static void performSearchIndexMigration(Workspace ws, DataBinder binder, String user)
			throws ServiceException, DataException {
		/*
		 * 1. During the start of the migration, check the tracker table entry 
		 *    and make sure no incomplete entries are present
		 * 2. Drop the entire OpenSearch index and recreate it 
		 * 3. Populate tracker with settings
		 * 4. Trigger the migration job
		 */
		binder.putLocal("dMigrationUser", user);
		// A missing Action is null, which matches none of the names below because equalsIgnoreCase
		// returns false for null, so it reaches the invalid-action error; matching ignores case,
		// so "start" selects Start.
		String action = binder.getLocal("Action");
		if ("Start".equalsIgnoreCase(action)) {
			prepareStartMigration(ws, binder);
		} else if ("Resume".equalsIgnoreCase(action)) {
			prepareResumeMigration(ws, binder);
		} else if ("Pause".equalsIgnoreCase(action)) {
			preparePauseMigration(ws, binder);
		} else if ("Cancel".equalsIgnoreCase(action)) {
			prepareCancelMigration(ws, binder);
		} else if ("Retry".equalsIgnoreCase(action)) {
			prepareRetryMigration(ws, binder);
		} else {
			// Thrown before the monitor is called, so an unknown action leaves the tracker table
			// unchanged.
			throw new ServiceException(
					LocaleUtils.encodeMessage("csOpenSearchMigrationActionInvalid", action, null));
		}

		// start the job
		OpenSearchElasticSearchIngestorMonitor.performMigrationAction(binder);

		// Reached only when no step above has thrown.
		if (Report.m_verbose) {
			Report.trace("opensearch", "OpenSearchIngestorImplementor.performElasticSearchIndexMigration() - END",
					null);
		}
	}

	/**
	 * Order matters: remote details are checked before the state query and the index rebuild, so a
	 * missing detail fails before any index is touched, and the tracker row is inserted only after
	 * every collection has been rebuilt.
	 */
	private static void prepareStartMigration(Workspace ws, DataBinder binder)
			throws DataException, ServiceException {
		// check if remote server set or not
		OpenSearchElasticSearchIngestorUtils.checkForRemoteServerDetailsAvailability(binder);

		// check the migration is currently in running/paused state
		DataBinder statusBinder = new DataBinder();
		// A run that is Running or Paused blocks a new start; runs in the states not listed here
		// do not.
		statusBinder.putLocal("dMigrationStates", "Running,Paused");
		ResultSet rs = ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);
		// A null result is treated like an empty one, so the start goes ahead.
		if (rs != null && !rs.isEmpty()) {
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationStatusError", null, null));
		}

		// drop and recreate the opensearch indices
		for (String collectionID : OpenSearchUtils.os_collectionIDs) {
			Report.trace("opensearch", "Drop and recreate of opensearch indeces started.", null);
			// Called once for each configured collection ID; if one call throws, the collections
			// already rebuilt stay that way and no tracker row is written.
			OpenSearchIndexerUtils.createCollection(ws, collectionID);
			Report.trace("opensearch", "Drop and recreate of opensearch indeces ended.", null);
		}

		// prepare the data for tracker table
		binder.putLocal("dMigrationRun", String.valueOf(OpenSearchIngestorUtils.getNextMigrationRun(ws)));
		binder.putLocal("dMigrationStatus", "Running");
		binder.putLocal("dMigrationIndex", OpenSearchIngestorUtils.getMigrationIndex(binder, ws));
		binder.putLocal("dMigrationBatchSize", String.valueOf(OpenSearchIngestorUtils.getMigrationBatchSize(binder)));
		binder.putLocal("dOSServerData", OpenSearchUtils.getOpenSearchServerConnInfo());
		// The URL is already in the binder because the earlier check required it, so the tracker
		// lookup fallback is not taken here.
		binder.putLocal("dMigrationRemoteServerHost", OpenSearchElasticSearchIngestorUtils.getRemoteElasticSearchServer(binder, ws));

		// save the remote credentials
		OpenSearchElasticSearchIngestorUtils.saveRemoteElasticSearchServerConnCredentials(binder);

		// populate above info into the migration tracker table
		Report.trace("opensearch", "Populate migration tracker meta before starting the migration job.", null);
		// Runs with the caller's binder, so every value put above is available to the insert.
		ws.execute("IosMigrationTrackerMeta", binder);

		// prepare the default SEARCH collections
		OpenSearchUtils.prepareSearchCollectionConfig();
	}

	/**
	 * Only a Paused run can be resumed; its stored settings and counts are copied into the binder
	 * so the monitor receives them.
	 */
	private static void prepareResumeMigration(Workspace ws, DataBinder binder)
			throws DataException, ServiceException {
		// check the migration is currently in pause state
		DataBinder statusBinder = new DataBinder();
		statusBinder.putLocal("dMigrationStates", "Paused");
		ResultSet rs = ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);
		if (rs != null && !rs.isEmpty()) {
			// populate the binder with the matched row's data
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

			String user = binder.getLocal("dMigrationUser");
			String runStr = rs.getStringValueByName("dMigrationRun");

			// update the tracker meta table info prior to job start
			Report.trace("opensearch", "Update migration status before resuming the migration job.", null);
			// The row becomes Running before the monitor starts, so a second Resume would find no
			// Paused run and fail.
			OpenSearchElasticSearchIngestorUtils.updateMigrationStatus(ws, user, "Running", runStr);
		} else {
			throw new ServiceException(
					LocaleUtils.encodeMessage("csOpenSearchMigrationStatusInvalid", null, "Paused"));
		}
	}

	private static void preparePauseMigration(Workspace ws, DataBinder binder)
			throws DataException, ServiceException {
		// check the migration is currently in running state
		DataBinder statusBinder = new DataBinder();
		statusBinder.putLocal("dMigrationStates", "Running");
		ResultSet rs = ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);

		// Only a Running run can be paused, and only its run number is passed on in the binder.
		if (rs != null && !rs.isEmpty()) {
			// populate the binder with the matched row's data
			rs.first();
			String runStr = rs.getStringValueByName("dMigrationRun");
			binder.putLocal("dMigrationRun", runStr);

			// update the tracker meta table info prior to job start
			Report.trace("opensearch", "Update migration status before pausing the migration job.", null);
			String user = binder.getLocal("dMigrationUser");
			// The status is written as Paused before the monitor is asked to pause.
			OpenSearchElasticSearchIngestorUtils.updateMigrationStatus(ws, user, "Paused", runStr);
		} else {
 			throw new ServiceException(
					LocaleUtils.encodeMessage("csOpenSearchMigrationStatusInvalid", null, "Running"));
		}
	}

	private static void prepareCancelMigration(Workspace ws, DataBinder binder)
			throws DataException, ServiceException {
		// check the migration is currently in running/paused/failed state
		DataBinder statusBinder = new DataBinder();
		// Unlike Pause and Resume, Cancel also accepts Failed runs; a Canceled run no longer
		// blocks Start, whose check lists only Running and Paused.
		statusBinder.putLocal("dMigrationStates", "Running,Paused,Failed");
		ResultSet rs = ws.createResultSet("QosMigrationTrackerStatusMeta", statusBinder);
		if (rs != null && !rs.isEmpty()) {
			// populate the binder with the matched row's data
			rs.first();

			String runStr = rs.getStringValueByName("dMigrationRun");
			binder.putLocal("dMigrationRun", runStr);

			// update the tracker meta table info prior to job start
			Report.trace("opensearch", "Update migration status before canceling the migration job.", null);
			String user = binder.getLocal("dMigrationUser");
			OpenSearchElasticSearchIngestorUtils.updateMigrationStatus(ws, user, "Canceled", runStr);
		} else {
			throw new ServiceException(
					LocaleUtils.encodeMessage("csOpenSearchMigrationStatusInvalid", null, "Running/Paused/Failed"));
		}
	}

	private static void prepareRetryMigration(Workspace ws, DataBinder binder)
			throws DataException, ServiceException {
		// Retry takes the run number from the request rather than looking it up by state.
		String migrationRunStr = binder.getLocal("dMigrationRun");
		if (migrationRunStr == null || migrationRunStr.isEmpty()) {
			throw new ServiceException(
					LocaleUtils.encodeMessage("csOpenSearchMigrationRunEmpty", null, null));
		}

		// check if the migration run selected is the latest run
		int latestMigrationRun = OpenSearchIngestorUtils.getNextMigrationRun(ws) - 1;
		// A non-numeric run string throws NumberFormatException here rather than a
		// ServiceException.
		int migrationRun = Integer.valueOf(migrationRunStr);
		if (latestMigrationRun != migrationRun) {
			throw new ServiceException(
					LocaleUtils.encodeMessage("csOpenSearchMigrationRetryInvalid", null, null));
		}

		// check if the migration run selected should be in "Failed" status only
		ResultSet runRS = ws.createResultSet("QosMigrationTrackerRunMeta", binder);
		runRS.first();
		String status = runRS.getStringValueByName("dMigrationStatus");
		Integer.valueOf(runRS.getStringValueByName("dTotalItemsCount")).intValue();
		Integer.valueOf(runRS.getStringValueByName("dProcessedItemsCount")).intValue();
		if (!"Failed".equalsIgnoreCase(status)) {
			throw new ServiceException(
					LocaleUtils.encodeMessage("csOpenSearchMigrationRetryInvalid", null, null));
		}

		// populate the required details from meta row to binder
		binder.putLocal("dMigrationStatus", status);
		binder.putLocal("dMigrationIndex", runRS.getStringValueByName("dMigrationIndex"));
		binder.putLocal("dMigrationBatchSize", runRS.getStringValueByName("dMigrationBatchSize"));
		binder.putLocal("dIsMetaOnly", runRS.getStringValueByName("dIsMetaOnly"));
		binder.putLocal("dOSServerData", runRS.getStringValueByName("dOSServerData"));
		binder.putLocal("dTotalItemsCount", runRS.getStringValueByName("dTotalItemsCount"));
		binder.putLocal("dProcessedItemsCount", runRS.getStringValueByName("dProcessedItemsCount"));
		binder.putLocal("dFailedItemsCount", runRS.getStringValueByName("dFailedItemsCount"));
		binder.putLocal("lastBatchedDID", runRS.getStringValueByName("lastBatchedDID"));

		String user = binder.getLocal("dMigrationUser");

		// update the tracker meta table info prior to job start
		Report.trace("opensearch", "Update migration status before retrying the migration job.", null);
		// Uses the requested run string, which has been shown to equal the latest run.
		OpenSearchElasticSearchIngestorUtils.updateMigrationStatus(ws, user, "Running", migrationRunStr);
	}

	public static Object idcVersionInfo(Object obj) {
		// Returns a fixed release string and ignores the argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 173146 $";
	}
}
