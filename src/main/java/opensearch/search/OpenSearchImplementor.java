/*
 * Runs full-text searches against an OpenSearch cluster for the content server's common search
 * layer and turns the JSON replies into DataBinder result sets. init and then prepareUse must run
 * before any query: init stores the connection whose query config prepareUse reads, and prepareUse
 * captures the workspace, user and highlight and snippet settings and starts the shared connection
 * client. doQuery builds an index endpoint from the active index and the security groups,
 * assembles a JSON request body from the query text, paging, sort, drill-down aggregations and an
 * optional highlight block, posts it, and stores SearchResults, TotalRows and
 * SearchResultNavigation* result sets in m_resultBinder. retrieveHighlightInfo and
 * getTextExtractedContent send single-document queries to fetch highlighted full text or the
 * stored extracted text. Query text is treated as JSON clause fragments joined by AND, OR and NOT
 * marker constants, which the parse methods rewrite into nested bool clauses.
 */
package opensearch.search;

import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.IdcCharArrayWriter;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.search.CommonSearchAdaptor;
import intradoc.search.CommonSearchConnection;
import intradoc.server.Service;
import intradoc.shared.FilterImplementor;
import intradoc.shared.MetaFieldUtils;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;
import opensearch.client.OpenSearchResponse;

import org.apache.commons.text.StringEscapeUtils;

public class OpenSearchImplementor extends CommonSearchAdaptor
{
    /**
     * Set by prepareUse and handed to the overrideOpenSearchDoQuery plugin filter in doQuery.
     */
    protected Workspace m_workspace;
    protected UserData m_userData;
    /**
     * Serialized form of the last result. doQuery resets it to null so getResult serializes
     * m_resultBinder again, while setResult stores plain highlight text here instead.
     */
    protected String m_result;
    /**
     * Read only from a Service context. For any other context it keeps its previous value, which
     * is 0 on a new instance.
     */
    protected int m_accessLevel;
    /**
     * Binder that holds the outcome of the last doQuery: the freshly built response binder, or the
     * request binder itself when a plugin filter finished the query.
     */
    protected DataBinder m_resultBinder;
    protected CommonSearchConnection m_csConn;

    /**
     * prepareUse overwrites this field and the four tag fields below with whatever the query
     * config returns for the matching OpenSearchHighlight* keys, so these literals apply only
     * before prepareUse runs.
     */
    protected String m_tagSet = "HTML_NAVIGATE";
    /**
     * Maximum length in characters of the highlight text kept by setResult: 1024 * 1024 =
     * 1,048,576 until prepareUse reads a configured value.
     */
    protected int m_maxDocSize = 1024 * 1024;
    protected String m_startTag = "<A Name=SCS%CURNUM Style='background-color: yellow; color= black'><STRONG><B>";
    protected String m_endTag = "</B></STRONG></A>";
    protected String m_prevTag = "<A HREF='#SCS%PREVNUM'>&lt;&lt;</A>";
    protected String m_nextTag = "<A HREF='#SCS%NEXTNUM'>&gt;&gt;</A>";
    /**
     * prepareUse sets this to true unless OpenSearchDisableSearchSnippet converts to true. When it
     * is true, doQuery adds a highlight block to each query and collects fragments into
     * srfDocSnippet.
     */
    protected boolean m_enableSnippetSearch = false;
    protected boolean m_snippetTranslation = true;
    /**
     * Sent as the pre_tags and post_tags of the snippet highlight request. m_snippetSeparator goes
     * between fragments when one field returns more than one.
     */
    protected String m_snippetStartTag = "<span class=largeTableEntry><span class=highlightField>";
    protected String m_snippetEndTag = "</span></span>";
    protected String m_snippetSeparator = "<br /><br />";
    protected char m_drillDownFieldSep = ',';
    protected List<String> m_drillDownFields = null;
    protected int m_numDrillDownFields = 2;

    /**
     * Must be called before prepareUse, which dereferences m_csConn.m_queryConfig.
     */
    public void init(CommonSearchConnection sc)
    {
        m_csConn = sc;
    }

    @Override
    public boolean prepareUse(ExecutionContext ctx)
    {
        // Objects cached on the context take priority. The Service getters are used only to fill
        // in whichever of the two is still null.
        super.prepareUse(ctx);
        Workspace ws = (Workspace) ctx.getCachedObject("Workspace");
        UserData userData = (UserData) ctx.getCachedObject("UserData");
        if(ctx instanceof Service)
        {
            if(ws == null)
            {
                ws = ((Service)ctx).getWorkspace();
            }
            if(userData == null)
            {
                userData = ((Service)ctx).getUserData();
            }
            // The access level comes from the service data, so contexts that are not a Service
            // leave m_accessLevel unchanged.
            m_accessLevel = ((Service)ctx).getServiceData().m_accessLevel;
        }
        // Without a workspace the implementor is unusable: returning false here leaves every
        // highlight and snippet setting as it was, and the client is not initialized.
        if(ws == null)
        {
            return false;
        }
        m_workspace = ws;
        m_userData = userData;

        m_tagSet= m_csConn.m_queryConfig.getEngineValue("OpenSearchHighlightType");
        String maxSize = m_csConn.m_queryConfig.getEngineValue("OpenSearchHighlightMaxDocSize");
        if (maxSize != null)
        {
            // A value that cannot be parsed falls back to 5 * 1024 * 1024 = 5,242,880, not to the
            // 1 MiB field default. A missing key keeps the current field value.
            m_maxDocSize = NumberUtils.parseInteger(maxSize, 5 * 1024 * 1024);
        }
        m_startTag = m_csConn.m_queryConfig.getEngineValue("OpenSearchHighlightStartTag");
        m_endTag = m_csConn.m_queryConfig.getEngineValue("OpenSearchHighlightEndTag");
        m_prevTag = m_csConn.m_queryConfig.getEngineValue("OpenSearchHighlightPrevTag");
        m_nextTag = m_csConn.m_queryConfig.getEngineValue("OpenSearchHighlightNextTag");

        String snippet = m_csConn.m_queryConfig.getEngineValue("OpenSearchDisableSearchSnippet");
        // Snippets default to on: an absent or unparsable OpenSearchDisableSearchSnippet converts
        // to false, which makes m_enableSnippetSearch true.
        m_enableSnippetSearch = !(StringUtils.convertToBool(snippet, false));

        // Runs on every prepareUse call, so each use of the implementor passes through the
        // client's init before requests are sent.
        OpenSearchConnectionClient.init();
        return true;
    }

