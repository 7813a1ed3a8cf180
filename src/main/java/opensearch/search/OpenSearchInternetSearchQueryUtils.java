/*
 * Helpers of OpenSearchQueryParser for the clause callback and for internet-style search text.
 * processQueryParserCallback hands each field clause to the parser callback and caches the
 * (possibly rewritten) operator, field and value as queryParserCallbackFilter. parseInternetSearch
 * splits text such as: annual "final report" -draft OR budget* into words and quoted phrases and
 * appends one native clause per term through the engine's operator templates. A leading '-' or NOT
 * means and-not, OR or '|' means or, and terms are and-ed otherwise. Output with more than one
 * clause is wrapped in parentheses so the conjunctions around it keep their meaning. parseQuickSearch
 * (<qsch>) searches the full text, the title and the content ID; parseISearch (<isch>) searches the
 * full text.
 */
package opensearch.search;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcStringBuilder;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.json.JsonUtils;
import intradoc.search.ParsedQueryElements;
import intradoc.search.QueryParserCallback;
import intradoc.search.SearchQueryUtils;
import intradoc.shared.CommonSearchConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opensearch.OpenSearchUtils;

/**
 * Internet-style search parsing for the OpenSearch query parser
 */
public class OpenSearchInternetSearchQueryUtils
{

  /**
   * Lets the callback see or rewrite a field clause. The cached array queryParserCallbackFilter
   * holds config, appendable, operator, field, value, last operator and last conjunction; the parser
   * reads indexes 2 to 4 back when 1 is returned. Unchanged parts keep their String instances,
   * because the parser compares operator keys by identity.
   * @return 1 when the parser is to append the clause, else the callback appended it
   */
  public static int processQueryParserCallback(QueryParserCallback cb, CommonSearchConfig cfg,
      IdcStringBuilder appendable, DataBinder binder, ExecutionContext cxt, String queryOperator,
      String fieldName, String value, String lastOperatorKey, String lastConjunctionKey)
      throws DataException, ServiceException
  {
    Object[] filterObjs = { cfg, appendable, queryOperator, fieldName, value, lastOperatorKey, lastConjunctionKey };
    cxt.setCachedObject("queryParserCallbackFilter", filterObjs);
    int result = 1;
    if (cb != null)
    {
      String[] args = { queryOperator, fieldName, value, lastOperatorKey, lastConjunctionKey };
      result = cb.doCallback(appendable, binder, cxt, args);
      for (int i = 0; i < 3; i++)
      {
        if (args[i] != null && !args[i].equals(filterObjs[i + 2]))
        {
          filterObjs[i + 2] = args[i];
        }
      }
    }
    return result;
  }

  /**
   * Appends the native clauses for internet-style text searched in one field. Full-text keys
   * (fullTextMatch, fullText) search words with fullText and phrases with hasAsWord; hasAsWord
   * picks its prefix or wildcard form per term; the query-string keys (hasAsSubstring, beginsWith,
   * endsWith) and equals keep their key, a wildcard word under equals becomes equalsWithWildcard.
   * Empty text appends nothing.
   */
  public static void parseInternetSearch(IdcStringBuilder appendable, String fieldName, String operatorKey,
      String value, String queryDefLabel, DataBinder binder, ParsedQueryElements queryElts, ExecutionContext cxt,
      CommonSearchConfig cfg) throws DataException, ServiceException
  {
    List<String[]> terms = splitTerms(value);
    List elts = (queryElts != null) ? queryElts.m_rawParsedElements : null;
    // One clause that is not negated needs no parentheses
    boolean wrap = terms.size() > 1 || (terms.size() == 1 && terms.get(0)[0].endsWith("not"));
    if (wrap)
    {
      appendable.append(" ( ");
      addElement(elts, "(");
    }
    for (int i = 0; i < terms.size(); i++)
    {
      String conj = terms.get(i)[0];
      String term = terms.get(i)[1];
      if (i > 0 && conj.startsWith("or"))
      {
        appendConjunction(appendable, "or", queryDefLabel, elts, cfg);
      }
      if (conj.endsWith("not"))
      {
        appendConjunction(appendable, "not", queryDefLabel, elts, cfg);
      }
      else if (i > 0 && conj.equals("and"))
      {
        appendConjunction(appendable, "and", queryDefLabel, elts, cfg);
      }
      boolean isPhrase = term.length() > 1 && term.startsWith("\"") && term.endsWith("\"");
      String key = getTermOperator(operatorKey, term, isPhrase);
      String val = isPhrase ? term.substring(1, term.length() - 1) : term;
      if (key.startsWith("hasAsWordPrefix"))
      {
        val = val.substring(0, val.length() - 1);
      }
      val = escapeTerm(key, val, isPhrase);
      appendable.append(' ');
      cfg.appendClauseElement(appendable, key, queryDefLabel, fieldName, val);
      appendable.append(' ');
      addElement(elts, SearchQueryUtils.createQueryElement(fieldName,
          opCode(key), val, null, binder, cfg, cxt));
    }
    if (wrap)
    {
      appendable.append(" ) ");
      addElement(elts, ")");
    }
  }

