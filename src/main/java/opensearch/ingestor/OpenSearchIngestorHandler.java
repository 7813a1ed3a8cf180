/*
 * Backs the two migration service actions behind the OpenSearch migration page: one fills the
 * status page and the other checks a requested action and hands it on.
 * loadOpenSearchMigrationStatus builds an EngineNames result set from the ActiveIndex property. It
 * then reads the migration tracker to set the StartEnable, PauseEnable, ResumeEnable, RetryEnable
 * and CancelEnable flags for the template. performSearchIndexMigration checks incremental mode,
 * the total item count and the completion mark. It then picks the Elasticsearch implementor or the
 * general one from dMigrationIndex and ActiveIndex, passing the workspace, the request binder and
 * the calling user's name.
 */
package opensearch.ingestor;

import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.server.IdcServiceAction;
import intradoc.server.ServiceHandler;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.SharedObjects;

import java.util.Vector;

import opensearch.OpenSearchUtils;
import opensearch.ingestor.elasticsearch.OpenSearchElasticSearchIngestorImplementor;

/**
 * The OpenSearchIngestorHandler class implements handlers for service methods for ingestor.
 * 
 * 
 */
public class OpenSearchIngestorHandler extends ServiceHandler
{
	/**
	 * Loads the migration status of the last migration run.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	@IdcServiceAction
	public void loadOpenSearchMigrationStatus() throws ServiceException, DataException
	{
		// Sets the response template; the EngineNames result set, the tracker copy and the Enable
		// flags added below are what that page is given.
		m_service.getServiceData().m_htmlPage = "OS_MIGRATION_STATUS_TEMPLATE";

		/**
		 * Step 1: Get the supported search engines from the existing ActiveIndex property value
		 */
		DataResultSet searchEngineRS = new DataResultSet(new String[]
		{ "EngineName" });
		m_binder.addResultSet("EngineNames", searchEngineRS);
		Vector engineMeta = new Vector();

		// Supported Search Engine #1: Legacy
		engineMeta.add("METADATA");
		// METADATA is always the first row; at most one more engine row follows, chosen by the
		// ActiveIndex prefix.
		searchEngineRS.addRow(engineMeta);

		// Active search engine within the system
		String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");

		// Supported Search Engine #2: OSTS
		if(activeIndex != null && activeIndex.startsWith("ots"))
		{
			// For example, an ActiveIndex starting with ots yields the rows METADATA and
			// ORACLETEXTSEARCH.
			engineMeta = new Vector();
			engineMeta.add("ORACLETEXTSEARCH");
			searchEngineRS.addRow(engineMeta);

		}
		// Supported Search Engine #3: FT
		else if(activeIndex != null && activeIndex.startsWith("IdcColl"))
		{
			// An ActiveIndex starting with IdcColl yields METADATA and FULLTEXT; a null
			// ActiveIndex or any other prefix leaves METADATA as the only row.
			engineMeta = new Vector();
			engineMeta.add("FULLTEXT");
			searchEngineRS.addRow(engineMeta);
		}

		/**
		 * Step 2: Get the migration status from the Migration Tracker Meta
		 */
		// Default: Can initiate a full migration
		Workspace ws = m_service.getWorkspace();

		DataResultSet migrationTrackerRS = new DataResultSet();
		m_binder.addResultSet("OpenSearchMigrationTrackerMeta", migrationTrackerRS);
		// Copies the tracker rows into the DataResultSet already placed in the binder, so the page
		// can show tracker fields next to the flags.
		ResultSet rs = ws.createResultSet("QosMigrationTrackerMeta", null);
		migrationTrackerRS.copy(rs);

		// StartEnable defaults to True and stays so when the tracker is empty; only a Running,
		// Paused or Failed first row turns it off.
		m_binder.putLocal("StartEnable", "True");

