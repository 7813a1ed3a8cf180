/*
 * Keeps one shared monitor and its single background health thread, and owns the cluster health
 * alerts that the thread raises and clears. getInstance creates both lazily. startMonitoring then
 * starts the thread at most once, after checking the disable flag and that the configuration is
 * complete. A single static lock guards thread start, alert adding and alert clearing, so the
 * thread and outside callers never change alerts at the same moment. checkClusterHealthNow wakes
 * the thread early by interrupting its sleep.
 */
package opensearch.health;

import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.server.alert.AlertUtils;
import intradoc.shared.SharedObjects;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import opensearch.OpenSearchUtils;

public class OpenSearchHealthMonitor
{
	/**
	 * Following fields are used in synchronization for OpenSearchHealthMonitor startup
	 */
	private static OpenSearchHealthMonitor s_healthMonitor = null;
	/**
	 * Created together with the monitor instance. A Thread object can only be started once, which
	 * is why startMonitoring tracks that with the monitoring flag.
	 */
	private static OpenSearchHealthThread s_healthThread = null;
	private static Lock s_lock = new ReentrantLock();
	/**
	 * Set to true under s_lock once the thread is started, and never reset. Every later start call
	 * therefore either does nothing or throws, depending on errorOut.
	 */
	private boolean monitoring = false;

	/*
	 * Sleep times for OpenSearchHealthThread
	 */
	public static final int HEALTH_GOOD_SLEEP_MS = 1000 * 60 * 30; 	// 30 minutes
	/**
	 * The thread waits 1,800,000 ms after a healthy or inconclusive check and 60,000 ms after an
	 * unreachable or RED result.
	 */
	public static final int HEALTH_BAD_SLEEP_MS = 1000 * 60 * 1;	// 1 minutes

	/**
	 * Get an Singleton instance of OpenSearchHealthMonitor. This method will be called from external code, 
	 * after making a call you can check the return's isMonitoringDisabled method if monitoring is not enabled.
	 * 
	 * @return An OpenSearchHealthMonitor to be used to start monitoring
	 */
	public static OpenSearchHealthMonitor getInstance()
	{
		// Check of instance is already created
		if (null == s_healthMonitor)
		{
			// The second null check inside the lock means that two callers who both saw null still
			// create only one monitor and one thread.
			try
			{
				// If not, wait for the lock and check once more
				s_lock.lock();
				if (null == s_healthMonitor)
				{
					s_healthMonitor = new OpenSearchHealthMonitor();
					s_healthThread = new OpenSearchHealthThread(s_healthMonitor);
				}
			}
			finally
			{
				s_lock.unlock();
			}
		}
		// Every caller gets the same instance, and with it the same shared thread.
		return s_healthMonitor;
	}	

	/**
	 * Method to start the health monitoring. Monitoring will not happen if a property OpenSearchDisableHealthMonitoring
	 * is set to True.
	 * 
	 * @param errorOut If true then this method will throw an exception if monitoring was already started
	 * @throws ServiceException Thrown if OpenSearch Configuration is not complete
	 * @throws DataException Thrown on a data error
	 */
	public void startMonitoring(boolean errorOut) throws ServiceException, DataException
	{
		// If monitoring is disabled then don't atempt to start anything
		if (isMonitoringDisabled())
		{
			return;
		}
		// Ensure OpenSearch configuration is complete before proceeding further
		Workspace ws = WorkspaceUtils.getWorkspace("system");
		// The configuration check runs before the lock is taken. When it fails, monitoring stays
		// false, so a later call can try again.
		if (!OpenSearchUtils.isConfigurationComplete(ws))
		{
			// Throw an exception if configuration is not complete
			throw new ServiceException("OpenSearch configuration is not complete!");
		}
		try
		{
			// Wait for the lock so the thread is started only once
			s_lock.lock();

			// This flag is what stops a second start() on the same thread, which the Thread class
			// would reject.
			if (!this.monitoring)
			{
				s_healthThread.start();
				this.monitoring = true;
			}
			else
			{
				// When errorOut is false, a repeated start returns quietly.
				if (errorOut)
				{
					throw new ServiceException("OpenSearch cluster health monitor already started!");
				}
			}
		}
		finally
		{
			s_lock.unlock();
		}
	}

	/**
	 * Helper method to determine if OpenSearch Health Thread is disabled (OpenSearchDisableHealthMonitoring). 
	 * Optional; default value is False.
	 * 
	 * @return True if configuration property was found and its True. False otherwise.
	 */
	public boolean isMonitoringDisabled()
	{
		// The property is read again on every call, so a change to it affects later start calls.
		return SharedObjects.getEnvValueAsBoolean("OpenSearchDisableHealthMonitoring", false);
	}

	/**
	 * Checks the health of OpenSearch server (cluste / nodes) without waiting for the timeout period.
	 */
	public void checkClusterHealthNow()
	{
		// Interrupting the thread while it sleeps ends the wait, and its loop runs the next check
		// straight away. Before monitoring starts, the call does nothing.
		if (this.monitoring && s_healthThread.isAlive())
		{
			s_healthThread.interrupt();
		}
	}

	/**
	 * Adds the cluster health alert to the Content Server
	 * @param alert a prepared OpenSearchHealthAlert
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void addClusterHealthAlert(OpenSearchHealthAlert alert) throws ServiceException, DataException
	{
		try
		{
			s_lock.lock();

			// ReentrantLock lets clearClusterHealthAlerts take the lock again while it is held
			// here. If an alert with the same ID already exists, the method returns, so repeated
			// bad checks do not re-add it. Otherwise all alerts are cleared first, so for example
			// HEALTH_RED replaces CONNECTION_DOWN.
			String alertID = alert.getAlertID();
			// Check if we need to add this alert
			if (AlertUtils.existsAlert(alertID, 1))
			{
				// Alert already exists
				return;
			}
			// We will only have one such alert a time hence clear old before adding the new one
			clearClusterHealthAlerts();
			// Go ahead and add the alert
			AlertUtils.setAlertSimple(alertID, alert.getAlertMessage(), null, 1);
			Report.trace("opensearch", "Added an alert - " + alertID, null);
		}
		finally
		{
			s_lock.unlock();
		}
	}

	/**
	 * Clean up the cluster health alerts that were added
	 */
	public void clearClusterHealthAlerts()
	{
		// Declared outside the loop so the catch block can name the alert whose deletion failed. A
		// failure also skips any deletions not yet attempted.
		OpenSearchHealthAlert alert = null;
		try
		{
			s_lock.lock();
			// Clean all alerts for OpenSearch health monitoring from the system
			for (int index = 0; index < OpenSearchHealthAlert.values().length; index++)
			{
				alert = OpenSearchHealthAlert.values()[index];
				AlertUtils.deleteAlertSimple(alert.getAlertID());
			}
		}
		catch (ServiceException | DataException e)
		{
			// Report the error, this is non-fatal
			Report.error("opensearch", "Error while deleting alert - " + (alert != null ? alert.getAlertID() : ""), e);
		}
		finally
		{
			s_lock.unlock();
		}
	}

	/**
	 * @return version info for this file
	 */
	public static Object idcVersionInfo(Object m)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 171562 $";
	}

}
