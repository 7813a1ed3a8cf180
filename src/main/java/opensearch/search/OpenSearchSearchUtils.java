/*
 * Turns user search text into OpenSearch query text. It escapes reserved, wildcard and parenthesis
 * characters, appends ".normalize" to security field names, checks field names against the current
 * searchable field definitions, and expands span_near clauses into span_term or span_multi JSON
 * using tokens from the server's analyze endpoint. The lookup tables are static fields that are
 * built on first use and shared by every caller. The wildcard and parenthesis helpers work in
 * pairs: a call with beforeQueryParse true swaps characters for placeholder words, and a later
 * call with false swaps them back.
 */
package opensearch.search;

import intradoc.common.IdcStringBuilder;
import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.server.SearchLoader;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.json.JsonArray;
import javax.json.JsonObject;

import opensearch.OpenSearchUtils;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;
import opensearch.client.OpenSearchResponse;

/**
 * Class for various utility methods related to Search
 */
public class OpenSearchSearchUtils
{

  /**
   * List of security fields on which normalization is supported
   */
  public static List<String> os_securityFields = new ArrayList<>(Arrays.asList("xClbraUserList", "xClbraAliasList", "xClbraRoleList", "dDocAccount", "dSecurityGroup"));

  /** Constant for storing reserved characters of OpenSearch */
  public static String[][] os_reserveCharMap = null;

  /** Constant for storing special characters of OpenSearch */
  public static String[][] os_fieldCharReplaceMap = null;

  /** Constants for storing and replacing wild card characters */
  public static String[][] os_wildCharReplaceMap = null;

  /** Constants for OR, AND and NOT */
  public static String os_or = "OS_OR", os_and = "OS_AND", os_not = "OS_NOT";

  /**
   * Method to intialize array for escaping OpenSearch reserved characters
   */
  public static synchronized void initOpenSearchReserveCharEscapeMap()
  {
    // The combined table is built once, on the first call, and every later call reuses it.
    if (os_reserveCharMap == null)
    {
      String[][] jsonCtrlCharsEscapeMap = new String[32][2];
      // In each replacement the Java literal yields two backslashes before the character, so "+"
      // becomes \\+. Inside a JSON string that decodes to \+, which is the escaped form the query
      // parser sees.
      String[][] reserveCharMap = { { " ", "\\\\ " }, { "+", "\\\\+" }, { "-", "\\\\-" }, { "!", "\\\\!" }, { "~", "\\\\~" }, { "^", "\\\\^" }, { "[", "\\\\[" }, { "]", "\\\\]" }, { "{", "\\\\{" }, { "}", "\\\\}" }, { "\"", "\\\\\\\"" }, { "(", "\\\\(" }, { ")", "\\\\)" }, { ":", "\\\\:" }, { "/", "\\\\/" }, { "\\", "\\\\\\\\" }, { "\n", "\\\\\n" }, { "\t", "\\\\\t" }, { "\b", "\\\\\b" }, { "\r", "\\\\\r" }, { "\f", "\\\\\f" } };

      for (int i = 0; i < 0x20; ++i)
      {
        char c = (char) i;
        String temp = "000" + Integer.toHexString(c);
        String escapeStr = "\\u" + temp.substring(temp.length() - 4);
        jsonCtrlCharsEscapeMap[i][0] = "" + c;
        jsonCtrlCharsEscapeMap[i][1] = escapeStr;
      }
      // The reserved-character rows come first, followed by the 32 control-character rows.
      os_reserveCharMap = new String[reserveCharMap.length + jsonCtrlCharsEscapeMap.length][];
      System.arraycopy(reserveCharMap, 0, os_reserveCharMap, 0, reserveCharMap.length);
      System.arraycopy(jsonCtrlCharsEscapeMap, 0, os_reserveCharMap, reserveCharMap.length, jsonCtrlCharsEscapeMap.length);
    }
  }

