/*
 * Turns each indexer batch into one OpenSearch bulk request and maps the per-item results back to
 * index status codes. prepareIndexDoc first gives each document's properties some helper keys: the
 * content file, an index name built from the collection ID and security group, and an upper-cased
 * document ID. It also trims or drops metadata and adds folder and taxonomy values from a plugin
 * filter. executeIndexer then builds a delete, update or index action for each item, strips the
 * helper keys before serializing the remaining properties as JSON, posts everything to /_bulk, and
 * sets m_indexStatus from the response. Collection field info is loaded once per handler and
 * cached.
 */
package opensearch.indexer;

import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataFormatUtils;
import intradoc.data.DataFormatter;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.indexer.IndexerExecution;
import intradoc.indexer.IndexerExecutionHandler;
import intradoc.indexer.IndexerInfo;
import intradoc.json.JsonUtils;
import intradoc.shared.PluginFilters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;
import opensearch.client.OpenSearchResponse;

public class OpenSearchIndexerHandler extends IndexerExecutionHandler
{
	protected DataResultSet m_queryTable;
	protected FieldInfo[] m_metaFields;
	/**
	 * Besides collecting date field names, a non-null value tells loadMetaFields that the fields
	 * are already loaded.
	 */
	protected ArrayList<String> m_dateFields;
	protected String m_tracingSection = "indexer";
	protected boolean m_useLog;

	/**
	 * Length of the value to truncate to
	 */
	public static int m_maxSize = 2000;
	
	/**
	 * Maximum length of data to index (10 * 1024* 1024 = 10,485,760 bytes)
	 */
	protected long m_maxIndexableFileSize = 10485760;

	@Override
	public void init(IndexerExecution exec) throws ServiceException
	{
		super.init(exec);
		
		m_queryTable = m_config.getTable("IndexerCollectionQueryTable");
		loadMetaFields();
		
		String debugLevel = m_config.getValue("IndexerDebugLevel");
		/* a Debug Level given for this run is used instead of config value
		 */
		if (m_data.m_debugLevel != null)
		{
		  debugLevel = m_data.m_debugLevel;
		}
		// A debug level given for this run overrides the config value. When the level is absent or
		// "none", tracing stays in "indexer"; any other level switches to "opensearchindexer", and
		// "debug" also sets m_useLog.
		if (debugLevel != null && !debugLevel.equalsIgnoreCase("none"))
		{
		  m_tracingSection = "opensearchindexer";
		  if (debugLevel.equalsIgnoreCase("debug"))
		  {
		    m_useLog = true;
		  }
		}
	}

