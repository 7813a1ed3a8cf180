/*
 * Turns migration batch rows into OpenSearch bulk requests and records migration progress. For
 * each row, convertResultSetToIngestDataList collects the non-empty fields and extra metadata. It
 * adds text taken from stored collection tables, or from the text extractor when no stored text is
 * found, plus a web URL. convertBulkIngestDataToJsonString then serializes those maps into
 * newline-separated action and document lines, which doBulkIngest posts to the _bulk endpoint.
 * parseOpenSearchResponseForAudit turns the bulk response into per-document audit rows. The
 * tracker helpers pick the run number, the target index and the batch size, and store status and
 * counts.
 */
package opensearch.ingestor;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.DataStreamValue;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.filestore.FileStoreProvider;
import intradoc.filestore.FileStoreProviderLoader;
import intradoc.filestore.IdcFileDescriptor;
import intradoc.indexer.CollectionHandlerUtils;
import intradoc.indexer.IndexerConfig;
import intradoc.json.JsonUtils;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.alert.AlertUtils;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;
import opensearch.client.OpenSearchResponse;
import opensearch.ingestor.extraction.TextExtractorUtils;

public class OpenSearchIngestorUtils {
	/**
	 * Bounds applied by getMigrationBatchSize; MIN is also the default when dMigrationBatchSize is
	 * absent.
	 */
	public static final int MAX_MIGRATION_BATCH_SIZE = 5000;
	public static final int MIN_MIGRATION_BATCH_SIZE = 25;
	public static final int MIGRATION_THREAD_POOL_COUNT = 10;
	
	/**
	 * Status values handed to updateMigrationStatus as dMigrationStatus.
	 */
	public static final String MIGRATION_STATUS_RUNNING = "Running";
	public static final String MIGRATION_STATUS_PAUSED = "Paused";
	public static final String MIGRATION_STATUS_CANCELED = "Canceled";
	public static final String MIGRATION_STATUS_FAILED = "Failed";
	public static final String MIGRATION_STATUS_COMPLETED = "Completed";

	/**
	 * Audit remarks; the success message is what parseOpenSearchResponseForAudit writes for
	 * documents that came back without an error.
	 */
	public static final String MIGRATION_BATCH_SUCCESS_MSG = "Success";
	public static final String MIGRATION_BATCH_PROCESS_MSG = "InProcess";
	public static final String MIGRATION_BATCH_ERROR_MSG = "Batch failure";
	
	/**
	 * Created lazily on the first computeWebURL call, then shared by every later call.
	 */
	private static volatile FileStoreProvider s_fileStore = null;

	/**
	 * One shared context, passed to plugin filters and to every file store call in this class.
	 */
	private static final ExecutionContextAdaptor s_ctxt = new ExecutionContextAdaptor();
	
