/*
 * Runs a bulk or incremental indexing migration on one background monitor thread that pages
 * through rows with workspace queries. A caller passes a binder to performMigrationAction, which
 * stores it in the shared static binder and then either starts the monitor or clears the active
 * flag. The monitor reads its settings from that binder and fetches one page at a time. Outside
 * retry it records progress in a transaction, then hands the page to the shared thread pool as an
 * OpenSearchIngestorThread. When the loop runs out of rows, run marks the run complete; it then
 * drops the monitor reference so a later start builds a new thread, and shuts the pool down.
 */
package opensearch.ingestor;

import intradoc.common.LocaleResources;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;

import java.math.BigInteger;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OpenSearchIngestorMonitor extends Thread  {
	/**
	 * Workspace used for every query and transaction, shared by all runs and passed to each batch
	 * worker.
	 */
	private static Workspace ws = WorkspaceUtils.getWorkspace("system");
	/**
	 * Non-null while a monitor exists; init creates one only when this is null and run's finally
	 * clears it.
	 */
	private static Thread s_monitor;
	private static ThreadPoolExecutor s_threadExecutor;
	/**
	 * Binder from the latest performMigrationAction call; a later call replaces what a running
	 * monitor reads, including the Action checked when it finishes.
	 */
	private static DataBinder s_dataBinder;
	/**
	 * Loop guard for performMigration; stopping it ends paging but does not cancel batches already
	 * submitted to the pool. Volatile, so the spinning monitor sees a pause or cancel.
	 */
	private static volatile boolean s_isMigrationActive = false;
	private static final int DEFAULT_BATCH_SIZE = 15;
	private static final String ACTION_RETRY = "Retry";
	private static final String FILTER_DID = "dID";
	private static final String FILTER_RELEASEDATE = "dInDate";
	private static final String FILTER_CREATEDATE = "dCreateDate";

	/**
	 * Creates the monitor and fetches the executor only when no monitor exists; the return value
	 * tells startMigration whether a new thread needs starting.
	 */
	private static synchronized boolean init() {
		if (s_monitor == null) {
			s_monitor = new OpenSearchIngestorMonitor();
			s_monitor.setName("OS-MigrationThread");
			s_threadExecutor = OpenSearchIngestorThread.getThreadExecutor();
			return true;
		}
		return false;
	}
	
	/**
	 * Settings of one run, read once from s_dataBinder; itemsQuery names the paging query and
	 * minIDQuery the lookup used to skip gaps when a page comes back empty.
	 */
	private static class MigrationConfig {
		int migrationRun;
		String migrationUser;
		String isMetaOnly;
		String totalItemsCount;
		String migrationIndex;
		int batchSize;
		String action;
		boolean isIncrementalMigration;
		String itemsQuery;
		String minIDQuery;
		/**
		 * Stays empty unless an incremental filter has both bounds, so performMigration and
		 * getNextMinID add no range parameters for a full migration.
		 */
		String migrationFilter = "";
		String dIDStart;
		String dIDEnd;
		String dInDateStart;
		String dInDateEnd;
		String dCreateDateStart;
		String dCreateDateEnd;
		
		MigrationConfig() {
			this.itemsQuery = "QosMetaIndexPagination";
			this.minIDQuery = "QosMinRevIDForMigration";
		}
	}
	
	/**
	 * pageSizeCounter is the first id of the next page (a history id in retry mode), and
	 * processedItemsCount the running total of rows handed to workers.
	 */
	private static class MigrationState {
		BigInteger pageSizeCounter;
		BigInteger processedItemsCount;
		
		MigrationState() {
			this.pageSizeCounter = BigInteger.ZERO;
			this.processedItemsCount = BigInteger.ZERO;
		}
	}
	
	private MigrationConfig buildMigrationConfig() {
		MigrationConfig config = new MigrationConfig();
		
		// A missing or non-numeric dMigrationRun throws NumberFormatException here.
		config.migrationRun = Integer.valueOf(s_dataBinder.getLocal("dMigrationRun"));
		config.migrationUser = s_dataBinder.getLocal("dMigrationUser");
		config.isMetaOnly = DataBinderUtils.getBoolean(s_dataBinder, "dIsMetaOnly", false) ? "1" : "0";
		config.totalItemsCount = s_dataBinder.getLocal("dTotalItemsCount");
		config.migrationIndex = s_dataBinder.getLocal("dMigrationIndex");
		// Falls back to 15 rows per page when the key is absent.
		config.batchSize = DataBinderUtils.getInteger(s_dataBinder, "dMigrationBatchSize", DEFAULT_BATCH_SIZE);
		config.action = s_dataBinder.getLocal("Action");
		config.isIncrementalMigration = DataBinderUtils.getBoolean(s_dataBinder, "useIncrementalMigration", false);
		
		if (!config.isIncrementalMigration) {
			config.itemsQuery = "QosMetaIndexPagination";
			config.minIDQuery = "QosMinRevIDForMigration";
		} else {
			String migrationFilter = s_dataBinder.getLocal("migrationFilter");
			
			switch(migrationFilter == null ? "" : migrationFilter) {
				case FILTER_DID:
					config.dIDStart = s_dataBinder.getLocal("dIDStart");
					config.dIDEnd = s_dataBinder.getLocal("dIDEnd");
					
					// Both bounds are needed; with either one missing the run falls back to full
					// migration, keeping the unfiltered queries set by the constructor.
					if (!StringUtils.isNullOrEmpty(config.dIDStart) && !StringUtils.isNullOrEmpty(config.dIDEnd)) {
						config.itemsQuery = "QosMetaIndexPaginationDidRange";
						config.minIDQuery = "QosMinRevIDForMigration";
						config.migrationFilter = migrationFilter;
					} else {
						config.isIncrementalMigration = false;
					}
					break;
					
				case FILTER_RELEASEDATE:
					config.dInDateStart = s_dataBinder.getLocal("dInDateStart");
					config.dInDateEnd = s_dataBinder.getLocal("dInDateEnd");
					
					if (!StringUtils.isNullOrEmpty(config.dInDateStart) && !StringUtils.isNullOrEmpty(config.dInDateEnd)) {
						config.itemsQuery = "QosMetaIndexPaginationInDateRange";
						config.minIDQuery = "QosMinRevIDForMigrationByReleaseDate";
						config.migrationFilter = migrationFilter;
					} else {
						config.isIncrementalMigration = false;
					}
					break;
					
				case FILTER_CREATEDATE:
					config.dCreateDateStart = s_dataBinder.getLocal("dCreateDateStart");
					config.dCreateDateEnd = s_dataBinder.getLocal("dCreateDateEnd");
					
					if (!StringUtils.isNullOrEmpty(config.dCreateDateStart) && !StringUtils.isNullOrEmpty(config.dCreateDateEnd)) {
						config.itemsQuery = "QosMetaIndexPaginationCreateDateRange";
						config.minIDQuery = "QosMinRevIDForMigrationByCreateDate";
						config.migrationFilter = migrationFilter;
					} else {
						config.isIncrementalMigration = false;
					}
					break;
					
				// A missing or unknown filter name also turns the run into a full migration.
				default:
					config.isIncrementalMigration = false;
					config.itemsQuery = "QosMetaIndexPagination";
					config.minIDQuery = "QosMinRevIDForMigration";
					break;
			}
		}
		
		return config;
	}
	
	private MigrationState initializeMigrationState(MigrationConfig config) throws ServiceException {
		MigrationState state = new MigrationState();
		
		// Resumes the running total from the binder, or starts at 0 when the key is missing.
		state.processedItemsCount = NumberUtils.parseBigInteger(s_dataBinder.getAllowMissing("dProcessedItemsCount"), 0L);
		
		try {
			// Retry pages over history ids instead of dIDs, starting from the smallest one found
			// above 0; when none is found the counter defaults to 1.
			if (ACTION_RETRY.equalsIgnoreCase(config.action)) {
				config.itemsQuery = "QosDocNameMetaIndexRetryPagination";
				String minHistID = getNextMinIDForRetry(String.valueOf(config.migrationRun), BigInteger.ZERO);
				state.pageSizeCounter = NumberUtils.parseBigInteger(minHistID, 1L);
			} else {
				// An explicit dIDStart takes precedence over lastBatchedDID, so the saved position
				// is used only when no range start is given.
				String dIDStart = config.dIDStart;
				if (StringUtils.isNullOrEmpty(dIDStart)) {
					dIDStart = s_dataBinder.getAllowMissing("lastBatchedDID");
				}
				
				BigInteger lastBatchedDID = NumberUtils.parseBigInteger(dIDStart, 0L);
				String minDID = getNextMinID(config, lastBatchedDID);
				// Jumps to the id that minIDQuery returns for the start, e.g. start 0 and result
				// 1200 make the first page begin at 1200; with no result the start itself is kept.
				state.pageSizeCounter = NumberUtils.parseBigInteger(minDID, lastBatchedDID);
				if (Report.m_verbose) {
					Report.trace("opensearch", "Start from min dID = " + minDID, null);
				}
			}
			
			return state;
		} catch (DataException e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Action must be present; it is matched case-insensitively and any other value does nothing.
	 * Start, resume and retry share one path, because buildMigrationConfig and
	 * initializeMigrationState choose the mode from the binder.
	 */
	public static void performMigrationAction(DataBinder binder) {
		s_dataBinder = binder;
		
		String action = s_dataBinder.getLocal("Action");
		switch (action.toLowerCase()) {
			case "start":
			case "resume":
			case "retry":
				startMigration();
				break;
			case "cancel":
			case "pause":
				stopMigration();
				break;
			default:
				break;
		}
	}
	
	/**
	 * If a monitor already exists it is not started again, only flagged active; one that a pause or
	 * cancel had already stopped starts a new monitor when it finishes.
	 */
	private static synchronized void startMigration() {
		s_isMigrationActive = true;
		if (init()) {
			s_monitor.start();
		}
	}
	
	/**
	 * Only clears the flag; the monitor sees it at its next loop test and then leaves the loop.
	 */
	private static synchronized void stopMigration() {
		if (s_monitor != null) {
			s_isMigrationActive = false;
		}
	}

	@Override
	public void run() {
		// True when a pause or cancel ended the loop with rows left, false when the rows ran out;
		// stays null when the setup or the loop throws, so such a run is not marked complete.
		Boolean isStopped = null;
		try {
			isStopped = performMigration();
		} catch (ServiceException se) {
			Report.error("opensearch", "Exception in OpenSearchIngestorMonitor run().", se);
		} finally {
			try {
				// Completion needs a loop that ran out of rows. The action is read from the latest
				// binder, so a pause or cancel call made while the pool drains also skips it and the
				// run stays resumable.
				String action = s_dataBinder.getLocal("Action");
				if (Boolean.FALSE.equals(isStopped) && ("Start".equalsIgnoreCase(action) || "Resume".equalsIgnoreCase(action) || ACTION_RETRY.equalsIgnoreCase(action))) {
					String runStr = s_dataBinder.getLocal("dMigrationRun");
					String user = s_dataBinder.getLocal("dMigrationUser");
					boolean useIncrementalMigration = DataBinderUtils.getBoolean(s_dataBinder, "useIncrementalMigration", false);
					if (!useIncrementalMigration) {
						OpenSearchIngestorImplementor.updateForMigrationComplete(ws, user, runStr);
					} else {
						OpenSearchIngestorImplementor.updateForIncrementalMigrationComplete(ws, user, runStr);
					}
				}
				// Taken while this monitor still holds the reference, so a run started after it is
				// cleared keeps its own pool.
				ThreadPoolExecutor threadExecutor = s_threadExecutor;
				// Clearing the reference lets the next startMigration build a fresh thread, since
				// a Thread can be started only once. A start, resume or retry made after a pause or
				// cancel had stopped the loop found this monitor and started none, so it starts now.
				synchronized (OpenSearchIngestorMonitor.class) {
					s_monitor = null;
					if (Boolean.TRUE.equals(isStopped) && s_isMigrationActive) {
						startMigration();
					}
				}
				// Clears this thread's interrupt status before the executor shutdown call.
				Thread.interrupted();
				OpenSearchIngestorThread.threadExecutorShutdown(threadExecutor, 5, TimeUnit.SECONDS, true);
				threadExecutor.purge();
			} catch (Exception ex) {
				Report.trace("opensearch", "Exception in OpenSearchIngestorMonitor run-finally().", ex);
			}
		}
	}
	
	private boolean performMigration() throws ServiceException {
		MigrationConfig config = buildMigrationConfig();
		MigrationState state = initializeMigrationState(config);
		
		boolean dataExists = true;
		
		while (dataExists && s_isMigrationActive) {
			// When the pool queue is full no query is run; the loop tests again at once until
			// there is room or the run is stopped.
			if(OpenSearchIngestorThread.isThreadExecutorQueueFull(s_threadExecutor)) {
				continue;
			}
			
			try {
				DataBinder queryBinder = new DataBinder();
				queryBinder.putLocal("dMigrationRun", String.valueOf(config.migrationRun));
				queryBinder.putLocal("pageStart", String.valueOf(state.pageSizeCounter));
				// The page is an inclusive id range of batchSize ids, e.g. pageStart 100 with
				// batch size 15 gives pageEnd 114.
				queryBinder.putLocal("pageEnd",
						String.valueOf(state.pageSizeCounter.add(BigInteger.valueOf(config.batchSize - 1))));
				
				Report.trace("opensearch", "pageStart=" + queryBinder.getLocal("pageStart"), null);
				Report.trace("opensearch", "pageEnd=" + queryBinder.getLocal("pageEnd"), null);
				
				if (config.isIncrementalMigration) {
					switch(config.migrationFilter) {
						case FILTER_DID:
							queryBinder.putLocal("dIDStart", config.dIDStart);
							queryBinder.putLocal("dIDEnd", config.dIDEnd);
							Report.trace("opensearch", "dIDStart=" + queryBinder.getLocal("dIDStart"), null);
							Report.trace("opensearch", "dIDEnd=" + queryBinder.getLocal("dIDEnd"), null);
							break;
							
						case FILTER_RELEASEDATE:
							queryBinder.putLocal("dInDateStart", config.dInDateStart);
							queryBinder.putLocal("dInDateEnd", config.dInDateEnd);
							Report.trace("opensearch", "dInDateStart=" + queryBinder.getLocal("dInDateStart"), null);
							Report.trace("opensearch", "dInDateEnd=" + queryBinder.getLocal("dInDateEnd"), null);
							break;
							
						case FILTER_CREATEDATE:
							queryBinder.putLocal("dCreateDateStart", config.dCreateDateStart);
							queryBinder.putLocal("dCreateDateEnd", config.dCreateDateEnd);
							Report.trace("opensearch", "dCreateDateStart=" + queryBinder.getLocal("dCreateDateStart"), null);
							Report.trace("opensearch", "dCreateDateEnd=" + queryBinder.getLocal("dCreateDateEnd"), null);
							break;
					}
				}
				
				ResultSet rset = ws.createResultSet(config.itemsQuery, queryBinder);
				rset.setDateFormat(LocaleResources.m_bulkloadFormat);
				DataResultSet migrationBatchDRS = new DataResultSet();
				// The rows are copied into a DataResultSet so the batch can be positioned by row
				// and attached to the worker's binder.
				migrationBatchDRS.copy(rset);
				
				if (!migrationBatchDRS.isEmpty()) {
					if (Report.m_verbose) {
						Report.trace("opensearch", "migrationBatchDRS not empty, count=" + migrationBatchDRS.getNumRows(), null);
					}
					
					BigInteger prevPageSizeCounter = state.pageSizeCounter;
					BigInteger prevProcessedCount = state.processedItemsCount;
					
					// The next page starts one past the last row's dID, e.g. a last dID of 137
					// gives 138, so gaps in ids are skipped; the row is reset to 0 for the worker.
					if (!ACTION_RETRY.equalsIgnoreCase(config.action)) {
						migrationBatchDRS.setCurrentRow(migrationBatchDRS.getNumRows() - 1);
						state.pageSizeCounter = NumberUtils.parseBigInteger(
								migrationBatchDRS.getStringValueByName("dID"), 
								state.pageSizeCounter).add(BigInteger.ONE);
						migrationBatchDRS.setCurrentRow(0);
					} else {
						// Retry pages hold every failed row of their history id range, so the next
						// page starts past it, e.g. 100 with batch size 15 gives 115.
						state.pageSizeCounter = state.pageSizeCounter.add(BigInteger.valueOf(config.batchSize));
					}
					
					state.processedItemsCount = state.processedItemsCount.add(BigInteger.valueOf(migrationBatchDRS.getNumRows()));
					
					DataBinder batchBinder = new DataBinder();
					batchBinder.putLocal("actionType", "index");
					batchBinder.putLocal("dMigrationRun", String.valueOf(config.migrationRun));
					batchBinder.putLocal("dMigrationUser", config.migrationUser);
					batchBinder.putLocal("dMigrationIndex", config.migrationIndex);
					batchBinder.putLocal("dIsMetaOnly", config.isMetaOnly);
					batchBinder.putLocal("dTotalItemsCount", config.totalItemsCount);
					batchBinder.putLocal("dProcessedItemsCount", String.valueOf(state.processedItemsCount));
					batchBinder.addResultSet("MigrationBatchSet", migrationBatchDRS);
					
					// Outside retry, the new count and next page start are saved with the history
					// rows in one transaction before the batch is submitted, so a resumed run
					// starts after the last recorded page.
					if (!ACTION_RETRY.equalsIgnoreCase(config.action)) {
						boolean inTran = false;
						try {
							ws.beginTran();
							inTran = true;
							
							Report.trace("opensearch", "Updating the processed count to :" + state.processedItemsCount, null);
							OpenSearchIngestorUtils.updateMigrationBatchCount(ws, config.migrationRun, state.processedItemsCount, state.pageSizeCounter);
							
							Report.trace("opensearch",
									"Updating the batch's migration run history for auditing", null);
							OpenSearchIngestorImplementor.prepareBatchMigrationRunHistory(ws, batchBinder, true);
							
							ws.executeBatch();
							ws.commitTran();
							inTran = false;
						} catch (Exception e) {
							Report.error("opensearch", "Failed to update migration batch", e);
						} finally {
							if (inTran) {
								// On failure both counters go back to their values before this
								// page and the loop repeats the same page without submitting it.
								state.pageSizeCounter = prevPageSizeCounter;
								state.processedItemsCount = prevProcessedCount;
								ws.rollbackTran();
								Report.error("opensearch", "Rollback migration batch update", null);
								continue;
							} else {
								ws.clearBatch();
							}
						}
					}
					
					// Each page becomes its own task on the shared pool, so batches may be indexed
					// concurrently and out of order.
					OpenSearchIngestorThread thread = new OpenSearchIngestorThread(ws, batchBinder, config.isIncrementalMigration);
					s_threadExecutor.submit(thread);
				} else {
					if (Report.m_verbose) {
						Report.trace("opensearch", "migrationBatchDRS is empty", null);
					}
					
					// An empty page does not end the run by itself; the lookup decides whether
					// later ids exist past the gap.
					if (!ACTION_RETRY.equalsIgnoreCase(config.action)) {
						String minIDStr = getNextMinID(config, state.pageSizeCounter);
						BigInteger nextMinID = NumberUtils.parseBigInteger(minIDStr, state.pageSizeCounter);
						
						if (Report.m_verbose) {
							Report.trace("opensearch", "pageSizeCounter=" + state.pageSizeCounter.toString(), null);
							Report.trace("opensearch", "nextMinID=" + nextMinID.toString(), null);
						}
						
						// A larger id means a gap, e.g. counter 500 and next id 900 moves to 900;
						// an equal id, including a null result that defaults to the counter, ends
						// the loop.
						if (nextMinID.compareTo(state.pageSizeCounter) > 0) {
							state.pageSizeCounter = nextMinID;
							if (Report.m_verbose) {
								Report.trace("opensearch", "Setting pageSizeCounter=nextMinID", null);
							}
						} else if (nextMinID.equals(state.pageSizeCounter)) {
							dataExists = false;
							if (Report.m_verbose) {
								Report.trace("opensearch", "No more data to migrate", null);
							}
						}
					} else {
						String minHistIDStr = getNextMinIDForRetry(String.valueOf(config.migrationRun), state.pageSizeCounter);
						BigInteger nextMinHistID = NumberUtils.parseBigInteger(minHistIDStr, state.pageSizeCounter);
						
						if (nextMinHistID.compareTo(state.pageSizeCounter) > 0) {
							state.pageSizeCounter = nextMinHistID;
						} else if (nextMinHistID.equals(state.pageSizeCounter)) {
							dataExists = false;
						}
					}
				}
			} catch(Exception ex) {
				Report.error("opensearch", "Exception in performIndexMigrationToOpenSearch().", ex);
			}
		}
		
		// Shuts the pool down with a one-hour limit before run's finally records completion, which
		// then calls shutdown again with a five-second limit.
		OpenSearchIngestorThread.threadExecutorShutdown(s_threadExecutor, 1, TimeUnit.HOURS, false);
		return dataExists;
	}
	
	/**
	 * Date filters add their bounds to the lookup, while a dID range adds none. Returns null when
	 * the query yields no row, and callers replace that with their own default.
	 */
	private String getNextMinID(MigrationConfig config, BigInteger startID) throws DataException {
		String minID = null;
		
		DataBinder binder = new DataBinder();
		binder.putLocal("startID", String.valueOf(startID));
		
		if (FILTER_RELEASEDATE.equals(config.migrationFilter)) {
			binder.putLocal("dInDateStart", config.dInDateStart);
			binder.putLocal("dInDateEnd", config.dInDateEnd);
		} else if (FILTER_CREATEDATE.equals(config.migrationFilter)) {
			binder.putLocal("dCreateDateStart", config.dCreateDateStart);
			binder.putLocal("dCreateDateEnd", config.dCreateDateEnd);
		}
		
		ResultSet minRS = ws.createResultSet(config.minIDQuery, binder);
		if (minRS != null && !minRS.isEmpty()) {
			minID = minRS.getStringValueByName("minID");
		}
		
		return minID;
	}
	
	/**
	 * Retry counterpart of getNextMinID, scoped to one run's history and read from the MINHISTID
	 * column; returns null when no row is found.
	 */
	private String getNextMinIDForRetry(String migrationRun, BigInteger startHistID) throws DataException {
		String minHistID = null;
		
		DataBinder binder = new DataBinder();
		binder.putLocal("dMigrationRun", migrationRun);
		binder.putLocal("startHistID", String.valueOf(startHistID));
		
		ResultSet histRS = ws.createResultSet("QosMinHistIDForMigrationRetry", binder);
		if (histRS != null && !histRS.isEmpty()) {
			minHistID = histRS.getStringValueByName("MINHISTID");
		}
		
		return minHistID;
	}

	/**
	 * Returns a fixed release-info string; obj is not used.
	 */
	public static Object idcVersionInfo(Object obj) {
		return "releaseInfo=dev,releaseRevision=$Rev: 174504 $";
	}
}
