/*
 * Describes one REST call to OpenSearch: the HTTP method, the endpoint relative to the node root,
 * the optional query parameters and the optional JSON body. OpenSearchConnectionClient.performRequest
 * reads these to build and send the call; the request itself does no I/O.
 */
package opensearch.client;

import java.util.Map;

/**
 * Used to describe a request we send to OpenSearch
 */
public class OpenSearchRequest 
{
    private final String method;
    private final String endpoint;
    private final Map<String, String> params;
    private final String body;

    public OpenSearchRequest(String method, String endpoint) 
    {
        this(method, endpoint, null, null);
    }

    public OpenSearchRequest(String method, String endpoint, String body) 
    {
        this(method, endpoint, null, body);
    }

    public OpenSearchRequest(String method, String endpoint, Map<String, String> params) 
    {
        this(method, endpoint, params, null);
    }

    public OpenSearchRequest(String method, String endpoint, Map<String, String> params, String body) 
    {
        this.method = method;
        this.endpoint = endpoint;
        this.params = params;
        this.body = body;
    }

    /**
     * Returns the HTTP method
     */
    public String getMethod() 
    {
        return method;
    }

    /**
     * Returns the endpoint
     */
    public String getEndpoint() 
    {
        return endpoint;
    }

    /**
     * Returns the query parameters, or null
     */
    public Map<String, String> getParams() 
    {
        return params;
    }

    /**
     * Returns the request body, or null
     */
    public String getBody() 
    {
        return body;
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174868 $";
    }
}