  /**
   * Method for escaping characters
   * @param str
   * @param beforeQueryParse
   * @return String
   */
  public static String replaceMiscChars(String str, boolean beforeQueryParse)
  {
    // Parentheses map to placeholder words so they can pass through query parsing and be restored
    // afterwards.
    if (os_fieldCharReplaceMap == null)
    {
      os_fieldCharReplaceMap = new String[][] { { "(", "idcesOpenParanthesesChar" }, { ")", "idcesCloseParanthesesChar" } };
    }

    for (String[] replacefieldChar : os_fieldCharReplaceMap)
    {
      if (beforeQueryParse)
      {
        String ch = replacefieldChar[0];
        Integer index = str.indexOf(ch);
        List<Integer> replaceIndices = new ArrayList<>();

        while (index >= 0)
        {
          // A parenthesis at position 0 or 1 is always replaced. Elsewhere it is replaced only
          // when neither of the two preceding characters is a backslash, so "ab(c" is replaced and
          // "a\(b" is kept.
          if (index == 0 || index == 1 || (index > 1 && str.charAt(index - 1) != '\\' && str.charAt(index - 2) != '\\'))
          {
            replaceIndices.add(index);
          }
          // The search resumes one past the current match, so every occurrence is visited once.
          index = str.indexOf(ch, index + 1);
        }

        // Replace from the end so earlier indices stay valid
        for (int i = replaceIndices.size() - 1; i >= 0; i--)
        {
          int replaceIndex = replaceIndices.get(i);
          // The placeholder is longer than the character, so substituting from the right keeps the
          // earlier indices valid. For example, "f(x)" becomes "fidcesOpenParanthesesCharx)" for
          // the open-parenthesis row.
          str = str.substring(0, replaceIndex) + replacefieldChar[1] + str.substring(replaceIndex + ch.length());
        }
      }
      else
      {
        // replaceAll treats the placeholder as a regular expression, but the placeholder words
        // contain only letters, so they match literally.
        str = str.replaceAll(replacefieldChar[1], replacefieldChar[0]);
      }
    }
    return str;
  }

  /**
   * Method for converting WildCard Chars to Idc Reserved format
   * @param str
   * @param beforeQueryParse
   * @return String
   */
  public static String replaceWildChars(String str, boolean beforeQueryParse)
  {
    if (os_wildCharReplaceMap == null)
    {
      os_wildCharReplaceMap = new String[][] { { "?", "idcOSWildCharForOneChar" }, { "*", "idcOSWildCharForManyChars" } };
    }

    for (String[] replaceWildChar : os_wildCharReplaceMap)
    {
      if (beforeQueryParse)
      {
        // For example, "te?t*" becomes "teidcOSWildCharForOneChartidcOSWildCharForManyChars".
        str = str.replace(replaceWildChar[0], replaceWildChar[1]);
      }
      else
      {
        // Only the all-lowercase spelling of a placeholder is turned back into ? or *. A
        // placeholder in any other case is left as it is.
        str = str.replace(replaceWildChar[1].toLowerCase(), replaceWildChar[0]);
      }
    }

    return str;
  }

  /**
   * Method to get the tokens of the text
   * @param binder
   * @param text
   * @return List
   * @throws ServiceException
   * @throws DataException
   */
  public static List getAnalyzedTokens(DataBinder binder, String text) throws ServiceException, DataException
  {
    List<String> tokens = new ArrayList<>();
    try
    {
      // Calls the OpenSearch analyze api on the public index of the active index
      // and reads the "token" values from the "tokens" array of the response.
      Report.trace("opensearch", "Analyzing text::" + text, null);
      // The request targets the index named by the binder's ActiveIndex, plus the separator, plus
      // "public". That index must define an analyzer named word_delimiter_analyzer.
      String activeIndex = binder.get("ActiveIndex");
      String publicIndex = activeIndex + OpenSearchUtils.os_indexColIdSeparator + "public";
      StringBuilder textAnalyze = new StringBuilder();
      textAnalyze.append("{\n");
      textAnalyze.append("\"analyzer\": \"word_delimiter_analyzer\",");
      textAnalyze.append("\n");
      // The text is JSON-escaped so that quotes, backslashes and control characters in it cannot
      // break the request body.
      textAnalyze.append("\"text\": \"" + escapeJsonString(text) + "\"");
      textAnalyze.append("\n}");

      OpenSearchRequest request = new OpenSearchRequest("POST", "/" + publicIndex + "/_analyze",
                                                        textAnalyze.toString());
      OpenSearchResponse response = OpenSearchConnectionClient.performRequest(request);

      JsonObject jsonresponse = response.getResponseAsJsonObject();
      // Each entry of the "tokens" array holds a "token" string. Any wildcard placeholders in it
      // are turned back into ? or * before it is collected.
      JsonArray tokensArray = jsonresponse.getJsonArray("tokens");
      for (int i = 0; i < tokensArray.size(); i++)
      {
        JsonObject tokenObject = tokensArray.getJsonObject(i);
        String token = tokenObject.getString("token");
        token = OpenSearchSearchUtils.replaceWildChars(token, false);
        tokens.add(token);
      }

    }
    catch (ServiceException e)
    {
      // The failure is rethrown with the analyzed text included in the message.
      throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchCanNotRetrieveTokens", e.getLocalizedMessage(), text));
    }
    return tokens;
  }