	/**
	 * Must run for each item before executeIndexer, because the create*Request methods read the
	 * osIndex, osDocId and osContentFile keys that are set here.
	 */
	public void prepareIndexDoc(Properties prop, IndexerInfo ii)
	{
		//default value
		ii.m_indexStatus = 5;
		// The status stays 5 unless the bulk response handling later sets it to 0 or 3. After the
		// first call, loadMetaFields returns at once.
		loadMetaFields();
				
		// Set content file to be used
		String fileName = prop.getProperty("DOC_FN");
		if (fileName != null)
		{
			prop.put("osContentFile", fileName);
		}
		
		// Define Index from collection ID and lower-cased security group
		String indexName = prop.getProperty("dSecurityGroup");
		// Example: for collection "c1" and group "Public", the index is "c1", then
		// os_indexColIdSeparator, then "public". Without dSecurityGroup no osIndex is set, so the
		// request builders return an empty string and the item adds nothing to the bulk body.
		if (indexName != null)
		{
			indexName = m_execution.m_activeCollectionId + OpenSearchUtils.os_indexColIdSeparator + indexName.toLowerCase();
			prop.put("osIndex", indexName);
		}
				
		// Define Document ID matching DocName
		String docName = prop.getProperty("dDocName");
		// Because the ID is upper-cased, "abc001" and "ABC001" address the same document.
		if (docName != null)
		{
			prop.put("osDocId", docName.toUpperCase());
		}
		
		// Only bother validating against metadata if not delete
		if (!ii.m_isDelete)
		{
			// Truncate string metadata and drop empty non-string fields
			for (FieldInfo fi : m_metaFields)
			{
				String value = prop.getProperty(fi.m_name);
				// STRING fields are cut to m_maxSize characters; for example, a 2500-character
				// value keeps its first 2000. All other fields are removed when null or blank and
				// recorded, so that an update can remove them from the stored document.
				if (fi.m_type == FieldInfo.STRING)
				{
					if (value != null && value.length() > m_maxSize)
					{
						value = value.substring(0, m_maxSize);
						prop.put(fi.m_name, value);
					}
				}
				else
				{
					// A whitespace-only value such as "  " counts as empty.
					if (value == null || value.trim().isEmpty())
					{
						prop.remove(fi.m_name);
						OpenSearchUtils.registerEmptyNonStringField(prop, fi.m_name);
					}
				}
			}
		}
			
		try
		{
		    // The filter receives a binder holding only dDocName, and only its xParentFolders and
		    // xTaxonomyCategories are copied back, and only when non-null. This also runs for
		    // deletes. A failure is traced, and the document is still indexed without these
		    // values.
		    DataBinder parentFldBinder = new DataBinder();
		    parentFldBinder.putLocal("dDocName", docName);
		    PluginFilters.filter("IndexingEsMetaValueFilter", m_data.m_workspace, parentFldBinder, m_data);
	  
		    String xParentFolders = parentFldBinder.getLocal("xParentFolders");
		    if (xParentFolders != null)
		    {
		    	prop.put("xParentFolders", xParentFolders);
		    }
			
		    String xTaxonomyCategories = parentFldBinder.getLocal("xTaxonomyCategories");
		    if (xTaxonomyCategories != null)
		    {
		    	prop.put("xTaxonomyCategories", xTaxonomyCategories);
		    }
		}
		catch (Exception ignore)
		{
		  Report.trace("opensearchindexer", "Executing indexer. Trying to add xParentFolders and xTaxonomyCategories", ignore);
		}
	}

	/**
	 * props is keyed by each item's m_indexKey. All items go into one newline-delimited bulk body,
	 * which is sent in a single request.
	 */
	public void executeIndexer(Vector list, Hashtable props) throws ServiceException
	{
	    StringBuilder sb = new StringBuilder();
	    int len = list.size();
	    // The items that add an action to the body, in body order, which the response items follow.
	    Vector sent = new Vector();
	    Report.trace("opensearchindexer", "Prepare executing indexer. Size of batch ->"+len, null);
	    for (int i = 0; i < len; ++i) 
	    {
	      IndexerInfo ii = (IndexerInfo)list.elementAt(i);
	      Properties prop = (Properties)props.get(ii.m_indexKey);
	      int start = sb.length();
	      boolean isDelete = ii.m_isDelete;
          boolean isUpdate = ii.m_isUpdate;
  		  // Delete is checked before update, and anything that is neither becomes a full index
  		  // action.
  		  if (isDelete)
  		  {
              Report.trace("opensearchindexer", "Executing indexer. Deleting Item ->" + prop.getProperty("osDocId") + " from index -> "
  		    		  + prop.getProperty("osIndex"), null);
            sb.append(createDeleteRequest(prop));
  		  }
  		  else if (isUpdate)
  		  {
  		        Report.trace("opensearchindexer", "Executing indexer. Updating Item ->" + prop.getProperty("osDocId") + " in index -> "
  		        		  + prop.getProperty("osIndex"), null);
  		    	sb.append(createUpdateRequest(prop));
  		  }
  		  else
  		  {
  		    sb.append(createInsertRequest(prop));
  		  }
	      if (sb.length() > start)
	      {
	        sent.add(ii);
	      }
	    }
	    
	    // Starts empty, so after an IOException the finally block changes no status and every item
	    // keeps the value set in prepareIndexDoc.
	    Map<String,Object> responseParams = new HashMap<>();
	    try
	    {
		    OpenSearchRequest request = new OpenSearchRequest("POST", "/_bulk", sb.toString());
		    OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
	        String responseEntity = response.getEntity();
	        // The whole response body is parsed as one JSON object, starting at offset 0.
	        responseParams = JsonUtils.createObject(responseEntity.toCharArray(), new int[]{0}, responseEntity.length());
	    }
	    catch(IOException iex)
	    {
	    	Report.trace("opensearchindexer", null, iex);
	    }
        finally
        {
			if (!responseParams.isEmpty() && responseParams.containsKey("errors"))
			{
                Boolean errors = (Boolean)responseParams.get("errors");
                if (errors)
				{
					if (responseParams.containsKey("items"))
					{
						List items = (List)responseParams.get("items");
						// Response items are matched by position to the items that added an
						// action, so item i updates element i of sent.
						for (int i = 0; i < items.size(); ++i)
						{
							Map actionRespMap = (Map)items.get(i);
							// Each item map is keyed by its action name (delete, update or index);
							// the value holds _id and, on failure, an error map with a reason.
							Iterator actionRespMapItr = actionRespMap.keySet().iterator();
							while(actionRespMapItr.hasNext())
							{
								Map<String,Object> actionResultsRespMap = (Map)actionRespMap.get(actionRespMapItr.next());
				                IndexerInfo ii = (IndexerInfo)sent.elementAt(i);
								String id = null;
								String errorDetails = null;
								Map<String,String> errorDetailsMap;
								id = (String)actionResultsRespMap.get("_id");
				                if(actionResultsRespMap.containsKey("error"))
				                {
									errorDetailsMap = (Map)actionResultsRespMap.get("error");
									errorDetails = errorDetailsMap.get("reason");
									// A failed item gets status 3 and its reason is traced; a
									// successful one gets 0.
									ii.m_indexStatus = 3;
									Report.trace(m_tracingSection, "Error occurred in content '"+id+"', "+errorDetails,null);
				                }
				                else
				                {
				                	ii.m_indexStatus = 0;
				                }
				            }
				        }
		            }
				}
                else
                {
					// When the response reports no errors, every item in the batch is marked 0
					// without inspecting individual results.
					for (int i = 0; i < len; ++i)
					{
	                	IndexerInfo ii = (IndexerInfo)list.elementAt(i);
	                	ii.m_indexStatus = 0;
					}
                }
			}
        }	    
	}
	
