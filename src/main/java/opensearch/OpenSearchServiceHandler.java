/*
 * Service actions behind the OpenSearch admin pages: checks on configuration and migration state,
 * loading and saving connection settings, and editing shard/replica counts and generic index
 * settings. Each action reads form values from m_binder, reads or writes rows through the
 * workspace and OpenSearchUtils.updateConfigTrackerMeta, then puts result flags and message keys
 * back into m_binder for the page. Saving connection settings closes the shared
 * OpenSearchConnectionClient before trying a new one, and notifies the opensearchclient subject so
 * listeners reload. Secrets go to the credential store only when hosted in an app server or
 * outside development.
 */
package opensearch;

import intradoc.common.EnvUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.server.IdcServiceAction;
import intradoc.server.IndexerMonitor;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.ServiceHandler;
import intradoc.server.SubjectManager;
import intradoc.shared.SharedObjects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import opensearch.client.OpenSearchConnectionClient;
import opensearch.credstore.CredentialStoreHelper;
import opensearch.health.OpenSearchHealthMonitor;
import opensearch.indexer.OpenSearchIndexerUtils;

import oracle.security.jps.service.credstore.PasswordCredential;

/**
 * OpenSearch Collection Service Handler
 */
public class OpenSearchServiceHandler extends ServiceHandler
{
    /**
     * Checks if all open search configurations are done.
     */
    @IdcServiceAction
    public void isOpenSearchConfigurationComplete()
        throws DataException, ServiceException
    {
        Workspace ws = m_service.getWorkspace();

        // Throws instead of returning a flag, so a service that lists this action stops before any
        // later action runs while configuration is incomplete.
        if (!OpenSearchUtils.isConfigurationComplete(ws))
        {
            throw new ServiceException(
                LocaleUtils.encodeMessage("csOpenSearchConfigurationNotCompleteError", null, null));
        }
    }


    /**
     * Checks if open search migration is complete.
     */
    @IdcServiceAction
    public void isOpenSearchMigrationComplete()
        throws DataException, ServiceException
    {
        Workspace ws = m_service.getWorkspace();

        // Same gate as the configuration check, but keyed on migration state.
        if (!OpenSearchUtils.isMigrationComplete(ws))
        {
            throw new ServiceException(
                LocaleUtils.encodeMessage("csOpenSearchMigrationnNotCompleteError", null, null));
        }
    }

    /**
     * Load Open Search configuration status from server and persistent store
     *
     * @throws DataException
     * @throws ServiceException
     */
    @IdcServiceAction
    public void loadOpenSearchConfigStatus() throws DataException, ServiceException
    {
        // The response template is fixed whatever the outcome; the steps below only add data for
        // it.
        m_service.getServiceData().m_htmlPage = "OS_CONFIG_STATUS_TEMPLATE";
        DataResultSet osConfigTrackerDRS = new DataResultSet();
        m_binder.addResultSet("ConfigTrackerMeta", osConfigTrackerDRS);
        Workspace ws = m_service.getWorkspace();
        // The stored tracker rows are copied into the result set already registered as
        // ConfigTrackerMeta, so rows added below also reach the page.
        ResultSet rs = ws.createResultSet("QosConfigTrackerMetaData", null);
        osConfigTrackerDRS.copy(rs);
        // The username row and server properties are only added once configuration is complete;
        // otherwise the page sees just the stored rows.
        if (OpenSearchUtils.isConfigurationComplete(ws))
        {
            // Non AppServer local development environment
            if (!EnvUtils.isHostedInAppServer() && SystemUtils.m_isDevelopmentEnvironment)
            {
                // First get username from env config
                String username = SharedObjects.getEnvironmentValue(
                    "OS_CONNECTION_USERNAME");
                // Local development takes the username from the environment instead of the
                // credential store; a missing value simply adds no row.
                if (username != null)
                {
                    Vector row = osConfigTrackerDRS.createEmptyRow();
                    row.setElementAt("OS_CONNECTION_USERNAME",
                        ResultSetUtils.getIndexMustExist(osConfigTrackerDRS, "dName"));
                    row.setElementAt(username,
                        ResultSetUtils.getIndexMustExist(osConfigTrackerDRS, "dValue"));
                    osConfigTrackerDRS.addRow(row);
                }
            }
            else // AppServer or non-development environment
            {
                // First get username and password from credential store
                PasswordCredential userCred =
                    CredentialStoreHelper.readCredentialStore("oracle.wsm.security", "OS_CONN_CRED");

                // Only the credential's user name is exposed on the page; a null credential adds
                // no row.
                if (userCred != null)
                {
                    String username = userCred.getName();
                    String password = new String(userCred.getPassword());

                    Vector row = osConfigTrackerDRS.createEmptyRow();
                    row.setElementAt("OS_CONNECTION_USERNAME",
                        ResultSetUtils.getIndexMustExist(osConfigTrackerDRS, "dName"));
                    row.setElementAt(username,
                        ResultSetUtils.getIndexMustExist(osConfigTrackerDRS, "dValue"));
                    osConfigTrackerDRS.addRow(row);
                }
            }

            // The no-argument init reconnects from stored settings; on failure the page gets the
            // failure flag and message key instead of server properties.
            if (OpenSearchConnectionClient.init())
            {
                OpenSearchUtils.getOpenSearchServerProperties(m_binder);
            }
            else
            {
                m_binder.putLocal("osConfigUpdateSuccess", "0");
                m_binder.putLocal("osConfigUpdateResultMsg", "wwOSConnectionFailMsg");
            }
        }
    }

