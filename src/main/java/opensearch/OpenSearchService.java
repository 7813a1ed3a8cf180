/*
 * Service class for the OpenSearch collection services. It registers the handlers configured under
 * the OpenSearchService name. It also refuses every request before any action runs unless
 * OpenSearch is the active search engine.
 */
package opensearch;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.server.Service;

/**
 * OpenSearch Collection Service
 */
public class OpenSearchService extends Service
{
    /**
     * Create handlers for service
     *
     * @throws ServiceException
     * @throws DataException
     */
    @Override
    public void createHandlersForService() throws ServiceException, DataException
    {
        super.createHandlersForService();
        // Adds the handlers mapped to this service name on top of the ones the base class creates.
        createHandlers("OpenSearchService");
    }

    /**
     * Executing pre actions for the service
     */
    @Override
    public void preActions() throws ServiceException
    {
        // This check comes before super.preActions, so no standard pre-action runs when another
        // engine is configured.
        if (!OpenSearchUtils.isSearchEngineOpenSearch())
        {
            throw new ServiceException(LocaleUtils
                .encodeMessage("!csSearchIndexerNotOpenSearch", null, null));
        }
        super.preActions();
    }

    /**
     * Returns the release and revision information of this class.
     *
     * @param arg
     * @return String
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev" +
            ",releaseRevision=" +
            "$Rev: 171203 $";
    }
}
