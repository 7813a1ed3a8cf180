/*
 * Creates one shared manager on first use, which looks up the CredentialStore service from the JPS
 * context a single time and hands that same store to every caller.
 */
package opensearch.credstore;

import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.CredentialStore;

public class CredentialStoreManager {
	private static CredentialStoreManager sInstance;
	private CredentialStore store;

	private CredentialStoreManager() throws JpsException {
		JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
		JpsContext ctx = ctxFactory.getContext();
		store = (CredentialStore) ctx.getServiceInstance(CredentialStore.class);
	}

	/**
	 * If the constructor throws, sInstance stays null, so the next call tries the JPS lookup
	 * again.
	 */
	public static synchronized CredentialStoreManager getInstance() throws JpsException {
		if (sInstance == null) {
			sInstance = new CredentialStoreManager();
		}
		return sInstance;
	}

	public CredentialStore getStore() {
		return store;
	}
    public static Object idcVersionInfo(Object ignored) {
    return "releaseInfo=dev,releaseRevision=$Rev: 171562 $";
    }
}