    public String doQuery(DataBinder binder)
    {
        if (Report.m_verbose)
        {
            Report.trace("opensearch", "Start OpenSearch doQuery", null);
        }
        // A new response binder for each query, so nothing from a previous search carries over
        // into this result.
        DataBinder rBinder = new DataBinder();
        boolean isError = false;

        try
        {
            String endpoint = getSearchEndPoint(binder);
            String osSearchQuery = prepareOpenSearchQuery(binder);
            // The generated body and endpoint are published on the request binder so that the
            // overrideOpenSearchDoQuery filter below can read them or replace the search.
            binder.putLocal("osSearchQuery",osSearchQuery);
            binder.putLocal("endpoint",endpoint);
            if (Report.m_verbose)
            {
                Report.trace("opensearch", "OpenSearch Endpoint : " + endpoint + "\nQuery : " + osSearchQuery, null);
            }

            Map<String, String> params = new HashMap<String, String>();
            // Lets a search over several per-group indices go ahead when some of those indices do
            // not exist, instead of failing the whole request.
            params.put("ignore_unavailable", "true");

            int returnCode = PluginFilters.filter("overrideOpenSearchDoQuery", m_workspace, binder, new ExecutionContextAdaptor());
            // When a filter reports FINISHED it has handled the search itself. The request binder
            // then becomes the result, and the method returns before the OpenSearch request is
            // sent.
            if (returnCode == FilterImplementor.FINISHED)
            {
                m_resultBinder = binder;
                return null;
            }

            OpenSearchRequest request = new OpenSearchRequest("POST", endpoint, params, osSearchQuery);
            OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            // FieldNames is copied to the response binder because populateJsonResponseToBinder
            // reads the requested columns from the binder it fills.
            String fieldsToInclude = binder.getLocal("FieldNames");
            rBinder.putLocal("FieldNames",fieldsToInclude);
            populateJsonResponseToBinder(jsonresponse, rBinder);
        }
        catch (Throwable t)
        {
            isError = true;
            Report.debug("opensearch", null, t);
            rBinder.putLocal("isSearchError", "1");
            String msg = t.getMessage();
            if (null != msg)
            {
                  rBinder.putLocal("StatusMessageKey", msg);
                  rBinder.putLocal("StatusMessage", msg);
            }
            // Status code -32 marks a failed search. The message, when there is one, goes into
            // both the key and the text fields.
            rBinder.putLocal("StatusCode", "-32");
        }

        m_resultBinder = rBinder;
        m_result = null;
        // On error the serialized binder is returned directly. On success callers fetch the
        // outcome through getResultAsBinder or getResult.
        if(isError)
        {
            return getResult();
        }
        else
        {
            Report.trace("opensearch","End OpenSearch doQuery",null);
            return null;
        }
    }

    /**
     * Builds the request body in this order: from, size and track_total_hits, then _source
     * includes and excludes, query, sort, aggregations when any exist, and the optional highlight
     * block. It requires StartRow, EndRow and ResultCount to be numeric and FieldNames to be
     * non-null.
     */
    public String prepareOpenSearchQuery(DataBinder binder) throws ServiceException
    {
        String queryText = binder.getLocal("QueryText");
        // StartRow is 1-based but OpenSearch from is 0-based: StartRow 21 gives from 20. The page
        // size comes from ResultCount, and EndRow is only traced.
        int startRow = Integer.valueOf(binder.getLocal("StartRow"))-1;
        int endRow = Integer.valueOf(binder.getLocal("EndRow"));
        int resultsSize = Integer.valueOf(binder.getLocal("ResultCount"));
        String fieldsToInclude = binder.getLocal("FieldNames");
        Report.trace("opensearch","Json Query : startRow-"+startRow+"; endRow-"+endRow+"; resultsSize-"+resultsSize,null);

        // track_total_hits true asks OpenSearch for an exact hits.total.value instead of a capped
        // count, and TotalRows is later filled from that value.
        String resultLimit = "\"from\":"+startRow+",\"size\":"+resultsSize+",\"track_total_hits\": true,";
        // Turns the comma list into a JSON array, so "dDocName,dDocTitle" becomes
        // ["dDocName","dDocTitle"]. The extracted-text field is excluded so that large bodies are
        // not returned with each hit.
        String sourceIncludeExcludes = "\"_source\":{\"includes\":[\""+fieldsToInclude.replace(",","\",\"")+"\"],\"excludes\":[\""+OpenSearchUtils.os_dataField+"\"]},";
        String query = "\"query\":";
        String bracesOpen = "{";
        String bracesClose = "}";
        String comma = ",";

        String parsedQueryText = parseQueryText(queryText);
        // The parsed bool JSON replaces QueryText on the caller's binder, so later readers of
        // QueryText see the converted form.
        binder.putLocal("QueryText",parsedQueryText);
        String aggregationsQuery = aggregationsQuery(binder);
        // An empty aggregations string means no drill-down fields apply. The comma is then left
        // out so the object stays valid JSON.
        String osSearchQuery = bracesOpen+resultLimit+sourceIncludeExcludes+query+parsedQueryText+comma+sortQuery(binder)+(aggregationsQuery.isEmpty() ? "" : comma+aggregationsQuery);

        if(m_enableSnippetSearch){
            osSearchQuery += comma+snippetQuery(binder);
        }
        osSearchQuery += bracesClose;
        return osSearchQuery;
    }
    /**
     * Appends one fragment of an AND or OR list, ending in ",\n". The caller strips the final
     * comma. Fragments that are not already bool clauses are wrapped in {"bool":{...}}.
     */
    private void appendQuery(StringBuilder queryBuilder, String query) throws ServiceException {
        if(query.contains(OpenSearchSearchUtils.os_not)){
            // Runs of whitespace are first collapsed to one space, so that the NOT marker followed
            // by any spacing before "must" matches the literal in the next replace.
            query = query.replaceAll("\\s+"," ");
            // NOT followed by a must clause becomes a must_not clause. Any other NOT marker that
            // is left becomes a bare "must_not": key in front of its clause.
            query = query.replace(OpenSearchSearchUtils.os_not+" \"must\"", "\"must_not\"");
            query = query.replace(OpenSearchSearchUtils.os_not, "\"must_not\":");
        }
        if(isBoolQuery(query)){
            queryBuilder.append(query);
            queryBuilder.append(",\n");
        }
        else{
            queryBuilder.append(convertToBoolQuery(query));
            queryBuilder.append(",\n");
        }
    }
    /**
     * Builds {"bool":{"must":[...]}} from the fragments between AND markers. Each fragment goes
     * through appendQuery, so NOT rewriting and bool wrapping apply to each one.
     */
    private String parseANDQuery(String queryText)throws ServiceException{
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("\"must\": [");
        queryBuilder.append("\n");
        String[] queries = queryText.split(OpenSearchSearchUtils.os_and);
        for(String query : queries){
            appendQuery(queryBuilder, query);
        }
        // Removes the comma of the last ",\n" and keeps the newline. For fragments A and B the
        // buffer "must": [\nA,\nB,\n becomes "must": [\nA,\nB\n before the closing bracket.
        queryBuilder.deleteCharAt(queryBuilder.length()-2);
        queryBuilder.append("]\n");
        return convertToBoolQuery(queryBuilder.toString());
    }
    /**
     * Same construction as parseANDQuery but with should, so any one OR fragment matching is
     * enough.
     */
    private String parseORQuery(String queryText) throws ServiceException{
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("\"should\": [");
        queryBuilder.append("\n");
        String[] queries = queryText.split(OpenSearchSearchUtils.os_or);
        for(String query : queries){
            appendQuery(queryBuilder, query);
        }
        queryBuilder.deleteCharAt(queryBuilder.length()-2);
        queryBuilder.append("]\n");
        return convertToBoolQuery(queryBuilder.toString());
    }
    /**
     * Mixed AND and OR: the text is split on OR first, so AND binds tighter. "a AND b OR c"
     * becomes should[ bool{must[a,b]}, bool{must[c]} ], where each side is a full AND group.
     */
    private String parseANDORquery(String queryText) throws ServiceException{
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("\"should\": [");
        queryBuilder.append("\n");
        String[] queries = queryText.split(OpenSearchSearchUtils.os_or);
        for(String query : queries){
            // Each OR side is already wrapped as a bool object by parseANDQuery, so appendQuery is
            // not used here and the separator is added by hand.
            queryBuilder.append(parseANDQuery(query));
            queryBuilder.append(",\n");
        }
        queryBuilder.deleteCharAt(queryBuilder.length()-2);
        queryBuilder.append("]\n");
        return convertToBoolQuery(queryBuilder.toString());
    }
    /**
     * Wraps a clause list as {"bool":{\n...\n}}. Input already starting with a bool key is
     * returned unchanged, so calling this twice does not nest bool objects.
     */
    private String convertToBoolQuery(String query) throws ServiceException{
        String bool = "\"bool\":";
        String bracesOpen = "{";
        String bracesClose = "}";
        String nextLine = "\n";
        if(isBoolQuery(query)){
            return query;
        }
        StringBuilder boolQuery = new StringBuilder();
        boolQuery.append(bracesOpen);
        boolQuery.append(bool);
        boolQuery.append(bracesOpen);
        boolQuery.append(nextLine);
        boolQuery.append(query);
        boolQuery.append(nextLine);
        boolQuery.append(bracesClose);
        boolQuery.append(bracesClose);
        return boolQuery.toString();
    }

