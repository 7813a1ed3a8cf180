/*
 * Ingests one batch of content into OpenSearch as a pool task and then records its audit state.
 * run() turns the batch binder's rows into ingest maps and serializes them into one bulk JSON
 * body. It posts that body, retrying on failure and pausing when the cluster reports a block. In
 * the finally block it parses the response into a per-item result set, updates indexed IDs for
 * items marked migrated, records run history and releases the workspace connection. Static helpers
 * build a fixed-size pool, throttle submission on queue length and shut the pool down.
 */
package opensearch.ingestor;

import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.shared.SharedObjects;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * BulkIngestor thread for performing indexing and ingestion of content to OpenSearch
 */
public class OpenSearchIngestorThread implements Runnable 
{
	/**
	 * Used both to read the batch and to run batched updates; run() releases its connection at the
	 * end, so an instance serves a single run.
	 */
	private Workspace m_ws;
	/**
	 * Supplies the batch rows and actionType, and receives the MigrationBatchSet result set after
	 * ingestion.
	 */
	private DataBinder m_batchBinder;
	private boolean m_incrementalMigration = false;

	/**
	 * Parameterized constructor
	 * @param ws
	 * @param batchBinder
	 * @param isIncrementalMigration
	 */
	public OpenSearchIngestorThread(Workspace ws, DataBinder batchBinder, boolean isIncrementalMigration)
	{
		m_ws = ws;
		m_batchBinder = batchBinder;
		m_incrementalMigration = isIncrementalMigration;
	}

	/**
	 * Returns a <code>ThreadPoolExecutor</code> with the required thread count.
	 * @return the thread executor
	 */
	public static ThreadPoolExecutor getThreadExecutor()
	{
		int threadCount = SharedObjects.getEnvironmentInt("OpenSearchMigrationThreadCount", OpenSearchIngestorUtils.MIGRATION_THREAD_POOL_COUNT);
		// Core and maximum size are equal, so the pool stays at threadCount threads (10 by
		// default), and the unbounded queue never rejects a task.
		return new ThreadPoolExecutor(threadCount, threadCount, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}
	
	public static boolean isThreadExecutorQueueFull(ThreadPoolExecutor threadExecutor) throws ServiceException
	{
		// The threshold of 10 is fixed and does not follow the thread count. When it is reached,
		// the method sleeps one second before returning true, so a caller that loops on it checks
		// about once a second.
		if(threadExecutor.getQueue().size() >= 10) 
		{
			try 
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ie)
			{
				Report.trace("opensearch", "Exception in ThreadExecutor isThreadExecutorQueueFull().", ie);
				throw new ServiceException(ie);
			}
			return true;
		}
		return false;
	}
	
	public static void threadExecutorShutdown(ThreadPoolExecutor threadExecutor, int timeOut, TimeUnit unit, boolean shutdownNow) throws ServiceException
	{
		try 
		{
			if(!shutdownNow)
			{
				threadExecutor.shutdown();
			}
			else 
			{
				threadExecutor.shutdownNow();
			}
			
			// With a timeOut of zero or less, the method only requests shutdown and returns
			// without waiting.
			if(timeOut > 0) 
			{
				threadExecutor.awaitTermination(timeOut, unit);
			}
		}
		catch (InterruptedException ie)
		{
			Report.trace("opensearch", "Exception in ThreadExecutor awaitTermination().", ie);
			throw new ServiceException(ie);
		}
	}