	/**
	 * Removes the helper keys added in prepareIndexDoc, together with DOC_FN and
	 * conversionPerformed, so that none of them are serialized into the indexed document.
	 */
	public void removeExtraProps(Hashtable prop)
	{
		prop.remove("DOC_FN");
		prop.remove("osContentFile");
		prop.remove("osIndex");
		prop.remove("osDocId");
		prop.remove("conversionPerformed");
		prop.remove("osEmptyNonStringFields");
	}
	
	public StringBuilder createDeleteRequest(Properties prop) throws ServiceException
	{
		String index = prop.getProperty("osIndex");
		String id = prop.getProperty("osDocId");
		// Without both index and ID, an empty builder is returned, which adds nothing to the bulk
		// body.
		if(index != null && id != null)
		{
		    StringBuilder request = new StringBuilder();
		    request.append("{ \"delete\" : { \"_index\" : \"");
			request.append(index).append("\", \"_id\" : \"").append(id).append("\" } }\n");
			return request;
		}
		return new StringBuilder("");
	}
	
	public StringBuilder createInsertRequest(Properties prop) throws ServiceException
	{
		String index = prop.getProperty("osIndex");
		String id = prop.getProperty("osDocId");
		String file = prop.getProperty("osContentFile");
		
		// An index action also needs the content file. Its content is read, up to
		// m_maxIndexableFileSize, into os_dataField before the properties are serialized.
		if (index != null && id != null && file != null)
		{
  		    // Inject content file
  			prop.put(OpenSearchUtils.os_dataField, OpenSearchIndexerUtils.readContent(file, m_maxIndexableFileSize));
  			
  		    DataFormatter jsonFormat = new DataFormatter("json,rows=-1,noshowenv");
  			// Helper keys must be removed before appendProperties, otherwise they would end up as
  			// document fields.
  			removeExtraProps(prop);
  			DataFormatUtils.appendProperties(jsonFormat, "", prop, 0);
  			String jsonDoc = jsonFormat.toString();
			
			// The formatter wraps the object in extra text. Cutting from the first "{" to the last
			// "}" keeps just the object, and removing newlines keeps it on one line, as the
			// newline-delimited bulk format requires.
			int beginIndex = jsonDoc.indexOf("{");
			int lastIndex = jsonDoc.lastIndexOf("}");
			jsonDoc = jsonDoc.substring(beginIndex, lastIndex+1);
  			jsonDoc = jsonDoc.replaceAll("\\n", "");
  			
		    StringBuilder request = new StringBuilder();
		  
		    // Each index action takes two lines: the action metadata, then the document source.
		    request.append("{ \"index\" : { \"_index\" : \"").append(index).append("\", \"_id\" : \"")
		    		.append(id).append("\" } }\n");
		    request.append(jsonDoc).append("\n");
		    
		    return request;
		}
		return new StringBuilder("");
	}
	
