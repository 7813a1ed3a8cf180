/*
 * Builds and holds one process-wide JAX-RS client to an OpenSearch cluster and sends requests
 * through it. The no-argument init gathers connection strings, certificate settings and
 * credentials from environment values or the credential store. It passes them to
 * initSecureOpenSearchRestClient, which parses hosts, builds an SSL context from a PEM certificate
 * and an optional private key, configures the client and probes the first host with a GET on "/".
 * The static client, host and initialized fields are shared by every caller. performRequest calls
 * init first, so the first request triggers setup, and close clears the flag so that the next init
 * rebuilds the client.
 */
package opensearch.client;

import intradoc.common.EnvUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import opensearch.OpenSearchUtils;
import opensearch.credstore.CredentialStoreHelper;

import oracle.security.jps.service.credstore.PasswordCredential;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Manages connection to OpenSearch server
 */
public class OpenSearchConnectionClient 
{
    /**
     * Shared by every request; it is replaced on each rebuild.
     */
    public static Client client;
    /**
     * First parsed node from the connection strings; every request and every connection probe go
     * to this host only.
     */
    public static HttpHost host;
    /**
     * True only after a successful probe; close resets it, which is what makes the next init
     * rebuild the client.
     */
    public static boolean initialized = false;

    // ************************************************************************
    // Public Methods
    // ************************************************************************

    /**
     * Initializes connection to OpenSearch server. In a development environment outside the app server the
     * credentials come from environment values, otherwise from the credential store.
     */
    public static synchronized boolean init() 
    {
        // Skips all lookups once initialized, so later calls cost nothing and do not re-probe the
        // server.
        if (!initialized)
        {
            String connStrings = SharedObjects.getEnvironmentValue("OS_CONNECTION_STRINGS");
            String certType = SharedObjects.getEnvironmentValue("OS_CERT_TYPE");
            String certPath = SharedObjects.getEnvironmentValue("OS_CERT_PATH");
            String certKeyPath = SharedObjects.getEnvironmentValue("OS_CERT_KEY_PATH");

    		// Defaults to empty so that a missing certificate-password credential leads
    		// loadKeyStore down the unencrypted-key path.
    		String certKeyPassword = "";
    		String username = null;
    		String password = null;

    		// if not running in server and is a development environment then use the env values instead of credential store
    		if (!EnvUtils.isHostedInAppServer() && SystemUtils.m_isDevelopmentEnvironment)
    		{
    			username = SharedObjects.getEnvironmentValue("OS_CONNECTION_USERNAME");
    			password = SharedObjects.getEnvironmentValue("OS_CONNECTION_PASSWORD");
    			certKeyPassword = SharedObjects.getEnvironmentValue("OS_CERT_KEY_PASSWORD");
    		}
    		else
    		{
    			// read creds from credential store
    			PasswordCredential userCred = CredentialStoreHelper.readCredentialStore("oracle.wsm.security", "OS_CONN_CRED");
    			// A missing credential leaves username null, which later means no basic-auth
    			// feature is registered.
    			if (userCred != null)
    			{
    				username = userCred.getName();
    	        	password = new String(userCred.getPassword());
    			}

    			// read cert pwd from credential store
    			PasswordCredential certKeyPassCred = CredentialStoreHelper.readCredentialStore("oracle.wsm.security", "OS_CERT_CRED");
    			if (certKeyPassCred != null)
    			{
    		    	certKeyPassword = new String(certKeyPassCred.getPassword());
    			}
    		}
            
            // No retry happens here; because initialized stays false, the next call to init or
            // performRequest tries the whole setup again.
            if (!initSecureOpenSearchRestClient(connStrings, username, password, certType, certPath, certKeyPath, certKeyPassword))
            	return false;
        }
        return true;
    }

