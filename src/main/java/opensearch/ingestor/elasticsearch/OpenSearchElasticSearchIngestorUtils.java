/*
 * Helpers for the ElasticSearch migration that resolve the remote server URL, check that the URL
 * and credentials are present, and save or delete those credentials in a credential store. The
 * credential store is used only when the code is hosted in an app server or runs outside a
 * development environment. Two further helpers update a tracker row's status or item counts, each
 * through its own new binder.
 */
package opensearch.ingestor.elasticsearch;

import intradoc.common.EnvUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;

import opensearch.credstore.CredentialStoreHelper;

public class OpenSearchElasticSearchIngestorUtils {
	public static final String OS_ES_REMOTE_SERVER_URL = "OS_ES_REMOTE_SERVER_URL";
	public static final String OS_ES_REMOTE_SERVER_USERNAME = "OS_ES_REMOTE_SERVER_USERNAME";
	public static final String OS_ES_REMOTE_SERVER_PASSWORD = "OS_ES_REMOTE_SERVER_PASSWORD";
	/**
	 * Alias under which the username and password pair is saved and later deleted.
	 */
	public static final String OS_ES_REMOTE_CRED_KEY = "OS_ES_REMOTE_CRED";

	/**
	 * Prefers the binder's URL and reads the tracker row only when that URL is null or empty; a
	 * non-empty value found there is written back to the binder for later steps. The result is
	 * never null, since a missing host becomes an empty string.
	 */
	public static String getRemoteElasticSearchServer(DataBinder binder, Workspace ws) throws DataException {
		String host = binder.getLocal(OS_ES_REMOTE_SERVER_URL);
		if (host == null || host.isEmpty()) {
			ResultSet runRS = ws.createResultSet("QosMigrationTrackerRunMeta", binder);
			runRS.first();
			host = runRS.getStringValueByName("dMigrationRemoteServerHost");
			if (host != null && !host.isEmpty()) {
				binder.putLocal(OS_ES_REMOTE_SERVER_URL, host);
			}
		}
		if (host == null) {
			host = "";
		}
		return host;
	}

	public static void saveRemoteElasticSearchServerConnCredentials(DataBinder binder) throws ServiceException, DataException {
		// A standalone development instance skips saving, and removal below uses the same test, so
		// the two stay consistent.
		if (EnvUtils.isHostedInAppServer() || !SystemUtils.m_isDevelopmentEnvironment) {
			String username = binder.getLocal(OS_ES_REMOTE_SERVER_USERNAME);
			String password = binder.getLocal(OS_ES_REMOTE_SERVER_PASSWORD);

			CredentialStoreHelper.saveCredential("oracle.wsm.security", OS_ES_REMOTE_CRED_KEY, username, password);
		}
	}

	public static void removeRemoteElasticSearchServerConnCredentials() {
		if (EnvUtils.isHostedInAppServer() || !SystemUtils.m_isDevelopmentEnvironment) {
			try {
				CredentialStoreHelper.deleteCredential("oracle.wsm.security", OS_ES_REMOTE_CRED_KEY);
			} catch (Exception ex) {
				// Failures are only logged, so callers continue even if the entry remains.
				Report.error("opensearch", "Error while deleting Remote ElasticSearch server credentials from CSF", ex);
			}
		}
	}

	public static void checkForRemoteServerDetailsAvailability(DataBinder binder) throws DataException {
		String remoteHost = binder.getLocal(OS_ES_REMOTE_SERVER_URL);
		String username = binder.getLocal(OS_ES_REMOTE_SERVER_USERNAME);
		String password = binder.getLocal(OS_ES_REMOTE_SERVER_PASSWORD);
		// Whitespace-only values count as missing because each is trimmed before the empty test;
		// the failure is a DataException, not a ServiceException.
		if (remoteHost == null || remoteHost.trim().isEmpty() || username == null || username.trim().isEmpty()
				|| password == null || password.trim().isEmpty()) {
			throw new DataException(LocaleUtils.encodeMessage("csOpenSearchElasticSearchRemoteReindexDetailsMissing", null, null));
		}
	}

	/**
	 * Updates the status of the migration run in the migration tracker table.
	 *
	 * @param ws     Workspace
	 * @param user   User name
	 * @param status Migration status
	 * @param runStr Migration run ID
	 * @throws DataException
	 */
	public static synchronized void updateMigrationStatus(Workspace ws, String user, String status, String runStr)
			throws DataException {
		// A fresh binder means only these three values reach the update and the caller's binder is
		// left unchanged; both update methods are synchronized on the class, so they run one at a
		// time.
		DataBinder migrationStatusBinder = new DataBinder();
		migrationStatusBinder.putLocal("dMigrationUser", user);
		migrationStatusBinder.putLocal("dMigrationStatus", status);
		migrationStatusBinder.putLocal("dMigrationRun", runStr);
		ws.execute("UosMigrationTrackerStatus", migrationStatusBinder);
	}

	/**
	 * Updates the processed and failed item counts of the migration run in the
	 * migration tracker table.
	 *
	 * @param ws               Workspace
	 * @param processedItemCnt Processed item count
	 * @param errorItemCnt     Failed item count
	 * @param runStr           Migration run ID
	 * @throws DataException
	 */
	public static synchronized void updateMigrationItemsCount(Workspace ws, int processedItemCnt, int errorItemCnt,
			String runStr) throws DataException {
		DataBinder migrationStatusBinder = new DataBinder();
		// Counts are stored as decimal strings; for example, 120 becomes "120".
		migrationStatusBinder.putLocal("dProcessedItemsCount", "" + processedItemCnt);
		migrationStatusBinder.putLocal("dFailedItemsCount", "" + errorItemCnt);
		migrationStatusBinder.putLocal("dMigrationRun", runStr);
		ws.execute("UosMigrationTrackerItemsCount", migrationStatusBinder);
	}
	
	public static Object idcVersionInfo(Object obj) {
		return "releaseInfo=dev,releaseRevision=$Rev: 171581 $";
	}

}
