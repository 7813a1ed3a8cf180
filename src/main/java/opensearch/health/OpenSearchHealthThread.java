/*
 * Runs an endless check loop. Each pass fetches the server properties, reads the Status row, and
 * asks the monitor to raise or clear alerts. It then sleeps 30 minutes when the server is healthy
 * or the result is inconclusive, and 1 minute when the server is unreachable or RED.
 * checkClusterHealthNow interrupts the sleep to force an immediate pass. A RED alert is raised
 * only after two RED readings in a row, counted across passes.
 */
package opensearch.health;

import intradoc.common.Report;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import opensearch.OpenSearchUtils;

public class OpenSearchHealthThread extends Thread
{

	private OpenSearchHealthMonitor monitor;
	/**
	 * Counts consecutive RED readings. Only GREEN or YELLOW reset it; a failed fetch leaves it
	 * alone, so the sequence RED, unreachable, RED still reaches 2.
	 */
	private AtomicInteger healthStatusbadCounter = new AtomicInteger();

	/**
	 * Constructor for OpenSearchHealthThread
	 * @param monitor The monitor instance to be used for health monitoring operations
	 */
	public OpenSearchHealthThread(OpenSearchHealthMonitor monitor)
	{
		super("OpenSearchHealthThread");
		this.monitor = monitor;
	}

	/**
	 * Logic for periodic health check of the OpenSearch Server.
	 */
	@Override
	public void run()
	{
		try
		{
			Report.trace("opensearch", "OpenSearch cluster health monitor thread started.", null);

			while (true)
			{
				// Each pass starts with the good timeout
				int sleepTimeout = OpenSearchHealthMonitor.HEALTH_GOOD_SLEEP_MS;
				// Any exception during a check is logged, and the finally block still sleeps,
				// which keeps the loop alive. Unless the pass already switched to the short
				// timeout, a missing Status row or an error leads to the 30-minute wait.
				try
				{
					DataBinder binder = new DataBinder();

					// Make a call to get the OpenSearch Server Properties
					OpenSearchUtils.getOpenSearchServerProperties(binder);

					DataResultSet osServerStats = (DataResultSet) binder.getResultSet("OpenSearchServerPropertiesMeta");

					// A missing properties result set is treated as the server being unreachable.
					if (null == osServerStats)
					{
						// No result, looks like OpenSearch is down
						// Retry at a earlier timeout
						if (Report.m_verbose)
						{
							Report.trace("opensearch", "Could not get OpenSearch Server properties. Thread will retry early ("
									+ (OpenSearchHealthMonitor.HEALTH_BAD_SLEEP_MS / 1000 / 60) + " min)", null);
						}
						sleepTimeout = OpenSearchHealthMonitor.HEALTH_BAD_SLEEP_MS;

						// Report a alert that OpenSearch seems to be down or un-reachable
						this.monitor.addClusterHealthAlert(OpenSearchHealthAlert.CONNECTION_DOWN);
					}
					// Looks like we have a result
					else
					{
						if (Report.m_verbose)
						{
							Report.trace("opensearch", "Could get OpenSearch Server properties. Checking for Status", null);
						}

						// Get Index for dPropertyName and dPropertyValue
						int fieldNameIndex = osServerStats.getFieldInfoIndex("dPropertyName");
						int fieldValueIndex = osServerStats.getFieldInfoIndex("dPropertyValue");
						// Find the row where dPropertyName = 'Status'
						List row = osServerStats.findRow(fieldNameIndex, "Status", 0, 0);
						// The Status row is found by scanning the dPropertyName column. If there
						// is no such row, no alert changes and the long wait applies.
						if (row != null)
						{
							String status = (String) row.get(fieldValueIndex);

							// Status can be null as well, not taking any action, will try next loop
							if (status != null)
							{
								// Trimming and upper-casing lets a value such as " green " match.
								// GREEN has no break and falls into YELLOW, so both reset the RED
								// counter and clear the alerts.
								switch (status.trim().toUpperCase())
								{
								case "GREEN":
									sleepTimeout = OpenSearchHealthMonitor.HEALTH_GOOD_SLEEP_MS;
								case "YELLOW":
									this.healthStatusbadCounter.set(0);
									this.monitor.clearClusterHealthAlerts();
									break;
								case "RED":
									// Example: the first RED sets the count to 1, raises no alert
									// and retries after 1 minute. The second RED makes the count 2
									// and adds the alert. Later REDs keep counting, but the alert
									// already exists and is not added again.
									sleepTimeout = OpenSearchHealthMonitor.HEALTH_BAD_SLEEP_MS;
									int count = this.healthStatusbadCounter.incrementAndGet();

									// Only raise the alert after 2 consecutive RED statuses
									if (count >= 2)
									{
										this.monitor.addClusterHealthAlert(OpenSearchHealthAlert.HEALTH_RED);
									}
									break;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Only this pass is abandoned; the loop continues after the sleep below.
					Report.error("opensearch", "Error in OpenSearch cluster health monitor.", e);
				}
				finally
				{
					// The InterruptedException is swallowed, so an interrupt from
					// checkClusterHealthNow simply starts the next pass early.
					try
					{
						// Wait using the sleep timeout
						Thread.sleep(sleepTimeout);
					}
					catch (InterruptedException e)
					{
						// Interrupted; try check OpenSearch health again
					}
				}
			}
		}
		catch (Exception e)
		{
			// Anything that escapes the per-pass handling ends the loop and the thread for good;
			// the stop is logged here.
			Report.error("opensearch", "OpenSearch cluster health monitor thread stopped.", e);
		}
	}

	/**
	 * @return version info for this file
	 */
	public static Object idcVersionInfo(Object m)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 173146 $";
	}

}