    /**
     * Checks the trimmed text for a leading "bool" key, either bare or right after an opening
     * brace. Other leading characters, including a space inside the brace, do not count as bool.
     */
    private boolean isBoolQuery(String query) throws ServiceException {
        if (query.trim().startsWith("\"bool\"") || query.trim().startsWith("{\"bool\"")) {
            return true;
        }
        return false;
    }

    /**
     * Text that contains both parentheses takes the grouping parser. Otherwise it goes straight to
     * the flat AND, OR and NOT parser. The result is then passed once through replaceMiscChars.
     */
    private String parseQueryText(String queryText) throws ServiceException
    {
        String parsedQueryText = "";
        if (queryText.contains(")") && queryText.contains("(")) {
            parsedQueryText = parseAdvancedQueryText(queryText);
        } else {
        parsedQueryText = parseSimpleQueryText(queryText);
        }
        parsedQueryText = OpenSearchSearchUtils.replaceMiscChars(parsedQueryText, false);
        return parsedQueryText;
    }

    /**
     * Tokenizes the text into "(", ")" and the text between them, then reduces innermost groups
     * first. Each ")" collapses the segments back to its "(" into one parsed bool clause, until no
     * parentheses remain and the joined text is parsed one last time.
     */
    private String parseAdvancedQueryText(String queryText) throws ServiceException
    {
        LinkedList<String> querySegments = new LinkedList<String>();
        StringBuilder queryBlock = new StringBuilder();
        for (int i = 0; i < queryText.length(); i++) {
            char c = queryText.charAt(i);
            // A closing parenthesis preceded by two backslashes is kept as literal text instead of
            // closing a group.
            if ( c == ')' && ( i <= 1 || ( queryText.charAt(i-1) != '\\' || queryText.charAt(i-2) != '\\' )) ) {
                if (queryBlock.length() > 0) {
                    querySegments.add(queryBlock.toString());
                    queryBlock = new StringBuilder();
                }
                querySegments.add(String.valueOf(c));
            }
            else if (c == '(' &&
                    (queryText.charAt(i + 1) != 'R' || queryText.charAt(i + 2) != '*') &&
                    (i <= 1 || (queryText.charAt(i - 1) != '\\' || queryText.charAt(i - 2) != '\\'))) {
                if (queryBlock.length() > 0) {
                    querySegments.add(queryBlock.toString());
                    queryBlock = new StringBuilder();
                }
                querySegments.add(String.valueOf(c));
            } else {
                queryBlock.append(c);
            }
        }
        if (queryBlock.length() > 0) {
            querySegments.add(queryBlock.toString());
        }
        boolean parsingComplete = false;
        StringBuilder parsedQuery = new StringBuilder();
        ListIterator<String> listIterator = querySegments.listIterator();
        while (!parsingComplete && listIterator.hasNext()) {
            // The list is scanned again on every pass, so the loop keeps reducing as long as any
            // ")" is left, even after the iterator has moved past earlier groups.
            if (querySegments.contains(")")) {
                String querySegment = listIterator.next();
                if (querySegment.equals(")")) {
                    // The ")" is dropped, and the segments before it are removed one by one while
                    // walking backwards until the matching "(".
                    listIterator.remove();
                    List<String> queryArray = new ArrayList<>();
                    while (listIterator.hasPrevious()) {
                        String prevQuerySegment = listIterator.previous();
                        if (prevQuerySegment.equals("(")) {
                            StringBuilder queryToParse = new StringBuilder();
                            // Segments were collected while walking backwards, so they are
                            // reversed here to restore the original order before parsing.
                            for (int i = queryArray.size()-1; i >=0; i--) {
                                queryToParse.append(queryArray.get(i));
                            }
                            String parsedQuerySegment = parseSimpleQueryText(queryToParse.toString());
                            // The parsed group takes the place of the "(" in the list. For "(a AND
                            // (b OR c))" the inner group is reduced first, and its bool clause
                            // then becomes part of the outer group's text.
                            listIterator.set(parsedQuerySegment);
                            break;
                        }
                        listIterator.remove();
                        queryArray.add(prevQuerySegment);
                    }
                }
            } else if (querySegments.contains("(")) {
                String errorMsg = LocaleUtils.encodeMessage("csSearchInvalidQueryText", null);
                throw new ServiceException(-64, errorMsg);
            } else {
                ListIterator<String> litr = querySegments.listIterator();
                while(litr.hasNext()) {
                    String querySegment = litr.next();
                    parsedQuery.append(querySegment);
                }
                parsingComplete = true;
            }
        }
        return parseSimpleQueryText(parsedQuery.toString());
    }

    /**
     * Chooses a builder by which markers appear: none, AND only, OR only, or both. The result is
     * always a bool JSON object, and blank text becomes a match_all must clause.
     */
    private String parseSimpleQueryText(String queryText) throws ServiceException {
        String parsedQuery = "";
        if (queryText.trim().isEmpty()) {
            queryText = "\"must\": { \"match_all\" : {}}";
        }
        if ((!queryText.contains(OpenSearchSearchUtils.os_and)) && (!queryText.contains(OpenSearchSearchUtils.os_or)) ) {
            // CHECK NOT Case
            if(queryText.contains(OpenSearchSearchUtils.os_not)){
                queryText = queryText.replaceAll("\\s+"," ");
                queryText = queryText.replace(OpenSearchSearchUtils.os_not+" \"must\"", "\"must_not\"");
                queryText = queryText.replace(OpenSearchSearchUtils.os_not, "\"must_not\":");
            }
            parsedQuery = convertToBoolQuery(queryText);
        } else if (queryText.contains(OpenSearchSearchUtils.os_and) && !queryText.contains(OpenSearchSearchUtils.os_or)) {
            parsedQuery = parseANDQuery(queryText);
        } else if (!queryText.contains(OpenSearchSearchUtils.os_and) && queryText.contains(OpenSearchSearchUtils.os_or)) {
            parsedQuery = parseORQuery(queryText);
        } else if (queryText.contains(OpenSearchSearchUtils.os_and) && queryText.contains(OpenSearchSearchUtils.os_or)) {
            parsedQuery = parseANDORquery(queryText);
        }
        return parsedQuery;
    }

