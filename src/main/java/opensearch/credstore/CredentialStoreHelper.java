/*
 * Reads, saves and deletes password credentials in the JPS credential store, addressing each entry
 * by map name and key and always getting the store from the CredentialStoreManager singleton.
 * Reads run as a privileged action and return null on any failure. Saves and deletes write a trace
 * on the "opensearch" channel and wrap any failure in ServiceException.
 */
package opensearch.credstore;

import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataException;

import java.security.AccessController;
import java.security.PrivilegedAction;

import oracle.security.jps.service.credstore.CredentialFactory;
import oracle.security.jps.service.credstore.CredentialStore;
import oracle.security.jps.service.credstore.PasswordCredential;

public class CredentialStoreHelper {
	
	/**
	 * This method is responsible for reading credentials.
	 * @param mapName
	 * @param key
	 * @return cred the stored credential, or null if it could not be read
	 */
	public static PasswordCredential readCredentialStore(final String mapName, final String key) {
		// Runs the lookup under AccessController.doPrivileged, so the store is accessed with this
		// class's own permissions rather than those of every caller on the stack.
		return AccessController.doPrivileged(new PrivilegedAction<PasswordCredential>() {
			@Override
			public PasswordCredential run() {
				PasswordCredential cred = null;
				try {
					CredentialStore credStore = CredentialStoreManager.getInstance().getStore();
					cred = (PasswordCredential) credStore.getCredential(mapName, key);
				} catch (Exception ex) {
					// Any failure, such as an entry at that key that is not a PasswordCredential,
					// is printed and leaves cred null, so callers must handle a null result.
					ex.printStackTrace();
				}
				return cred;
			}
		});
	}
	
	/**
	 * This method is responsible for saving or update credentials.
	 * 
	 * @param mapName
	 * @param key
	 * @param name
	 * @param password
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void saveCredential(final String mapName, final String key, final String name, final String password)
			throws ServiceException, DataException {
		try {
			CredentialStore credStore = CredentialStoreManager.getInstance().getStore();
			PasswordCredential pc = (PasswordCredential) credStore.getCredential(mapName, key);
			// A null password throws NullPointerException here, before the existing entry is
			// touched, and the catch turns it into a ServiceException.
			PasswordCredential newPc = CredentialFactory.newPasswordCredential(name, password.toCharArray());
			// Deleting an existing entry first means a second save with the same key ends with
			// only the new credential stored.
			if (credStore.containsCredential(mapName, key)) {
				Report.trace("opensearch", "Credential already present. Deleting : " + key, null);
				credStore.deleteCredential(mapName, key);
			}
			try {
				credStore.setCredential(mapName, key, newPc);
			} catch (Exception ex) {
				// The old credential is put back so that a failed store does not leave the key empty.
				if (pc != null)
					credStore.setCredential(mapName, key, pc);
				throw ex;
			}
			Report.trace("opensearch", "Saved Credential : " + key, null);

		} catch (Exception ex) {
			Report.trace("opensearch", "Error while saving/updating credentials : " + key, null);
			throw new ServiceException(ex);
		}
	}

	/**
	 * This method is responsible for deleting credentials.
	 * 
	 * @param mapName
	 * @param key
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void deleteCredential(final String mapName, final String key) throws ServiceException, DataException {

		try {
			CredentialStore credStore = CredentialStoreManager.getInstance().getStore();
			PasswordCredential pc = (PasswordCredential) credStore.getCredential(mapName, key);
			// A key that is not present is skipped without error.
			if (credStore.containsCredential(mapName, key)) {
				Report.trace("opensearch", "Deleting Credential : " + key, null);
				credStore.deleteCredential(mapName, key);
			}
		} catch (Exception ex) {
			Report.trace("opensearch", "Error while deleting credentials : " + key, null);
			throw new ServiceException(ex);
		}
	}
    /**
     * Always returns a fixed release-info string and ignores its argument.
     */
    public static Object idcVersionInfo(Object ignored) {
    return "releaseInfo=dev,releaseRevision=$Rev: 171562 $";
    }
}