		if(migrationTrackerRS != null && !migrationTrackerRS.isEmpty())
		{
			// Only the first tracker row decides the flags, even if the query returns several.
			migrationTrackerRS.first();
			String status = migrationTrackerRS.getStringValueByName("dMigrationStatus");

			boolean isIncremental = StringUtils.convertToBool(migrationTrackerRS.getStringValueByName("dIsIncremental"), false);

			// Any action when the migration is running
			if(status.equalsIgnoreCase("Running"))
			{
				// Pause is offered only for a non-incremental run; a missing or unparseable
				// dIsIncremental counts as false, so Pause is then enabled.
				m_binder.putLocal("PauseEnable", isIncremental ? "False" : "True");
				m_binder.putLocal("CancelEnable", "True");
				m_binder.putLocal("StartEnable", "False");
			}
			// Any action when the migration is paused
			else if(status.equalsIgnoreCase("Paused"))
			{
				m_binder.putLocal("ResumeEnable", "True");
				m_binder.putLocal("CancelEnable", "True");
				m_binder.putLocal("StartEnable", "False");
			}
			// Any action when the migration has failed
			else if(status.equalsIgnoreCase("Failed"))
			{
				// Incremental failure is not applicable
				m_binder.putLocal("RetryEnable", isIncremental ? "False" : "True");
				m_binder.putLocal("CancelEnable", "True");
				// Flags not set for a state, such as PauseEnable while Failed, are simply absent
				// from the binder locals.
				m_binder.putLocal("StartEnable", "False");
			}
			else
			{
				// A new migration can be started
				m_binder.putLocal("StartEnable", "True");
			}
		}
	}

	/**
	 * Performs migration actions on start, resume, pause, cancel and retry of the migration.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	@IdcServiceAction
	public void performSearchIndexMigration() throws ServiceException, DataException
	{
		if(Report.m_verbose)
		{
			Report.trace("opensearch", "OpenSearchIngestorHandler.performSearchIndexMigration() - START", null);
		}
		Workspace ws = m_service.getWorkspace();

		/**
		 * Check step 1: Any incremental operation check
		 */
		boolean useIncrementalMigration = DataBinderUtils.getLocalBoolean(m_binder, "useIncrementalMigration", false);
		Report.trace("opensearch", "useIncrementalMigration = " + useIncrementalMigration, null);

		// An incremental run clears the completion mark to 0 up front; the completion check in
		// step 3 applies only to full runs, so a finished full migration does not block an
		// incremental one.
		if(useIncrementalMigration)
		{
			// Clear migration completion status
			OpenSearchUtils.updateMigrationCompletionStatus(ws, "0");
			if(Report.m_verbose)
			{
				Report.trace("opensearch", "Cleared migration completion status.", null);

			}
		}

		/**
		 * Check step 2: Total items validation check
		 */
		int totalItemsCount = -1;
		// The count is taken only for full runs and only while
		// OpenSearchMigration_ReportTotalCount is true, which is the default; otherwise
		// dTotalItemsCount stays -1. A count of 0 or less aborts before any implementor is called.
		if(!useIncrementalMigration && SharedObjects.getEnvValueAsBoolean("OpenSearchMigration_ReportTotalCount", true))
		{
			totalItemsCount = OpenSearchUtils.getTotalItemsCount(ws);
			if(totalItemsCount <= 0)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationNoItem", null, null));
			}
		}
		// Passes the total items count on to the migration
		m_binder.putLocal("dTotalItemsCount", String.valueOf(totalItemsCount));

		/**
		 * Check step 3: Any non-incremental operation check
		 */
		if(!useIncrementalMigration && OpenSearchUtils.isMigrationComplete(ws))
		{
			// A full run is refused once a previous migration has been marked complete.
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationCompleteError", null, null));
		}

		/**
		 * Core migration operation
		 */

		/**
		 * Check step 4: Is ELASTICSEARCH to OPENSEARCH migration
		 */
		boolean migrateFromElasticSearch = false;

		// A dMigrationIndex of ELASTICSEARCH, or one starting with es, picks the Elasticsearch
		// path only if ActiveIndex also starts with es. For example, es1 with ActiveIndex ots1
		// goes to the general implementor. With no dMigrationIndex, an ActiveIndex starting with
		// es decides alone.
		String migrationIndex = m_binder.getLocal("dMigrationIndex");
		String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
		Report.trace("opensearch", "Migration Index Provided -> " + migrationIndex + "; Active Index -> " + activeIndex, null);

		// ELASTICSEARCH -> OPENSEARCH migration condition
		if(migrationIndex != null)
		{
			// User can choose to migrate from ELASTICSEARCH
			if("ELASTICSEARCH".equalsIgnoreCase(migrationIndex) || migrationIndex.startsWith("es"))
			{
				// Only an active ELASTICSEARCH index can migrate from ELASTICSEARCH
				if(activeIndex != null && activeIndex.startsWith("es"))
				{
					migrateFromElasticSearch = true;
				}
			}
		}
		// ELASTICSEARCH <> OPENSEARCH migration condition is based on the active index, if no migration index provided
		else if(activeIndex != null && activeIndex.startsWith("es"))
		{
			migrateFromElasticSearch = true;
		}

		// Both implementors get the same request binder, which now also carries dTotalItemsCount,
		// plus the service user's name for the tracker.
		if(Report.m_verbose)
		{
			Report.trace("opensearch", "Is Migrating From ElasticSearch? -> " + migrateFromElasticSearch, null);
		}

		// Perform migration based on the start/resume/pause/cancel/retry action
		if(migrateFromElasticSearch)
		{
			// OS indexer elasticsearch implementor
			OpenSearchElasticSearchIngestorImplementor.performSearchIndexMigration(ws, m_binder, m_service.getUserData().m_name);
		}
		else
		{
			// OS indexer implementor
			OpenSearchIngestorImplementor.performSearchIndexMigration(ws, m_binder, m_service.getUserData().m_name);
		}

		if(Report.m_verbose)
		{
			Report.trace("opensearch", "OpenSearchIngestorHandler.performSearchIndexMigration() - END", null);

		}
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174504 $";
	}

}