    //highlight query
    public String snippetQuery(DataBinder binder) throws ServiceException {
        StringBuilder snippetQuery = new StringBuilder();
        snippetQuery.append("\"highlight\" : {");
        snippetQuery.append("\n");
        snippetQuery.append("\"pre_tags\" : [\""+m_snippetStartTag+"\"],");
        snippetQuery.append("\n");
        snippetQuery.append("\"post_tags\" : [\""+m_snippetEndTag+"\"],");
        snippetQuery.append("\"number_of_fragments\" : 2,");
        snippetQuery.append("\"fragment_size\" : 0,");
        snippetQuery.append("\n");
        snippetQuery.append("\"fields\" : {");
        snippetQuery.append("\n");
        snippetQuery.append("\""+OpenSearchUtils.os_dataField+"\" : {},");
        snippetQuery.append("\""+OpenSearchUtils.os_dataField+".stem\" : {}");
        snippetQuery.append("\n}\n}\n");
        return snippetQuery.toString();
    }

    /**
     * Highlight block for the single-document highlight request. number_of_fragments 0 asks
     * OpenSearch to return the whole field content with the matches marked instead of short
     * fragments.
     */
    public String highlightQuery() throws ServiceException {
        StringBuilder highlightQuery = new StringBuilder();
        highlightQuery.append("\"highlight\" : {");
        highlightQuery.append("\n");
        highlightQuery.append("\"pre_tags\" : [\""+m_startTag+"\"],");
        highlightQuery.append("\n");
        highlightQuery.append("\"post_tags\" : [\""+m_endTag+"\"],");
        highlightQuery.append("\n");
        highlightQuery.append("\"number_of_fragments\" : 0,");
        highlightQuery.append("\n");
        highlightQuery.append("\"fields\" : {");
        highlightQuery.append("\n");
        highlightQuery.append("\""+OpenSearchUtils.os_dataField+"\" : { },");
        highlightQuery.append("\""+OpenSearchUtils.os_dataField+".stem\" : { }");
        highlightQuery.append("\n}\n}\n");
        return highlightQuery.toString();
    }

    /**
     * Converts the sort specification into a JSON sort array. String fields sort on their
     * .normalize subfield, the score field maps to _score, and _score descending is added as the
     * last key unless the specification already sorts on score.
     */
    private String sortQuery(DataBinder binder) throws ServiceException {
        String sortSpec = getSortSpec(binder);

        String defaultOrder = "Asc";
        String defaultScoreOrder = "Desc";
        boolean sortOnScore = false;

        StringBuilder sortQuery = new StringBuilder();
        sortQuery.append("\"sort\" : ");
        sortQuery.append("\n[\n");
        // Sections are split on commas, with '^' as the escape character. Each section is then
        // split on whitespace into a field and an optional order.
        Vector<String> sortFieldSections = StringUtils.parseArrayEx(sortSpec, ',', '^', true);
        for (int i = 0; i < sortFieldSections.size(); ++i) {
            String[] sortFieldSection = sortFieldSections.get(i).split("\\s+");
            int size = sortFieldSection.length;
            // More than a field and an order, such as "dDocTitle Asc extra", is rejected as an
            // invalid ORDER BY clause.
            if (size > 2) {
                String msg = LocaleUtils.encodeMessage("csSearchInvalidOrderByClause", null, sortSpec);
                throw new ServiceException(msg);
            }
            boolean isScoreField = false;
            String sortField = sortFieldSection[0].trim();
            String sortOrder = defaultOrder;
            // Empty sections produce no sort entry and no comma.
            if (!sortField.isEmpty()) {
                if (sortField.equalsIgnoreCase(OpenSearchUtils.os_scoreField)) {
                    isScoreField = true;
                    sortOnScore = true;
                }
                if (size == 1) {
                    // The score field alone defaults to descending order. Any other field alone
                    // defaults to Asc. An explicit order is copied exactly as written.
                    if (isScoreField) {
                        sortOrder = defaultScoreOrder;
                    }
                } else if (size == 2) {
                    sortOrder = sortFieldSection[1].trim();
                }
                if (isScoreField) {
                    sortQuery.append("{\"_score\" : {\"order\" : \"" + sortOrder + "\" }}");
                } else {
                    // Check Field Type. If Field is of type String, sort on field.normalize
                    int fieldType = OpenSearchSearchUtils.getFieldType(sortField);
                    if (fieldType == FieldInfo.STRING) {
                        sortField = sortField + ".normalize";
                    }
                    // unmapped_type lets an index without this field sort without an error.
                    sortQuery.append("{\"" + sortField + "\" : {\"order\" : \"" + sortOrder + "\", \"unmapped_type\":\"normalize\"}}");
                }
                sortQuery.append(",\n");
            }
        }

        // The trailing ",\n" left by the last field is followed by the _score tie-breaker. With
        // spec "dInDate Desc" the array becomes [{"dInDate":...},{"_score":{"order":"Desc"}}], and
        // an empty spec gives only the _score entry.
        if (!sortOnScore) {
            sortQuery.append("{\"_score\" : {\"order\" : \"" + defaultScoreOrder + "\" }}");
        }
        else
        {
            // When the score field was already listed there is no tie-breaker, so the final comma
            // is removed and only its newline is kept.
            sortQuery.delete(sortQuery.length()-2, sortQuery.length()-1);
        }
        sortQuery.append("\n]\n");
        return sortQuery.toString();
    }

    /**
     * A non-blank SortSpec is returned as it is. Otherwise SortField and SortOrder are paired by
     * position: SortField "dDocTitle,dInDate" with SortOrder "Desc" gives "dDocTitle Desc, dInDate
     * Asc".
     */
    public String getSortSpec(DataBinder binder) {

        String defaultOrder = "Asc";
        String defaultScoreOrder = "Desc";

        // Fetch sort specification.
        String sortSpec = binder.getLocal("SortSpec");
        if (sortSpec == null || sortSpec.trim().isEmpty()) {
            sortSpec = "";
            // Generate sort specification using sort field and sort order.
            String sortField = binder.getLocal("SortField");
            String sortOrder = binder.getLocal("SortOrder");
            Vector fieldList = StringUtils.parseArrayEx(sortField, ',', '^', true);
            int numFields = fieldList.size();
            Vector orderList = StringUtils.parseArrayEx(sortOrder, ',', '^', true);
            int numOrders = orderList.size();
            for (int i = 0; i < numFields; ++i) {
                String field = (String) fieldList.elementAt(i);
                String order = defaultOrder;
                // A field without an order at its position gets Asc, or Desc when it is the score
                // field. An explicit order always takes priority.
                if (i <= (numOrders - 1)) {
                    order = (String) orderList.elementAt(i);
                } else if (field.equalsIgnoreCase(OpenSearchUtils.os_scoreField)) {
                    order = defaultScoreOrder;
                }
                if (i > 0) {
                    sortSpec += ", ";
                }
                sortSpec += field + " " + order;
            }
        }
        return sortSpec;
    }