    /**
     * Initializes connection to OpenSearch server using the provided parameters.
	 */
    public static synchronized boolean init(String connStrings, String username, String password, String certType, String certPath, String certKeyPath, String certKeyPassword) 
    {
        // Unlike the no-argument init, an already initialized client is still probed, so this can
        // return false when the server is unreachable even though the flag stays true.
        if (!initialized)
            if (!initSecureOpenSearchRestClient(connStrings, username, password, certType, certPath, certKeyPath, certKeyPassword))
            	return false;
        // even if already initialized check if we can still connect 
        try
        {
            return isOpenSearchConnectionActive();
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Close the connection to the OpenSearch cluster.
     */
    public static synchronized void close() 
    {
        // Only the flag is cleared; the closed client object stays referenced until a rebuild
        // replaces it.
        if (initialized && client != null) 
        {
        	client.close();
            initialized = false;
        }
    }

    // ************************************************************************
    // Private Methods
    // ************************************************************************

    /**
     * Initializes connection to OpenSearch server. 
     */
    private static boolean initSecureOpenSearchRestClient(String connStrings, String username, String password, String certType, String certPath, String certKeyPath, String certKeyPassword) 
    {
        // Cleared first so that any failure below leaves the client marked uninitialized.
        initialized = false;
        
        Report.trace("opensearch", "ConnStrings -> " + connStrings + "; username -> " + username + 
				"; certPath -> " + certPath + "; certKeyPath -> " + certKeyPath, null);

        // With null or empty connection strings nothing is attempted and false is returned;
        // otherwise the Netty allocator property is set JVM-wide before any client is built.
        if (connStrings != null && !connStrings.isEmpty()) 
        {
            // Set unpooled type buffer allocator for netty
            System.setProperty("io.netty.allocator.type", "unpooled");

            // Connect to the OpenSearch cluster and ensure it is available
            boolean isSecureOpenSearch = SharedObjects.getEnvValueAsBoolean("OpenSearchSecured", true);
            // app server can only go with secure configs
            if(EnvUtils.isHostedInAppServer())
            {
                // Inside the app server the certificate branch is always taken, whatever
                // OpenSearchSecured says.
                isSecureOpenSearch = true;
            }

            try
            {
            	// get the host(s) from conn strings property
            	HttpHost[] hosts = getOpenSearchServerNodeHosts(connStrings);
            	// An empty host array is rejected here; a malformed port instead throws
            	// NumberFormatException, which the outer catch logs.
            	if (hosts == null || hosts.length < 1)
            	{
    				String msg = LocaleUtils.encodeMessage("csOSInvalidHostDetails", null);
    				throw new DataException(msg);
            	}
				// Only the first node is used; for example "a:9200,b:9200" sends everything to a.
				host = hosts[0];

					// Stays null when no username is set, so requests then go out without an
					// Authorization header.
					HttpAuthenticationFeature authFeature = null;
                	// UserName/Password auth
    				if (username != null && !username.trim().isEmpty())
                	{
               			authFeature = HttpAuthenticationFeature.basicBuilder().credentials(username, password).build();
                	}

					// Keystore/Truststore
						try 
						{
							// A non-PEM file or an unreadable certificate or key throws
							// DataException; the catch below logs it without the exception and
							// leaves the shared client as it was. Without a certificate path (PUBLIC,
							// or plain http) the default trust material is used.
							boolean hasCertPath = isSecureOpenSearch && certPath != null && !certPath.trim().isEmpty();
							KeyStore keystore = hasCertPath ? loadPemKeyStore(certType, certPath, certKeyPath, certKeyPassword) : null;
							
						    // The keystore serves as trust material; the null strategy adds no
						    // extra acceptance rule beyond the standard checks against its
						    // entries.
						    SSLContext sslContext = hasCertPath ? SSLContexts.custom()
						            .loadTrustMaterial(keystore, null).build() : SSLContexts.createDefault();
						    
							ClientBuilder clientBuilder = null;
							// Both timeouts are in milliseconds, so connect and read each give up
							// after one minute.
							ClientConfig clientConfig = new ClientConfig()
									.property("jersey.config.client.connectTimeout", 60000)
									.property("jersey.config.client.readTimeout", 60000);
							
						    // Use the Apache HTTP client instead of the default client when enabled
						    boolean useApacheHTTP = SharedObjects.getEnvValueAsBoolean("OpenSearchUseApacheHTTP", true);
						    
							// The Apache connector is on by default; the other branch passes the
							// SSL context straight to the Jersey builder instead of a socket
							// factory registry.
							if (useApacheHTTP)
							{
							    clientConfig.connectorProvider(new ApacheConnectorProvider());
	
							    // Register plain and secure HTTP connection factories.
							    RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
							    registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
							    // The https factory carries the custom SSL context and checks the
							    // server host name against its certificate.
							    registryBuilder.register("https", new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier()));	    
							    
							    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registryBuilder.build());
							    
							    // With a single target host, a per-route cap equal to the total
							    // lets all 200 pooled connections go to that one host.
							    connectionManager.setMaxTotal(200);
							    connectionManager.setDefaultMaxPerRoute(200);
							    
							    // Passing the manager through this property makes the Apache
							    // connector use this pool and its https factory.
							    clientConfig.property("jersey.config.apache.client.connectionManager", connectionManager);
								
								clientBuilder = JerseyClientBuilder.newBuilder().withConfig(clientConfig);
							}
							else
							{
								clientBuilder = JerseyClientBuilder.newBuilder().withConfig(clientConfig).sslContext(sslContext);
							}
							
							// The previous client and its connection pool are released before they
							// are replaced.
							if (client != null)
								client.close();
							client = clientBuilder.build();
							
							// Registered on the built client so that every request it sends
							// carries the basic-auth header.
							if (authFeature != null)
								client.register(authFeature);
						} 
						catch (Exception ex) 
						{
							// The exception is not passed to the log, and execution continues to
							// the probe with whatever client is currently held.
							Report.error("opensearch", "Error while establishing trust.", null);
						}
                // The GET on "/" decides the outcome: a 2xx status sets initialized, anything else
                // leaves it false, and a probe that throws, for example on an unreachable host,
                // lands in the catch below.
                initialized = isOpenSearchConnectionActive();
            }
            catch (Exception ex)
            {
				Report.error("opensearch", "Error while creating connection with OpenSearch", ex);
            }
            
            if (!initialized) 
            {
				Report.trace("opensearch", "Could not initialize connection with OpenSearch server.", null);
            } 
            else
            {
				Report.trace("opensearch", "Initialized connection with OpenSearch server.", null);	
            }
        }
        return initialized;
    }

