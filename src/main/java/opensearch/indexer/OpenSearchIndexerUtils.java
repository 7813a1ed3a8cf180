/*
 * Builds OpenSearch request bodies as JSON strings and sends them through
 * OpenSearchConnectionClient to create, map, reindex, update, count, delete and configure indices.
 * Index names are a collection id, OpenSearchUtils.os_indexColIdSeparator and a lower-cased
 * security group, so collection-wide calls use the same prefix with a trailing wildcard. Reindex
 * and update-by-query calls that may run long are submitted as background tasks and tracked
 * through OpenSearchTaskManager. createCollection and addIndexWithMapping read shard and replica
 * counts from the QallOSIndexSettings query and store defaults for groups that lack them. They
 * then create each index and apply the mapping from createIndexMapping, whose analyzer names must
 * match those defined by createIndexSettings. preIndexingSettings and postIndexingSettings bracket
 * a rebuild, passing an OpenSearchCollectionRebuildSettingsState between them so the second call
 * reverts only what the first one changed.
 */
package opensearch.indexer;

import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataFormatUtils;
import intradoc.data.DataFormatter;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.indexer.IndexerWorkObject;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.SearchLoader;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;
import opensearch.client.OpenSearchResponse;
import opensearch.indexer.tasks.OpenSearchTaskInfo;
import opensearch.indexer.tasks.OpenSearchTaskManager;

import org.apache.commons.io.FileUtils;

/**
 * OpenSearchIndexerUtils has all the functional methods to update/modify/manage
 * the OpenSearch indices.
 */
public class OpenSearchIndexerUtils {
	/* default settings to create a new index */
	public static final int os_defaultIndexShardCount = 5;

	/**
	 * Bounds for shard and replica counts; createIndexSettings passes the parsed counts through as
	 * they are and does not compare them with these limits.
	 */
	public static final int os_minIndexShardCount = 1;

	public static final int os_maxIndexShardCount = 300;

	public static final int os_defaultIndexReplicaCount = 1;

	public static final int os_minIndexReplicaCount = 1;

	public static final int os_maxIndexReplicaCount = 2;

	/**
	 * Type segment placed between the index name and the document id in the HEAD and DELETE paths
	 * built by checkIfDocExists and deleteDocument.
	 */
	public static String os_defaultMappingType = "_doc";

	/**
	 * this method is to create json string for creating Index with default
	 * settings if they are not specified. If you want you can specify the
	 * default settings while creating an index
	 * 
	 * @param indexSettings
	 * @return {@code String} containing all the settings for an index
	 * @throws DataException
	 */
	public static String createIndexSettings(PropParameters indexSettings)
	                                                                  throws DataException {
		// The defaults are kept when indexSettings is null, and NumberUtils.parseInteger receives
		// them as the fallback for a missing or unparsable value; e.g. dShardCount "3" with no
		// dReplicaCount gives 3 shards and 1 replica.
		int indexShardCount = os_defaultIndexShardCount;
		int indexReplicaCount = os_defaultIndexReplicaCount;
		if (indexSettings != null) {
			indexShardCount = NumberUtils.parseInteger(indexSettings.get("dShardCount"),
			                                           indexShardCount);
			indexReplicaCount = NumberUtils.parseInteger(indexSettings.get("dReplicaCount"),
			                                             indexReplicaCount);
		}
		// The body is assembled by hand, so every opening brace below needs its matching close and
		// every sibling entry needs a separating comma, or OpenSearch rejects the PUT sent by
		// addIndex.
		StringBuilder settings = new StringBuilder();
		settings.append("{\n");
		settings.append("\"settings\": {");
		settings.append("\n");
		settings.append("\"index\": {");
		settings.append("\n");
		settings.append("\"number_of_shards\": " + indexShardCount);
		settings.append(",\n");
		settings.append("\"number_of_replicas\": " + indexReplicaCount);
		settings.append("\n");
		settings.append("},\n");
		// The analysis section defines the char filter, token filters, normalizer and the two
		// analyzers that createIndexMapping refers to by name; renaming any of them here breaks
		// the mapping request.
		settings.append("\"analysis\": {");
		settings.append("\n");
		settings.append("\"char_filter\": {");
		settings.append("\n");
		settings.append("\"html_strip_char_filter\": {");
		settings.append("\n");
		settings.append("\"type\": \"html_strip\"");
		settings.append("\n");
		settings.append("}\n");
		settings.append("},\n");
		settings.append("\"filter\": {");
		settings.append("\n");
		settings.append("\"stemmer_filter\": {");
		settings.append("\n");
		settings.append("\"type\": \"stemmer\",");
		settings.append("\n");
		settings.append("\"language\": \"english\"");
		settings.append("\n");
		settings.append("},\n");
		settings.append("\"stop_word_filter\": {");
		settings.append("\n");
		settings.append("\"type\": \"stop\",");
		settings.append("\n");
		settings.append("\"stopwords\": ");
		// Stop word list used by stop_word_filter; the entries are matched as written, and the
		// filter runs before lowercase in both analyzers below.
		settings.append("[\"Mr\",\"Mrs\",\"Ms\",\"a\",\"all\",\"almost\",\"also\",\"although\",\"an\",\"and\",");
		settings.append("\"any\",\"are\",\"as\",\"at\",\"be\",\"because\",\"been\",\"both\",\"but\",\"by\",\"can\",\"could\",");
		settings.append("\"d\",\"did\",\"do\",\"does\",\"either\",\"for\",\"from\",\"had\",\"has\",\"have\",\"having\",\"he\",\"her\",");
		settings.append("\"here\",\"hers\",\"him\",\"his\",\"how\",\"however\",\"i\",\"if\",\"in\",\"into\",\"is\",\"it\",\"its\",\"just\",");
		settings.append("\"ll\",\"me\",\"might\",\"my\",\"no\",\"non\",\"nor\",\"not\",\"of\",\"on\",\"one\",\"only\",\"onto\",\"or\",\"our\",");
		settings.append("\"ours\",\"s\",\"shall\",\"she\",\"should\",\"since\",\"so\",\"some\",\"still\",\"such\",\"t\",\"than\",\"that\",");
		settings.append("\"the\",\"their\",\"them\",\"then\",\"there\",\"therefore\",\"these\",\"they\",\"this\",\"those\",\"though\",");
		settings.append("\"through\",\"thus\",\"to\",\"too\",\"until\",\"ve\",\"very\",\"was\",\"we\",\"were\",\"what\",\"when\",\"where\",");
		settings.append("\"whether\",\"which\",\"while\",\"who\",\"whose\",\"why\",\"will\",\"with\", \"would\",\"yet\",\"you\",\"your\",");
		settings.append("\"yours\"]");
		settings.append("\n");
		settings.append("},\n");
		// Splits tokens on delimiter characters and emits both word and number parts, but keeps
		// case changes and letter-digit boundaries together.
		settings.append("\"word_delimiter_filter\": {");
		settings.append("\n");
		settings.append("\"type\": \"word_delimiter\",");
		settings.append("\n");
		settings.append("\"split_on_case_change\": \"false\",");
		settings.append("\n");
		settings.append("\"split_on_numerics\": \"false\",");
		settings.append("\n");
		settings.append("\"generate_word_parts\": \"true\",");
		settings.append("\n");
		settings.append("\"generate_number_parts\": \"true\"");
		settings.append("\n");
		settings.append("}\n");
		settings.append("},\n");
		// Normalizer for the normalize keyword subfield, so exact-value matching on it ignores
		// case.
		settings.append("\"normalizer\": {");
		settings.append("\n");
		settings.append("\"lowercase_normalizer\": {");
		settings.append("\n");
		settings.append("\"type\": \"custom\",");
		settings.append("\n");
		settings.append("\"filter\": [\"lowercase\"]");
		settings.append("\n");
		settings.append("}\n");
		settings.append("},\n");
		// Both analyzers tokenize on whitespace after stripping HTML, then apply their filters in
		// the listed order; stem_analyzer adds the English stemmer as the last step.
		settings.append("\"analyzer\": {");
		settings.append("\n");
		settings.append("\"word_delimiter_analyzer\": {");
		settings.append("\n");
		settings.append("\"type\": \"custom\",");
		settings.append("\n");
		settings.append("\"tokenizer\": \"whitespace\",");
		settings.append("\n");
		settings.append("\"char_filter\": [\"html_strip_char_filter\"],");
		settings.append("\n");
		settings.append("\"filter\": [\"stop_word_filter\", \"lowercase\", \"word_delimiter_filter\" ]");
		settings.append("\n");
		settings.append("},\n");
		settings.append("\"stem_analyzer\": {");
		settings.append("\n");
		settings.append("\"tokenizer\": \"whitespace\",");
		settings.append("\n");
		settings.append("\"char_filter\": [\"html_strip_char_filter\"],");
		settings.append("\n");
		settings.append("\"filter\": [\"stop_word_filter\", \"lowercase\" , \"word_delimiter_filter\", \"stemmer_filter\"]");
		settings.append("\n");
		settings.append("}\n");
		// These closing braces end, in order, the analyzer object, the analysis object, the
		// settings object and the root object.
		settings.append("}\n");
		settings.append("}\n");
		settings.append("}\n");
		settings.append("}\n");

		return settings.toString();
	}