    /**
     * Returns an empty string when no drill-down fields are configured, and prepareOpenSearchQuery
     * then leaves the aggregations key out. Otherwise it builds one terms aggregation per
     * searchable field, plus a companion _missing aggregation for fields that are not strings.
     */
    private String aggregationsQuery(DataBinder binder) throws ServiceException
    {
        StringBuilder aggregationsQuery = new StringBuilder();

        List<String> drillDownFieldList = OpenSearchSearchUtils.getDrillDownFieldsList();
        if (drillDownFieldList != null && !drillDownFieldList.isEmpty())
        {
            // Fetch max DrillDown name-value pairs
            int maxDrillDownValues = SharedObjects.getEnvironmentInt("MaxOpenSearchDrillDownValues", 50);
            // The environment value is the default, and a MaxOpenSearchDrillDownValues value on
            // the request binder overrides it. The result becomes the terms size, which limits how
            // many distinct values each field returns.
            maxDrillDownValues =  DataBinderUtils.getInteger(binder, "MaxOpenSearchDrillDownValues", maxDrillDownValues);
            // A maximum of Integer.MAX_VALUE can be configured as size
            if (maxDrillDownValues < 1 || maxDrillDownValues > Integer.MAX_VALUE) {
                String message = LocaleUtils.encodeMessage("csOpenSearchInvalidMaxDrillDownValues", null, Integer.valueOf(maxDrillDownValues));
                throw new ServiceException(message);
            }
            boolean emptyAggregations = true;
            aggregationsQuery.append("\"aggregations\" : {");
            aggregationsQuery.append("\n");
            for (String drillDownField: drillDownFieldList)
            {
                String field = drillDownField;
                // Fields that are not searchable get no aggregation. When none is searchable the
                // block is left as an empty "aggregations" object.
                if (!OpenSearchSearchUtils.isSearchableField(field)) {
                    continue;
                }
                emptyAggregations = false;
                boolean isStringField = false;
            // Check Field Type. If Field is of type String, aggregate on field.keyword
            int fieldType = OpenSearchSearchUtils.getFieldType(field);
            if (fieldType == FieldInfo.STRING)
            {
                isStringField = true;
            }
            if (isStringField)
            {
                // String fields aggregate on their keyword subfield. missing "" places documents
                // without a value in an empty-key bucket, so these fields need no separate
                // _missing aggregation.
                field = field + ".keyword";
                aggregationsQuery.append("\"" + drillDownField + "\" : { ");
                aggregationsQuery.append("\n");
                aggregationsQuery.append("\"terms\" : {");
                aggregationsQuery.append("\"field\" : \"" + field + "\",");
                aggregationsQuery.append("\"missing\" : \"\",");
                aggregationsQuery.append("\"size\" : " + maxDrillDownValues);
                aggregationsQuery.append("\n}\n}\n");
                aggregationsQuery.append(",\n");
            } else {
                aggregationsQuery.append("\"" + drillDownField + "\" : { ");
                aggregationsQuery.append("\n");
                aggregationsQuery.append("\"terms\" : {");
                aggregationsQuery.append("\"field\" : \"" + field + "\",");
                aggregationsQuery.append("\"size\" : " + maxDrillDownValues);
                aggregationsQuery.append("\n}\n}\n");
                aggregationsQuery.append(",\n");
                // An aggregation to get missing values
                aggregationsQuery.append("\"" + drillDownField + "_missing\" : { ");
                aggregationsQuery.append("\n");
                aggregationsQuery.append("\"missing\" : {");
                aggregationsQuery.append("\"field\" : \"" + field + "\"");
                aggregationsQuery.append("\n}\n}\n");
                aggregationsQuery.append(",\n");
            }
            }
            if (!emptyAggregations) {
                // Removes the comma of the last ",\n", the same trick the query builders use,
                // before the object is closed.
                aggregationsQuery.deleteCharAt(aggregationsQuery.length()-2);
            }
            aggregationsQuery.append("}");
        }
        return aggregationsQuery.toString();
    }

    /**
     * Fills SearchResults with one row per hit and sets TotalRows from hits.total.value, then
     * builds the drill-down result sets. Any parsing failure is rethrown as a ServiceException.
     */
    private void populateJsonResponseToBinder(JsonObject response, DataBinder binder) throws ServiceException {
        if (Report.m_verbose)
        {
            Report.trace("opensearch", "Start populating Json response to binder", null);
        }
        String fieldsToInclude = binder.getLocal("FieldNames");
        // The requested column list, split on commas with '^' as the escape character, guarantees
        // that each row has every column even when a hit's _source lacks it.
        List<String> searchFields = StringUtils.makeListFromSequence(fieldsToInclude,',','^',32);
        try{
            JsonObject hitsMap = response.getJsonObject("hits");
            if (hitsMap != null) {
                JsonArray hitsArray = hitsMap.getJsonArray("hits");
                JsonObject totalObject = hitsMap.getJsonObject("total");
                JsonNumber totalRows = totalObject.getJsonNumber("value");
                DataResultSet searchResults = new DataResultSet();
                binder.addResultSet("SearchResults", searchResults);
                // The JSON number is concatenated in its JSON text form, for example 1234.
                binder.putLocal("TotalRows", "" + totalRows);
                for (int i = 0; i < hitsArray.size(); i++) {
                    JsonObject hitsArrayMap = hitsArray.getJsonObject(i);
                    JsonObject hitsArrayMapSource = hitsArrayMap.getJsonObject("_source");
                    @SuppressWarnings("unchecked")
                    Map<String, JsonValue> jsonMetadataMap = hitsArrayMapSource;
                    Set<String> metadataFieldsSet = jsonMetadataMap.keySet();
                    Map<String, String> metadataMap = new HashMap<>();
                    // The relevance score is stored under the score field name, so it can be shown
                    // and sorted like any other column.
                    String score = "" + hitsArrayMap.getJsonNumber("_score").bigDecimalValue();
                    metadataMap.put(OpenSearchUtils.os_scoreField,score);

                    for (String searchField : searchFields) {
                        if (!metadataFieldsSet.contains(searchField))
                        {
                            // Requested fields missing from this hit's _source are filled with
                            // empty strings so that every row shares the same columns.
                            metadataMap.put(searchField,"");
                        }
                    }
                    for (String fieldName : metadataFieldsSet) {
                        // Each JsonValue is converted through toString, which keeps JSON quoting
                        // and escapes. The outer quotes are stripped and the escapes undone, so
                        // "a\"b" becomes a"b. Numbers and other values keep their JSON text.
                        String jsonValue = jsonMetadataMap.get(fieldName).toString();
                        if (jsonValue.startsWith("\"") && jsonValue.endsWith("\"")) {
                            jsonValue = jsonValue.substring(1, jsonValue.length() - 1);
                        }
                        jsonValue = StringEscapeUtils.unescapeJava(jsonValue);
                        // Non-empty date fields are parsed with the bulkload date format and then
                        // rewritten in the user's locale format through m_context.
                        if (!jsonValue.isEmpty() && OpenSearchSearchUtils.getFieldType(fieldName) == FieldInfo.DATE) {
                            Date dte = LocaleResources.m_bulkloadFormat.parseDate(jsonValue);
                            jsonValue = LocaleResources.localizeDate(dte, m_context);
                        }
                        metadataMap.put(fieldName, jsonValue);
                    }

                    if (m_enableSnippetSearch)
                    {
                        JsonObject hitsArrayMapSnippet = hitsArrayMap.getJsonObject("highlight");
                        if(hitsArrayMapSnippet!=null && !hitsArrayMapSnippet.isEmpty()) {
                            @SuppressWarnings("unchecked")
                            Map<String, JsonValue> jsonSnippetMap = hitsArrayMapSnippet;
                            // Fragments of one highlighted field are joined with
                            // m_snippetSeparator. Each highlighted field writes srfDocSnippet
                            // again, so when both the data field and its stem subfield are
                            // returned only the last one written is kept.
                            for(String key : jsonSnippetMap.keySet()) {
                                JsonArray snippets = (JsonArray) jsonSnippetMap.get(key);
                                StringBuilder snippetBuilder = new StringBuilder();
                                for(int j =0; j < snippets.size(); j++) {
                                JsonString snippet=snippets.getJsonString(j);
                                snippetBuilder.append(snippet.getString());
                                if(j != snippets.size() - 1) {
                                    snippetBuilder.append(m_snippetSeparator);
                                    }
                                }
                                metadataMap.put("srfDocSnippet",StringEscapeUtils.unescapeJava(snippetBuilder.toString()));
                            }
                        }
                    }
                    // The field map becomes a one-row result set, which is merged into
                    // SearchResults using dDocName as the key column.
                    Properties props = new Properties();
                    props.putAll(metadataMap);
                    DataResultSet rset = ResultSetUtils.createResultSetFromProperties(props);
                    searchResults.mergeWithFlags("dDocName", rset, 16, 0);
                }
                // Drill-down parsing runs only after SearchResults has rows, because it checks
                // that result set before doing any work.
                populateJsonResponseToDrillDownInfo(response,binder);
            } else {
                Report.trace("opensearch", "hitsMap is not null. Setting TotalRows to 0", null);
                // A response without a hits object still produces an empty SearchResults and
                // TotalRows 0, so callers always find both.
                binder.addResultSet("SearchResults", new DataResultSet());
                binder.putLocal("TotalRows", "0");
            }
        } catch (Exception ex) {
            throw new ServiceException("Exception while parsing results",ex);
        }
        if (Report.m_verbose) {
            Report.trace("opensearch", "End populating Json response to binder", null);
        }
    }