    /**
     * Returns OpenSearch server host details from the provided connection strings
     * @throws DataException 
     */
	private static HttpHost[] getOpenSearchServerNodeHosts(String connStrings) throws DataException 
	{
        // Scheme is chosen from the same setting as the caller: https when it is true, which is
        // the default, and http otherwise.
        boolean isSecureOpenSearch = SharedObjects.getEnvValueAsBoolean("OpenSearchSecured", true);

		Vector<String> connStringsArr = StringUtils.parseArray(connStrings, ',', '^');
		// The array is sized to all entries, so a blank entry skipped below leaves a null slot at
		// its index.
		HttpHost hosts[] = new HttpHost[connStringsArr.size()];
		for (int i = 0; i < connStringsArr.size(); i++)
		{
			String connString = connStringsArr.get(i);

			if (connString == null || connString.trim().isEmpty()) 
				continue;

			// Each entry must split into exactly two parts: "node1:9200" gives host "node1" and
			// port "9200", while a bare "node1" or a value with extra colons fails the check.
			String[] connDetails = connString.split(":");

			if (connDetails.length != 2) 
			{
				String msg = LocaleUtils.encodeMessage("csOSInvalidHostDetails", null, connDetails);
				Report.error("opensearch", msg, null);
				throw new DataException(msg);
			}

            String hostname = connDetails[0];
            // "node1:abc" throws NumberFormatException here, which propagates to the caller's
            // catch rather than becoming a DataException.
            Integer port = Integer.parseInt(connDetails[1]);

			if (hostname == null || port == null) 
			{
				String msg = LocaleUtils.encodeMessage("csOSInvalidHostDetails", null, hostname + ":" + port);
				Report.error("opensearch", msg, null);
				throw new DataException(msg);
			}

			HttpHost host = null;

            if (isSecureOpenSearch) 
            {
                host = new HttpHost(hostname, port, "https");
            } 
            else 
            {
                host = new HttpHost(hostname, port, "http");
            }
            // Stored at the entry's own index, so host order follows the connection string list.
            hosts[i] = host;
		}

		return hosts;
	}

