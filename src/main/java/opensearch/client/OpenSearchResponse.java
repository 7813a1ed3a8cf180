/*
 * Wraps a successful JAX-RS response together with the node and the request that produced it,
 * giving the body as text or as a parsed JSON object. The entity can be consumed only once:
 * getEntity and getResponseAsJsonObject both read it and then close the response, so a caller uses
 * one of them. Callers that read neither must call closeResponse.
 */
package opensearch.client;

import intradoc.common.ServiceException;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.ws.rs.core.Response;

import org.apache.http.HttpHost;

/**
 * Used to wrap the response we get back from OpenSearch
 */
public class OpenSearchResponse 
{
    private final HttpHost node;
    private final Response response;
    private final OpenSearchRequest request;

    public OpenSearchResponse(HttpHost node, OpenSearchRequest request, Response response) 
    {
        this.node = node;
        this.request = request;
        this.response = response;
    }

    /**
     * Returns the status code
     */
	public int getStatus()
    {
    	return response.getStatus();
    }

    /**
     * Returns the entity body
     */
    public String getEntity()
    {
    	// Closes right after reading, so a further read through this wrapper throws
    	// IllegalStateException.
    	String responseEntity = response.readEntity(String.class);
		response.close();
		return responseEntity;
    }
    
    /**
     * Returns the response JsonObject
     */
	public JsonObject getResponseAsJsonObject() throws ServiceException
	{
		JsonObject jsonObject = null;

		try 
		{
			StringReader stringReader = new StringReader(response.readEntity(String.class));
			JsonReader jsonReader = Json.createReader(stringReader);

			// The top-level JSON value must be an object; an array or malformed text surfaces as a
			// ServiceException.
			jsonObject = jsonReader.readObject();
		} 
		catch(Exception e) 
		{
			throw new ServiceException(e);
		} 
		finally {
			// Closed whether parsing succeeds or fails.
			response.close();
		}
		
		return jsonObject;
	}

    /**
     * Returns the node that served the request
     */
    public HttpHost getNode() 
    {
        return node;
    }

    /**
     * Returns the response
     */
    public Response getResponse() 
    {
    	// The raw response is still open unless a reading method or closeResponse has run.
    	return response;
    }

    /**
     * Closes the response
     */
    public void closeResponse()
    {
    	response.close();
    }
    
    /**
     * Returns the request that was sent to OpenSearch
     */
    public OpenSearchRequest getRequest()
    {
    	return request;
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174868 $";
    }
}
