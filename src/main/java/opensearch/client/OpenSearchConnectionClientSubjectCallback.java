/*
 * Rebuilds the OpenSearch connection when its subject is refreshed: it reloads configuration into
 * memory, closes the shared client, reinitializes it and restarts the cluster health monitor, in
 * that order.
 */
package opensearch.client;

import intradoc.common.ExecutionContext;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.server.SubjectCallbackAdapter;

import opensearch.OpenSearchUtils;
import opensearch.health.OpenSearchHealthMonitor;

/**
 * Subject Callback Handler for OpenSearchConnectionClient
 *
 */
public class OpenSearchConnectionClientSubjectCallback extends SubjectCallbackAdapter
{
    /*
     * Reloads the OpenSearch config, reinitializes the connection
     * and restarts the cluster health monitor.
     */
    @Override
    public void refresh( String subject ) throws DataException, ServiceException 
    {
    	// reload the config files
    	OpenSearchUtils.loadOpenSearchConfigToMemory(m_workspace);

    	// reinit the connection itself
    	OpenSearchConnectionClient.close();    	
    	// Runs after close so that the cleared flag forces a rebuild with the reloaded settings; a
    	// false result is ignored here.
    	OpenSearchConnectionClient.init();
    	
		// restart the cluster health monitor too
        try 
        {
			OpenSearchHealthMonitor.getInstance().startMonitoring(false);
		} 
        catch (Exception e) 
        {
			// Monitor start failures never fail the refresh and are logged only in verbose mode.
			if (Report.m_verbose)
			{
				Report.warning("opensearch", "Unable to start OpenSearch cluster health monitor.", e);				
			}
		}
    }

    /**
     * Nothing is added to the binder.
     */
    @Override
    public void loadBinder(String subject, DataBinder binder, ExecutionContext cxt) {}

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 171562 $";
    }
}