	/**
	 * Builds one map per MigrationBatchSet row, in row order. Each map holds the row's non-empty
	 * fields, the metadata found for that row, the text field (unless dIsMetaOnly), URL and
	 * dFullTextFormat. The batch binder is used as scratch space: each row's dDocName and metadata
	 * are written into it so that the helpers can read them. Returns an empty list when the result
	 * set is missing or empty.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static List<Map<String,String>> convertResultSetToIngestDataList (Workspace ws, DataBinder batchBinder)
		throws DataException, IOException, ServiceException 
	{
		List<Map<String,String>> ingestDataList = new ArrayList<Map<String, String>>();
		
		// To fetch the batch results in ResultSet format
		ResultSet batchRS = batchBinder.getResultSet("MigrationBatchSet");
		// Expected to be the concrete index name produced by getMigrationIndex, such as ots1 or
		// IdcColl2, since it is compared against those names below.
		String migrationIndex = batchBinder.getLocal("dMigrationIndex");
		if(null != batchRS && !batchRS.isEmpty())
		{
			int count = batchRS.getNumFields();
			for (batchRS.first(); batchRS.isRowPresent(); batchRS.next()) 
			{
				String docName = "";
				// This map will hold the key/value pairs for the current row
				Map<String, String> contentDataMap = new HashMap<String, String>();
				// This loop will run as many fields(count) we have in our resultset
				for (int index = 0; index < count; index++)
				{
					// Extract field information and store it in FieldInfo
					FieldInfo fieldInfo = new FieldInfo();
					batchRS.getIndexFieldInfo(index, fieldInfo);

					String fieldName = batchRS.getFieldName(index);
					String fieldValue = batchRS.getStringValue(index);
					
					if ((fieldValue != null)&&(!fieldValue.isEmpty()))
					{
						// dDocName is copied into the binder so that getAdditionalMetadataValues
						// and computeWebURL work on the current row, not the previous one.
						if(fieldName.equalsIgnoreCase("dDocName"))
						{
							docName = fieldValue;
							batchBinder.putLocal("dDocName",docName);
						}	
						contentDataMap.put(fieldName,fieldValue);
					}				
				}
				
				// Must run after the field loop, because it reads the dDocName just stored in the
				// binder; blank results are left out of the map.
				getAdditionalMetadataValues(ws,batchBinder);
				if( (batchBinder.getLocal("xParentFolders") != null) && (!batchBinder.getLocal("xParentFolders").trim().isEmpty()) )
				{
					contentDataMap.put("xParentFolders", batchBinder.getLocal("xParentFolders"));
				}
				
				if( (batchBinder.getLocal("xTaxonomyCategories") != null) && (!batchBinder.getLocal("xTaxonomyCategories").trim().isEmpty()) )
				{
					contentDataMap.put("xTaxonomyCategories", batchBinder.getLocal("xTaxonomyCategories"));
				}
				
				String tableName = null;
				boolean textExtractedContentAvailable = false;
				Map<String, String> ftxIndexValues = null;
				// Text is gathered only for full-text migrations; getMigrationIndex sets
				// dIsMetaOnly to 0 for every index family except METADATA.
				if(!DataBinderUtils.getBoolean(batchBinder, "dIsMetaOnly", false))
				{
					String fieldName = OpenSearchUtils.os_dataField;
					String fieldValue = null;
					
					// IdcColl indexes keep text in the dDocFullText column of a table named after
					// the index. ots1 and ots2 map to IdcText1 and IdcText2 instead, where the
					// otsContent column is read and dGif is also requested.
					if (migrationIndex.equalsIgnoreCase("IdcColl1") ||
							migrationIndex.equalsIgnoreCase("IdcColl2")) 
					{
						// Check if the extracted content is already available in IdcColl1 or IdcColl2 collections
						tableName = migrationIndex.equalsIgnoreCase("IdcColl1")
								? "IdcColl1" : "IdcColl2";

						ftxIndexValues = getExtractedContent(ws, docName, tableName, "dDocFullText");						
						fieldValue = ftxIndexValues.get(fieldName);						
					} 
					else if (migrationIndex.equalsIgnoreCase("ots1") || 
							migrationIndex.equalsIgnoreCase("ots2")) 
					{
						// Check if the extracted content is already available in IdcText1 or IdcText2 collections
						// get Workspace for OTS
						Workspace externalWS = getWorkspaceForOTS(ws);
						boolean releaseConnectionNeeded = externalWS != ws;
						tableName = migrationIndex.equalsIgnoreCase("ots1") ?
								"IdcText1" : "IdcText2";

						ftxIndexValues = getExtractedContent(externalWS, docName, tableName, "otsContent, dGif");						
						fieldValue = ftxIndexValues.get(fieldName);
						
						// After done, release connection used by ws for OTS data retrieval
						if (releaseConnectionNeeded) {
							externalWS.releaseConnection();												
						}
					}
					
					// For the four collection names getExtractedContent returns "" when no text is
					// stored, so extraction runs then too, as for other indexes such as es1 or es2.
					if (fieldValue == null || fieldValue.isEmpty()) {
						
						// Extract text content from dynamic converter, if extracted content is not available 
						// in database IdcColl1 or IdcColl2 collections, and also in IdcText1 or IdcText2 collection
						int status = TextExtractorUtils.doExtraction(contentDataMap);
						
						// The extracted file is read into memory and then deleted, so it is never
						// left behind once the row is processed.
						if (TextExtractorUtils.EXTRACTED == status) {
							// If text content is extracted via dynamic converter
							fieldValue = TextExtractorUtils.getExtractedContentAsString(docName);
							TextExtractorUtils.cleanupExtractedFile(docName);
						} else if (TextExtractorUtils.SKIPPED == status) {
							// A skipped extraction stores empty text. Any other status leaves the
							// value null, and that null is put into the map as is.
							fieldValue = "";
						}
					}
					
					if ((fieldValue != null) && (!fieldValue.trim().isEmpty()))
					{
						textExtractedContentAvailable = true;
					}
					
					contentDataMap.put(fieldName,fieldValue);
				}
				
				String url = null;
				// For example, non-blank text gives "txt" and blank or missing text gives "". For
				// ots and IdcColl indexes this is replaced below by the format stored in the
				// collection row, when the row has one.
				String dFullTextFormat = textExtractedContentAvailable ? "txt" : "";
				String dGif = null;
				
				// ftxIndexValues is filled only in the text branch above, so these lookups depend
				// on that branch having run for the same index families.
				if (migrationIndex.startsWith("ots") || migrationIndex.startsWith("IdcColl")) {
					url = ftxIndexValues.get("URL");
					if (!"".equals(ftxIndexValues.get("dFullTextFormat"))) {
						dFullTextFormat = ftxIndexValues.get("dFullTextFormat");
					}
					dGif = ftxIndexValues.get("dGif");
				}
				
				// A URL stored in the collection row is kept. Otherwise it is computed, and on
				// failure the row still gets an empty URL; the error is logged only in verbose
				// mode.
				if (url == null || url.trim().length() == 0) {
					// Compute and set value for field 'URL' here
					try {
						url = computeWebURL(batchBinder);
					} catch (Exception e) {
						url = "";
						if (SystemUtils.m_verbose) {
							Report.error("opensearch", "computeWebURL() failed.", e);
						}
					}
				}				
				contentDataMap.put("URL", url);
				contentDataMap.put("dFullTextFormat", dFullTextFormat);
				
				if (dGif != null) {
					contentDataMap.put("dGif", dGif);
				}
				
				// The map is added even when no text was found, so every batch row yields exactly
				// one ingest entry.
				ingestDataList.add(contentDataMap);

			}
			//clean up
			batchRS.closeInternals();
		}

		return ingestDataList;
				
	}
		
	/**
	 * First removes the previous row's xParentFolders and xTaxonomyCategories from the binder.
	 * For ots indexes, reads the otsMeta column of IdcText1 or IdcText2 for the binder's dDocName.
	 * It puts xParentFolders (minus its first word) and xTaxonomyCategories into the binder when
	 * their tags are present. For any other index it runs the IndexingEsMetaValueFilter plugin
	 * filter, which may set those locals instead.
	 */
	private static void getAdditionalMetadataValues (Workspace ws, DataBinder batchBinder) 
			throws DataException, ServiceException, IOException
	{
		String tableName;
		// Fetch additional metadata from extracted content
		String migrationIndex = batchBinder.getLocal("dMigrationIndex");
		String docName = batchBinder.getLocal("dDocName");
		batchBinder.removeLocal("xParentFolders");
		batchBinder.removeLocal("xTaxonomyCategories");
		if (migrationIndex.equalsIgnoreCase("ots1") ||
			migrationIndex.equalsIgnoreCase("ots2")) 
		{
			// Check if the extracted content is already available in IdcText1 or IdcText2 collections
			// get Workspace for OTS
			Workspace externalWS = getWorkspaceForOTS(ws);
			boolean releaseConnectionNeeded = externalWS != ws;
			tableName = migrationIndex.equalsIgnoreCase("ots1") ?
					"IdcText1" : "IdcText2";
			
			DataBinder contentBinder = new DataBinder();
			contentBinder.putLocal("dDocName", docName);
			contentBinder.putLocal("TableName", tableName);
			contentBinder.putLocal("ColumnName", "otsMeta");
			// Same query as getExtractedContent, here aimed at the otsMeta column; only the first
			// row is read.
			ResultSet contentRS = externalWS.createResultSet("QosGetExtractedContent", contentBinder);
			
			if ((contentRS != null) && (!contentRS.isEmpty()))
			{
				String extractedContent = "";
				contentRS.first();
				if (contentRS instanceof DataStreamValue)
				{
					DataStreamValue rValue = (DataStreamValue) contentRS;
					
					// The stream is drained in 1024-byte chunks and decoded as UTF-8 before the
					// tag search.
					InputStream inputStream = rValue.getDataStream("otsMeta");
					ByteArrayOutputStream result = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
					    result.write(buffer, 0, length);
					}
					result.flush();
					
					extractedContent = result.toString("UTF-8");
					
					// Tags that are missing or empty give null, and the value stays unset.
					String val = extractValueForMetadata(extractedContent, "xParentFolders",true);
					if(val != null)
					{
						batchBinder.putLocal("xParentFolders",val);
					}
					
					val = extractValueForMetadata(extractedContent, "xTaxonomyCategories",false);
					if(val != null)
					{
						batchBinder.putLocal("xTaxonomyCategories",val);
					}
					
					inputStream.close();
				}
			}
			// After done, release connection used by ws for OTS data retrieval
			if (releaseConnectionNeeded) {
				externalWS.releaseConnection();												
			}
		} 
		else
		{
			 // Let registered filters supply additional metadata values
			 PluginFilters.filter("IndexingEsMetaValueFilter", ws, batchBinder, s_ctxt);						 
		}
	}
	
	/**
	 * Parses the value of a metadata field from formatted extracted meta data text
	 * 
	 * @param content - content text from which value should be extracted
	 * @param metadataFieldName - name of the metadata field
	 * @param excludeFirstWord - exclude first word from value
	 */
	private static String extractValueForMetadata (String content, String metadataFieldName, boolean excludeFirstWord) {
		String value = null;

		String beginTag = "<" + metadataFieldName + ">";
		String endTag = "</" + metadataFieldName + ">";
		
		int beginIndex = content.indexOf(beginTag);
		int endIndex = content.indexOf(endTag);
		
		// For example, "<xParentFolders>12 /a/b</xParentFolders>" gives "12 /a/b", or "/a/b" when
		// excludeFirstWord is set. If there is no space, indexOf gives -1, so the whole value is
		// kept. An empty element, or an end tag before the begin tag, returns null.
		if (beginIndex >= 0 && endIndex > beginIndex + beginTag.length()) {
			value = content.substring(beginIndex + beginTag.length(), endIndex);
			
			if (excludeFirstWord) {
				int startIndex = value.indexOf(" ");
				value = value.substring(startIndex + 1, value.length());
			}
		}
		
		return value;
	}
	
	/**
	 * Returns the workspace of the started provider that IndexerDatabaseProviderName names, other
	 * than systemdatabase, or else ws. Callers release a connection afterwards only when it is not ws.
	 */
	private static Workspace getWorkspaceForOTS (Workspace ws)  {
		
		Provider prov;
		Workspace externalWS = ws;

        String providerName = SharedObjects.getEnvironmentValue("IndexerDatabaseProviderName");
        if (providerName != null && providerName.length() != 0 && !providerName.equalsIgnoreCase("systemdatabase")) {
            prov = Providers.getProvider(providerName);
            if (prov != null && prov.checkState("IsStarted", false)) {
                externalWS = (Workspace) prov.getProvider();
            }
        }
		
		return externalWS;
	}
	
	/**
	 * Queries QosGetExtractedContent for one document and always returns URL, dFullTextFormat,
	 * dGif and text entries. Each entry is "" when there is no row. The text is read only when the
	 * row's format is "txt" and the result set exposes streams.
	 */
	private static Map<String,String> getExtractedContent (Workspace ws, String docName, String tableName, String columnName) 
		throws DataException, IOException {
		
		Map<String,String> response = new HashMap<String, String>();
		
		String extractedContent = "";		
		String url = "";
		String dFullTextFormat = "";
		String dGif = "";
		
		DataBinder contentBinder = new DataBinder();
		contentBinder.putLocal("dDocName", docName);
		contentBinder.putLocal("TableName", tableName);
		contentBinder.putLocal("ColumnName", columnName);
		ResultSet contentRS = ws.createResultSet("QosGetExtractedContent", contentBinder);
		if ((contentRS != null) && (!contentRS.isEmpty())) 
		{
			contentRS.first();
			
			dFullTextFormat = contentRS.getStringValueByName("dFullTextFormat");
			url = contentRS.getStringValueByName("URL");
			dGif = contentRS.getStringValueByName("dGif");
			if("txt".equalsIgnoreCase(dFullTextFormat))
			{
				DataStreamValue rValue = null;
				if (contentRS instanceof DataStreamValue) {
					// A list such as "otsContent, dGif" is cut to its first name, because the text
					// stream comes from the first listed column.
					if (columnName.contains(",")) {
						columnName = columnName.substring(0,columnName.indexOf(','));
					}
					rValue = (DataStreamValue) contentRS;
					InputStream inputStream = rValue.getDataStream(columnName);
					ByteArrayOutputStream result = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
					    result.write(buffer, 0, length);
					}
					result.flush();
					
					extractedContent = result.toString("UTF-8");				
					inputStream.close();
				}
			}
		}
		
		response.put("URL", url);
		response.put("dFullTextFormat", dFullTextFormat);
		response.put("dGif", dGif);
		response.put(OpenSearchUtils.os_dataField, extractedContent);
		
		return response;
	}
	
	/**
	 * Returns the largest recorded run number plus one, so an empty tracker or a blank maximum
	 * gives 1, and a stored maximum of 7 gives 8.
	 */
	public static int getNextMigrationRun (Workspace ws) throws DataException
	{
		int migrationRun = 0;
		
		ResultSet maxRunValResultSet = ws.createResultSet("QosMigrationTrackerMaxRunValue", null);
		
		if (null != maxRunValResultSet && !maxRunValResultSet.isEmpty()) 
		{
			maxRunValResultSet.first();
			String maxRunVal = maxRunValResultSet.getStringValue(0);
			if(null != maxRunVal && !maxRunVal.isEmpty())
			{
				migrationRun = Integer.valueOf(maxRunValResultSet.getStringValue(0));
			}
		}
		
		return (migrationRun + 1);
	}
	
	/**
	 * Maps the requested index family to the active index, but only when the active index belongs
	 * to that family. For example, FULLTEXT with active IdcColl2 returns "IdcColl2" and sets
	 * dIsMetaOnly to 0. METADATA is returned unchanged without touching dIsMetaOnly. Any other
	 * combination throws csOpenSearchMigrationIndexInvalid.
	 */
	public static String getMigrationIndex(DataBinder binder , Workspace ws) throws ServiceException
	{
		String migrationIndex = binder.getLocal("dMigrationIndex");
		String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
		
		if("METADATA".equalsIgnoreCase(migrationIndex))
		{
			return migrationIndex;
		}
		else if("ORACLETEXTSEARCH".equalsIgnoreCase(migrationIndex) )
		{
			if( "ots1".equalsIgnoreCase(activeIndex) ||
					"ots2".equalsIgnoreCase(activeIndex))
			{
				binder.putLocal("dIsMetaOnly", "0");
				return activeIndex;
			}
		}
		else if("FULLTEXT".equalsIgnoreCase(migrationIndex) )
		{
			if( "IdcColl1".equalsIgnoreCase(activeIndex)
					 || "IdcColl2".equalsIgnoreCase(activeIndex) )
			{
				binder.putLocal("dIsMetaOnly", "0");
				return activeIndex;
			}
		}
		else if("ELASTICSEARCH".equalsIgnoreCase(migrationIndex))
		{
			if("es1".equalsIgnoreCase(activeIndex) ||
					"es2".equalsIgnoreCase(activeIndex))
			{
				binder.putLocal("dIsMetaOnly", "0");
				return activeIndex;
			}
		}
		throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchMigrationIndexInvalid", null, null));
	}
	
	/**
	 * Examples: a missing value gives 25, -3 gives 25, 10000 gives 5000, and 300 stays 300. Then
	 * ELASTICSEARCH, or any index starting with "es", always forces 0, whatever was asked for.
	 */
	public static int getMigrationBatchSize(DataBinder binder) {
		int migrationBatchSize = DataBinderUtils.getLocalInteger(binder, "dMigrationBatchSize" , MIN_MIGRATION_BATCH_SIZE);
		
		if(migrationBatchSize <= 0)
		{
			migrationBatchSize = MIN_MIGRATION_BATCH_SIZE;
		}
		else if(migrationBatchSize > MAX_MIGRATION_BATCH_SIZE)
		{
			migrationBatchSize = MAX_MIGRATION_BATCH_SIZE;
		}
		
		String migrationIndex = binder.getLocal("dMigrationIndex");
		
		if( "ELASTICSEARCH".equalsIgnoreCase(migrationIndex) ||
				(migrationIndex != null && migrationIndex.startsWith("es")))
		{
			migrationBatchSize = 0;
		}
		
		return migrationBatchSize;
	}
	
	public static void updateMigrationStatus (Workspace ws, String user, String status, String runStr)
			throws DataException {
		
		DataBinder historyStateBinder = new DataBinder();
		historyStateBinder.putLocal("dMigrationRun", runStr);
		// The fail count is read from the first column of the query result; it stays "0" when the
		// result has no rows.
		ResultSet failedItemsResultSet = ws.createResultSet("QosMigrationHistoryFailRemarkMetaCount",historyStateBinder);
		String failCountStr = "0";
		if (!failedItemsResultSet.isEmpty()) {
			failCountStr = failedItemsResultSet.getStringValue(0);
		}

		DataBinder migrationStatusBinder = new DataBinder();
		migrationStatusBinder.putLocal("dMigrationUser", user);
		migrationStatusBinder.putLocal("dMigrationStatus", status);
		migrationStatusBinder.putLocal("dFailedItemsCount", failCountStr);
		migrationStatusBinder.putLocal("dMigrationRun", runStr);		
		// Writes status, user and fail count together for the given run.
		ws.execute("UosMigrationTrackerFailedItemsWithStatus", migrationStatusBinder);
	}
	
	/**
	 * Stores the running processed count and the last dID batched for the run. String.valueOf is
	 * used so that the BigInteger values are stored as decimal text.
	 */
	public static void updateMigrationBatchCount (Workspace ws, int migrationRun, 
			BigInteger processedItemsCount, BigInteger lastBatchedDID) throws DataException {
		DataBinder migrationStatsBinder = new DataBinder();
		migrationStatsBinder.putLocal("dMigrationRun", String.valueOf(migrationRun));
		migrationStatsBinder.putLocal("dProcessedItemsCount", String.valueOf(processedItemsCount));
		migrationStatsBinder.putLocal("lastBatchedDID", String.valueOf(lastBatchedDID));		
		ws.execute("UosMigrationTrackerCount", migrationStatsBinder);		
	}
	
	/**
	 * Expects the _bulk response shape: an "items" list whose entries each map an action name to a
	 * result map. Each entry becomes one row of dDocName from _id, then "0" plus "Type:… ,
	 * Reason:…" when an error map is present, or "1" plus the success message. A response without
	 * items gives an empty result set.
	 */
	@SuppressWarnings("unchecked")
	public static DataResultSet parseOpenSearchResponseForAudit (Map<String, Object> responseParams) throws DataException
	{
		String[] fieldNames = {"dDocName", "dMigratedToOS", 
				"dMigrationRemark"};

		DataResultSet historyDRS = new DataResultSet(fieldNames);
		if (!responseParams.isEmpty() && responseParams.containsKey("items")) 
		{
			List items = (List) responseParams.get("items");
			for (int i = 0; i < items.size(); i++)
			{
				//Format of the map elements will be Map<String, Map<String, String>>... having one key as inner Map
				
				Vector historyRow = new Vector();
				
				Map actionRespMap = (Map) items.get(i); //[create, index, delete ...]
				//get the actionKey over 
				Iterator actionRespMapItr = actionRespMap.keySet().iterator();
				while(actionRespMapItr.hasNext())
				{		
					Map actionResultsRespMap = (Map) actionRespMap.get(actionRespMapItr.next());
					// _index, _id, _type, result, status && Map of error elements
					String dDocName = (String) actionResultsRespMap.get("_id");
					if( actionResultsRespMap.containsKey("error") )
					{
						Map errorDetailsMap = (Map) actionResultsRespMap.get("error");
						String errorType = (String) errorDetailsMap.get("type");
						String errorReason = (String) errorDetailsMap.get("reason");
						
						historyRow.add(dDocName);
						//Storing the numeric values here so that the logicEval function can be used
						historyRow.add("0"); //dMigratedToOS
						historyRow.add("Type:" + errorType + " , Reason:" + errorReason);
					}
					else
					{
						
						historyRow.add(dDocName);
						historyRow.add("1"); //dMigratedToOS
						historyRow.add(MIGRATION_BATCH_SUCCESS_MSG);
					}
				}
				historyDRS.addRow(historyRow);
				
			}
		}
	
		return historyDRS;
	}
	
	/**
	 * Raises the OpenSearchMigrationWarning alert. Its message is an lcMessage expression, and its
	 * link opens the OS_GET_MIGRATION_STATUS service.
	 */
	public static void setupMigrationAlert() throws ServiceException, DataException
	{
	    	String alertMsg = "<$lcMessage('!csOpenSearchMigrationWarning')$>";
	    	String url = "?IdcService=OS_GET_MIGRATION_STATUS";
	    	AlertUtils.setAlertSimple("OpenSearchMigrationWarning", alertMsg, url, 1);
	}
	
	/**
	 * Asks the file store for the client URL of the webViewableFile rendition described by the
	 * binder. RenditionId is written into the caller's binder and stays there afterwards. The
	 * store is created once with double-checked locking on the class.
	 */
	public static String computeWebURL(DataBinder binder) throws ServiceException, DataException {
		// Setting up to enable file store provider
		if (s_fileStore == null) {
			synchronized (OpenSearchIngestorUtils.class) {
				if (s_fileStore == null) {
					s_fileStore = FileStoreProviderLoader.initFileStore(s_ctxt);
				}
			}
		}
		
		HashMap args = new HashMap();
		String clientUrl = null;
		
		// Create descriptor and set the provider
		
		args.put("isLocationOnly", "1");

		binder.putLocal("RenditionId", "webViewableFile");
		
		IdcFileDescriptor descriptor = s_fileStore.createDescriptor(binder, args, s_ctxt);

		// Set on the same args map after the descriptor is built, so getClientURL sees both
		// isLocationOnly and useAbsolute, while createDescriptor saw only the first.
		args.put("useAbsolute", "0");
		
		clientUrl = s_fileStore.getClientURL(descriptor, null, args, s_ctxt);
		
		return clientUrl;		
	}
	
	/**
	 * POSTs the prepared newline-delimited body to the _bulk endpoint and parses the whole
	 * response entity as JSON, starting at offset 0. I/O failures are traced and rethrown as
	 * ServiceException.
	 */
	public static Map<String,Object> doBulkIngest(StringBuilder jsonIngestData) throws ServiceException
	{
		try {
			Report.trace("opensearch", "Bulk ingest data to opensearch server begin.", null);
			
			OpenSearchRequest request = new OpenSearchRequest("POST", "_bulk", jsonIngestData.toString());
			
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			
			String responseEntity = response.getEntity();
			
			Report.trace("opensearch", "Bulk ingest data to opensearch server completed.", null);
			return JsonUtils.createObject(responseEntity.toCharArray(), new int[]{0}, responseEntity.length());
		} catch (IOException ioe) {
			Report.trace("opensearch", "Exception in bulk ingest data performing doBulkIngest().", ioe);
			throw new ServiceException(ioe);
		}
	}
	
	public static String convertIngestDataToJsonString(Map<String,String> ingestDataMap ) throws ServiceException
	{
		return JsonUtils.mapToJsonString(ingestDataMap);
		
	}
	
	/**
	 * Builds the _bulk body: one action line per map, each followed by a document line unless the
	 * action is delete. For update, the document is wrapped as {"doc": …}. Every line, including
	 * the last, ends with "\n".
	 */
	public static StringBuilder convertBulkIngestDataToJsonString(boolean incrementalMigration, List<Map<String,String>> ingestDataList, String action ) throws ServiceException, DataException
	{
		StringBuilder jsonStringBulkIngestData = new StringBuilder();
		for (Map<String, String> ingestDataMap : ingestDataList) {
			String jsonStringActionRequest = convertActionDataToJsonString(incrementalMigration, ingestDataMap, action);
			jsonStringBulkIngestData.append(jsonStringActionRequest);
			jsonStringBulkIngestData.append("\n");
			
			if( (action != null) && (!action.equalsIgnoreCase("delete")) )
			{
				//No need to append the ingest data for delete action
				String jsonStringIngestData = convertIngestDataToJsonString(ingestDataMap);
				if(action.equalsIgnoreCase("update"))
				{
					jsonStringIngestData = "{ \"doc\" : " + jsonStringIngestData + " } ";
				}
				jsonStringBulkIngestData.append(jsonStringIngestData);
				jsonStringBulkIngestData.append("\n");
			}
		}
		
		return jsonStringBulkIngestData;
	}
	
	/**
	 * Builds the action header line. _index is the active collection ID, then the separator, then
	 * the lowercased dSecurityGroup; _id is the uppercased dDocName. For example, group "Public"
	 * and name "abc" give {"index" : { "_index" : "<active><sep>public", "_id" : "ABC" } }.
	 * dSecurityGroup and dDocName must be in the map.
	 */
	public static String convertActionDataToJsonString(boolean incrementalMigration, Map<String, String> ingestDataMap, String action) throws ServiceException, DataException {
		String jsonStringActionRequest = "{\"" + action + "\" : { ";
		String index = ingestDataMap.get("dSecurityGroup").toLowerCase();
		String id = ingestDataMap.get("dDocName").toUpperCase();
		if ((index != null) && (!index.isEmpty())) {
			
            // The active index comes from the CollectionID table of the update indexer config.
            // getActiveIndex receives the negation of incrementalMigration.
            IndexerConfig config = SearchIndexerUtils.getIndexerConfig( null,"update");
            DataResultSet drs = config.getTable(OpenSearchUtils.os_searchIndexerEngineName, "CollectionID");
            String activeIndex = CollectionHandlerUtils.getActiveIndex(!incrementalMigration, drs);
            
            index = activeIndex + OpenSearchUtils.os_indexColIdSeparator +  index.toLowerCase();
			jsonStringActionRequest += "\"_index\" : \"" + index + "\"";
		}
		if ((id != null) && (!id.isEmpty()))
		{
			jsonStringActionRequest += ", \"_id\" : \"" + id  + "\" } }";
		}
		
		return jsonStringActionRequest;
	}

	/**
	 * Returns a fixed release-info string.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 174793 $";
	}

}