	@Override
	public void run() 
	{
		// Map to store the parsed response params for the current bulk ingest thread operation
		Map<String, Object> responseParams = null;
		List<Map<String, String>> ingestDataList = null;
		try 
        {
			// A null or empty list skips ingestion, but the finally block still records history.
			ingestDataList = OpenSearchIngestorUtils.convertResultSetToIngestDataList(m_ws, m_batchBinder);
			if(null != ingestDataList && !ingestDataList.isEmpty())
			{	
				String actionType = m_batchBinder.getLocal("actionType");
				StringBuilder jsonIngestData = OpenSearchIngestorUtils.convertBulkIngestDataToJsonString(m_incrementalMigration, ingestDataList, actionType);

				// With the default of 10, the tenth failure is rethrown to the outer catch, which
				// only logs it, and responseParams stays null.
				int maxRetries = SharedObjects.getEnvironmentInt("OpenSearchBulkIngestAttempts", 10);
				int attempts = 0;
				boolean success = false;
				while (attempts < maxRetries && !success) 
				{
					try 
					{
						responseParams = OpenSearchIngestorUtils.doBulkIngest(jsonIngestData);
						success = true;
					} 
					catch (Exception e) 
					{
						attempts++;
						Report.error("opensearch", "Bulk Ingestion Attempt " + attempts + " failed with: " + e.getMessage(), e);
						// Failures other than a cluster block are retried at once, with no delay
						// between attempts.
						if (attempts == maxRetries) 
						{
							throw e;
						}
						// A ServiceException message may report that the cluster is blocked or read-only
						if (e instanceof ServiceException) 
						{
							String msg = e.getMessage();
							if (msg != null && (msg.contains("cluster_block_exception") || msg.contains("cluster_read_only_exception"))) 
							{
								// Suspend this thread for 5 minutes
								Report.trace("opensearch", "Pausing ingestor thread as Opensearch cluster is read-only", null);
								try 
								{
									Thread.sleep(300000);
								} 
								catch (InterruptedException ie) 
								{
									// Restores the interrupt flag; the retry loop still continues
									// to the next attempt.
									Thread.currentThread().interrupt();
									Report.trace("opensearch", "Ingestor thread interrupted during pause", null);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex) 
		{
			Report.trace("opensearch", "Exception in bulk ingestor thread execution.", ex);
			ex.printStackTrace();
		} 
		finally
		{
			try 
	        {
				// Add a new resultset to the m_batchBinder, which will hold the list of contentIDs and the success/fail status
				// of them being ingested to OpenSearch.
				Set<String> migratedDocNames = new HashSet<>();
				// Empty when every attempt failed or there was no data, so no MigrationBatchSet is
				// added and no IDs are updated.
				if(null != responseParams && !responseParams.isEmpty())
				{
					ResultSet historyRS = OpenSearchIngestorUtils.parseOpenSearchResponseForAudit(responseParams);
					historyRS.first();
					while(historyRS.isRowPresent())
					{
						// Only rows whose dMigratedToOS converts to true count; any other value
						// defaults to false.
						if(StringUtils.convertToBool(historyRS.getStringValueByName("dMigratedToOS"), false)) {
							migratedDocNames.add(historyRS.getStringValueByName("dDocName"));
						}
						historyRS.next();
					}
					m_batchBinder.addResultSet("MigrationBatchSet", historyRS);
				}

				// The setting defaults to true when it is unset.
				if(SharedObjects.getEnvValueAsBoolean("OpenSearchMigration_UpdateIndexedIDs", true) && !migratedDocNames.isEmpty()) 
				{
					for(Map<String, String> dataMap : ingestDataList)
					{
						String dDocName = dataMap.get("dDocName");
						if(migratedDocNames.contains(dDocName)) 
						{
							DataBinder revClassUpdateBinder = new DataBinder();
							revClassUpdateBinder.putLocal("dRevClassID", dataMap.get("dRevClassID"));
							revClassUpdateBinder.putLocal("dID", dataMap.get("dID"));
							// Updates are only queued here and are all executed by the single
							// executeBatch call below.
							m_ws.addBatch("UrevClassIndexedID", revClassUpdateBinder);
						}
					}
					Report.trace("opensearch", "Updating RevClasses dIndexedID references for migrated content items", null);
					m_ws.executeBatch();
				}

				// Now record the batch's migration run history for auditing 
				Report.trace("opensearch", "Updating the batch's migration run history for auditing", null);
				// Runs whether or not ingestion succeeded, so failed batches are also recorded.
				OpenSearchIngestorImplementor.prepareBatchMigrationRunHistory(m_ws, m_batchBinder, false);
				m_ws.executeBatch();
	        }
	        catch(Exception e) 
	        {
	        	Report.trace("opensearch", "Exception in bulk ingestor thread auditing history/status.", e);
	        	e.printStackTrace();
	        }
	        finally
	        {
				// Released after both batch executions, so the connection is still held while they
				// run, and also when one of the steps above throws.
				m_ws.releaseConnection();
	        }
		} 
	}

	/* Revision information */
	public static Object idcVersionInfo(Object currentVersion)
	{
		// The argument is ignored and a fixed revision string is returned.
		currentVersion = "releaseInfo=dev,releaseRevision=$Rev: 175207 $";
		return currentVersion;
	}
}