  /**
   * Splits internet-style text into {conjunction, term} pairs. A term is a word or a quoted
   * phrase (kept with its quotes). The conjunction joining a term to the one before is "and",
   * "or", "not" (and-not) or "ornot"; the words AND, OR, NOT and '|' only set it.
   */
  private static List<String[]> splitTerms(String text)
  {
    List<String[]> terms = new ArrayList<>();
    boolean isOr = false;
    boolean isNot = false;
    int len = text.length();
    for (int i = 0; i < len; i++)
    {
      if (Character.isWhitespace(text.charAt(i)))
      {
        continue;
      }
      int start = i;
      if (text.charAt(i) == '-')
      {
        isNot = true;
        start = ++i;
      }
      if (i < len && text.charAt(i) == '"')
      {
        int end = text.indexOf('"', i + 1);
        i = (end < 0) ? len : end + 1;
      }
      while (i < len && !Character.isWhitespace(text.charAt(i)))
      {
        i++;
      }
      String term = text.substring(start, i);
      if (term.equals("OR") || term.equals("|"))
      {
        isOr = true;
      }
      else if (term.equals("NOT"))
      {
        isNot = true;
      }
      else if (!term.isEmpty() && !term.equals("AND") && !term.equals("\""))
      {
        terms.add(new String[] { (isOr ? "or" : "") + (isNot ? "not" : (isOr ? "" : "and")), term });
        isOr = false;
        isNot = false;
      }
    }
    return terms;
  }

  /**
   * The operator key for one term searched with the given key.
   */
  private static String getTermOperator(String operatorKey, String term, boolean isPhrase)
  {
    boolean isPrefix = !isPhrase && term.length() > 1 && term.endsWith("*");
    boolean hasWildChars = !isPhrase && OpenSearchSearchUtils.containsWildChars(isPrefix ? term.substring(0, term.length() - 1) : term);
    if (operatorKey.equals("fullTextMatch") || operatorKey.equals("fullText") || operatorKey.startsWith("hasAsWord"))
    {
      if (hasWildChars)
      {
        return isPrefix ? "hasAsWordPrefixWithWildcard" : "hasAsWordWithWildcard";
      }
      if (isPrefix)
      {
        return "hasAsWordPrefix";
      }
      return (isPhrase || operatorKey.startsWith("hasAsWord")) ? "hasAsWord" : "fullText";
    }
    if (operatorKey.equals("equals") && (isPrefix || hasWildChars))
    {
      return "equalsWithWildcard";
    }
    return operatorKey;
  }

  /**
   * Escapes a term as the parser escapes values: query-string values get the OpenSearch reserved
   * characters escaped (and the wildcards of a phrase), all others are JSON-escaped; parentheses
   * become placeholder words.
   */
  private static String escapeTerm(String key, String val, boolean isPhrase)
  {
    if (OpenSearchQueryParser.isQueryStringOperator(opCode(key)))
    {
      val = OpenSearchSearchUtils.escapeOpenSearchReservedChars(val);
      if (isPhrase)
      {
        val = OpenSearchSearchUtils.escapeWildChars(val);
      }
    }
    else
    {
      val = JsonUtils.escapeCharsForJson(val);
    }
    return OpenSearchSearchUtils.replaceMiscChars(val, true);
  }

  private static void appendConjunction(IdcStringBuilder appendable, String key, String queryDefLabel, List elts,
      CommonSearchConfig cfg) throws DataException
  {
    appendable.append(' ');
    cfg.appendClauseElement(appendable, key, queryDefLabel, "", "");
    appendable.append(' ');
    addElement(elts, Integer.valueOf(opCode(key)));
  }

  private static int opCode(String key)
  {
    return Arrays.asList(OpenSearchQueryParser.OPERATORKEYS).indexOf(key);
  }

  @SuppressWarnings("unchecked")
  private static void addElement(List elts, Object elt)
  {
    if (elts != null)
    {
      elts.add(elt);
    }
  }

  /**
   * Quick search (<qsch>): the internet-style text in the full text, or in the title, or in the
   * content ID.
   */
  public static void parseQuickSearch(IdcStringBuilder appendable, char[] content, String queryDefLabel,
      DataBinder binder, ParsedQueryElements queryElts, ExecutionContext cxt, CommonSearchConfig cfg)
      throws DataException, ServiceException
  {
    String text = new String(content);
    if (splitTerms(text).isEmpty())
    {
      return;
    }
    List elts = (queryElts != null) ? queryElts.m_rawParsedElements : null;
    appendable.append(" ( ");
    addElement(elts, "(");
    parseInternetSearch(appendable, OpenSearchUtils.os_dataField, "fullTextMatch", text, queryDefLabel, binder, queryElts, cxt, cfg);
    for (String field : new String[] { "dDocTitle", "dDocName" })
    {
      appendConjunction(appendable, "or", queryDefLabel, elts, cfg);
      parseInternetSearch(appendable, field, "hasAsWord", text, queryDefLabel, binder, queryElts, cxt, cfg);
    }
    appendable.append(" ) ");
    addElement(elts, ")");
  }

  /**
   * Internet search (<isch>) over the full text.
   */
  public static void parseISearch(IdcStringBuilder appendable, char[] content, String queryDefLabel,
      DataBinder binder, ParsedQueryElements queryElts, ExecutionContext cxt, CommonSearchConfig cfg)
      throws DataException, ServiceException
  {
    parseInternetSearch(appendable, OpenSearchUtils.os_dataField, "fullTextMatch", new String(content), queryDefLabel,
        binder, queryElts, cxt, cfg);
  }

  /**
   * Returns the version details of this class.
   *
   * @param obj
   * @return version details string
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173146 $";
  }
}