  /**
   * Escapes a string for use as the content of a JSON string value
   * @param str
   * @return String
   */
  private static String escapeJsonString(String str)
  {
    if (str == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);
      if (c == '"' || c == '\\')
      {
        sb.append('\\').append(c);
      }
      else if (c < 0x20)
      {
        String hex = "000" + Integer.toHexString(c);
        sb.append("\\u").append(hex.substring(hex.length() - 4));
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Method to get the drilldown fields list from config files
   * @return List
   */
  public static List<String> getDrillDownFieldsList()
  {
    // The method returns an empty list when neither configuration value is set.
    List<String> drillDownFieldList = new ArrayList<>();

    // SearchDesignDrillDownFields takes precedence. DrillDownFields is read only when the first
    // value is null or empty.
    String searchDrillDownFields = SharedObjects.getEnvironmentValue("SearchDesignDrillDownFields");
    if ((searchDrillDownFields == null || searchDrillDownFields.isEmpty()))
    {
      searchDrillDownFields = SharedObjects.getEnvironmentValue("DrillDownFields");
    }
    if ((searchDrillDownFields != null) && !searchDrillDownFields.isEmpty())
    {
      drillDownFieldList = StringUtils.makeListFromSequence(searchDrillDownFields, ',', '^', 0x20);
    }
    return drillDownFieldList;
  }

  /**
   * Method to get the field type
   * @param fieldName
   * @return int
   * @throws ServiceException
   */
  public static int getFieldType(String fieldName) throws ServiceException
  {
    String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
    // The field definitions come from the searchable-field set of the engine named by
    // SearchIndexerEngineName.
    IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
    Hashtable fieldInfos = collectionDef.m_fieldInfos;
    FieldInfo fi = (FieldInfo) fieldInfos.get(fieldName);
    if (fi == null)
    {
      // An unknown field is an error here, whereas isSearchableField simply returns false for it.
      throw new ServiceException(LocaleUtils.encodeMessage("csOpenSearchFieldNotExists", null, fieldName));
    }
    return fi.m_type;
  }

  /**
   * Method to check if a field is searchable or not
   * @param fieldName
   * @return boolean
   * @throws ServiceException
   */
  public static boolean isSearchableField(String fieldName) throws ServiceException
  {
    boolean searchable = true;
    String searchEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
    IndexerCollectionData collectionDef = SearchLoader.getCurrentSearchableFieldsAllowInit(searchEngineName);
    Hashtable fieldInfos = collectionDef.m_fieldInfos;
    // At most one trailing suffix is stripped before the lookup, so "dDocTitle.keyword" is checked
    // as "dDocTitle".
    if (fieldName.endsWith(".normalize"))
    {
      fieldName = fieldName.substring(0, fieldName.indexOf(".normalize"));
    }
    else if (fieldName.endsWith(".keyword"))
    {
      fieldName = fieldName.substring(0, fieldName.indexOf(".keyword"));
    }
    else if (fieldName.endsWith(".stem"))
    {
      fieldName = fieldName.substring(0, fieldName.indexOf(".stem"));
    }

    FieldInfo fi = (FieldInfo) fieldInfos.get(fieldName);
    if (fi == null)
    {
      searchable = false;
    }
    return searchable;
  }

  /**
   * Method to escape special characters in a query
   * @param query
   * @return String
   */
  public static String escapeSpecialChars(String query)
  {
    // These are three literal replacements. For example, "a/b" becomes a\\/b, which decodes to
    // a\/b inside a JSON string.
    query = query.replace("(R*", "\\\\(R*").replace("*:", "*\\\\:").replace("/", "\\\\/");

    return query;
  }

  /**
   * Method to append .normalize to security fields in query
   * @param query
   * @return String
   */
  public static String replaceNormalizeSecurityFields(String query)
  {
    for (String securityField : os_securityFields)
    {
      // Plain substring replacement hits every occurrence, including inside longer names. Calling
      // it twice yields names such as "dDocAccount.normalize.normalize".
      query = query.replace(securityField, securityField + ".normalize");
    }

    return query;
  }

  /**
   * Method to check if a text contains wildcharacters
   * @param str
   * @return boolean
   */
  public static boolean containsWildChars(String str)
  {
    boolean containsWildChars = false;
    if (str.indexOf('*') >= 0 || str.indexOf('?') >= 0)
    {
      containsWildChars = true;
    }
    return containsWildChars;
  }

  /**
   * Method to escape wildcharacters in a query string
   * @param query
   * @return String
   */
  public static String escapeWildChars(String query)
  {
    // Each * and ? gets the doubled backslash prefix, the same JSON-level escaping used for the
    // reserved characters.
    query = query.replace("*", "\\\\*").replace("?", "\\\\?");
    return query;
  }

  /**
   * Method to check if query is a stem query, i.e. starts with $
   * @param query
   * @return boolean
   */
  public static boolean isStemQuery(String query)
  {
    boolean isStemQuery = false;
    // Only a leading "$" counts, so a "$" elsewhere in the query does not make it a stem query.
    if (query.startsWith("$"))
    {
      isStemQuery = true;
    }
    return isStemQuery;
  }

  /**
   * Method to escape OpenSearch reserved characters
   * @param str
   * @return String
   */
  public static String escapeOpenSearchReservedChars(String str)
  {
    // The table is built on demand, so callers need no separate initialization call.
    initOpenSearchReserveCharEscapeMap();
    IdcStringBuilder builder = StringUtils.escapeCharArray(str.toCharArray(), os_reserveCharMap);
    return builder.toString();
  }

  /**
   * Method to parse SpanQuery
   * Verification for span_near query is done by checking for start and end for clauses along with span near query
   * @param binder
   * @param query
   * @return String
   * @throws DataException
   * @throws ServiceException
   */
  public static String parseSpanQuery(DataBinder binder, String query) throws DataException, ServiceException
  {
    // The list holds the query pieces in order. Its last element is always the part not yet
    // scanned, and it is removed and re-split on the next pass.
    LinkedList<String> querySegments = new LinkedList<>();
    int lastIndex = 0;
    // Each pass handles the first OS_CLAUSES_START...OS_CLAUSES_END pair. The loop ends when the
    // remaining text lacks any one of the three markers.
    while (query.contains("\"span_near\"") && query.contains("OS_CLAUSES_START") && query.contains("OS_CLAUSES_END"))
    {
      if (!querySegments.isEmpty())
      {
        querySegments.removeLast();
      }
      String[] segmentsArray1 = query.split("OS_CLAUSES_START", 2);
      querySegments.add(segmentsArray1[0]);
      String[] segmentsArray2 = segmentsArray1[1].split("OS_CLAUSES_END", 2);
      querySegments.add(segmentsArray2[1]);
      String queryToParse = segmentsArray2[0];
      // The clause text must be "field F_V_SEPARATOR value". Without the separator, queryTerms has
      // one element and reading index 1 throws.
      String[] queryTerms = queryToParse.split("F_V_SEPARATOR");
      String field = queryTerms[0].trim();
      String val = queryTerms[1];
      // ? and * are swapped for placeholder words before analysis and restored on each returned
      // token.
      val = replaceWildChars(val, true);
      List<String> words = getAnalyzedTokens(binder, val);
      for (int counter = words.size() - 1; counter >= 0; counter--)
      {
        String word = words.get(counter).trim();
        String spanQuery = "";
        if (!word.isEmpty())
        {
          // Each token is lowercased and JSON-escaped before it is placed in the clause body.
          word = escapeJsonString(word.toLowerCase());
          if (containsWildChars(word))
          {
            spanQuery = "{ \"span_multi\" : { \"match\": { \"wildcard\": { \"" + field + "\" : \"" + word + "\" } } } }";
          }
          else
          {
            spanQuery = "{ \"span_term\" : { \"" + field + "\" : \"" + word + "\" } }";
          }
          // The final token gets no trailing comma, so the generated clauses form a valid JSON
          // array body.
          if (counter == words.size() - 1)
          {
            spanQuery += "\n";
          }
          else
          {
            spanQuery += ",\n";
          }
          // Tokens are walked backwards and each is inserted at the same slot right after the
          // prefix, so they end up in their original order. For "title F_V_SEPARATOR quick fox",
          // the list becomes prefix, quick term, fox term, suffix.
          querySegments.add(lastIndex + 1, spanQuery);
        }
      }
      // This points at the suffix, which the next pass removes and replaces with its own prefix.
      // New tokens are then inserted right after that prefix.
      lastIndex = querySegments.size() - 1;
      // Continue with the remaining part of the query
      query = querySegments.getLast();
    }
    // Joining all the pieces in order gives the rewritten query.
    StringBuilder appendable = new StringBuilder();
    if (querySegments.size() > 0)
    {
      ListIterator<String> itr = querySegments.listIterator();
      while (itr.hasNext())
      {
        appendable.append(itr.next());
      }
    }
    if (appendable.length() > 0)
    {
      return appendable.toString();
    }
    // A query without the span markers is returned unchanged.
    return query;
  }

  /**
   * Method to check if a string is enclosed within quotes
   * @param str
   * @return boolean
   */
  public static boolean enclosedWithinQuotes(String str)
  {
    boolean withinQuotes = false;
    // A lone quote character counts as enclosed, because it both starts and ends with a quote.
    if (str.startsWith("\"") && str.endsWith("\""))
    {
      withinQuotes = true;
    }
    return withinQuotes;
  }

  /**
   * Returns the version details of this class.
   *
   * @param obj
   * @return version details string
   */
  public static Object idcVersionInfo(Object obj)
  {
    // obj is ignored, and the method always returns the same fixed two-part string.
    String releaseInfo = "releaseInfo=" + "dev";
    String releaseRevision = "releaseRevision=" + "$Rev: 173146 $";
    return releaseInfo + "," + releaseRevision;
  }

}