    /* Load the keystore for OpenSearch certificates */
    private static KeyStore loadPemKeyStore(String certType, String certPath, String certKeyPath, String certKeyPassword) throws DataException 
    {
    	// Accepts only when the extension reported by getFileExtension equals pem, ignoring case;
    	// anything else is rejected with csOSInvalidCertificate.
    	String certExt = OpenSearchUtils.getFileExtension(certPath);

    	if (!"pem".equalsIgnoreCase(certExt))
    	{
			String msg = LocaleUtils.encodeMessage("csOSInvalidCertificate", null, null);
			Report.error("opensearch", msg, null);
			throw new DataException(msg);
    	}
    	
    	// Delegates to loadKeyStore, which does the actual parsing.
    	return loadKeyStore(certType, certPath, certKeyPath, certKeyPassword);
	}

	/* Load keystore */
	private static KeyStore loadKeyStore(String certType, String certPath, String certKeyPath, String password) throws DataException 
	{
		if (Report.m_verbose) Report.trace("opensearch", "Enter loadKeyStore-> certType -> " + certType + " certpath -> " + certPath + "; certKeyPath -> " + certKeyPath, null);

		try
		{
			// Every certificate in the file is read, so a chain file yields several certificates.
			X509Certificate[] cert = createCertificates(certPath);

			KeyStore keystore = KeyStore.getInstance("JKS");
			// Loading with null creates an empty in-memory keystore that no file backs.
			keystore.load(null);
			
			// Certificates become trusted entries only for type ROOT; three certificates, for
			// example, get the aliases ca0, ca1 and ca2.
			if("ROOT".equalsIgnoreCase(certType)) 
			{
				for (int i = 0; i < cert.length; i++ )
				{
					Report.trace("opensearch", "Adding to Keystore CA cert -> " + i, null);

					keystore.setCertificateEntry("ca" + i, cert[i]);
				}
			}

			// Without a key path the keystore holds only the trusted certificates.
			if (certKeyPath != null && !certKeyPath.trim().isEmpty())
			{
				File certificateKey = new File(certKeyPath);

				// Import the private key if it exists
				PrivateKey key = null;
				// No password selects the unencrypted PKCS#8 reader and a password selects the
				// encrypted one, so the key file format must match whether a password is
				// configured.
				if (password == null || password.isEmpty())
				{
					// Normalized to empty so that toCharArray below works for the key entry's
					// protection password.
					password = "";
					key = createPrivateKey(certificateKey);
				}
				else
				{
					key = createEncryptedPrivateKey(certificateKey,password);
				}

				// The alias is the key file's name, for example "client.key", and the whole
				// certificate list becomes the key's chain.
				keystore.setKeyEntry(certificateKey.getName(), key, password.toCharArray(), cert);
			}
			
			return keystore;

		}
		catch (Exception ex) 
		{
			// Any failure, such as an unreadable file, a bad key or a wrong password, is wrapped
			// together with its cause.
			throw new DataException("Exception loading KeyStore.", ex);
		}
	}

	/**
	 * Create a private key
	 * @throws Exception
	 */
	private static PrivateKey createPrivateKey(File certificateKey) throws Exception 
	{
		// The first line must hold the BEGIN PRIVATE KEY header; any other first line, such as a
		// comment, makes the method throw.
		BufferedReader r = new BufferedReader(new FileReader(certificateKey));
		
        String s = r.readLine();
        
		if (s == null || !s.contains("BEGIN PRIVATE KEY")) 
		{
			r.close();
			throw new IllegalArgumentException("No PRIVATE KEY found");
		}
        
		StringBuilder b = new StringBuilder();
		
		// Reset to empty so the loop's first pass appends nothing and does not re-add the header
		// line already read.
		s = "";
		
		// Collects base64 body lines until the END line; if that line is missing, everything up to
		// end of file is collected.
		while (s != null) 
		{
			if (s.contains("END PRIVATE KEY")) 
			{
			    break;
			}
			b.append(s);
			s = r.readLine();
		}
		
		r.close();

		// The joined body decodes to the DER bytes of an unencrypted PKCS#8 structure.
		byte[] bytes = DatatypeConverter.parseBase64Binary(b.toString());

		return generatePrivateKeyFromDER(bytes);
	}