    /**
     * Turns the terms and _missing aggregations into one SearchResultNavigation<field> result set
     * per drill-down field, with rows of value, modifier, count and field name. It also builds a
     * SearchResultNavigation summary with each field's caption, the number of distinct values and
     * TotalRows.
     */
    private void populateJsonResponseToDrillDownInfo(JsonObject response, DataBinder binder) throws ServiceException {
        if (Report.m_verbose)
        {
            Report.trace("opensearch", "Start parsing Json response for drill down fields", null);
        }

        List<String> drillDownFieldList = OpenSearchSearchUtils.getDrillDownFieldsList();

        if (drillDownFieldList == null || drillDownFieldList.isEmpty()) {
            Report.trace("opensearch", "No DrillDown fields configured, end parsing.", null);
            return;
        }

        // Nothing is added when drill-down is not configured, the search returned no rows, or the
        // response has no aggregations.
        DataResultSet searchResults = (DataResultSet) binder.getResultSet("SearchResults");
        if (searchResults == null || searchResults.isEmpty()) {
            Report.trace("opensearch", "No searchResults fetched, end parsing.", null);
            return;
        }

        String[] searchResultNavColumns = { "drillDownFieldName", "drillDownDisplayValue", "categoryCount", "totalCount" , "drillDownDisplayViewName"};
        DataResultSet searchResultNavRS = new DataResultSet(searchResultNavColumns);
        JsonObject aggregationsMap = response.getJsonObject("aggregations");
        if (aggregationsMap == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Set<String> drillDownFieldsSet = aggregationsMap.keySet();
        Map<String, Map<String, Vector>> drillDownFieldValueVectorMap = new HashMap<>();
        for (String drillDownField: drillDownFieldsSet)
        {
            // The _missing companions are read while handling their main field further down, so
            // they are skipped as standalone entries.
            if (drillDownField.endsWith("_missing")) {
                // Don't do anything here, iterate through only main fields.
                continue;
            }
            // Get the type of drill down field
            int drillDownFieldType = OpenSearchSearchUtils.getFieldType(drillDownField);
            // Left true only for date, int and decimal fields. For string fields the terms missing
            // "" bucket already counts documents without a value.
            boolean checkForMissingValues = true;

            JsonObject drillDownFieldMap = aggregationsMap.getJsonObject(drillDownField);
            JsonArray drillDownFieldArray = drillDownFieldMap.getJsonArray("buckets");

            for (int j = 0; j < drillDownFieldArray.size(); j++) {
                JsonObject drillDownBucketArrayMap = drillDownFieldArray.getJsonObject(j);
                String drillDownOptionValue = "";
                if (drillDownFieldType == FieldInfo.DATE) {
                    // Date buckets give key_as_string in the form yyyy-MM-dd HH:mm:ss, which is
                    // re-rendered in the ODBC format in the system time zone. A key in any other
                    // form aborts with a ServiceException.
                    drillDownOptionValue = drillDownBucketArrayMap.getString("key_as_string");
                    try{
                        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sdfSource.parse(drillDownOptionValue);
                        drillDownOptionValue = LocaleResources.m_odbcFormat.format(date,LocaleResources.getSystemTimeZone(),0);
                    }
                    catch(ParseException pe) {
                        throw new ServiceException("Exception while parsing drillDown Date Value :" +drillDownOptionValue,pe);
                    }
                }  else if (drillDownFieldType == FieldInfo.INT) {
                    drillDownOptionValue = ""+drillDownBucketArrayMap.getInt("key");
                } else if (drillDownFieldType == FieldInfo.DECIMAL) {
                    drillDownOptionValue = ""+ drillDownBucketArrayMap.getJsonNumber("key").bigDecimalValue();
                } else {
                    checkForMissingValues = false;
                    drillDownOptionValue = drillDownBucketArrayMap.getString("key");
                    // String keys are Java-unescaped the same way as _source values, so drill-down
                    // values match what the result rows show.
                    drillDownOptionValue = StringEscapeUtils.unescapeJava(drillDownOptionValue);
                }

                int count = drillDownBucketArrayMap.getJsonNumber("doc_count").intValue();
                // The row's four entries match the columns of the per-field result sets: the
                // option value, the same value as the modifier, the count and the field name.
                Vector row = new Vector();
                row.add(drillDownOptionValue);
                row.add(drillDownOptionValue);
                row.add(""+count);
                row.add(""+drillDownField);
                if (drillDownFieldValueVectorMap.containsKey(drillDownField))
                {
                    Map<String, Vector> drillDownValueVectorMap = drillDownFieldValueVectorMap.get(drillDownField);
                    // Values are keyed in lowercase, so buckets that differ only in case are
                    // combined into one row. For example "Finance" with 3 and "finance" with 2
                    // become a single row with count 5 that keeps the spelling seen first.
                    if (drillDownValueVectorMap.containsKey(drillDownOptionValue.toLowerCase()))
                    {
                        Vector drillDownRow = drillDownValueVectorMap.get(drillDownOptionValue.toLowerCase());
                        // Add new count to previous value
                        int prevCount = Integer.parseInt(drillDownRow.get(2).toString());
                        int newCount = count + prevCount;
                        drillDownRow.remove(2);
                        drillDownRow.add(2, ""+newCount);
                    } else
                    {
                        drillDownValueVectorMap.put(drillDownOptionValue.toLowerCase(), row);
                    }
                }  else {
                    Map<String, Vector> drillDownValueVectorMap = new HashMap();
                    drillDownValueVectorMap.put(drillDownOptionValue.toLowerCase(), row);
                    drillDownFieldValueVectorMap.put(drillDownField, drillDownValueVectorMap);
                }
            }
            if (checkForMissingValues) {
                JsonObject drillDownFieldMissingMap = aggregationsMap.getJsonObject(drillDownField+"_missing");
                // Get the missing values
                int count = drillDownFieldMissingMap.getJsonNumber("doc_count").intValue();
                // A _missing count of zero adds no row. Otherwise documents without a value appear
                // as an empty-string option with that count.
                if (count > 0) {
                    Vector row = new Vector();
                    row.add("");
                    row.add("");
                    row.add(""+count);
                    row.add(""+drillDownField);
                    if (drillDownFieldValueVectorMap.containsKey(drillDownField))
                    {
                        Map<String, Vector> drillDownValueVectorMap = drillDownFieldValueVectorMap.get(drillDownField);
                        drillDownValueVectorMap.put("", row);
                    }  else {
                        Map<String, Vector> drillDownValueVectorMap = new HashMap();
                        drillDownValueVectorMap.put("", row);
                        drillDownFieldValueVectorMap.put(drillDownField, drillDownValueVectorMap);
                    }
                }
            }
        }

        List<DataResultSet> searchResultNavFieldsRS = new ArrayList();
        // One empty result set is created for each configured drill-down field, and fields that
        // returned aggregations fill these slots in map iteration order.
        for (int i = 0; i < drillDownFieldList.size(); i++) {
            String[] searchResultNavFieldsColumns = { "drillDownOptionValue","drillDownModifier","count", "fieldName" };
            DataResultSet searchResultNavFieldRS = new DataResultSet(searchResultNavFieldsColumns);
            searchResultNavFieldsRS.add(searchResultNavFieldRS);
        }
        int indexCount = 0;
        for (String drillDownField : drillDownFieldValueVectorMap.keySet())
        {
            if (drillDownField.endsWith("_missing")) {
                // Don't do anything here, iterate through only main fields.
                continue;
            }
            // Slots are filled in the iteration order of the HashMap, so the position of a slot
            // does not follow the configured field order. The field name is therefore read back
            // from the rows below.
            DataResultSet searchResultNavFieldRS = searchResultNavFieldsRS.get(indexCount);
            Map<String, Vector> drillDownValueVectorMap = drillDownFieldValueVectorMap.get(drillDownField);
            for (Vector row : drillDownValueVectorMap.values())
            {
                searchResultNavFieldRS.addRow(row);
            }
            indexCount++;
        }
        ResultSet metaDefs = SharedObjects.getTable("DocMetaDefinition");

        for (DataResultSet searchResultNavFieldRS : searchResultNavFieldsRS)
        {
            // Slots left unused because a field returned no buckets are skipped, so they add no
            // navigation entries.
            if (searchResultNavFieldRS.isEmpty()) {
                continue;
            }
            String drillDownField = searchResultNavFieldRS.getStringValueByName("fieldName");
            if (drillDownField.endsWith("_missing")) {
                continue;
            }
            String fieldCaption = null;
            try
            {
                // The caption comes from the dCaption column of DocMetaDefinition for the field. A
                // lookup or sort failure is only traced, and the field is still published.
                fieldCaption = ResultSetUtils.findValue(metaDefs, "dName", drillDownField, "dCaption");
                ResultSetUtils.sortResultSet(searchResultNavFieldRS, new String[] {"drillDownOptionValue"});
            } catch (DataException e) {
                Report.trace("opensearch", "Error fetching FieldCaption for DrillDown field:" +drillDownField, e);
            }
            binder.addResultSetDirect("SearchResultNavigation"+drillDownField, searchResultNavFieldRS);
            Vector row = new Vector();
            row.add(drillDownField);
            if (fieldCaption != null)
            {
                row.add(fieldCaption);
            } else {
                // Without a caption, the field name with a "ww" prefix is used instead.
                row.add("ww"+drillDownField);
            }
            // The third column is the number of distinct values for the field, not the number of
            // matching documents. TotalRows supplies the overall hit count.
            row.add(""+searchResultNavFieldRS.getNumRows());
            row.add(""+binder.getLocal("TotalRows"));
            row.add(MetaFieldUtils.determineViewName(drillDownField));
            searchResultNavRS.addRow(row);
        }

        binder.addResultSet("SearchResultNavigation", searchResultNavRS);

        if (Report.m_verbose)
        {
            Report.trace("opensearch", "End parsing Json response for drill down fields", null);
        }
    }


    /**
     * Serializes m_resultBinder on first use and caches the string. doQuery clears the cache, and
     * setResult sets it directly.
     */
    public String getResult()
    {
        if(m_result == null)
        {
            m_result = getString(m_resultBinder);
        }
        return m_result;
    }

    public DataBinder getResultAsBinder()
    {
        return m_resultBinder;
    }

    /**
     * Writes the binder in its serialized text form. An IOException is logged and gives a null
     * result instead of being thrown.
     */
    public String getString(DataBinder binder)
    {
        String result = null;
        try
        {
            IdcCharArrayWriter sw = new IdcCharArrayWriter();
            binder.send(sw);
            result = sw.toStringRelease();
        }
        catch(IOException e)
        {
            SystemUtils.dumpException("opensearch", e);
        }
        return result;
    }

    /**
     * Finds the highlighted full text of one document by ANDing the user's query with an exact
     * dDocName match. The text goes into the binder local m_result. Null means success, and any
     * failure returns an error message string.
     */
    public String retrieveHighlightInfo(DataBinder binder, int hlType, String hlBegin, String hlEnd) {
        Report.trace("opensearch", "Retrieving Highlight Info for OpenSearch search implementor", null);

        try {
            String endpoint = getSearchEndPoint(binder);
            String textQuery = binder.get("QueryText");
            String dDocName = binder.get("dDocName");

            StringBuilder highlightQuery = new StringBuilder();
            // The outer parentheses send the combined text through the grouping parser. For
            // QueryText Q and dDocName DOC1 the text is
            // "(Q<AND>("must":{"match":{"dDocName.normalize":"DOC1"}}))", where <AND> is the AND
            // marker.
            highlightQuery.append("(");
            highlightQuery.append(textQuery);
            highlightQuery.append(OpenSearchSearchUtils.os_and);
            // The document name is JSON-escaped so quotes or backslashes in it cannot break the
            // generated clause.
            highlightQuery.append("(\"must\":{\"match\" : {\"dDocName.normalize\":\""+StringEscapeUtils.escapeJson(dDocName)+"\"}})");
            highlightQuery.append(")");

            String highlightSearchQuery = prepareOpenSearchHighlightSearchQuery(highlightQuery.toString());

            if (Report.m_verbose)
            {
                Report.trace("opensearch", "OpenSearch Endpoint : " + endpoint + "\nHighlight Query : " + highlightSearchQuery, null);
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("ignore_unavailable", "true");

            OpenSearchRequest request = new OpenSearchRequest("POST", endpoint, params, highlightSearchQuery);
            OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();
            // setResult fills m_result with the highlight text and throws if a hit belongs to a
            // different document, which sends control to the error path below.
            setResult(jsonresponse, binder);
        } catch(Exception e) {
            return CommonSearchConnection.createErrorMsg(e, "csSearchRetrieveHighlightInfoError");
        }
        binder.putLocal("m_result", m_result);
        return null;
    }

    /**
     * Returns the stored extracted text of one document as a byte stream, using the platform
     * default charset. It returns null when the search finds no hits.
     */
    public InputStream getTextExtractedContent(DataBinder binder) throws ServiceException {
        if (Report.m_verbose)
        {
            Report.trace("opensearch", "Entered OpenSearchImplementor.getTextExtractedContent", null);
        }

        String dDocName = binder.getLocal("dDocName");
        Report.trace("opensearch", "Retrieving Extracted content for document "+dDocName,null);
        try
        {
            String endpoint = getSearchEndPoint(binder);

            StringBuilder query = new StringBuilder();
            // Only the extracted-text field is requested, and the document is matched exactly on
            // its normalized dDocName.
            query.append("{\"_source\":{\"includes\":\""+OpenSearchUtils.os_dataField+"\"}");
            query.append(",");
            query.append("\"query\":{\"match\": { \"dDocName.normalize\" : \""+StringEscapeUtils.escapeJson(dDocName)+"\"}}}");

            if (Report.m_verbose)
            {
                Report.trace("opensearch", "OpenSearch Endpoint : " + endpoint + "\nQuery to retrieve extracted content: "+query, null);
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("ignore_unavailable", "true");
            OpenSearchRequest request = new OpenSearchRequest("POST", endpoint, params, query.toString());
            OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);
            JsonObject jsonresponse = response.getResponseAsJsonObject();

            JsonObject hitsMap = jsonresponse.getJsonObject("hits");

            JsonArray hitsArray = hitsMap.getJsonArray("hits");
            for (int i=0; i< hitsArray.size(); i++) {
                JsonObject hitsArrayMap = hitsArray.getJsonObject(i);
                String id = hitsArrayMap.getString("_id");
                // Each hit's _id must equal the requested dDocName, ignoring case. A different id
                // means the match was not exact, so the method fails instead of returning another
                // document's text.
                if (!dDocName.equalsIgnoreCase(id))
                {
                    throw new DataException(LocaleUtils.encodeMessage("csNoTextExtractedContent", null, dDocName));
                }

                JsonObject sourceObj = hitsArrayMap.getJsonObject("_source");
                // Hits without source data are skipped. The first hit that has source data either
                // returns its text or throws.
                if (sourceObj == null || sourceObj.isEmpty()){
                    continue;
                }

                @SuppressWarnings("unchecked")
                Map<String, JsonValue> sourceMap = sourceObj;
                JsonValue extractedDataVal = sourceMap.get(OpenSearchUtils.os_dataField);
                if (extractedDataVal != null)
                {
                    String extractedData = extractedDataVal.toString();
                    // Remove quotes
                    if (extractedData.startsWith("\"") && extractedData.endsWith("\"")) {
                        extractedData = extractedData.substring(1, extractedData.length() - 1);
                    }
                    if (!extractedData.isEmpty()) {
                        extractedData = StringEscapeUtils.unescapeJava(extractedData);
                        return new ByteArrayInputStream(extractedData.getBytes());
                    } else
                    {
                        throw new ServiceException(LocaleUtils.encodeMessage("csNoTextExtractedContent", null, dDocName));
                    }
                } else {
                    throw new ServiceException(LocaleUtils.encodeMessage("csNoTextExtractedContent", null, dDocName));
                }
            }
        }  catch (DataException de) {
            throw new ServiceException(de);
        }  catch (ServiceException se) {
           throw new ServiceException(LocaleUtils.encodeMessage("csUnableToGetExtractedContent", null, dDocName));
        }
        return null;
    }

    /**
     * Builds a body that returns only dDocName from _source and asks for whole-field highlighting
     * through highlightQuery. It has no paging or sort entries, unlike prepareOpenSearchQuery.
     */
    public String prepareOpenSearchHighlightSearchQuery(String queryText) throws ServiceException
    {
        String sourceIncludeExcludes = "\"_source\":{\"includes\":[\"dDocName\"]},";
        String query = "\"query\":";
        String bracesOpen = "{";
        String bracesClose = "}";
        String comma = ",";

        String parsedQueryText = parseQueryText(queryText);
        return bracesOpen+sourceIncludeExcludes+query+parsedQueryText+comma+highlightQuery()+bracesClose;
    }

    /**
     * Collects the highlighted text from every hit into m_result. It prefers the stem subfield's
     * fragments and falls back to the plain data field, and it throws a DataException when a hit's
     * id differs from dDocName.
     */
    public void setResult(JsonObject jsonObject, DataBinder binder) throws DataException, IOException
    {
        JsonObject hitsMap = jsonObject.getJsonObject("hits");
        JsonArray hitsArray = hitsMap.getJsonArray("hits");
        StringBuilder highlightInfoBuilder = new StringBuilder();
        for (int i=0; i< hitsArray.size(); i++) {
            JsonObject hitsArrayMap = hitsArray.getJsonObject(i);
            String id = hitsArrayMap.getString("_id");
            String dDocName = binder.get("dDocName");
            if (!dDocName.equalsIgnoreCase(id))
            {
                throw new DataException("Error retrieving highlight info for document"+dDocName);
            }

            JsonObject hitsArrayMapSnippet = hitsArrayMap.getJsonObject("highlight");
            if(hitsArrayMapSnippet!=null && !hitsArrayMapSnippet.isEmpty()) {
                @SuppressWarnings("unchecked")
                Map<String, JsonValue> jsonSnippetMap = hitsArrayMapSnippet;
                JsonValue snippets = jsonSnippetMap.get(OpenSearchUtils.os_dataField+".stem");
                if (snippets == null) {
                    snippets = jsonSnippetMap.get(OpenSearchUtils.os_dataField);
                }
                if (snippets != null) {
                    JsonArray snippetArray = (JsonArray) snippets;
                    for (int j = 0; j < snippetArray.size(); j++) {
                        JsonString snippet = snippetArray.getJsonString(j);
                        String snippetValue = snippet.getString();
                        highlightInfoBuilder.append(snippetValue);
                    }
                }
            }
        }

        // Text longer than m_maxDocSize is cut to m_maxDocSize - 1 characters: with the 1,048,576
        // default, at most 1,048,575 characters are kept.
        if (highlightInfoBuilder.toString().length() <=m_maxDocSize)
        {
            m_result = highlightInfoBuilder.toString();
        } else  {
            // Truncate to stay under m_maxDocSize
            m_result = highlightInfoBuilder.toString().substring(0, m_maxDocSize-1);
        }
    }

    /**
     * Builds the _search path from ActiveIndex and the user's security groups. An empty group
     * list, or SearchAllIndices set, searches every index that starts with ActiveIndex and the
     * separator. Otherwise only the per-group indices are searched.
     */
    public String getSearchEndPoint(DataBinder binder) throws DataException , ServiceException
    {
        String activeIndex = binder.get("ActiveIndex");
        String groupsInClause = binder.getLocal("GroupsInSecurityClause");
        // Groups are separated by commas, with '^' as the escape character.
        Vector groupList = StringUtils.parseArray(groupsInClause,',','^');
        if(Report.m_verbose){ Report.trace("opensearch", "Inside getSearchEndPoint. GroupsInSecurityClause = "+groupsInClause, null);}
        if(groupList.size()==0 || SharedObjects.getEnvValueAsBoolean("SearchAllIndices", false))
        {
            // A wildcard after the separator matches every per-group index built on the active
            // index.
            return "/"+activeIndex+OpenSearchUtils.os_indexColIdSeparator+"*/_search";
        }
        for(int i=0;i<groupList.size();i++){
            String group = (String)groupList.get(i);
            // Each group name is replaced in the list by its index name, the active index, the
            // separator and the group joined together.
            String indexName = activeIndex+OpenSearchUtils.os_indexColIdSeparator+group;
            groupList.set(i,indexName);
        }
        // The whole comma list is lowercased, including the active-index part. For groups
        // "Public,Secure" the path becomes "/<index><sep>public,<index><sep>secure/_search" in
        // lowercase.
        String searchIndices = StringUtils.createString(groupList,',','^').toLowerCase();
        return "/"+searchIndices+"/_search";
    }

  /**
   * Returns a constant release-info string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174666 $";
  }
}