	public StringBuilder createUpdateRequest(Properties prop) throws ServiceException
	{
		String index = prop.getProperty("osIndex");
		String id = prop.getProperty("osDocId");
		if(index != null && id != null)
		{
		    // The empty-field list is read before removeExtraProps, because that call deletes
		    // osEmptyNonStringFields.
		    String[] fieldsToRemoveFromDoc=OpenSearchUtils.getEmptyNonStringFields(prop);
		    removeExtraProps(prop);
  		    DataFormatter jsonFormat = new DataFormatter("json,rows=-1,noshowenv");
  			DataFormatUtils.appendProperties(jsonFormat, "", prop, 0);
  			String jsonDoc = jsonFormat.toString();
  			
			int beginIndex = jsonDoc.indexOf("{");
			int lastIndex = jsonDoc.lastIndexOf("}");
			jsonDoc = jsonDoc.substring(beginIndex, lastIndex+1);
  			jsonDoc = jsonDoc.replaceAll("\\n", "");
  			
		    StringBuilder request = new StringBuilder();
		  
			request.append("{ \"update\" : { \"_index\" : \"").append(index).append("\", \"_id\" : \"").append(id).append("\" } }\n");
			// The script merges the new values into the stored source, then removes each empty
			// field. With ["xA"] it becomes
			// ctx._source.putAll(params.docValues);ctx._source.remove(\"xA\"); and the quotes stay
			// escaped inside the JSON string.
			request.append("{ \"script\": {\"source\": \"ctx._source.putAll(params.docValues);");
			for (String fieldToRemove:fieldsToRemoveFromDoc)
			{
				request.append("ctx._source.remove(\\\"").append(fieldToRemove).append("\\\");");
			}
			request.append("\", \"params\": {\"docValues\": ").append(jsonDoc).append("} } }\n");
			return request;
		}
		return new StringBuilder("");
	}

  /**
   * Calls get all fields for the collection.
   * Iterates through the fields sorting all the date ones into m_dateFields and put all into m_metaFields
   */
  protected void loadMetaFields()
  {
    // Field info is built once per handler; later calls, including those from prepareIndexDoc,
    // return here.
    if (m_dateFields != null)
    {
      return;
    }
    m_dateFields = new ArrayList();
    m_metaFields = getMetaFields(m_dateFields);
  }

  /**
   * Get and iterate over the FieldInfos of the collection def,
   * return all FieldInfos and add the names of the date fields
   * to the given list.
   */
  protected FieldInfo[] getMetaFields(ArrayList<String> dateFields)
  {
	Set set = m_data.m_collectionDef.m_fieldInfos.entrySet();
    // Both arrays are sized from the entry set, so every field gets a slot, in the map's iteration
    // order.
    FieldInfo[] metaFields = new FieldInfo[set.size()];
    Map.Entry[] entries = new Map.Entry[set.size()]; 
    set.toArray(entries); 
    for (int i = 0; i < entries.length; ++i) 
    {
    	metaFields[i] = (FieldInfo)entries[i].getValue(); 
      if (metaFields[i].m_type == FieldInfo.DATE)
      {
        dateFields.add(metaFields[i].m_name);
      }
    }
    return metaFields;
  }
	
	/**
	 * @return version info for this file
	 */
	public static Object idcVersionInfo(Object m)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 175016 $";
	}
}