    /**
     * Save the open search configurations from form and initialize open search index settings &
     * configure the open search index settings.
     */
    @IdcServiceAction
    public void saveOpenSearchConfigStatus() throws DataException, ServiceException
    {
        int totalItemsCount;
        Workspace ws = m_service.getWorkspace();
        // The failure flag and message are set first, so every early exit, including a failed
        // connection trial, leaves them in place; they change to success only at the end.
        m_binder.putLocal("osConfigUpdateSuccess", "0");
        m_binder.putLocal("osConfigUpdateResultMsg", "wwOSConfigUpdateFailMsg");

        //First Validate all the input connection credentials
        String connectionStrings = m_binder.getLocal("OS_CONNECTION_STRINGS");
        // A missing or empty connection string rejects the whole save through the final else
        // branch.
        if (connectionStrings != null && !connectionStrings.isEmpty())
        {
            boolean updateSuccess = false;
            String authType = m_binder.getLocal("OS_AUTH_TYPE");
            String certType = m_binder.getLocal("OS_CERT_TYPE");
            // These start empty so a PUBLIC certificate or NONE auth passes empty strings, not
            // null, to the connection trial.
            String certPath = "";
            String certKeyPath = "";
            String certKeyPassword = "";
            String connUser = "";
            String connPassword = "";

            //Validate certification creds
            if (certType == null || certType.trim().length() == 0)
            {
                certType = OpenSearchUtils.OS_CERT_TYPE_ROOT;
            }

            // Matching is case-insensitive, e.g. node selects NODE. ROOT and NODE read their own
            // path, key path and key password fields and require a non-blank path; PUBLIC leaves
            // all three empty.
            switch (certType.toUpperCase())
            {
                case "ROOT":
                    certPath = m_binder.getLocal("OS_ROOT_CERT_PATH");
                    if (certPath == null || certPath.trim().isEmpty())
                    {
                        throw new ServiceException(
                            LocaleUtils.encodeMessage("csOSCertificatePathMissing", null, null));
                    }
                    certKeyPath = m_binder.getLocal("OS_ROOT_CERT_KEY_PATH");
                    certKeyPassword = m_binder.getLocal("OS_ROOT_CERT_KEY_PASSWORD");
                    break;
                case "NODE":
                    certPath = m_binder.getLocal("OS_NODE_CERT_PATH");
                    if (certPath == null || certPath.trim().isEmpty())
                    {
                        throw new ServiceException(
                            LocaleUtils.encodeMessage("csOSCertificatePathMissing", null, null));
                    }
                    certKeyPath = m_binder.getLocal("OS_NODE_CERT_KEY_PATH");
                    certKeyPassword = m_binder.getLocal("OS_NODE_CERT_KEY_PASSWORD");
                    break;
                case "PUBLIC":
                    break;
                default:
                    throw new ServiceException(
                        LocaleUtils.encodeMessage(
                            "csOSCertificateTypeInvalid", null, certType));
            }

            //Validate the basic auth user creds
            if (authType == null || authType.trim().length() == 0)
            {
                authType = "BASIC";
            }

            // BASIC requires both user name and password to be non-blank; NONE leaves both empty,
            // so none are passed or saved.
            switch (authType.toUpperCase())
            {
                case "BASIC":
                    connUser = m_binder.getLocal("OS_CONNECTION_USERNAME");
                    connPassword = m_binder.getLocal("OS_CONNECTION_PASSWORD");
                    if ((connUser == null || connUser.trim().isEmpty())
                        || (connPassword == null || connPassword.trim().isEmpty()))
                    {
                        throw new ServiceException(
                            LocaleUtils.encodeMessage("csOSUserCredentialsError", null, null));
                    }
                    break;
                case "NONE":
                    break;
                default:
                    throw new ServiceException(
                        LocaleUtils.encodeMessage(
                            "csOSAuthTypeInvalid", null, authType));
            }

            // Close previous connection
            OpenSearchConnectionClient.close();

            //Pass this validation for new connection
            if (OpenSearchConnectionClient.init(connectionStrings, connUser, connPassword,
                certType, certPath, certKeyPath, certKeyPassword))
            {
                // Settings are stored only when the trial connection succeeds, and the auth type
                // is written last, after any credentials.
                updateSuccess = true;
                OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_CONNECTION_STRINGS",
                    connectionStrings);
                OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_CERT_TYPE", certType);

                // update the other certificate fields
                if (certPath != null && !certPath.trim().isEmpty())
                {
                    OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_CERT_PATH", certPath);
                }
                if (certKeyPath != null && !certKeyPath.trim().isEmpty())
                {
                    OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_CERT_KEY_PATH", certKeyPath);
                }

                // AppServer or non-development environment
                if (EnvUtils.isHostedInAppServer() || !SystemUtils.m_isDevelopmentEnvironment)
                {
                    if (certKeyPassword != null && !certKeyPassword.trim().isEmpty())
                    {
                        CredentialStoreHelper.saveCredential("oracle.wsm.security", "OS_CERT_CRED",
                            "OS_CERT_KEY", certKeyPassword);
                    }
                    else
                    {
                        CredentialStoreHelper.deleteCredential("oracle.wsm.security", "OS_CERT_CRED");
                    }

                    //Save username and password in credential store using jps
                    if ((connUser != null && !connUser.trim().isEmpty()) && (connPassword != null
                        && !connPassword.trim().isEmpty()))
                    {
                        CredentialStoreHelper.saveCredential("oracle.wsm.security", "OS_CONN_CRED",
                            connUser, connPassword);
                    }
                }

                OpenSearchUtils.updateConfigTrackerMeta(ws, "OS_AUTH_TYPE", authType);
            }

            if (updateSuccess)
            {
                // Checked after the new values are stored: if configuration was already complete,
                // only listeners are notified; otherwise the first-time setup path runs.
                if (OpenSearchUtils.isConfigurationComplete(ws))
                {
                    SubjectManager.notifyChanged("opensearchclient");
                }
                else // This is only executed at initial OpenSearch config
                {
                    OpenSearchUtils.setupAndInitializeOpenSearch(ws);
                    SubjectManager.notifyChanged("opensearchclient");
                    // Worked case: a count of 42 with a changed indexer starts a full rebuild with
                    // esFullRebuild=1 and fastRebuild=0, while a negative count or one of 100 or
                    // more does not.
                    totalItemsCount = OpenSearchUtils.getMin100ItemsCheckCount(ws);
                    if (SearchIndexerUtils.hasIndexerChanged(
                        OpenSearchUtils.os_searchIndexerEngineName)
                        && totalItemsCount >= 0 && totalItemsCount < 100)
                    {
                        //Fresh deployment of opensearch, automatically kick off the full rebuild
                        Map defaultArgs = new HashMap();
                        defaultArgs.put("esFullRebuild", "1");
                        defaultArgs.put("fastRebuild", "0");
                        IndexerMonitor.adjustIndexing("rebuild", 4, defaultArgs, true);

                    }
                    else if ((!SearchIndexerUtils.hasIndexerChanged(
                        OpenSearchUtils.os_searchIndexerEngineName)))
                    {
                        // Already Migration Happened
                        if (OpenSearchUtils.isComponentConfigVersionUpgradeRequired())
                        {
                            OpenSearchUtils.setupFullCollectionRebuildAlert();
                        }
                        else if (OpenSearchUtils.isComponentConfigUpgradeOpenSearchReindexRequired())
                        {
                            OpenSearchUtils.setupOpenSearchReindexAlert();
                        }
                    }
                }

                m_binder.putLocal("osConfigUpdateSuccess", "1");
                m_binder.putLocal("osConfigUpdateResultMsg", "wwOSConfigUpdatePassMsg");

                // A failure to start the monitor is only logged; the save has already been
                // reported as successful.
                try
                {
                    OpenSearchHealthMonitor.getInstance().startMonitoring(false);
                }
                catch (Exception e)
                {
                    Report.error("opensearch", "Unable to start OpenSearch cluster health monitor.", e);
                }
            }
        }
        else
        {
            throw new ServiceException(
                LocaleUtils.encodeMessage("csOSHostDetailsError", null, null));
        }
    }

    /**
     * Load the Open Search indices with their settings to configure.
     *
     * @throws DataException
     * @throws ServiceException
     */
    @IdcServiceAction
    public void loadOpenSearchIndicesToConfigure() throws ServiceException, DataException
    {
        if (Report.m_verbose)
        {
            Report
                .trace("opensearch", "Loading all the indices with their settings from OSIndexSettings.", null);
        }

        // Every stored index setting is copied into a detached result set for the page to edit.
        ResultSet rs = m_workspace.createResultSet("QallOSIndexSettings", null);
        DataResultSet indicesdrs = new DataResultSet();
        indicesdrs.copy(rs);
        m_binder.addResultSet("OSConfigIndexes", indicesdrs);

        // The not-up-to-date flag is only set when settings are stale, and its message key depends
        // on whether migration has finished.
        if (!OpenSearchUtils.isIndexSettingsUptodate(m_workspace))
        {
            m_binder.putLocal("osIndexSettingsUptoDate", "0");
            if (OpenSearchUtils.isMigrationComplete(m_workspace))
            {
                m_binder.putLocal("osIndexSettingsUptoDateMsg",
                    "wwOSIndicesNotUptodateMigrationCompleteMsg");
            }
            else
            {
                m_binder.putLocal("osIndexSettingsUptoDateMsg",
                    "wwOSIndicesNotUptodateMigrationNotCompleteMsg");
            }
        }

        // The page title and confirm message also vary by migration state, independent of the
        // staleness check above.
        if (OpenSearchUtils.isMigrationComplete(m_workspace))
        {
            m_binder.putLocal("osIndexSettingsPageTitleDesc",
                "wwOSConfigIndexSettingsMigrationCompletePageTitleDesc");
            m_binder.putLocal("osIndexSettingsUpdateAlertMsg",
                "wwOSUpdateIndexSettingsMigrationCompleteConfirmMsg");
        }
        else
        {
            m_binder.putLocal("osIndexSettingsPageTitleDesc",
                "wwOSConfigIndexSettingsMigrationNotCompletePageTitleDesc");
            m_binder.putLocal("osIndexSettingsUpdateAlertMsg",
                "wwOSUpdateIndexSettingsMigrationNotCompleteConfirmMsg");
        }
    }

    /**
     * Update the indices and adds/saves in table.
     *
     * @throws ServiceException
     * @throws DataException
     */
    @IdcServiceAction
    public void updateOpenSearchIndexSettings() throws ServiceException, DataException
    {
        ResultSet rs = m_workspace.createResultSet("QallOSIndexSettings", null);
        DataResultSet indicesdrs = new DataResultSet();
        indicesdrs.copy(rs);
        // For each stored index, the form fields are named after it; e.g. index X reads
        // XShardCount and XReplicaCount, and an absent field keeps the stored value.
        for (indicesdrs.first(); indicesdrs.isRowPresent(); indicesdrs.next())
        {
            String index = ResultSetUtils.getValue(indicesdrs, "dIndexName");
            String shardCountInput = m_binder.getLocal(index + "ShardCount");
            String replicaCountInput = m_binder.getLocal(index + "ReplicaCount");
            if (Report.m_verbose)
            {
                Report.trace("opensearch", "New Settings Input for Index " + index +
                    " shards ->" + shardCountInput + " replicas -> " + replicaCountInput, null);
            }
            if (shardCountInput == null)
            {
                shardCountInput = ResultSetUtils.getValue(indicesdrs, "dShardCount");
            }
            if (replicaCountInput == null)
            {
                replicaCountInput = ResultSetUtils.getValue(indicesdrs, "dReplicaCount");
            }
            // Non-numeric input is rejected here, with the index name placed in the message.
            if (!NumberUtils.isInteger(shardCountInput))
            {
                throw new DataException(
                    LocaleUtils.encodeMessage("csOpenSearchIndexShardError", null, index));
            }
            if (!NumberUtils.isInteger(replicaCountInput))
            {
                throw new DataException(
                    LocaleUtils.encodeMessage("csOpenSearchIndexReplicaError", null, index));
            }
            int shards = NumberUtils.parseInteger(shardCountInput, 5);
            // Accepted ranges are 1 to 300 shards and 1 to 2 replicas; e.g. 0 shards or 3 replicas
            // fails the whole request.
            if (shards < 1 || shards > 300)
            {
                throw new DataException(
                    LocaleUtils.encodeMessage("csOpenSearchIndexShardError", null, index));
            }
            int replicas = NumberUtils.parseInteger(replicaCountInput, 1);
            if (replicas < 1 || replicas > 2)
            {
                throw new DataException(
                    LocaleUtils.encodeMessage("csOpenSearchIndexReplicaError", null, index));
            }
            if (Report.m_verbose)
            {
                Report.trace("opensearch", "Updating Settings for Index " + index +
                    " shards ->" + shardCountInput + " replicas -> " + replicaCountInput, null);
            }
            // Updates are batched per index and executed together after the loop, so an error on
            // any index means the batch is never run.
            Properties props = new Properties();
            props.put("dShardCount", shards + "");
            props.put("dReplicaCount", replicas + "");
            props.put("dIndexName", index);
            PropParameters params = new PropParameters(props);
            m_workspace.addBatch("UosIndexSettings", params);
        }
        m_workspace.executeBatch();
        Report.trace("opensearch", "OpenSearch Index shard and/or replica settings are updated.", null);

        // Reached only after executeBatch, so the tracker value is reset only when every row
        // passed validation.
        OpenSearchUtils.updateConfigTrackerMeta(m_workspace, "OS_INDEX_SETTINGS_UPTODATE", "0");
    }


    /**
     * Load all opensearch index settings.
     *
     * @throws ServiceException
     * @throws DataException
     */
    @IdcServiceAction
    public void loadAllOpenSearchIndexSettings() throws ServiceException, DataException
    {

        // The separator followed by a wildcard targets every index of the active collection.
        String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);
        Report
            .trace("opensearch", "Retrieving index settings for collection " + activeIndex + " from OpenSearch server.", null);
        OpenSearchIndexerUtils.getAllIndexSettings(m_binder,
            activeIndex + OpenSearchUtils.os_indexColIdSeparator + "*");
    }

    /**
     * Get all opensearch index settings that can be configurable.
     *
     * @throws ServiceException
     * @throws DataException
     */
    @IdcServiceAction
    public void loadOpenSearchGenericIndexSettings() throws ServiceException, DataException
    {
        DataResultSet drset = SharedObjects.getTable("OpenSearch_Generic_Index_Settings");
        Map<String, String> props = new HashMap<String, String>();
        drset.first();
        while (drset.isRowPresent())
        {
            // Each row's settingConfig names an environment key, and its current value becomes
            // that row's settingValue column.
            String setting = ResultSetUtils.getValue(drset, "settingConfig");
            String value = SharedObjects.getEnvironmentValue(setting);
            props.put(setting, value);
            drset.next();
        }

        ResultSetUtils
            .addColumnWithMappedValues(drset, "", "settingConfig", "settingValue", props);
        m_binder.addResultSet("GenericIndexSettings", drset);
    }

    /**
     * Validate the selected generic index settings and apply them.
     *
     * @throws ServiceException
     * @throws DataException
     */
    @IdcServiceAction
    public void updateOpenSearchGenericIndexSettings() throws ServiceException, DataException
    {
        Map<String, String> updateSettingsMap = new HashMap<String, String>();
        DataResultSet drset = SharedObjects.getTable("OpenSearch_Generic_Index_Settings");
        drset.first();
        while (drset.isRowPresent())
        {
            int min, max;
            String setting = ResultSetUtils.getValue(drset, "settingConfig");
            // Form fields use the setting name with _value and _selected suffixes; a blank value
            // skips the row without validation, even if it is selected.
            String configuredValue = m_binder.getActiveAllowMissing(setting + "_value");
            String defaultValue = ResultSetUtils.getValue(drset, "settingDefaultValue");
            Boolean isSelected = DataBinderUtils.getBoolean(m_binder, setting + "_selected", false);
            if (configuredValue == null || configuredValue.trim().isEmpty())
            {
                drset.next();
                continue;
            }
            String type = ResultSetUtils.getValue(drset, "settingType");
            // Only number or int settings are range-checked. Min and max fall back to the parsed
            // default when their columns do not parse, e.g. a default of 10 with no max makes 10
            // the upper bound.
            if ("number".equalsIgnoreCase(type) || "int".equalsIgnoreCase(type))
            {
                int defaultVal = NumberUtils.parseInteger(defaultValue, 0);
                min = NumberUtils.parseInteger(
                    ResultSetUtils.getValue(drset, "settingMinValue"), defaultVal);
                max = NumberUtils.parseInteger(
                    ResultSetUtils.getValue(drset, "settingMaxValue"), defaultVal);

                // The error message carries the rejected value and the allowed bounds.
                if (!NumberUtils.isInteger(configuredValue))
                {
                    throw new DataException(
                        LocaleUtils.encodeMessage("csOpenSearchGenericSettingsNumberError", null,
                            configuredValue, min, max));
                }
                int val = NumberUtils.parseInteger(configuredValue, defaultVal);
                if (val < min || val > max)
                {
                    throw new DataException(
                        LocaleUtils.encodeMessage("csOpenSearchGenericSettingsNumberError",
                            null, configuredValue, min, max));
                }
            }
            // Unselected rows are still validated, so a bad value anywhere fails the request even
            // if that row is not applied.
            if (isSelected)
            {
                updateSettingsMap.put(setting, configuredValue);
            }
            drset.next();
        }

        // Stored values are written first. The live indices are updated only when a connection can
        // be made and the active index is one of os_collectionIDs; otherwise no success flag is
        // set.
        if (updateSettingsMap.size() > 0)
        {

            for (Map.Entry<String, String> entry : updateSettingsMap.entrySet())
            {
                if (Report.m_verbose)
                {
                    Report.trace("opensearch", "Updating config " + entry.getKey() + " to " + entry.getValue(), 
                        null);
                }
                OpenSearchUtils.updateConfigTrackerMeta(m_workspace, entry.getKey(), entry.getValue());
            }

            if (OpenSearchConnectionClient.init())
            {
                String activeIndex = CollectionHandlerUtils.getActiveIndex(false, null);
                if (Arrays.asList(OpenSearchUtils.os_collectionIDs).contains(activeIndex))
                {
                    String index = activeIndex + OpenSearchUtils.os_indexColIdSeparator + "*";
                    OpenSearchIndexerUtils.updateIndexSettings(index, updateSettingsMap);
                    m_binder.putLocal("GenericIndexSettingsUpdateMsg", 
                        "wwOSGenericIndexSettingsUpdateSuccessMsg");
                    m_binder.putLocal("IsGenericIndexSettingsUpdateSuccessful", "1");
                }
            }
            // Configuration is reloaded into memory and listeners are notified whether or not the
            // live update ran.
            OpenSearchUtils.loadOpenSearchConfigToMemory(m_workspace);
            SubjectManager.notifyChanged("opensearchclient");
        }
        else
        {
            // Reached when no non-blank value was selected, so nothing is stored or sent.
            m_binder.putLocal("GenericIndexSettingsUpdateMsg", 
                "wwOSGenericIndexSettingsNotSelectedToUpdateMsg");
        }

    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=" +
            "$Rev: 174926 $";
    }
}