	/* Create an encrypted private key */
	private static PrivateKey createEncryptedPrivateKey(File certificateKey, String password) throws Exception 
	{
		// Same line scan as createPrivateKey, but it expects the encrypted header and the decoded
		// DER is decrypted with the password.
		BufferedReader r = new BufferedReader(new FileReader(certificateKey));
		
        String s = r.readLine();
        
		if (s == null || !s.contains("BEGIN ENCRYPTED PRIVATE KEY")) 
		{
			r.close();
			throw new IllegalArgumentException("No ENCRYPTED PRIVATE KEY found.");
		}
        
		StringBuilder b = new StringBuilder();
		
		s = "";
		
		while (s != null) 
		{
			if (s.contains("END ENCRYPTED PRIVATE KEY")) 
			{
			    break;
			}
			b.append(s);
			s = r.readLine();
		}
		
		r.close();

		byte[] bytes = DatatypeConverter.parseBase64Binary(b.toString());

		return generatePrivateKeyFromDER(bytes,password);
	}

	/* Create a certificate */
	private static X509Certificate[] createCertificates(String certPath) throws Exception 
	{					
		InputStream certstream = null;
		X509Certificate[] certs = null;
		
		try 
		{
			// The whole file is read into memory, and CertificateFactory returns every certificate
			// in it, in file order.
			byte[] certBytes = Files.readAllBytes(Paths.get(certPath));
			certstream = new ByteArrayInputStream(certBytes);
			certs = CertificateFactory.getInstance("X.509").generateCertificates(certstream).toArray(new X509Certificate[0]);
		}
		finally 
		{
			if (certstream != null)
			{
				certstream.close();
			}
		}
		
		return certs;
	}

	/* Create a certificate */
	private static X509Certificate[] createCertificates(File certificate) throws Exception 
	{
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		
		// Each END CERTIFICATE line decodes the base64 lines gathered since the previous
		// certificate into one certificate.
		BufferedReader r = new BufferedReader(new FileReader(certificate));
		
        String s = r.readLine();
        
		if (s == null || !s.contains("BEGIN CERTIFICATE")) 
		{
			r.close();
			throw new IllegalArgumentException("No CERTIFICATE found");
		}
        
		StringBuilder b = new StringBuilder();
		
		// The scan starts at the header line itself; the header and END lines begin with dashes,
		// so they are never appended to the buffer.
		while (s != null) 
		{
			if (s.contains("END CERTIFICATE")) 
			{
				byte[] bytes = DatatypeConverter.parseBase64Binary(b.toString());
				result.add(generateCertificateFromDER(bytes));
				// A fresh buffer ensures the next certificate in the file starts empty.
				b = new StringBuilder();
			} 
			else if (!s.startsWith("----")) 
			{
			    b.append(s);
			}
			s = r.readLine();
		}

		r.close();
		
		return result.toArray(new X509Certificate[result.size()]);
	}

	/* Generate a private key from DER */
	private static RSAPrivateKey generatePrivateKeyFromDER(byte[] keyBytes) throws InvalidKeySpecException, NoSuchAlgorithmException 
	{
		// Accepts only RSA keys; a key of another algorithm makes generatePrivate throw
		// InvalidKeySpecException.
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory factory = KeyFactory.getInstance("RSA");
        return (RSAPrivateKey) factory.generatePrivate(spec);
    }

	/* Generate a private key from DER */
	private static RSAPrivateKey generatePrivateKeyFromDER(byte[] keyBytes, String password) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException 
	{
		PBEKeySpec pbeSpec = new PBEKeySpec(password.toCharArray());
		// Parses the encrypted structure; the algorithm named inside it picks the matching
		// password-based key factory.
		EncryptedPrivateKeyInfo pkinfo = new EncryptedPrivateKeyInfo(keyBytes);
		
		SecretKeyFactory skf = SecretKeyFactory.getInstance(pkinfo.getAlgName());
		Key secret = skf.generateSecret(pbeSpec);

		// Decrypts with the secret derived from the password; a wrong password makes this step or
		// generatePrivate below throw.
		PKCS8EncodedKeySpec keySpec = pkinfo.getKeySpec(secret);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
    }