	/**
	 * @param colId
	 *            collection Id
	 * @param fieldInfos
	 *            map of fieldInfo objects containing all field types
	 * @param fieldDesignMap
	 * @throws ServiceException
	 */
	public static void updateCollectionMapping(String colId, Hashtable fieldInfos, Hashtable fieldDesignMap)
	                                                                                                        throws ServiceException {
		// One PUT to the pattern colId + separator + "*" applies the mapping to every group index
		// of the collection in a single request.
		try {
			Report.trace("opensearch",
			             "updating mappings to all Indexes in collection::" + colId, null);
			String mappings = OpenSearchIndexerUtils.createIndexMapping(fieldInfos, fieldDesignMap);
			OpenSearchRequest request = new OpenSearchRequest("PUT", "/" + colId + OpenSearchUtils.os_indexColIdSeparator
			        + "*/_mapping", mappings);
			// Only success matters here, so the response is closed at once to release it.
			OpenSearchConnectionClient.performRequest(request).closeResponse();
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchCanNotUpdateMapping",
			                                                     e.getLocalizedMessage()));
		}
	}

	/**
	 * re-indexing documents from one index to other
	 * 
	 * @param sourceIndex
	 * @param destIndex
	 * @param deletedColumns
	 * @param data
	 * @throws ServiceException
	 */
	public static OpenSearchTaskInfo reIndex(String sourceIndex, String destIndex, ArrayList<String> deletedColumns,
	                                         IndexerWorkObject data) throws ServiceException {
		// Copies every document from sourceIndex into destIndex, optionally dropping fields on the
		// way, and returns only after the reindex task has been waited on.
		Report.trace("opensearch", "reindexing documents from '" + sourceIndex + "' to '" + destIndex
		        + "'", null);
		/* create request to be sent to OpenSearch */
		StringBuilder reindexQuery = new StringBuilder();
		reindexQuery.append("{\n");
		reindexQuery.append("\"source\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"index\": \"" + sourceIndex + "\"");
		reindexQuery.append("\n");
		reindexQuery.append("},\n");
		reindexQuery.append("\"dest\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"index\": \"" + destIndex + "\"");
		reindexQuery.append("\n");
		reindexQuery.append("}");
		// With removed columns a painless script is added that deletes each named field from
		// _source while copying; e.g. ["xA","xB"] gives the source
		// "ctx._source.remove('xA');ctx._source.remove('xB');". With an empty list the body
		// contains only source and dest.
		boolean needDelete = (deletedColumns.size() > 0);
		if (needDelete) {
			reindexQuery.append(",\n");
			reindexQuery.append("\"script\" : { \n");
			reindexQuery.append("\"source\" : \"");
			if (needDelete) {
				for (String deletedColumn : deletedColumns) {
					reindexQuery.append("ctx._source.remove('" + deletedColumn + "');");
					if (Report.m_verbose) {
						Report.trace("opensearch", "Deleting column:" + deletedColumn, null);
					}
				}
			}
			reindexQuery.append("\",\n");
			reindexQuery.append("\"lang\": \"painless\"");
			reindexQuery.append("\n");
			reindexQuery.append("}");
		}
		// Closes the root object after either branch, so the body is valid JSON with or without
		// the script.
		reindexQuery.append("\n");
		reindexQuery.append("}");

		if (Report.m_verbose) {
			Report.trace("opensearch", "reIndex query -> " + reindexQuery.toString(), null);
		}
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			// refresh makes the copied documents searchable when the task ends;
			// wait_for_completion=false makes OpenSearch answer at once with a task id, and
			// slices=auto lets it split the work in parallel.
			params.put("refresh", "true");
			/* run as an async task */
			params.put("wait_for_completion", "false");
			/*
			 * allows splitting docs into slices and processes slices in
			 * parellel.
			 */
			params.put("slices", "auto");
			OpenSearchRequest request = new OpenSearchRequest("POST", "_reindex", params, reindexQuery.toString());
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			// The asynchronous response carries the task identifier under "task"; with javax.json,
			// getString throws if that key is missing or not a string.
			String reindexTask = jsonresponse.getString("task");
			/* track the task returned by OpenSearch */
			OpenSearchTaskManager taskManager = new OpenSearchTaskManager();
			OpenSearchTaskInfo task = taskManager.prepareTask("reindex", reindexTask);
			/* waiting until task completes */
			taskManager.waitForTaskCompletion(task, data);
			return task;
		} catch (ServiceException e) {
			// Any failure, including one raised while waiting, is rewrapped with both index names
			// so the message shows which copy failed.
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchUnableToReindex", e.getLocalizedMessage(),
			                                                     sourceIndex, destIndex));
		}
	}

	/**
	 * re-indexing documents from an index on a remote cluster to a local index
	 * 
	 * @param sourceIndex
	 * @param destIndex
	 * @param host
	 * @param username
	 * @param password
	 * @throws ServiceException
	 */
	public static OpenSearchTaskInfo remoteReindex(String sourceIndex, String destIndex, String host, String username,
	                                               String password) throws ServiceException {
		// Pulls documents from an index on another cluster, given by host and credentials in the
		// source.remote block, into a local index.
		Report.trace("opensearch", "reindexing documents remotely from '" + sourceIndex + "' to '"
		        + destIndex + "'", null);
		/* create request to be sent to OpenSearch */
		StringBuilder reindexQuery = new StringBuilder();
		reindexQuery.append("{\n");
		reindexQuery.append("\"source\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"remote\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"host\": \"" + host + "\",");
		reindexQuery.append("\n");
		reindexQuery.append("\"username\": \"" + username + "\",");
		reindexQuery.append("\n");
		reindexQuery.append("\"password\": \"" + password + "\"");
		reindexQuery.append("\n},\n");
		reindexQuery.append("\"index\": \"" + sourceIndex + "\"");
		reindexQuery.append("\n");
		reindexQuery.append("},\n");
		reindexQuery.append("\"dest\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"index\": \"" + destIndex + "\"");
		reindexQuery.append("\n");
		reindexQuery.append("}");
		reindexQuery.append("\n");
		reindexQuery.append("}");

		try {
			HashMap<String, String> params = new HashMap<String, String>();
			/* run as an async task */
			params.put("wait_for_completion", "false");
			OpenSearchRequest request = new OpenSearchRequest("POST", "_reindex", params, reindexQuery.toString());
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			String reindexTask = jsonresponse.getString("task");
			/* track the task returned by OpenSearch */
			OpenSearchTaskManager taskManager = new OpenSearchTaskManager();
			OpenSearchTaskInfo task = taskManager.prepareTask("reindex", reindexTask);
			return task;
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchUnableToReindex", e.getLocalizedMessage(),
			                                                     sourceIndex, destIndex));
		}
	}

	/**
	 * this method eliminates the deleted fields from all indices.
	 * 
	 * @param colId
	 * @param deletedColumns
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void deleteFieldsFromCollection(String colId, String[] deletedColumns)
	                                                                                    throws ServiceException,
	                                                                                    DataException {
		// An empty array sends nothing; otherwise a single update-by-query removes every listed
		// field from all documents in all indices of the collection.
		if (deletedColumns.length > 0) {
			Report.trace("opensearch", "Deleting fields from collection '" + colId + "'", null);
			/* create request to be sent to OpenSearch */
			StringBuilder updateByQuery = new StringBuilder();
			updateByQuery.append("{\n");
			updateByQuery.append("\"script\" : { \n");
			updateByQuery.append("\"source\" : \"");
			// Each name becomes one remove statement, e.g. {"xA"} gives
			// "ctx._source.remove('xA');", all inside one script source string.
			for (String deletedColumn : deletedColumns) {
				updateByQuery.append("ctx._source.remove('" + deletedColumn + "');");
				if (Report.m_verbose) {
					Report.trace("opensearch", "Deleting column:" + deletedColumn, null);
				}
			}
			updateByQuery.append("\",\n");
			updateByQuery.append("\"lang\": \"painless\"");
			updateByQuery.append("\n");
			updateByQuery.append("}\n}");
			if (Report.m_verbose) {
				Report.trace("opensearch", "Update query -> " + updateByQuery.toString(), null);
			}
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("refresh", "true");
				/* run as an async task */
				params.put("wait_for_completion", "false");
				/*
				 * allows splitting docs into slices and processes slices in
				 * parellel.
				 */
				params.put("slices", "auto");
				// The body has no query section, so the script runs against every document matched
				// by the collection wildcard.
				OpenSearchRequest request = new OpenSearchRequest("POST", colId + OpenSearchUtils.os_indexColIdSeparator
				        + "*/_update_by_query", params, updateByQuery.toString());
				OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
				JsonObject jsonresponse = response.getResponseAsJsonObject();
				String updateTask = jsonresponse.getString("task");
				/* track the task returned by OpenSearch */
				OpenSearchTaskManager taskManager = new OpenSearchTaskManager();
				OpenSearchTaskInfo task = taskManager.prepareTask("update_by_query", updateTask);
				// The call waits with a null work object, then reassigns task so the updated and
				// deleted counts traced below come from the finished task.
				task = taskManager.waitForTaskCompletion(task, null);
				if (Report.m_verbose) {
					Report.trace("opensearch",
					             "deleteFieldsFromCollection; No. of updated docs -> " + task.getUpdatedDocs()
					                     + ";No. of deleted docs -> " + task.getDeletedDocs(), null);
				}
			} catch (ServiceException e) {
				// The ServiceException becomes a DataException carrying the collection id, with
				// the original exception kept as its cause.
				String msg = LocaleUtils.encodeMessage("csUnableToUpdateOpenSearchCollection", null, colId);
				throw new DataException(msg, e);
			}
		}
	}

	/**
	 * this method updates a field on all OpenSearch documents of a collection
	 * that match the value of a related column
	 * 
	 * @param colId
	 * @param fieldInfo
	 * @param relColumnFieldInfo
	 * @param currentRowValues
	 *            related column value followed by the new field value
	 * @throws DataException
	 */
	@SuppressWarnings("deprecation")
	public static void updateCollectionByQuery(String colId, FieldInfo fieldInfo,
	                                           FieldInfo relColumnFieldInfo, List currentRowValues)
	                                                                                               throws DataException {
		try {
			// currentRowValues must hold the related column value at position 0 and the new field
			// value at position 1, both as Strings.
			String relColumnValue = (String) currentRowValues.get(0);
			String currentColumnValue = (String) currentRowValues.get(1);
			/* convert ODBC formatted date values to the system date format */
			if (fieldInfo.m_type == FieldInfo.DATE && !currentColumnValue.isEmpty()) {
				if (Report.m_verbose) {
					Report.trace("opensearch",
					             "Found Date field to update with value -> " + currentColumnValue, null);
				}
				try {
					if (currentColumnValue.startsWith("{ts \'")) {
						Date date = LocaleResources.m_odbcFormat.parseDate(currentColumnValue);
						currentColumnValue = LocaleResources.m_systemDateFormat.format(date);
					}
				} catch (ParseException pe) {
					// A date that starts like an ODBC timestamp but cannot be parsed stops the
					// update with a DataException before any request is sent.
					throw new DataException(
					                        "Exception while parsing Date Value while updating newly added date columns :"
					                                + currentColumnValue, pe);
				}
			}
			Report.trace("opensearch",
			             "updating all indices in collection based on query for ::" + colId + "; fieldName -> "
			                     + fieldInfo.m_name + "; currentColumnValue -> " + currentColumnValue
			                     + "; relColumnFieldInfo.m_name ->" + relColumnFieldInfo.m_name, null);
			/* create request to be sent to OpenSearch */
			StringBuilder updateByQuery = new StringBuilder();
			updateByQuery.append("{\n");
			updateByQuery.append("\"script\": { \n");
			// The field name becomes part of the painless source, while the new value travels as
			// params.value, so only the value goes through escapeJson.
			updateByQuery.append("\"source\": \"ctx._source." + fieldInfo.m_name + " = params.value\"");
			updateByQuery.append(",\n");
			updateByQuery.append("\"params\": { \"value\": \"" + escapeJson(currentColumnValue) + "\" }");
			updateByQuery.append(",\n");
			updateByQuery.append("\"lang\": \"painless\"");
			updateByQuery.append("\n");
			updateByQuery.append("},\n");
			// A term query on the related column selects the documents that hold exactly its value;
			// a column that createIndexMapping makes text is compared on its keyword subfield.
			int relType = relColumnFieldInfo.m_type;
			String relField = relColumnFieldInfo.m_name + (relType == FieldInfo.INT || relType == FieldInfo.DECIMAL || relType == FieldInfo.BOOLEAN || relType == FieldInfo.DATE ? "" : ".keyword");
			updateByQuery.append("\"query\": { \n");
			updateByQuery.append("\"term\": { \n");
			updateByQuery.append("\"" + relField + "\": \"" + escapeJson(relColumnValue) + "\"");
			updateByQuery.append("}\n");
			updateByQuery.append("}\n");
			updateByQuery.append("}");
			if (Report.m_verbose) {
				Report.trace("opensearch",
				             "updateCollectionByQuery query -> " + updateByQuery.toString(), null);
			}
			// No wait_for_completion parameter is sent, so the call runs synchronously and the
			// response itself carries the updated count.
			HashMap<String, String> params = new HashMap<String, String>();
			/* refresh the affected indices after the update */
			params.put("refresh", "true");
			OpenSearchRequest request = new OpenSearchRequest("POST", colId + OpenSearchUtils.os_indexColIdSeparator
			        + "*/_update_by_query", params, updateByQuery.toString());
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			// getJsonNumber returns null when "updated" is absent, which is then traced as the
			// text null.
			if (Report.m_verbose) {
				Report.trace("opensearch",
				             "updateCollectionByQuery query No. of updated docs -> "
				                     + jsonresponse.getJsonNumber("updated"), null);
			}
		} catch (ServiceException e) {
			String msg = LocaleUtils.encodeMessage("csUnableToModifyOpenSearchCollection", null, colId);
			throw new DataException(msg, e);
		}
	}

	/* escapes a value for use inside a JSON string literal */
	private static String escapeJson(String value) {
		// A null value is returned unchanged rather than converted.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again; e.g. a"b\c becomes a\"b\\c. Only these five characters are escaped.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
		        .replace("\t", "\\t");
	}

	/**
	 * @param colId
	 * @param updateProps
	 * @param docProps
	 * @return bulk update request for the document, empty if the document name
	 *         or security group is missing
	 */
	@SuppressWarnings("deprecation")
	public static StringBuilder createUpdateDocQuery(String colId, Properties updateProps, Properties docProps) {
		// Both the document name and the security group are needed to address the document; if
		// either is missing or blank, an empty builder is returned so a caller can append it
		// without adding anything.
		String id = docProps.getProperty("dDocName");
		String group = docProps.getProperty("dSecurityGroup");
		if (id == null || id.trim().isEmpty() || group == null || group.trim().isEmpty()) {
			return new StringBuilder("");
		}
		// The target index is the collection id plus the lower-cased group, the same naming used
		// when the group's index was created.
		String index = colId + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();
		/* get json of the properties */
		DataFormatter jsonFormat = new DataFormatter("json,rows=-1,noshowenv");
		DataFormatUtils.appendProperties(jsonFormat, "", updateProps, 0);
		String jsonDoc = jsonFormat.toString();
		/* extract json string starting and ending with {} */
		int beginIndex = jsonDoc.indexOf('{');
		int lastIndex = jsonDoc.lastIndexOf('}');
		jsonDoc = jsonDoc.substring(beginIndex, lastIndex + 1);
		/* remove \n character to properly structure json string */
		jsonDoc = jsonDoc.replaceAll("\\n", "");
		StringBuilder request = new StringBuilder();
		// Produces one bulk action pair, an update header with _index and _id followed by a "doc"
		// line, so only the given fields are merged into the stored document; the caller collects
		// pairs and passes them to updateCollection.
		request.append("{ \"update\" : { \"_index\" : \"");
		request.append(index);
		request.append("\", \"_id\" : \"");
		request.append(id);
		request.append("\" } }\n");
		request.append("{ \"doc\":");
		request.append(jsonDoc);
		request.append(" }\n");
		return request;
	}

	/**
	 * this method returns the total number of docs in an index
	 * 
	 * @param index
	 * @return Integer containing count of docs
	 * @throws ServiceException
	 */
	public static int getIndexTotalDocCount(String index) throws ServiceException {
		// A plain GET on _count counts every document in the index.
		if (Report.m_verbose) {
			Report.trace("opensearch", "Getting total documents' count from Index " + index, null);
		}
		try {
			OpenSearchRequest request = new OpenSearchRequest("GET", "/" + index + "/_count");
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			JsonNumber countJson = jsonresponse.getJsonNumber("count");
			// A missing count field is read as 0, and intValue keeps only the int part of the
			// returned number.
			return countJson != null ? countJson.intValue() : 0;
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotGetDocCount",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/**
	 * this method returns the total number of documents in an index whose text
	 * is available
	 * 
	 * @param index
	 * @return Integer containing count of docs
	 * @throws ServiceException
	 */
	public static int getIndexFullTextDocCount(String index) throws ServiceException {
		if (Report.m_verbose) {
			Report.trace("opensearch",
			             "Getting count of the documents' from Index " + index
			                     + " for which extracted data is available", null);
		}
		// Counts documents whose dFullTextFormat.keyword both exists and is not the empty string;
		// the keyword subfield is the one createIndexMapping adds to ordinary text fields.
		StringBuilder query = new StringBuilder();
		query.append("{\"query\":\n");
		query.append("{\"bool\":\n");
		query.append("{\"must\":[\n");
		query.append("{\"exists\":{\"field\":\"dFullTextFormat.keyword\"}},\n");
		query.append("{\"bool\":{\"must_not\":{\"match\":{\"dFullTextFormat.keyword\":\"\"}}}}\n");
		query.append("]\n}\n}\n}");
		try {
			OpenSearchRequest request = new OpenSearchRequest("POST", "/" + index + "/_count", query.toString());
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			JsonNumber countJson = jsonresponse.getJsonNumber("count");
			return countJson != null ? countJson.intValue() : 0;
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotGetDocCount",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/**
	 * this method returns the total number of documents in an index whose text
	 * is yet to be processed.
	 * 
	 * @param index
	 * @return Integer containing count of docs
	 * @throws ServiceException
	 */
	public static int getIndexMetaOnlyDocCount(String index) throws ServiceException {
		if (Report.m_verbose) {
			Report.trace("opensearch",
			             "Getting count of the documents' from Index " + index
			                     + " for which extracted data is not available", null);
		}
		// The two should clauses are the negations of the two must clauses in
		// getIndexFullTextDocCount: an empty dFullTextFormat.keyword, or no such field at all.
		StringBuilder query = new StringBuilder();
		query.append("{\"query\":\n");
		query.append("{\"bool\":\n");
		query.append("{\"should\":[\n");
		query.append("{\"bool\":{\"must\":{\"match\":{\"dFullTextFormat.keyword\":\"\"}}}},\n");
		query.append("{\"bool\":{\"must_not\":{\"exists\":{\"field\": \"dFullTextFormat.keyword\"}}}}\n");
		query.append("]\n}\n}\n}");
		try {
			OpenSearchRequest request = new OpenSearchRequest("POST", "/" + index + "/_count", query.toString());
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			JsonNumber countJson = jsonresponse.getJsonNumber("count");
			return countJson != null ? countJson.intValue() : 0;
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotGetDocCount",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/**
	 * @param path
	 * @param maxIndexableSize
	 * @return content of the file, empty if the path is empty or the file does
	 *         not exist
	 * @throws ServiceException
	 */
	public static String readContent(String path, Long maxIndexableSize) throws ServiceException {
		// A blank path returns an empty string without touching the file system.
		if (path.trim().isEmpty()) {
			return "";
		}
		File file = new File(path);
		// A missing file also yields an empty string, traced only in verbose mode, so callers
		// cannot tell it apart from an empty file.
		if (!file.exists()) {
			if (Report.m_verbose && !path.isEmpty()) {
				Report.trace("opensearch", "File does not exist::" + path, null);
			}
			return "";
		}
		String content = "";
		try {
			// The whole file is read into memory as UTF-8; maxIndexableSize is not consulted
			// before reading.
			content = FileUtils.readFileToString(file, "utf-8");
		} catch (IOException e1) {
			// The IOException is replaced by a ServiceException whose message names the file path.
			throw new ServiceException("Error while reading file: " + file.getPath());
		}
		return content;
	}

	/**
	 * this method is to create a new index with the {@code indexSettings}
	 * provided into OpenSearch
	 * 
	 * @param index
	 * @param indexSettings
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void addIndex(String index, PropParameters indexSettings) throws ServiceException, DataException {
		// Sends the settings from createIndexSettings as the creation body; a null indexSettings
		// gives the default shard and replica counts.
		try {
			Report.trace("opensearch", "Creating Index with settings -> " + index, null);
			String settings = OpenSearchIndexerUtils.createIndexSettings(indexSettings);
			OpenSearchRequest request = new OpenSearchRequest("PUT", "/" + index, settings);
			OpenSearchConnectionClient.performRequest(request).closeResponse();
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotCreateIndex",
			                                                     e.getLocalizedMessage(), index));
		}

	}

	/**
	 * this method creates index and updates its mapping at once. This method is
	 * mainly used when a new group is clubbed up with a particular collection
	 * 
	 * @param collectionID
	 * @param group
	 * @param ws
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void addIndexWithMapping(String collectionID, String group, Workspace ws)
	                                                                                        throws ServiceException,
	                                                                                        DataException {
		// Uses the current searchable fields and falls back to the stored search design; with
		// neither, it logs an error and returns without creating the index.
		String searchEngineName = SearchIndexerUtils.getSearchEngineName(null);
		IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFields(searchEngineName);
		if (collectionDef == null) {
			collectionDef = SearchLoader.retrieveSearchDesign(searchEngineName);
			if (collectionDef == null) {
				Report.error(null, "!csSearchNoCollection", null);
				return;
			}
		}
		Hashtable fieldInfos = collectionDef.m_fieldInfos;
		Hashtable fieldDesignMap = collectionDef.m_fieldDesignMap;
		DataResultSet indexesdrs = new DataResultSet();
		// The query rows are copied into a DataResultSet so findRow can search the first column
		// for the lower-cased group name.
		ResultSet indexes = ws.createResultSet("QallOSIndexSettings", null);
		indexesdrs.copy(indexes);
		Vector v = indexesdrs.findRow(0, group.toLowerCase());
		int shardCount = os_defaultIndexShardCount;
		int replicaCount = os_defaultIndexReplicaCount;
		if (v != null) {
			// getIndexMustExist throws a DataException if the result set lacks the column, while
			// an unparsable stored value falls back to the default count.
			shardCount = NumberUtils.parseInteger((String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs,
			                                                                                      "dShardCount")),
			                                      shardCount);
			replicaCount = NumberUtils.parseInteger((String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs,
			                                                                                        "dReplicaCount")),
			                                        replicaCount);
		}
		Properties props = new Properties();
		props.put("dShardCount", "" + shardCount);
		props.put("dReplicaCount", "" + replicaCount);
		props.put("dIndexName", group.toLowerCase());
		PropParameters params = new PropParameters(props);
		// When the group had no stored row, the defaults are written through IosIndexSettings so
		// later lookups find them.
		if (v == null) {
			Report.trace("opensearch", "Index Settings for group " + group
			        + " not found. Setting Defaults.", null);
			ws.execute("IosIndexSettings", params);
		}
		String index = collectionID + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();
		// The order matters: the index must exist before its generic settings and mapping can be
		// applied, and the mapping's analyzers come from the settings sent at creation.
		addIndex(index, params);
		updateGenericIndexSettings(index);
		updateIndexWithMapping(index, fieldInfos, fieldDesignMap);
	}

	/**
	 * this method is used to update mapping of an index
	 * 
	 * 
	 * @param index
	 * @param fieldInfos
	 * @param fieldDesignMap
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void updateIndexWithMapping(String index, Hashtable fieldInfos, Hashtable fieldDesignMap)
	                                                                                                       throws ServiceException,
	                                                                                                       DataException {
		// Applies the mapping from createIndexMapping to one named index, unlike
		// updateCollectionMapping which targets the collection wildcard.
		try {
			Report.trace("opensearch", "Updating Index::" + index, null);
			String mappings = OpenSearchIndexerUtils.createIndexMapping(fieldInfos, fieldDesignMap);
			OpenSearchRequest request = new OpenSearchRequest("PUT", "/" + index + "/_mapping", mappings);
			OpenSearchConnectionClient.performRequest(request).closeResponse();
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotUpdateIndex",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/**
	 * this method is to delete an index from OpenSearch
	 * 
	 * @param index
	 * @throws ServiceException
	 */
	public static void deleteIndex(String index) throws ServiceException {
		try {
			Report.trace("opensearch", "deleting Index ::" + index, null);
			// The index argument may be a pattern; createCollection passes the collection prefix
			// with "*" to remove all of its group indices at once.
			OpenSearchRequest request = new OpenSearchRequest("DELETE", "/" + index);
			OpenSearchConnectionClient.performRequest(request).closeResponse();
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotDeleteIndex",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/**
	 * this method is to create Mapping Settings/Template for creating an OpenSearch index
	 * 
	 * @param fieldInfos
	 * @param fieldDesignMap
	 * @return mapping settings
	 */
	public static String createIndexMapping(Hashtable fieldInfos, Hashtable fieldDesignMap) {
		// dynamic false means fields absent from the mapping stay in _source but are not indexed
		// or searchable.
		StringBuilder template = new StringBuilder();
		template.append("{");
		template.append("\n");
		template.append("\"dynamic\": false");
		template.append(",\n");
		template.append("\"properties\": {");
		template.append("\n");
		// Hashtable enumeration order is unspecified, so property order in the JSON varies between
		// calls, which JSON object semantics allow; each property is named by fi.m_name rather
		// than by its key.
		Enumeration en = fieldInfos.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			FieldInfo fi = (FieldInfo) fieldInfos.get(key);
			template.append("\"" + fi.m_name + "\": {");
			template.append("\n");

			// INT, DECIMAL, BOOLEAN and DATE fields map to long, scaled_float, boolean and date;
			// ignore_malformed makes OpenSearch skip a bad value in that field instead of
			// rejecting the whole document.
			if (fi.m_type == FieldInfo.INT) {
				template.append("\"type\": \"long\"");
				template.append(",\n");
				template.append("\"ignore_malformed\": true");

			} else if (fi.m_type == FieldInfo.DECIMAL) {
				template.append("\"type\": \"scaled_float\"");
				template.append(",\n");
				// Math.pow returns a double, so a scale of 2 writes "scaling_factor": 100.0,
				// keeping two decimal digits of precision.
				template.append("\"scaling_factor\": " + Math.pow(10, fi.m_scale));
				template.append(",\n");
				template.append("\"ignore_malformed\": true");

			} else if (fi.m_type == FieldInfo.BOOLEAN) {
				template.append("\"type\": \"boolean\"");
				template.append(",\n");
				template.append("\"ignore_malformed\": true");

			} else if (fi.m_type == FieldInfo.DATE) {
				template.append("\"type\": \"date\"");
				template.append(",\n");
				// Date values must match yyyy-MM-dd HH:mm:ss to be indexed; others are ignored
				// because of ignore_malformed.
				template.append("\"format\": \"yyyy-MM-dd HH:mm:ss\"");
				template.append(",\n");
				template.append("\"ignore_malformed\": true");
			} else if (fi.m_name.equals(OpenSearchUtils.os_dataField)) {
				template.append("\"type\": \"text\"");
				template.append(",\n");
				template.append("\"analyzer\": \"word_delimiter_analyzer\"");
				template.append(",\n");
				template.append("\"store\": true");
				template.append(",\n");
				template.append("\"fields\": {");
				template.append("\n");
				template.append("\"stem\": {");
				template.append("\n");
				template.append("\"type\": \"text\",");
				template.append("\n");
				template.append("\"analyzer\": \"stem_analyzer\"");
				template.append(",\n");
				template.append("\"store\": true");
				template.append("\n");
				template.append("}\n");
				template.append("}");
			} else {
				// Every other field becomes text that is copied into the data field, with a
				// lower-cased normalize keyword, a raw keyword and a stemmed subfield; the count
				// queries rely on the keyword subfield.
				template.append("\"type\": \"text\"");
				template.append(",\n");
				template.append("\"analyzer\": \"word_delimiter_analyzer\"");
				template.append(",\n");
				template.append("\"copy_to\": \"" + OpenSearchUtils.os_dataField + "\"");
				template.append(",\n");
				template.append("\"fields\": {");
				template.append("\n");
				template.append("\"normalize\": {");
				template.append("\n");
				template.append("\"type\": \"keyword\",");
				template.append("\n");
				template.append("\"normalizer\": \"lowercase_normalizer\"");
				template.append("\n");
				template.append("},\n");
				template.append("\"keyword\": {");
				template.append("\n");
				template.append("\"type\": \"keyword\"");
				template.append("\n");
				template.append("},\n");
				template.append("\"stem\": {");
				template.append("\n");
				template.append("\"type\": \"text\",");
				template.append("\n");
				template.append("\"analyzer\": \"stem_analyzer\"");
				template.append("\n");
				template.append("}\n");
				template.append("}");
			}
			template.append("},\n");
		}
		/*
		 * remove the trailing comma so as to ensure proper structure of json
		 */
		template.deleteCharAt(template.length() - 2);
		template.append("}\n"); // for nested properties inside mappings
		template.append("}"); // for mappings

		return template.toString();
	}

	/**
	 * @param ws
	 * @param collectionID
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void createCollection(Workspace ws, String collectionID) throws ServiceException, DataException {
		// Every existing index of the collection is deleted first, so a rebuild always starts from
		// empty indices.
		deleteIndex(collectionID + OpenSearchUtils.os_indexColIdSeparator + "*");
		String searchEngineName = SearchIndexerUtils.getSearchEngineName(null);
		IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFields(searchEngineName);
		if (collectionDef == null) {
			collectionDef = SearchLoader.retrieveSearchDesign(searchEngineName);
			if (collectionDef == null) {
				Report.error(null, "!csSearchNoCollection", null);
				return;
			}
		}
		Hashtable fieldInfos = collectionDef.m_fieldInfos;
		Hashtable fieldDesignMap = collectionDef.m_fieldDesignMap;
		// One index is created per security group; if the list is null, no index is created and no
		// mapping is sent.
		Vector groupNames = SharedObjects.getOptList("securityGroups");
		if (groupNames != null) {
			DataResultSet indexesdrs = new DataResultSet();
			ResultSet indexes = ws.createResultSet("QallOSIndexSettings", null);
			indexesdrs.copy(indexes);
			boolean needAdd = false;
			for (int i = 0; i < groupNames.size(); i++) {
				String group = (String) groupNames.elementAt(i);
				Vector v = indexesdrs.findRow(0, group.toLowerCase());
				int shardCount = os_defaultIndexShardCount;
				int replicaCount = os_defaultIndexReplicaCount;
				if (v != null) {
					shardCount = NumberUtils.parseInteger((String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs,
					                                                                                      "dShardCount")),
					                                      shardCount);
					replicaCount = NumberUtils.parseInteger((String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs,
					                                                                                        "dReplicaCount")),
					                                        replicaCount);
				}
				Properties props = new Properties();
				props.put("dShardCount", "" + shardCount);
				props.put("dReplicaCount", "" + replicaCount);
				props.put("dIndexName", group.toLowerCase());
				PropParameters params = new PropParameters(props);
				if (v == null) {
					needAdd = true;
					Report.trace("opensearch", "Index Settings for group " + group
					        + " not found. Setting Defaults.", null);
					// Missing settings rows are queued with addBatch and written in one
					// executeBatch after the loop, and only when at least one group lacked a row.
					ws.addBatch("IosIndexSettings", params);
				}
				String index = collectionID + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();
				// Each group index is created with its own shard and replica counts before the
				// mapping is applied.
				addIndex(index, params);
			}
			if (needAdd) {
				ws.executeBatch();
			}
			// The mapping is sent once to the collection wildcard after all group indices exist,
			// so it reaches every one of them.
			updateCollectionMapping(collectionID, fieldInfos, fieldDesignMap);
		}
	}

	/**
	 * this method is to execute the {@code updateQuery} for a collection
	 * 
	 * @param colId
	 * @param updateQuery
	 * @throws DataException
	 */
	public static void updateCollection(String colId, String updateQuery) throws DataException {
		// The number of attempts comes from OpenSearchBulkIngestAttempts, defaulting to 10; a
		// value of 0 or less means no request is sent and the method returns quietly.
		int maxRetries = SharedObjects.getEnvironmentInt("OpenSearchBulkIngestAttempts", 10);
		int attempts = 0;
		boolean success = false;
		while (attempts < maxRetries && !success) {
			try {
				if (Report.m_verbose) {
					Report.trace("opensearch", "Bulk updating Collection -> " + colId, null);
				}
				OpenSearchRequest request = new OpenSearchRequest("POST", "/_bulk", updateQuery);
				// The whole updateQuery bulk body is resent unchanged on every attempt.
				JsonObject jsonresponse = OpenSearchConnectionClient.performRequest(request).getResponseAsJsonObject();
				JsonValue errorsValue = jsonresponse.get("errors");
				// OpenSearch sets "errors" to true when any bulk item failed; the per-item results
				// are then scanned to classify each failure.
				boolean hasErrors = (errorsValue != null) && (errorsValue.getValueType() == JsonValue.ValueType.TRUE);
				if (hasErrors) {
					StringBuilder ignoredErrors = new StringBuilder();
					StringBuilder retryableErrors = new StringBuilder();
					StringBuilder fatalErrors = new StringBuilder();
					JsonArray items = jsonresponse.getJsonArray("items");
					if (items != null) {
						for (JsonValue itemValue : items) {
							if (itemValue == null || itemValue.getValueType() != JsonValue.ValueType.OBJECT) {
								continue;
							}
							JsonObject itemObject = (JsonObject) itemValue;
							// Each item is an object keyed by its action name, such as update, and
							// only results holding an "error" entry are recorded.
							for (String action : itemObject.keySet()) {
								JsonObject actionResult = itemObject.getJsonObject(action);
								if (actionResult == null || !actionResult.containsKey("error")) {
									continue;
								}
								String id = actionResult.getString("_id", "unknown");
								JsonValue errorValue = actionResult.get("error");
								String errorSummary = (errorValue != null) ? errorValue.toString() : "unknown";
								// Errors are sorted into three groups: a missing document or a 404
								// status is ignored, a cluster block or read-only error is
								// retryable, and anything else is fatal.
								if (isIgnorableBulkError(actionResult)) {
									appendError(ignoredErrors, action, id, errorSummary);
								} else if (isRetryableBulkError(actionResult)) {
									appendError(retryableErrors, action, id, errorSummary);
								} else {
									appendError(fatalErrors, action, id, errorSummary);
								}
							}
						}
					}
					// Both throws below are caught by this method's own catch, so fatal and
					// retryable item errors alike count as a failed attempt and lead to resending
					// the whole body.
					if (fatalErrors.length() > 0) {
						throw new ServiceException("Bulk update failed with fatal errors: " + fatalErrors);
					}
					if (retryableErrors.length() > 0) {
						throw new ServiceException("Bulk update failed with retryable errors: " + retryableErrors);
					}
					if (ignoredErrors.length() > 0 && Report.m_verbose) {
						Report.trace("opensearch",
						             "Bulk update completed with ignorable item errors: " + ignoredErrors, null);
					}
				}
				// Reached only when the call succeeded and any item errors were ignorable, which
				// ends the loop.
				success = true;
			} catch (ServiceException e) {
				// With the default of 10, attempts runs from 1 to 10 and the tenth failure becomes
				// a DataException naming the collection.
				attempts += 1;
				Report.error("opensearch", "Bulk update attempt " + attempts + " failed with: "
				        + e.getMessage(), e);
				if (attempts == maxRetries) {
					String msg = LocaleUtils.encodeMessage("csUnableToModifyOpenSearchCollection", null, colId);
					throw new DataException(msg, e);
				}
				/*
				 * If OpenSearch is in read only state, pause indexing for 5
				 * minutes before the next attempt.
				 */
				String msg = e.getMessage();
				// The check is on message text; the retryable message built above embeds the error
				// JSON, so a cluster block found in the items also triggers the pause.
				if (msg != null && (msg.contains("cluster_block_exception") || msg.contains("cluster_read_only_exception"))) {
					Report.trace("opensearch", "Pausing collection bulk update as OpenSearch cluster is read-only", null);
					/* Pause collection update for 5 minutes (300,000 milliseconds) */
					try {
						// Waits 300000 ms, that is 5 minutes, before the next attempt; an
						// interrupt restores the thread's interrupt flag and the loop goes on to
						// the next attempt.
						Thread.sleep(300000);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						Report.trace("opensearch", "Bulk update interrupted during pause", null);
					}
				}
			}
		}
	}

	/**
	 * Joins entries with "; " in the form action[id]: error, e.g. "update[DOC1]: {...};
	 * update[DOC2]: {...}".
	 */
	private static void appendError(StringBuilder sb, String action, String id, String errorDetails) {
		if (sb.length() > 0) {
			sb.append("; ");
		}
		sb.append(action).append("[").append(id).append("]: ").append(errorDetails);
	}

	private static boolean isIgnorableBulkError(JsonObject actionResult) {
		JsonObject error = actionResult.getJsonObject("error");
		if (error == null) {
			return false;
		}
		String type = getErrorType(error);
		// A missing or non-numeric status counts as -1, so only the type can mark such an error as
		// ignorable.
		int status = error.containsKey("status") ? error.getInt("status", -1) : -1;
		return "document_missing_exception".equals(type) || status == 404;
	}

	private static boolean isRetryableBulkError(JsonObject actionResult) {
		JsonObject error = actionResult.getJsonObject("error");
		if (error == null) {
			return false;
		}
		String type = getErrorType(error);
		// Only the two cluster write-block types count as retryable; getErrorType falls back to
		// caused_by when the top-level type is absent.
		return "cluster_block_exception".equals(type) || "cluster_read_only_exception".equals(type);
	}

	private static String getErrorType(JsonObject error) {
		if (error == null) {
			return "unknown";
		}
		// The top-level type wins; otherwise the chain of caused_by objects is followed until one
		// has a type, ending in "unknown".
		String type = error.getString("type", null);
		if (type != null) {
			return type;
		}
		JsonObject causedBy = error.getJsonObject("caused_by");
		if (causedBy != null) {
			return getErrorType(causedBy);
		}
		return "unknown";
	}

	/**
	 * re-indexing a particular document from one index to other while not disturbing
	 * other docs in the destination Index
	 * 
	 * @param sourceIndex
	 * @param destIndex
	 * @param docId
	 * @throws ServiceException
	 */
	public static void reIndexDocument(String sourceIndex, String destIndex, String docId) throws ServiceException {
		// Copies the single document whose _id equals docId into destIndex; other documents there
		// are left alone.
		Report.trace("opensearch", "reindexing opensearch document " + docId + " from '"
		        + sourceIndex + "' to '" + destIndex + "'", null);
		/*
		 * create request to be sent to OpenSearch
		 */
		StringBuilder reindexQuery = new StringBuilder();
		reindexQuery.append("{\n");
		reindexQuery.append("\"source\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"index\": \"" + sourceIndex + "\"");
		reindexQuery.append(",\n");
		reindexQuery.append("\"query\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"match\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"_id\": \"" + docId + "\"");
		reindexQuery.append("\n}");
		reindexQuery.append("\n}");
		reindexQuery.append("\n");
		reindexQuery.append("},\n");
		reindexQuery.append("\"dest\": {");
		reindexQuery.append("\n");
		reindexQuery.append("\"index\": \"" + destIndex + "\"");
		reindexQuery.append("\n");
		reindexQuery.append("}");
		reindexQuery.append("\n");
		reindexQuery.append("}");
		// No wait_for_completion parameter is sent, so this runs synchronously and returns once
		// OpenSearch has finished the copy.
		try {
			OpenSearchRequest request = new OpenSearchRequest("POST", "_reindex", reindexQuery.toString());
			OpenSearchConnectionClient.performRequest(request).closeResponse();
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchUnableToReindex", e.getLocalizedMessage(),
			                                                     sourceIndex, destIndex));
		}
	}

	/***
	 * this method is to delete a document from an index
	 * 
	 * @param index
	 * @param docId
	 * @throws ServiceException
	 */
	public static void deleteDocument(String index, String docId) throws ServiceException {
		try {
			Report.trace("opensearch", "deleting document " + docId + " from index ::" + index, null);
			// Existence is checked first, so a missing document costs a HEAD request and sends no
			// DELETE.
			if (checkIfDocExists(index, docId)) {
				OpenSearchRequest request = new OpenSearchRequest("DELETE", "/" + index + "/" + os_defaultMappingType
				        + "/" + docId);
				OpenSearchConnectionClient.performRequest(request).closeResponse();
			}
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotDeleteDoc",
			                                                     e.getLocalizedMessage(), docId));
		}
	}

	/***
	 * this method is to check if a particular document exis within an index
	 * 
	 * @param index
	 * @param docId
	 * @throws ServiceException
	 */
	public static boolean checkIfDocExists(String index, String docId) throws ServiceException {
		boolean exists = false;
		try {
			Report.trace("opensearch", "checking if document " + docId + " exists within the index "
			        + index, null);
			OpenSearchRequest request = new OpenSearchRequest("HEAD", "/" + index + "/" + os_defaultMappingType + "/"
			        + docId);
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			int status = response.getStatus();
			// Any status other than 404 that comes back from the client counts as existing.
			if (status != 404) {
				exists = true;
			}
			response.closeResponse();
			return exists;
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotCheckIndexExists",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/***
	 * this method is to check if an index exists in OpenSearch
	 * 
	 * @param index
	 * @return true or false depending upon the index's existence
	 * @throws ServiceException
	 */
	public static boolean checkIfIndexExists(String index) throws ServiceException {
		boolean exists = false;
		try {
			Report.trace("opensearch", "checking if Index " + index + " exists", null);
			OpenSearchRequest request = new OpenSearchRequest("HEAD", "/" + index);
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			int status = response.getStatus();
			if (status != 404) {
				exists = true;
			}
			response.closeResponse();
			return exists;
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotCheckIndexExists",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/***
	 * this method is to check if a collection exists in OpenSearch
	 * 
	 * @param collectionId
	 * @return true or false depending upon the collection's existence
	 * @throws ServiceException
	 */
	public static boolean checkIfCollectionExists(String collectionId) throws ServiceException {
		boolean exists = false;
		try {
			Report.trace("opensearch", "checking if collection " + collectionId + " exists", null);
			// The collection is checked through a HEAD on its wildcard pattern, and any non-404
			// status counts as existing.
			Map<String, String> params = new HashMap<String, String>();
			params.put("allow_no_indices", "false");
			OpenSearchRequest request = new OpenSearchRequest("HEAD", "/" + collectionId + OpenSearchUtils.os_indexColIdSeparator + "*", params);
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			int status = response.getStatus();
			if (status != 404) {
				exists = true;
			}
			response.closeResponse();
			return exists;
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csIndexerOpenSearchCanNotCheckIndexExists",
			                                                     e.getLocalizedMessage(), collectionId + OpenSearchUtils.os_indexColIdSeparator + "*"));
		}
	}

	public static void updateGenericIndexSettings(String index) throws ServiceException {
		// A value exactly equal to one of the collection ids is widened to that collection's
		// wildcard so the settings reach all of its group indices.
		if (Arrays.stream(OpenSearchUtils.os_collectionIDs).anyMatch(index::equals)) {
			index = index + OpenSearchUtils.os_indexColIdSeparator + '*';
		}
		// The table lists setting names in settingConfig, and each value is read from the
		// environment under the same name; blank or unset values are skipped, and an empty result
		// makes updateIndexSettings send nothing.
		DataResultSet drset = SharedObjects.getTable("OpenSearch_Generic_Index_Settings");
		Map<String, String> settings = new HashMap<>();
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			String setting = ResultSetUtils.getValue(drset, "settingConfig");
			String value = SharedObjects.getEnvironmentValue(setting);
			if (value != null && !value.trim().isEmpty()) {
				settings.put(setting, value);
			}
		}
		updateIndexSettings(index, settings);
	}

	/**
	 * this method is to update settings of an index
	 * 
	 * @param index
	 * @param settingsMap
	 * @throws ServiceException
	 */
	public static void updateIndexSettings(String index, Map<String, String> settingsMap) throws ServiceException {
		Report.trace("opensearch", "Updating Setting for Index -> " + index, null);
		// An empty map sends no request.
		if (settingsMap.isEmpty()) {
			return;
		}
		StringBuilder settingsQuery = new StringBuilder();
		settingsQuery.append("{\n");
		// Builds a flat JSON object with dotted keys, values as strings and null sent as JSON
		// null; e.g. {index.refresh_interval=5s} becomes {"index.refresh_interval": "5s"}, and the
		// last entry gets no comma.
		Set set = settingsMap.entrySet();
		Map.Entry[] entries = new Map.Entry[set.size()];
		set.toArray(entries);
		for (int i = 0; i < entries.length; i++) {
			String key = (String) entries[i].getKey();
			String value = (String) entries[i].getValue();
			Report.trace("opensearch", "Adding Index Setting " + key + " with value " + value, null);
			if (value == null) {
				settingsQuery.append("\"" + key + "\":null");
			} else {
				settingsQuery.append("\"" + key + "\": \"" + value + "\"");
			}
			if (i == (entries.length - 1)) {
				settingsQuery.append("\n");
			} else {
				settingsQuery.append(",\n");
			}
		}
		settingsQuery.append("}");
		try {
			String endpoint = "/" + index + "/_settings";
			OpenSearchRequest request = new OpenSearchRequest("PUT", endpoint, settingsQuery.toString());
			OpenSearchConnectionClient.performRequest(request).closeResponse();
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchCanNotUpdateGenericIndexSettings",
			                                                     e.getLocalizedMessage(), index));
		}

	}

	/**
	 * Records what preIndexingSettings changed, so postIndexingSettings undoes only those changes.
	 */
	public static class OpenSearchCollectionRebuildSettingsState {
		private final boolean m_memoryLimitConfigured;
		private final boolean m_hadReplicasConfiguredToZero;

		public OpenSearchCollectionRebuildSettingsState(boolean memoryLimitConfigured,
		                                                boolean hadReplicasConfiguredToZero) {
			m_memoryLimitConfigured = memoryLimitConfigured;
			m_hadReplicasConfiguredToZero = hadReplicasConfiguredToZero;
		}

		public boolean isMemoryLimitConfigured() {
			return m_memoryLimitConfigured;
		}

		public boolean hadReplicasConfiguredToZero() {
			return m_hadReplicasConfiguredToZero;
		}
	}

	/**
	 * this method is to update index settings before indexing any documents into it
	 * 
	 * @param activeIndex
	 * @param disableReplicasOnDestinationIndexes
	 * @throws ServiceException
	 */
	public static OpenSearchCollectionRebuildSettingsState preIndexingSettings(String activeIndex,
	                                                                   boolean disableReplicasOnDestinationIndexes)
	                                                                                                               throws ServiceException {
		if (Report.m_verbose) {
			Report.trace("opensearch", "Updating PRE Index Settings", null);
		}
		// Refresh during a rebuild defaults to every 5 seconds, replaced by a non-blank
		// OpenSearchIndexerRebuildRefreshInterval.
		String rebuildRefreshInterval = "5s";
		String configuredRefreshInterval = SharedObjects.getEnvironmentValue("OpenSearchIndexerRebuildRefreshInterval");
		if (configuredRefreshInterval != null && configuredRefreshInterval.trim().length() > 0) {
			rebuildRefreshInterval = configuredRefreshInterval.trim();
		}
		boolean memoryLimitConfigured = false;
		String rebuildMemoryLimitPct = SharedObjects.getEnvironmentValue("OpenSearchIndexerRebuildMemoryLimitPct");
		if (rebuildMemoryLimitPct != null && rebuildMemoryLimitPct.trim().length() > 0) {
			// Only values from 1 to 100 are accepted; e.g. "60" sets the breaker limit to "60%",
			// while "0" or "abc" (read as -1) is traced and ignored.
			int pct = NumberUtils.parseInteger(rebuildMemoryLimitPct.trim(), -1);
			if (pct >= 1 && pct <= 100) {
				memoryLimitConfigured = true;
				addClusterTransientSettings("indices.breaker.total.limit", pct + "%");
			} else {
				Report.trace("opensearch",
				             "Ignoring invalid OpenSearch rebuild memory limit percentage: "
				                     + rebuildMemoryLimitPct, null);
			}
		}
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("index.refresh_interval", rebuildRefreshInterval);
		if (disableReplicasOnDestinationIndexes) {
			// Dropping replicas to 0 for the load is recorded in the returned state so
			// postIndexingSettings restores them afterwards.
			settings.put("index.number_of_replicas", "0");
		}
		// The settings go to every group index of the collection through its wildcard.
		updateIndexSettings(activeIndex + OpenSearchUtils.os_indexColIdSeparator + "*", settings);
		return new OpenSearchCollectionRebuildSettingsState(memoryLimitConfigured, disableReplicasOnDestinationIndexes);
	}

	/**
	 * this method is to update index settings after indexing has been done on them
	 * 
	 * @param activeIndex
	 * @param ws
	 * @param rebuildSettingsState
	 * @throws ServiceException
	 */
	public static void postIndexingSettings(String activeIndex, Workspace ws, OpenSearchCollectionRebuildSettingsState rebuildSettingsState)
	                                                                                                                                      throws ServiceException {
		if (Report.m_verbose) {
			Report.trace("opensearch", "Updating POST Index Settings", null);
		}
		// Sending null removes the transient breaker limit only if preIndexingSettings actually
		// set it.
		if (rebuildSettingsState != null && rebuildSettingsState.isMemoryLimitConfigured()) {
			addClusterTransientSettings("indices.breaker.total.limit", null);
		}
		// The refresh interval is set to 1s after the rebuild, whatever it was before
		// preIndexingSettings.
		updateIndexSettings(activeIndex + OpenSearchUtils.os_indexColIdSeparator + "*", Collections.singletonMap("index.refresh_interval", "1s"));
		if (rebuildSettingsState != null && rebuildSettingsState.hadReplicasConfiguredToZero()) {
			// Replica counts are restored only when preIndexingSettings had set them to 0, using
			// each group's stored dReplicaCount or the default of 1.
			Vector groupNames = SharedObjects.getOptList("securityGroups");
			if (groupNames != null) {
				DataResultSet indexesdrs = new DataResultSet();
				ResultSet indexes = null;
				try {
					indexes = ws.createResultSet("QallOSIndexSettings", null);
				} catch (DataException e) {
					Report.trace("opensearch",
					             "Error while querying all Index Settings from database. Updating Replica count of all indices to 1",
					             null);
					// If the settings query fails, every collection wildcard and then _all are set
					// to 1 replica, and nothing more is restored.
					for (String collectionID : OpenSearchUtils.os_collectionIDs) {
						String index = collectionID + OpenSearchUtils.os_indexColIdSeparator + "*";
						updateIndexSettings(index, Collections.singletonMap("index.number_of_replicas", "1"));
					}
					updateIndexSettings("_all", Collections.singletonMap("index.number_of_replicas", "1"));
					return;
				}
				indexesdrs.copy(indexes);
				for (int i = 0; i < groupNames.size(); i++) {
					String group = (String) groupNames.elementAt(i);
					String index = activeIndex + OpenSearchUtils.os_indexColIdSeparator + group.toLowerCase();
					Vector v = indexesdrs.findRow(0, group.toLowerCase());
					int replicaCount = os_defaultIndexReplicaCount;
					if (v != null) {
						try {
							replicaCount = NumberUtils.parseInteger((String) v.get(ResultSetUtils.getIndexMustExist(indexesdrs,
							                                                                                        "dReplicaCount")),
							                                        replicaCount);
						} catch (DataException e) {
							Report.trace("opensearch",
							             "Error while getting the user configured replica count of the index from database. Updating Replica count of "
							                     + index + " to " + 1, null);
							// If the column lookup fails, the index is set to 1 replica and then
							// receives replicaCount below, which is still the default.
							updateIndexSettings(index, Collections.singletonMap("index.number_of_replicas", "1"));
						}
					}
					// e.g. a stored dReplicaCount of "2" sets that group index to 2 replicas, and
					// a group without a row gets 1.
					updateIndexSettings(index, Collections.singletonMap("index.number_of_replicas", "" + replicaCount));
				}
			}
		}
	}

	/**
	 * this method is to update persistent cluster settings in OpenSearch
	 * 
	 * @param settings
	 * @param value
	 * @throws ServiceException
	 */
	public static void addClusterPersistentSettings(String settings, String value) throws ServiceException {
		// Persistent cluster settings survive a cluster restart; a null value sends JSON null,
		// which removes the setting.
		Report.trace("opensearch", "Adding Persistent Cluster Settings  " + settings + " with value "
		        + value, null);
		StringBuilder settingsQuery = new StringBuilder();
		settingsQuery.append("{\n");
		settingsQuery.append("\"persistent\": {");
		if (value == null) {
			settingsQuery.append("\"" + settings + "\":null");
		} else {
			settingsQuery.append("\"" + settings + "\": \"" + value + "\"");
		}
		settingsQuery.append("}\n}");
		try {
			OpenSearchRequest request = new OpenSearchRequest("PUT", "_cluster/settings", settingsQuery.toString());
			OpenSearchConnectionClient.performRequest(request).closeResponse();
		} catch (ServiceException e) {
			// Failures are logged and not thrown, so callers continue even if the cluster setting
			// was not applied.
			String msg = LocaleUtils.encodeMessage("csOpenSearchCannotUpdateClusterSettings", null, settings);
			Report.error("opensearch", msg, e);
		}
	}

	/**
	 * this method is to update transient settings of OpenSearch.
	 * 
	 * @param settings
	 * @param value
	 * @throws ServiceException
	 */
	public static void addClusterTransientSettings(String settings, String value) throws ServiceException {
		// Same as addClusterPersistentSettings but under "transient", and failures are likewise
		// only logged.
		Report.trace("opensearch", "Adding Transient Cluster Settings  " + settings + " with value "
		        + value, null);
		StringBuilder settingsQuery = new StringBuilder();
		settingsQuery.append("{\n");
		settingsQuery.append("\"transient\": {");
		if (value == null) {
			settingsQuery.append("\"" + settings + "\":null");
		} else {
			settingsQuery.append("\"" + settings + "\": \"" + value + "\"");
		}
		settingsQuery.append("}\n}");
		try {
			OpenSearchRequest request = new OpenSearchRequest("PUT", "_cluster/settings", settingsQuery.toString());
			OpenSearchConnectionClient.performRequest(request).closeResponse();
		} catch (ServiceException e) {
			String msg = LocaleUtils.encodeMessage("csOpenSearchCannotUpdateClusterSettings", null, settings);
			Report.error("opensearch", msg, e);
		}
	}

	/**
	 * this method is to get settings of an index
	 * 
	 * @param index
	 * @param settings
	 * @return map containing the requested index settings
	 * @throws ServiceException
	 */
	public static Map<String, String> getGenericIndexSettings(String index, List<String> settings)
	                                                                                              throws ServiceException,
	                                                                                              DataException {
		Map<String, String> indexSettingsMap = new HashMap<String, String>();
		// A null or empty list returns an empty map without a request.
		if (settings == null || settings.size() == 0) {
			return indexSettingsMap;
		}
		try {
			// The setting names are joined with commas in the path, so only those settings are
			// returned.
			String endpoint = "/" + index + "/_settings" + "/" + String.join(",", settings);
			OpenSearchRequest request = new OpenSearchRequest("GET", endpoint);
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			// The response is keyed by concrete index name, so the lookup finds an entry only when
			// index is exactly such a name.
			JsonObject esindexSettingsMap = jsonresponse.getJsonObject(index);
			JsonObject settingsMap = esindexSettingsMap.getJsonObject("settings");
			for (String setting : settings) {
				// Each dotted name is walked through nested objects; e.g. "index.refresh_interval"
				// reads settings.index.refresh_interval as a string.
				String[] settingKeyArr = setting.split("\\.");
				JsonObject valueMap = settingsMap;
				for (int i = 0; i < settingKeyArr.length; i++) {
					String keyPart = settingKeyArr[i];
					if (i == settingKeyArr.length - 1) {
						if (valueMap != null) {
							String value = valueMap.getString(keyPart);
							indexSettingsMap.put(setting, value);
						}
					} else {
						valueMap = valueMap.getJsonObject(keyPart);
					}
				}
			}
			return indexSettingsMap;
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchCanNotRetrieveGenericIndexSettings",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/**
	 * this method is to get shard and replica settings of the matching indices
	 * and add them to the binder as the OSIndices result set
	 * 
	 * @param binder
	 * @param index
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static void getAllIndexSettings(DataBinder binder, String index) throws ServiceException, DataException {
		// The result set is added to the binder before the request, so on failure the binder still
		// holds an empty OSIndices.
		final String[] INDEX_SETTINGS_FIELDS = {"sNo", "dIndexName", "dShardCount", "dReplicaCount"};
		DataResultSet indexSettings = new DataResultSet(INDEX_SETTINGS_FIELDS);
		binder.addResultSet("OSIndices", indexSettings);
		try {
			String endpoint = "/" + index + "/_settings";
			OpenSearchRequest request = new OpenSearchRequest("GET", endpoint);
			OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
			JsonObject jsonresponse = response.getResponseAsJsonObject();
			Set<String> indexSet = jsonresponse.keySet();
			List<String> indexList = indexSet.stream().collect(Collectors.toList());
			// Index names are sorted alphabetically, and sNo numbers the rows from 1 in that
			// order.
			Collections.sort(indexList, (o1, o2) -> o1.compareTo(o2));
			int counter = 1;
			for (String osindex : indexList) {
				JsonObject osindexSettingsMap = jsonresponse.getJsonObject(osindex);
				JsonObject settingsMap = osindexSettingsMap.getJsonObject("settings");
				JsonObject indexMap = settingsMap.getJsonObject("index");
				Vector row = indexSettings.createEmptyRow();
				row.setElementAt(counter, ResultSetUtils.getIndexMustExist(indexSettings, "sNo"));
				row.setElementAt(osindex, ResultSetUtils.getIndexMustExist(indexSettings, "dIndexName"));
				// Shard and replica counts are read as strings from settings.index of each matched
				// index.
				row.setElementAt(indexMap.getString("number_of_shards"), ResultSetUtils.getIndexMustExist(indexSettings,
				                                                                                          "dShardCount"));
				row.setElementAt(indexMap.getString("number_of_replicas"), ResultSetUtils.getIndexMustExist(indexSettings,
				                                                                                            "dReplicaCount"));
				indexSettings.addRow(row);
				counter += 1;
			}
		} catch (ServiceException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchCanNotRetrieveIndexSettings",
			                                                     e.getLocalizedMessage(), index));
		}
	}

	/**
	 * Returns a fixed release description string; arg is not used.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 175204 $";
	}
}