	/* Generate a certificate from DER */
	private static X509Certificate generateCertificateFromDER(byte[] certBytes) throws CertificateException 
	{
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
    }

	/* Check OpenSearch Server connection is active */
    private static boolean isOpenSearchConnectionActive()
    {
    	boolean isConnectionActive = false;
    	
        // With no client built this reports false without contacting anything.
        if (client != null) 
        {
        	// Runs with the shared client's timeouts; only the status family is inspected.
        	Response response = client.target(host.toURI()).path("/").request(MediaType.APPLICATION_JSON_TYPE).get();

			if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) 
			{
				isConnectionActive = true;
			}
			response.close();
        }

        return isConnectionActive;
    }
    
    /**
     * Accepts OpenSearchRequest and performs the request and gets the response
     * @param request
     * @return OpenSearchResponse
     * @throws ServiceException
     */
    public static OpenSearchResponse performRequest(OpenSearchRequest request) throws ServiceException
    {
    	// Cheap when already initialized; otherwise it may read environment values or the
    	// credential store and probe the server.
    	init(); // initializes the connection if it is not initialized yet
    	
    	if (!initialized || client == null)
    	{
    		String message = LocaleResources.localizeMessage("!csOSConnectionClientNotInitialized", null);
    		throw new ServiceException(message);
    	}
    	
    	String method = request.getMethod();
    	String endpoint = request.getEndpoint();
    	String body = request.getBody();
    	Map<String, String> params = request.getParams();

    	Response response = null;
    	
    	// send the request
    	try 
    	{
    		// The endpoint is joined as a path under the first node's root URI.
    		WebTarget target = client.target(host.toURI());

    		target = target.path(endpoint);
    		
    		// Add query parameters from OpenSearchRequest
			if (params != null) 
			{
			    // Each map entry becomes one query parameter on the target.
			    for (Map.Entry<String, String> entry : params.entrySet()) 
			    {
			    	target = target.queryParam(entry.getKey(), entry.getValue());
			    }
			}
			
    		Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON_TYPE);
    		
    		// Matching is case-sensitive; a null method throws inside the try and is rethrown as a
    		// ServiceException.
    		switch(method)
    		{
	    		case "HEAD":
	    			response = builder.head();
	    			break;
	    			
	    		case "GET":
	    			response = builder.get();
	    			break;
	    			
	    		case "DELETE":
	    			response = builder.delete();
	    			break;
	    			
	    		case "POST":
	    			// POST and PUT send the body as JSON; HEAD, GET and DELETE send none.
	    			response = builder.post(body == null? Entity.json(null): Entity.json(body));
	    			break;
	    			
	    		case "PUT":
	    			response = builder.put(body == null? Entity.json(null): Entity.json(body));
	    			break;
	    			
	    		default:
	    			break;
    		}
    	} 
    	catch (Exception e) 
    	{
			Report.error("opensearch", "Failed to get response from OpenSearch.", e);
			// Only the message is kept; the full exception appears in the log line above.
			throw new ServiceException(e.getMessage());
    	}
    	
    	// On success the response is handed over unread and the caller closes it through
    	// OpenSearchResponse; otherwise a ServiceException carries the status code and body text.
    	if (isSuccessfulResponse(method, response))
        {
        	return new OpenSearchResponse(host, request, response);
    	}
		
		// at this point we need to obtain response details and throw a service exception
		throw new ServiceException(response.getStatusInfo().getStatusCode(), response.readEntity(String.class));
    }
    
    /**
     * Utility method to determine if response is successful.
     * If a HEAD request responds back with a 404, that is also Successful for us.
     */
    private static boolean isSuccessfulResponse(String method, Response response) 
    {
    	// For example, GET with 201 gives true and HEAD with 404 gives true, while GET with 404
    	// gives false, so performRequest throws with that status.
    	boolean success = false;
    	
    	if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL)
    	{
    		success = true;
    	}
    	else if ("HEAD".equalsIgnoreCase(method) && response.getStatusInfo().getStatusCode() == 404)
    	{
    		success = true; // 404 is success for HEAD requests
    	}
		return success;
	}

    /**
     * Returns a fixed release descriptor string; arg is ignored.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 175210 $";
    }
}
