/*
 * Translates a user query string into native search query text and, when asked, collects a
 * ParsedQueryElements tree. The query is made of field names, tag operators such as <matches> or
 * <and>, backquoted values, comparison symbols and parentheses. A single scan in parseQueryEx
 * gathers a field name, an operator and a value. When a fragment boundary is reached (a
 * conjunction tag, a parenthesis, an embedded search tag or the end of input), the clause's value
 * is normalised for the field type, the callback and optional validator see it, and it is appended
 * through CommonSearchConfig. init must run before parse, and fields such as the substring
 * replacement flag persist on the instance between queries.
 */
package opensearch.search;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcDateFormat;
import intradoc.common.IdcStringBuilder;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.Validation;
import intradoc.data.DataBinder;
import intradoc.data.DataBinderUtils;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.json.JsonUtils;
import intradoc.search.ParsedQueryElements;
import intradoc.search.QueryElement;
import intradoc.search.QueryParserCallback;
import intradoc.search.SearchQueryUtils;
import intradoc.search.SearchQueryValidator;
import intradoc.server.SearchLoader;
import intradoc.shared.CommonSearchConfig;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OpenSearch query parser
 * This class handles the conversion of query text into native queries.
 * <ul>
 *  <li> Some of the features supported here:</li>
 *  <li> Handles the predefined operators (matches, contains, substring, starts,
 *       ends, in, and, or, not and the comparison operators)</li>
 *  <li> Converts date into ODBC format</li>
 *  <li> Misc text chars are handled through the OpenSearch search utilities</li>
 *  <li> Optionally handles InternetSearch syntax</li>
 *  <li> Handles the qsch, usch, isch and ftx tags</li>
 * </ul>
 * <p>
 * Parsing is a single greedy pass over the characters of the query.
 * The algorithm used (in broad strokes) is:
 * <pre>
 * 		for each character:
 * 		   see if this is a recognized end character, or a starting character...
 * 		   keep track of things as such
 * 		   If a state is complete (i.e. a name is 'extracted', complete operation
 * 		   (i.e. all three (name, operator, operand) are seen, or combining operator is seen)
 * 		   then process this together
 * 		   @see #parseQueryEx for more details
 * </pre></p>
 */
public class OpenSearchQueryParser
{
    // these are pointers into the operatorKeys list...
    // MAKE SURE THE OPS LIST MATCHES THESE !! (I.e. don't add / change ops ordinal mappings)
    public static final int EQUALS = 0;
    /**
     * Each operator code is also its index into OPERATORKEYS, so OPERATORKEYS[HASASSUBSTRING] is
     * "hasAsSubstring". The date codes 6 to 10 and number codes 11 to 15 keep the same relative
     * order, so a number code minus NUMBERDATEOPDIFF gives the matching date code.
     */
    public static final int HASASSUBSTRING = 1;
    public static final int BEGINSWITH = 2;
    public static final int ENDSWITH = 3;
    public static final int HASASWORD = 4;
    public static final int FULLTEXT = 5;
    public static final int DATEGREATER = 6;
    public static final int DATEGE = 7;
    public static final int DATEEQUALS = 8;
    public static final int DATELE = 9;
    public static final int DATELESS = 10;
    public static final int NUMBERGREATER = 11;
    public static final int NUMBERGE = 12;
    public static final int NUMBEREQUALS = 13;
    public static final int NUMBERLE = 14;
    public static final int NUMBERLESS = 15;
    /**
     * Conjunction codes are tracked apart from the clause operator, and the conjunction is emitted
     * after the clause it follows.
     */
    public static final int AND = 16;
    public static final int OR = 17;
    public static final int NOT = 18;
    /**
     * Mask used by convertToString to keep only the low eight bits, which removes NOT_FLAG (0x100)
     * from a combined code.
     */
    public static final int OPERATOR_FILTER = 0x000000FF;
    /**
     * Codes from 19 on extend the table. ZONEHASASWORD comes from the <in> tag, and the prefix and
     * wildcard variants are chosen while a text value is normalised.
     */
    public static final int ZONEHASASWORD = 19;
    public static final int ZONEHASASWORDPREFIX = 20;
    public static final int HASASWORDPREFIX = 21;
    public static final int NOTEQUALS = 22;
    public static final int NOTHASASWORD = 23;
    public static final int NOTHASASWORDPREFIX = 24;
    public static final int NOTBEGINSWITH = 25;
    public static final int NOTENDSWITH = 26;
    public static final int NOTHASASSUBSTRING = 27;
    public static final int EQUALSWITHWILDCARD = 28;
    public static final int HASASWORDWITHWILDCARD = 29;
    public static final int HASASWORDPREFIXWITHWILDCARD= 30;

    /**
     * Lies above OPERATOR_FILTER, so it can be OR-ed onto any operator code without changing the
     * table index; NOT_FLAG | BEGINSWITH is 258 and still maps to "beginsWith".
     */
    public static final int NOT_FLAG = 0x00000100;

    public static final int CLAUSE = 100;
    public static final int COMPOUND = 101;
    /**
     * Codes for the embedded <qsch>, <isch>, <ftx> and <usch> sections. They lie past
     * OPERATORKEYS, so they are sent to their own handlers instead of a field clause and leave no
     * lastOperatorKey.
     */
    public static final int QSCH = 200;
    public static final int ISCH = 201;
    public static final int FTX = 202;
    public static final int USCH = 203;

    /**
     * Marks no operator, no conjunction, or no substring replacement.
     */
    public static final int NONE = -1;
    /**
     * Offset between the number and the date comparison operators.
     */
    public static final int NUMBERDATEOPDIFF = (NUMBERGREATER - DATEGREATER);

    // bit masks of operator codes
    public static final long META_TEXT_OPS = 1572895L;
    public static final long META_DATE_OPS = 960L;
    public static final long META_NUMBER_OPS = 64512L;
    public static final long CONJUNCTIONS = 458752L;
    public static final long ALL_OPS = -266338305L;

// this is the string operator keys that must match above constants...
    public static final String[] OPERATORKEYS = {
            "equals", "hasAsSubstring", "beginsWith", "endsWith",  "hasAsWord",
            "fullText", "dateGreater", "dateGE", "dateEquals", "dateLE", "dateLess",
            "numberGreater", "numberGE", "numberEquals", "numberLE", "numberLess",
            "and", "or", "not",
            "zoneHasAsWord", "zoneHasAsWordPrefix", "hasAsWordPrefix",
            "notEquals", "notHasAsWord", "notHasAsWordPrefix",
            "notBeginsWith", "notEndsWith", "notHasAsSubstring",
            "equalsWithWildcard", "hasAsWordWithWildcard", "hasAsWordPrefixWithWildcard"
     };
    /**
     * A value of "contains" or "matches" under these keys redirects the <substring> tag to
     * HASASWORD or EQUALS. The binder key with the lower-case first letter is read before the
     * capitalized one.
     */
    public static final String SUBSTR_TO_OTHER_OPR_CONV_KEY_UNIV =
        "SubstringOperatorReplacement";
    public static final String SUBSTR_TO_OTHER_OPR_CONV_KEY_BINDER =
        "substringOperatorReplacement";

    /**
     * Engine configuration set by init. It supplies engine values and appends every clause and
     * conjunction, so it must be set before any parse.
     */
    protected CommonSearchConfig m_config = null;
    protected String m_queryDefLabel = null;
    /**
     * Two replacement sequences from init: index 0 replaces '*' and index 1 replaces '?' inside
     * backquoted values. When null, those characters are stored as typed.
     */
    protected char[][] m_wildCards = null;
    protected QueryParserCallback m_parserCallback = null;
    protected SearchQueryValidator m_queryValidator = null;
    /**
     * Bit set indexed by conjunction code; a conjunction reaches the callback only when bit (1 <<
     * code) is set, e.g. OR (17) needs bit 131072. It starts at 0 and nothing in this class sets
     * it.
     */
    protected long m_monitoredOperators = 0;
    protected IdcDateFormat m_dateFormat = null;
    protected TimeZone m_timeZone = null;
    protected boolean m_allowBackSlashEscape = false;
    /**
     * Characters rejected anywhere inside a backquoted value; read from the current engine's
     * settings in init.
     */
    protected String m_illegalChars = "";
    protected boolean m_allowParseInternetSearch = false;
    /**
     * When true, '*' and '?' are translated only while the pending operator is EQUALS or no
     * operator has been read yet.
     */
    protected boolean m_limitWildCardToEquals = false;
    /** if true, internet search is allowed on security fields of the
     * engine as well
     */
    protected boolean m_disableFieldSpecificInternetSearch = false;
    /**
     * Defaults for EscapeReservedStringsInSearch and ValidateSearchQuery, used when neither the
     * environment nor the binder supplies a value.
     */
    protected boolean m_escapeReservedStringsInSearch = false;
    protected boolean m_validateSearchQuery = false;
    /*
     * Indicated if substring operator to be converted to other operator
     */
    protected int m_substrToOtherOprConvFlg = NONE;

    protected static Map m_callbacks = new ConcurrentHashMap();

    /**
     * Initializes the parser callback and wildcard.
     *
     * @param queryDefLabel
     * @param wildCards Comma list of 2 wildcard characters (for any characters and any single character)
     * @param config the CommonSearchConfig to pass to the callback
     * @param callback the callback to install.
     * @throws ServiceException
     */
    public void init( String queryDefLabel, String wildCards,
                      CommonSearchConfig config, QueryParserCallback callback )
          throws ServiceException
    {
      // Delegates with no validator, so clauses are never checked by validateSearchQuery even when
      // ValidateSearchQuery is on.
      init( queryDefLabel, wildCards, config, callback, null );
    }

    /**
     * Initializes the parser callback and wildcard.
     *
     * @param queryDefLabel
     * @param wildCards Comma list of 2 wildcard characters (for any characters and any single character)
     * @param config the CommonSearchConfig to pass to the callback
     * @param callback the callback to install.
     * @param queryValidator the callback to validate search query
     * @throws ServiceException
     */
    public void init( String queryDefLabel, String wildCards,
                      CommonSearchConfig config, QueryParserCallback callback, SearchQueryValidator queryValidator)
          throws ServiceException
    {
      m_queryDefLabel = queryDefLabel;
      m_config = config;
      if( wildCards != null )
      {
        // The wildcard setting must hold exactly two comma-separated entries; any other count
        // throws. For example "%,_" makes '*' become '%' and '?' become '_'.
        Vector wildCardsList = StringUtils.parseArray( wildCards, ',', ',' );
        int size = wildCardsList.size();
        if( size != 2 )
        {
          String msg = LocaleUtils.encodeMessage(
              "csSearchQueryParserUnableToParseWildCard", null, wildCards );
          throw new ServiceException( msg );
        }
        // Each entry is kept as a char array so it can be copied straight into the value buffer;
        // an entry may be longer than one character.
        m_wildCards = new char[ size ][];
        for( int i = 0; i < size; i++ )
        {
          String str = ( String )wildCardsList.elementAt( i );
          m_wildCards[ i ] = str.toCharArray();
        }
      } // wildCards != null
      m_parserCallback = callback;
      m_queryValidator = queryValidator;
      // Date clauses are rendered in the ODBC format and the system time zone unless setDateFormat
      // or setTZ replace them later.
      m_dateFormat = LocaleResources.m_odbcFormat;
      m_timeZone = LocaleResources.getSystemTimeZone();
      // config is used here without a null check, so init requires a non-null config.
      m_illegalChars = config.getEngineValue( config.getCurrentEngineName(),
          "UniversalSearchIllegalChars" );
      String allowEscape = config.getEngineValue( config.getCurrentEngineName(),
          "UniversalSearchAllowBackSlashEscape" );
      // set true as default
      m_allowBackSlashEscape = StringUtils.convertToBool( allowEscape, true );
      // The global DoMetaInternetSearch setting is only the default; parseQueryEx lets the binder
      // override it per request.
      m_allowParseInternetSearch = SharedObjects.getEnvValueAsBoolean(
          "DoMetaInternetSearch", false );
      // An absent setting converts to false for both of these flags.
      String limitWildCardToEquals = config.getEngineValue(
          "LimitWildCardToEqualsOp" );
      m_limitWildCardToEquals = StringUtils.convertToBool( limitWildCardToEquals, false );
      String disableFieldSpecificInternetSearch = config.getEngineValue( "DisableFieldSpecificInternetSearchChange" );
      m_disableFieldSpecificInternetSearch = StringUtils.convertToBool( disableFieldSpecificInternetSearch, false );
    }

    /**
     * Entry point for a request: reads the text, resolves the substring replacement, then runs
     * parseQuery with the context's element container.
     */
    public String parse( DataBinder binder, ExecutionContext cxt )
      throws ServiceException
    {
      // The query comes only from the QueryText local value. The element container is looked up
      // from the context, so callers that store one there get the clause tree filled in.
      String query = binder.getLocal( "QueryText" );
      ParsedQueryElements queryElts = SearchQueryUtils.lookupSearchParsingObject(cxt);
      // Must run before parsing, because the <substring> tag reads m_substrToOtherOprConvFlg
      // during the scan.
      setSubstrToOtherOprConvFlag( query, binder );
      if( Report.m_verbose )
      {
        Report.trace( "opensearchqueryparse", "Into parse of OpenSearchQuery for: " + query, null);
      }
      return parseQuery( query, binder,queryElts, cxt );
    }

    /**
     * Method to set flag for substring operator. Flag value can be set from
     * binder/config. Flag is set to value depending upon list of flag values
     * defined in this class. if not set then flag has NONE value.
     */
    public void setSubstrToOtherOprConvFlag( String query, DataBinder binder )
    {
      if( Report.m_verbose )
      {
        Report.trace( "opensearchquery", "Setting substr to other operator conv flag: '" +
          query + "'", null );
      }
      // Lookup order is the binder's substringOperatorReplacement, then the binder's
      // SubstringOperatorReplacement, then the current engine's SubstringOperatorReplacement. An
      // empty string counts as absent.
      String substrToOtherOprConvFlg = null;
      substrToOtherOprConvFlg = binder
          .getLocal( SUBSTR_TO_OTHER_OPR_CONV_KEY_BINDER );
      if ( substrToOtherOprConvFlg == null || substrToOtherOprConvFlg.equals( "" ) )
      {
        substrToOtherOprConvFlg = binder
            .getLocal( SUBSTR_TO_OTHER_OPR_CONV_KEY_UNIV );
      }
      if ( substrToOtherOprConvFlg == null || substrToOtherOprConvFlg.equals( "" ) )
      {
        String searchEngineName = m_config.getCurrentEngineName();
        substrToOtherOprConvFlg = m_config.getEngineValue( searchEngineName,
            SUBSTR_TO_OTHER_OPR_CONV_KEY_UNIV );
      }
      // Only "contains" and "matches" are recognized, ignoring case. Any other value, or none,
      // leaves the field unchanged, so a value set by an earlier call on this instance stays in
      // force.
      if ( substrToOtherOprConvFlg != null && !substrToOtherOprConvFlg.equals( "" ) )
      {
        if ( substrToOtherOprConvFlg.equalsIgnoreCase( "contains" ) )
        {
          m_substrToOtherOprConvFlg = HASASWORD;
        }
        if ( substrToOtherOprConvFlg.equalsIgnoreCase( "matches" ) )
        {
          m_substrToOtherOprConvFlg = EQUALS;
        }
      }
    }
    /**
     * This function parses the search query passed as a parameter in the binder.
     * It also accepts a queryElts, a container into which it puts the parens and
     * comparison clause into. This upper level attempts to optimize the query tree.
     *
     * @param query  the query to parse
     * @param binder the binder
     * @param queryElts the container where it puts the clauses
     * @param cxt the context
     * @return  the parsed query string.
     * @throws ServiceException
     */
    public String parseQuery( String query, DataBinder binder, ParsedQueryElements queryElts, ExecutionContext cxt )
      throws ServiceException
    {
      // A null or empty query produces no native text. The container is still processed and marked
      // compacted and finished, and the same null or empty string is returned; a processing
      // failure is only traced.
      if( query == null || query.length() == 0 )
      {
        if( queryElts != null )
        {
          try
          {
            SearchQueryUtils.processQueryElements( queryElts, binder, cxt );
            queryElts.m_isCompacted=true;
            queryElts.m_isFinishedParsing = true;
          }
          catch( Exception e )
          {
            // only traced; the empty query is returned as is
            Report.trace( "system", null ,e);
          }
        }
        return query;
      }
      // All clauses go into one builder, which nested <usch> parsing writes into as well.
      IdcStringBuilder appendable = new IdcStringBuilder();
      parseQueryEx( appendable, query.toCharArray(), binder, queryElts,cxt );
      return appendable.toString();
    }

    /**
     * Scans queryArr once, appending native text to appendable and raw elements to queryElts. It
     * throws ServiceException on any syntax error, unknown field, failed validation or rejected
     * security filter.
     */
    public void parseQueryEx( IdcStringBuilder appendable, char[] queryArr, DataBinder binder, ParsedQueryElements queryElts, ExecutionContext cxt )
      throws ServiceException
    {
      if( queryArr == null )
      {
        return;
      }
      if( Report.m_verbose )
      {
        Report.trace( "opensearchqueryparse",
          "Into parseQueryEx of OpenSearchQueryParser for queryArr : " +
          new String( queryArr ), null );
      }
      if( Report.m_verbose )
      {
        Report.trace( "opensearchquery",
          "Parsing OpenSearch query: '" +
          new String( queryArr) + "'",null );
      }
      // Each setting is resolved in layers: a default, then the capitalized binder key, then the
      // lower-case binder key, with the last one winning. For example, DoMetaInternetSearch=1 with
      // doMetaInternetSearch=0 leaves internet search off.
      boolean allowParseInternetSearch =
        DataBinderUtils.getBoolean( binder, "DoMetaInternetSearch",
          m_allowParseInternetSearch );
      allowParseInternetSearch =
        DataBinderUtils.getBoolean( binder, "doMetaInternetSearch",
          allowParseInternetSearch );
      // Match (EQUALS) clauses use internet-search parsing only if this is on as well.
      boolean allowMatchUseInternetSearch =
        DataBinderUtils.getBoolean( binder, "AllowMatchUseInternetSearch",
          false );
      allowMatchUseInternetSearch =
        DataBinderUtils.getBoolean( binder, "allowMatchUseInternetSearch",
          allowMatchUseInternetSearch );
      boolean escapeReservedWords =
        SharedObjects.getEnvValueAsBoolean( "EscapeReservedStringsInSearch",
          m_escapeReservedStringsInSearch );
      escapeReservedWords =
        DataBinderUtils.getBoolean( binder, "EscapeReservedStringsInSearch",
          escapeReservedWords );
      escapeReservedWords =
        DataBinderUtils.getBoolean( binder, "escapeReservedStringsInSearch",
          escapeReservedWords );
      // The resolved value is written back under the lower-case key, so anything reading the
      // binder later in the request sees the same decision.
      binder.putLocal(
        "escapeReservedStringsInSearch", Boolean.toString( escapeReservedWords ) );
      boolean validateSearchQuery =
        SharedObjects.getEnvValueAsBoolean( "ValidateSearchQuery",
          m_validateSearchQuery );
      validateSearchQuery =
        DataBinderUtils.getBoolean( binder, "ValidateSearchQuery",
          validateSearchQuery );
      validateSearchQuery =
        DataBinderUtils.getBoolean( binder, "validateSearchQuery",
          validateSearchQuery );
      binder.putLocal(
        "validateSearchQuery", Boolean.toString( validateSearchQuery ) );
      // Scan state for the current fragment. The field is kept as a start index and length into
      // queryArr, the value as valueLen characters in valueBuf, and the operator and conjunction
      // as codes. All of these are reset once the fragment is emitted.
      boolean isOpenBackQuote = false;
      boolean isNewFrag = true;
      // Indicate if seen operator (like <substring>).
      boolean isOpFound = false;
      boolean isPrefixValue = false;
      boolean hasWildCard = false;
      int lastIndex = 0;
      // followingCharCopyCount characters starting at i + initialSkipCharCount are copied to the
      // output after the clause, which places a parenthesis after the clause it closes.
      // skipCharCount is the number of input characters the current token used.
      int followingCharCopyCount = 0;
      int skipCharCount = 0;
      int initialSkipCharCount = 0;
      // need this so that nested parens and such work...
      int openParens = 0;

      // buffer for the value being accumulated, grown as needed
      char[] valueBuf = new char[ 4096 ];
      int valueLen = 0;
      int operator = NONE;
      int conjunction = NONE;
      int fieldStartIndex = -1;
      int fieldLen = 0;
      // One-slot holder through which convertDateValue hands back the parsed Date for the query
      // element.
      Date[] parsedVal = new Date[1];
      // original key values.
      String lastOperatorKey = null;
      // Keys of the previous fragment's operator and conjunction, passed to the callback as
      // context.
      String lastConjunctionKey = null;

      // the last message/errorMsg to display.. eventually gets encoded.
      boolean isError = false;
      String errorMsg = null;
      // prior encoded message that needs to be used in the lastErrorMsg encoding
      String priorMsg = null;
      // Parenthesis to add to the element list after the fragment's clause and conjunction,
      // keeping the list in input order.
      String newFragPostParsedElement = null;
      List qElts = null;
      boolean isNumberField = false;
      boolean isDateField = false;

      if( queryElts!= null )
      {
        qElts = queryElts.m_rawParsedElements;
      }

      int i=0;
      // Each pass classifies the token starting at i, emits the fragment if the token ended it,
      // and then jumps i past the token.
      for( ; i < queryArr.length; ++i )
      {
        // Reset on every character, because the embedded search tags swap in a private copy of
        // their contents for one iteration only.
        char[] valueChars = valueBuf;

        switch( queryArr[ i ] )
        {
          case '(':
          case ')':
          {
            // Parentheses end the current fragment: the pending clause is emitted first and the
            // parenthesis is copied after it. A ')' with no open '(' sets an error, and the scan
            // stops after this character.
            if( queryArr[ i ] == '(' )
            {
              openParens++;
            }
            else // )
            {
              if( openParens < 1 )
              {
                isError = true;
                errorMsg = "csSearchQueryParserMismatchParens";
              }
              openParens--;
            }
            if( qElts!=null)
            {
              newFragPostParsedElement=( queryArr[ i ] == '(' ? "(" : ")" );
            }
            isNewFrag = true;
            followingCharCopyCount = 1;
            skipCharCount = 1;
            break;
          }
          case '<':
          {
            // At most 11 characters are considered because "<substring>" is the longest tag.
            // Starting at the case for the remaining length keeps every '>' probe inside the
            // array. A tag that does not match leaves its labelled block and falls into the next
            // shorter case.
            int remainLen = queryArr.length - i;
            remainLen = ( remainLen > 11 ) ? 11 : remainLen;
            // try and catch literal tags; a tag that does not match
            // falls through to the checks for the shorter tags
            switch( remainLen )
            {
              // Example: "<substring>" has its '>' at i+10, so its nine letters are compared
              // ignoring case and skipCharCount covers all 11 characters.
              case 11:
              {
                int j=i;
                matchSubstring:
                if( queryArr[ j+10 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 's' && queryArr[ j ] != 'S' ) break matchSubstring;
                  j++;
                  if( queryArr[ j ] != 'u' && queryArr[ j ] != 'U' ) break matchSubstring;
                  j++;
                  if( queryArr[ j ] != 'b' && queryArr[ j ] != 'B' ) break matchSubstring;
                  j++;
                  if( queryArr[ j ] != 's' && queryArr[ j ] != 'S' ) break matchSubstring;
                  j++;
                  if( queryArr[ j ] != 't' && queryArr[ j ] != 'T' ) break matchSubstring;
                  j++;
                  if( queryArr[ j ] != 'r' && queryArr[ j ] != 'R' ) break matchSubstring;
                  j++;
                  if( queryArr[ j ] != 'i' && queryArr[ j ] != 'I' ) break matchSubstring;
                  j++;
                  if( queryArr[ j ] != 'n' && queryArr[ j ] != 'N' ) break matchSubstring;
                  j++;
                  if( queryArr[ j ] != 'g' && queryArr[ j ] != 'G' ) break matchSubstring;
                  operator = HASASSUBSTRING;
                  // A configured replacement turns <substring> into HASASWORD or EQUALS; see
                  // setSubstrToOtherOprConvFlag.
                  if( m_substrToOtherOprConvFlg != NONE )
                  {
                    operator = m_substrToOtherOprConvFlg;
                  }
                  skipCharCount = 11;
                  // Operator tags keep the fragment open, because the value still has to follow.
                  isNewFrag = false;
                  isOpFound = true;
                  // Leaves the inner switch; the isOpFound check after it then ends the '<' case.
                  break;
                } // <substring>
              }
              case 10:
              {
                int j=i;
                matchContains:
                if( queryArr[ j+9 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 'c' && queryArr[ j ] != 'C' ) break matchContains;
                  j++;
                  if( queryArr[ j ] != 'o' && queryArr[ j ] != 'O' ) break matchContains;
                  j++;
                  if( queryArr[ j ] != 'n' && queryArr[ j ] != 'N' ) break matchContains;
                  j++;
                  if( queryArr[ j ] != 't' && queryArr[ j ] != 'T' ) break matchContains;
                  j++;
                  if( queryArr[ j ] != 'a' && queryArr[ j ] != 'A' ) break matchContains;
                  j++;
                  if( queryArr[ j ] != 'i' && queryArr[ j ] != 'I' ) break matchContains;
                  j++;
                  if( queryArr[ j ] != 'n' && queryArr[ j ] != 'N' ) break matchContains;
                  j++;
                  if( queryArr[ j ] != 's' && queryArr[ j ] != 'S' ) break matchContains;
                  operator = HASASWORD;
                  skipCharCount = 10;
                  isNewFrag = false;
                  isOpFound = true;
                  break;
                } // <contains>
              }
              case 9:
              {
                int j=i;
                matchMatches:
                if( queryArr[ j+8 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 'm' && queryArr[ j ] != 'M' ) break matchMatches;
                  j++;
                  if( queryArr[ j ] != 'a' && queryArr[ j ] != 'A' ) break matchMatches;
                  j++;
                  if( queryArr[ j ] != 't' && queryArr[ j ] != 'T' ) break matchMatches;
                  j++;
                  if( queryArr[ j ] != 'c' && queryArr[ j ] != 'C' ) break matchMatches;
                  j++;
                  if( queryArr[ j ] != 'h' && queryArr[ j ] != 'H' ) break matchMatches;
                  j++;
                  if( queryArr[ j ] != 'e' && queryArr[ j ] != 'E' ) break matchMatches;
                  j++;
                  if( queryArr[ j ] != 's' && queryArr[ j ] != 'S' ) break matchMatches;
                  operator = EQUALS;
                  skipCharCount = 9;
                  isNewFrag = false;
                  isOpFound = true;
                  break;
                } // <matches>
              }
              case 8:
              {
                int j=i;
                matchStarts:
                if( queryArr[ j+7 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 's' && queryArr[ j ] != 'S' ) break matchStarts;
                  j++;
                  if( queryArr[ j ] != 't' && queryArr[ j ] != 'T' ) break matchStarts;
                  j++;
                  if( queryArr[ j ] != 'a' && queryArr[ j ] != 'A' ) break matchStarts;
                  j++;
                  if( queryArr[ j ] != 'r' && queryArr[ j ] != 'R' ) break matchStarts;
                  j++;
                  if( queryArr[ j ] != 't' && queryArr[ j ] != 'T' ) break matchStarts;
                  j++;
                  if( queryArr[ j ] != 's' && queryArr[ j ] != 'S' ) break matchStarts;
                  operator = BEGINSWITH;
                  skipCharCount = 8;
                  isNewFrag = false;
                  isOpFound = true;
                  break;
                }
              }
              // Both 6 and 7 remaining characters start here, because the six-character tags
              // <ends>, <qsch>, <usch> and <isch> are the next shortest.
              case 6: // fall through
              case 7:
              {
                int j=i;
                matchEnds:
                if( queryArr[ j+5 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 'e' && queryArr[ j ] != 'E' ) break matchEnds;
                  j++;
                  if( queryArr[ j ] != 'n' && queryArr[ j ] != 'N' ) break matchEnds;
                  j++;
                  if( queryArr[ j ] != 'd' && queryArr[ j ] != 'D' ) break matchEnds;
                  j++;
                  if( queryArr[ j ] != 's' && queryArr[ j ] != 'S' ) break matchEnds;
                  operator = ENDSWITH;
                  skipCharCount = 6;
                  isNewFrag = false;
                  isOpFound = true;
                  break;
                }
                // try and match <qsch>, <usch> or <isch>
                j=i;
                // A <qsch>, <usch> or <isch> tag is honoured only when a closing tag with the same
                // four characters follows. Otherwise the block is left and the shorter tags are
                // tried.
                matchSearch:
                if( queryArr[ j+5 ] == '>' )
                {
                  j++;
                  // match the q, u or i prefix
                  if( queryArr[ j ] != 'q' && queryArr[ j ] != 'Q' &&
                      queryArr[ j ] != 'u' && queryArr[ j ] != 'U' &&
                      queryArr[ j ] != 'i' && queryArr[ j ] != 'I' ) break matchSearch;
                  j++;
                  if( queryArr[ j ] != 's' && queryArr[ j ] != 'S' ) break matchSearch;
                  j++;
                  if( queryArr[ j ] != 'c' && queryArr[ j ] != 'C' ) break matchSearch;
                  j++;
                  if( queryArr[ j ] != 'h' && queryArr[ j ] != 'H' ) break matchSearch;
                  // look for the matching end tag
                  int k=j + 2;
                  // k starts at the first content character, two past the tag's last letter. For
                  // "<qsch>abc</qsch>" at i, j is i+4 and the end tag is found at k = i+9, so k -
                  // j - 2 = 3 content characters are copied and skipCharCount is k - i + 7 = 16,
                  // the whole span.
                  boolean isInternetSearch = false;
                  for( ; k + 6 < queryArr.length; k++ )
                  {
                    if( queryArr[ k ] == '<' && queryArr[ k+1 ] == '/' &&
                        queryArr[ k+2 ] == queryArr[ j-3 ] &&
                        queryArr[ k+3 ] == queryArr[ j-2 ] &&
                        queryArr[ k+4 ] == queryArr[ j-1 ] &&
                        queryArr[ k+5 ] == queryArr[ j ] &&
                        queryArr[ k+6 ] == '>' )
                    {
                      isInternetSearch = true;
                      break;
                    }
                  }
                  if( isInternetSearch )
                  {
                    // The section is a fragment of its own: any pending conjunction is dropped,
                    // and the content is handled later in this iteration by the matching
                    // internet-search routine.
                    conjunction = NONE;
                    operator = QSCH;
                    if( queryArr[ j-3 ] == 'u' || queryArr[ j-3 ] == 'U' )
                    {
                      operator = USCH;
                    }
                    else if( queryArr[ j-3 ] == 'i' || queryArr[ j-3 ] == 'I' )
                    {
                      operator = ISCH;
                    }
                    skipCharCount = k - i + 7; // through the end tag
                    followingCharCopyCount=0;
                    initialSkipCharCount=0;
                    isNewFrag = true;
                    isOpFound=true;
                    // copy value..
                    valueChars = new char[ k - j - 2  ];
                    // The content gets its own array of exactly the right size, so valueLen plays
                    // no part for these sections.
                    System.arraycopy( queryArr, j+2, valueChars, 0,
                        k - j - 2 );
                  }
                  break;
                }
              } // 7 fallthrough
              // The five-character tags <and> and <not> set a conjunction and end the fragment.
              // For "title <matches> `x` <and> ...", reaching <and> emits the title/equals/x
              // clause followed by the and key.
              case 5:
              {
                int j=i;
                matchAnd:
                if( queryArr[ j+4 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 'a' && queryArr[ j ] != 'A' ) break matchAnd;
                  j++;
                  if( queryArr[ j ] != 'n' && queryArr[ j ] != 'N' ) break matchAnd;
                  j++;
                  if( queryArr[ j ] != 'd' && queryArr[ j ] != 'D' ) break matchAnd;
                  conjunction = AND;
                  skipCharCount = 5;
                  isNewFrag = true;
                  isOpFound = true;
                  break;
                } // <and>
                j=i;
                matchNot:
                if( queryArr[ j+4 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 'n' && queryArr[ j ] != 'N' ) break matchNot;
                  j++;
                  if( queryArr[ j ] != 'o' && queryArr[ j ] != 'O' ) break matchNot;
                  j++;
                  if( queryArr[ j ] != 't' && queryArr[ j ] != 'T' ) break matchNot;
                  conjunction = NOT;
                  skipCharCount = 5;
                  isNewFrag = true;
                  isOpFound = true;
                  break;
                }
                // try and match <ftx> and </ftx>
                j=i;
                // For "<ftx>abc</ftx>" at i, j is i+3 and the search from j finds the end tag at k
                // = i+8. The content is k - j - 2 = 3 characters, and skipCharCount k - i + 6 = 14
                // covers the whole section.
                matchFtx:
                if( queryArr[ j+4 ] == '>' )
                {
                  j++;
                  // match ft..
                  if( queryArr[ j ] != 'f' && queryArr[ j ] != 'F' ) break matchFtx;
                  j++;
                  if( queryArr[ j ] != 't' && queryArr[ j ] != 'T' ) break matchFtx;
                  j++;
                  if( queryArr[ j ] != 'x' && queryArr[ j ] != 'X' ) break matchFtx;
                  // look for the matching end tag
                  int k=j;
                  boolean isInternetSearch = false;
                  for( ; k + 5 < queryArr.length; k++ )
                  {
                    if( queryArr[ k ] == '<' && queryArr[ k+1 ] == '/' &&
                        queryArr[ k+2 ] == queryArr[ j-2 ] &&
                        queryArr[ k+3 ] == queryArr[ j-1 ] &&
                        queryArr[ k+4 ] == queryArr[ j ] &&
                        queryArr[ k+5 ] == '>' )
                    {
                      isInternetSearch = true;
                      break;
                    }
                  }
                  if( isInternetSearch )
                  {
                    // and setup value string as span contents...
                    conjunction = NONE;
                    operator = FTX;
                    skipCharCount = k - i + 6; // through the end tag
                    followingCharCopyCount=0;
                    initialSkipCharCount=0;
                    isNewFrag = true;
                    isOpFound = true;
                    // copy value..
                    valueChars = new char[ k - j - 2  ];
                    System.arraycopy( queryArr, j+2, valueChars, 0,
                        k - j - 2 );
                  }
                  break;
                } // <ftx></ftx>
              }
              // <or> sets a conjunction. <in> sets the zone operator, using its prefix form only
              // if isPrefixValue is already true when the tag is read.
              case 4:
              {
                int j=i;
                matchOr:
                if( queryArr[ j+3 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 'o' && queryArr[ j ] != 'O' ) break matchOr;
                  j++;
                  if( queryArr[ j ] != 'r' && queryArr[ j ] != 'R' ) break matchOr;
                  conjunction = OR;
                  skipCharCount = 4;
                  isNewFrag = true;
                  isOpFound = true;
                  break;
                }
                j=i;
                matchIn:
                if( queryArr[ j+3 ] == '>' )
                {
                  j++;
                  if( queryArr[ j ] != 'i' && queryArr[ j ] != 'I' ) break matchIn;
                  j++;
                  if( queryArr[ j ] != 'n' && queryArr[ j ] != 'N' ) break matchIn;
                  operator = ZONEHASASWORD;
                  if( isPrefixValue )
                  {
                    operator = ZONEHASASWORDPREFIX;
                  }
                  skipCharCount = 4;
                  isNewFrag = false;
                  isOpFound = true;
                  break;
                } // <in>
              }
            }
            // When no tag matched, the '<' falls into the comparison case below, where "<" and
            // "<=" become NUMBERLESS and NUMBERLE.
            if( isOpFound )
            {
              isOpFound = false;
              break;
            }
            // fall through
          }
          case '=':
          case '>':
          {
            // Only one operator is allowed per clause. A comparison symbol as the first or last
            // character has no room for a field or value, and that check also keeps the i+1
            // look-ahead inside the array.
            if( operator != NONE )
            {
              isError=true;
              errorMsg = "csSearchQueryParserOperatorExists";
            }
            else if( i==0 || i == queryArr.length - 1)
            {
              isError=true;
              errorMsg = "csSearchQueryParserInvalidSyntaxConstruction";
            }
            else
            {
              // Example: in "size>=`10`" the '>' is followed by '=', so the operator is NUMBERGE
              // and two characters are consumed. On a date field these number codes are later
              // shifted to the date codes.
              switch( queryArr[ i ] )
              {
                case '=':
                {
                  operator = NUMBEREQUALS;
                  skipCharCount = 1;
                  break;
                }
                case '>':
                {
                  if( queryArr[ i+1 ] == '=' )
                  {
                    operator = NUMBERGE;
                    skipCharCount = 2;
                  }
                  else
                  {
                    operator = NUMBERGREATER;
                    skipCharCount = 1;
                  }
                  break;
                }
                case '<':
                {
                  if( queryArr[ i+1 ] == '=' )
                  {
                    operator = NUMBERLE;
                    skipCharCount = 2;
                  }
                  else
                  {
                    operator = NUMBERLESS;
                    skipCharCount = 1;
                  }
                  break;
                }
              }
              // The fragment stays open for the value.
              isNewFrag = false;
            }
            break;
          }
          case '`':
          {
            // A second backquoted value in the same clause is a parsing error.
            if( valueLen != 0 )
            {
              errorMsg = "csSearchQueryParserParsingError";
              isError = true;
              break;
            }
            boolean escapeChar = false;
            isOpenBackQuote = true;
            int j=0;
            boolean isWildCardChar = false;
            boolean isLastCharWildCard = false;
            // Copies the value up to the closing backquote into valueBuf, translating wildcards
            // and dropping escaping backslashes. If no closing backquote appears, the loop runs to
            // the end and the clause is rejected.
            for( j=i+1; j < queryArr.length; j++ )
            {
              char tmpChar = queryArr[ j ];
              char[] replaceChars = null;
              char replaceChar = tmpChar;
              if( !escapeChar )
              {
                // isWildCardChar is never cleared, so after any translated wildcard every later
                // character sets isLastCharWildCard, and the closing backquote then marks the
                // value as a prefix value.
                if( isWildCardChar )
                {
                  isLastCharWildCard = true;
                }
                // configured illegal chars are not allowed in values
                if( m_illegalChars != null &&
                    m_illegalChars.indexOf( tmpChar ) >= 0 )
                {
                  isError = true;
                  errorMsg = "csSearchQueryParserIllegalCharFound";
                }
                else if( tmpChar == '\\' && !SharedObjects
                    .getEnvValueAsBoolean( "AllowBackSlashSearch", false ) )
                {
                  // AllowBackSlashSearch decides which backslash branch applies; with escaping
                  // disabled, either branch treats the backslash as illegal. With escaping on, the
                  // backslash is dropped and the next character is copied literally, so "\*"
                  // yields a plain '*' instead of the wildcard.
                  if( m_allowBackSlashEscape )
                  {
                    escapeChar = true;
                    /* here we are trying to check if a sequence \\* occurs,
                     * if it is the case we don't want to have the '\' character
                     * counted for escaping the '*' character. In other words,
                     * we don't want to escape the '*' character. We just skip
                     * the '\' and we don't check for the '*' character now */
                    if( operator == EQUALS && queryArr.length > j + 2 &&
                        queryArr[ j + 1 ] == '\\' && queryArr[ j + 2 ] == '*' )
                    {
                      escapeChar = false;
                    }
                    continue;
                  }
                  else
                  {
                    isError = true;
                    errorMsg = "csSearchQueryParserIllegalCharFound";
                  }
                }
                else if( tmpChar == '\\' && SharedObjects
                    .getEnvValueAsBoolean( "AllowBackSlashSearch", false ) )
                {
                  if( m_allowBackSlashEscape )
                  {
                    escapeChar = true;
                    /* here we are trying to check if a sequence \\` occurs,
                     * if it is the case we don't want to have the '\' character
                     * counted for escaping the '`' character. In other words,
                     * we don't want to escape the '`' character. We just skip
                     * the '\' and we don't check for the '`' character */
                    if( queryArr.length > j + 2 && queryArr[ j + 1 ] == '\\' &&
                        queryArr[ j + 2 ] == '`' )
                    {
                      escapeChar = false;
                    }
                    continue;
                  }
                  else
                  {
                    isError = true;
                    errorMsg = "csSearchQueryParserIllegalCharFound";
                  }
                }
                else if( tmpChar == '*' && m_wildCards != null &&
                    ( !m_limitWildCardToEquals || operator == EQUALS || operator == NONE ) )
                {
                  // Example: with wildcards "%,_" the value `ab*` is stored as "ab%" and
                  // hasWildCard is set for this fragment.
                  replaceChars = m_wildCards[ 0 ];
                  isWildCardChar = true;
                  hasWildCard = true;
                }
                else if ( tmpChar == '?' && m_wildCards != null &&
                    ( !m_limitWildCardToEquals || operator == EQUALS || operator == NONE ) )
                {
                  replaceChars = m_wildCards[ 1 ];
                  isWildCardChar = true;
                  hasWildCard = true;
                }
                else if( tmpChar == '`' )
                {
                  // Consuming the closing backquote makes skipCharCount include it; "`ab`"
                  // starting at i ends with j = i+4 and skips 4 characters.
                  isOpenBackQuote = false;
                  // closing backquote found, so break
                  // out of the enclosing for loop and devour
                  if( isLastCharWildCard )
                  {
                    isPrefixValue = true;
                  }
                  j++;
                  break;
                }
              }
              else
              {
                escapeChar = false;
              }
              // The buffer may be replaced by a larger copy, so valueChars is re-pointed after
              // every growth.
              if( replaceChars != null )
              {
                valueBuf = ensureValueCapacity( valueBuf, valueLen + replaceChars.length );
                valueChars = valueBuf;
                for( int k = 0; k < replaceChars.length; k++ )
                {
                  valueChars[valueLen++] = replaceChars[ k ];
                }
              }
              else
              {
                valueBuf = ensureValueCapacity( valueBuf, valueLen + 2 );
                valueChars = valueBuf;
                valueChars[ valueLen++ ] = replaceChar;
                // when a back slash found and AllowBackSlashSearch is true
                // we need to make sure we add it twice so that the back
                // slash is not lost
                if( tmpChar == '\\' && SharedObjects.getEnvValueAsBoolean(
                    "AllowBackSlashSearch", false ) )
                {
                  valueChars[ valueLen++ ] = replaceChar;
                }
              }
            }
            skipCharCount = j - i;
            // An error raised inside the value keeps its own message instead of the
            // unclosed-backquote message.
            if( isOpenBackQuote && !isError )
            {
              isError = true;
              errorMsg = "csSearchQueryParserMismatchBackQuotes";
            }
            if( !isError )
            {
              isNewFrag = false;
            }
            break;
          }
          default:
          {
            // field names are made of letters, digits and '_'
            if( Character.isLetterOrDigit( queryArr[ i ] ) || queryArr[ i ] == '_' )
            {
              // Only one field name is allowed per clause; a second one before the fragment ends
              // fails with the generic parsing message. The name runs to the first character that
              // is not a letter, digit or '_', so "dDocTitle " gives fieldLen 9.
              if( fieldLen == 0 )
              {
                fieldStartIndex = i;
              }
              else
              {
                isError = true;
                // a second field name before the clause is complete
              }
              int j=queryArr.length;
              for( int k=i; k < queryArr.length; k++ )
              {
                if( !Character.isLetterOrDigit( queryArr[ k ] ) && queryArr[ k ] != '_' )
                {
                  j = k;
                  break;
                }
              }
              fieldLen = ( j - i );
              skipCharCount = fieldLen;
            }
            else if( !Validation.isSpace( queryArr[ i ] ) )
            {
              // Any other visible character outside backquotes is an error; whitespace is skipped
              // one character at a time.
              isError = true;
            }
            else
            {
              skipCharCount=1;
            }
            isNewFrag = false;
            break;
          } // default
        } // end switch
        // try and take an arbitrary grouping and choose how we will do
        // something with it
        if( !isError && ( isNewFrag || ( i + skipCharCount ) == queryArr.length ) )
        {
          // The flag is visible only while this fragment is emitted; the reset below removes it
          // again.
          if (hasWildCard)
          {
            binder.putLocal("wildCardTranslationOccurred", "1");
          }
          if( operator != QSCH && operator != ISCH	&&
              operator != FTX && operator != USCH )
          {
            // A field clause needs both a field and an operator. Otherwise the raw input between
            // lastIndex and i is copied unchanged.
            if( operator != NONE && fieldLen != 0 )
            {
              //there is an assumption we will always have the operator key initialized
              String queryOperator = OPERATORKEYS[operator];

              String value = new String( valueChars, 0, valueLen );
              String fieldName = new String( queryArr, fieldStartIndex, fieldLen );
              // setting default for next
              isNumberField = false;
              isDateField = false;
              boolean createdQueryElement = false;
              // An unknown field stops parsing at once with its own exception instead of going
              // through the error flag.
              if (fieldName != null && !OpenSearchSearchUtils.isSearchableField(fieldName))
              {
                  throw new ServiceException(LocaleUtils.
                  encodeMessage("csOpenSearchFieldNotExists",
                  null, fieldName));
              }

              // Field type comes from the binder; the number and date flags are set independently
              // of each other.
              if( DataBinderUtils.isDecimalField( fieldName, binder ) ||
                  DataBinderUtils.isIntField( fieldName, binder ) )
              {
                isNumberField = true;
              }
              if( DataBinderUtils.isDateField( fieldName, binder ) )
              {
                // Example: EQUALS (0) becomes NUMBEREQUALS (13), and 13 - NUMBERDATEOPDIFF (5)
                // gives DATEEQUALS (8). A '>' gives NUMBERGREATER (11), which maps to DATEGREATER
                // (6). BEGINSWITH (2) gives a negative difference and is rejected.
                isDateField = true;
                // map equals onto the number equals first
                if( operator == EQUALS )
                {
                  operator = NUMBEREQUALS;
                }
                // simply map the number op into the date range... and carry on normal...
                // WARNING: this depends on the order of the operator codes.
                int diff = ( operator - NUMBERDATEOPDIFF );
                if( diff < DATEGREATER || diff > DATELESS )
                {
                  String opName = convertToString( operator );
                  priorMsg = LocaleUtils.encodeMessage(
                      "csSearchQueryInvalidDateOperator", null,
                      opName, fieldName );
                  isError = true;
                  // This break leaves the scan loop itself; the error is reported after the loop
                  // with priorMsg as detail.
                  break;
                }
                operator -= NUMBERDATEOPDIFF; // convert to internal match value
                queryOperator = OPERATORKEYS[ operator ];
              }
              // The untouched field, operator and value are kept for the query element, so the
              // element tree never sees escaping, sub-field suffixes or callback rewrites.
              String originalValue = value;
              String originalFieldname = fieldName;
              int originalOperator = operator;

              // Text values are normalised per operator. An unquoted match value containing
              // wildcards switches to EQUALSWITHWILDCARD; other match values are JSON-escaped and
              // have misc characters replaced.
              if( DataBinderUtils.isTextField( fieldName, binder ) &&
                  value != null )
              {
                // Make sure that the value is properly quoted/escaped for specific query operations
                if( operator == EQUALS )
                {
                  // When both internet-search settings are on, a match value is left as typed for
                  // the internet-search parser.
                  if( allowParseInternetSearch && allowMatchUseInternetSearch )
                  {
                    // do nothing
                  }
                  else if( OpenSearchSearchUtils.enclosedWithinQuotes( value ) )
                  {
                    if( OpenSearchSearchUtils.containsWildChars( value ) )
                    {
                      // for QueryString queries remove wrapping quotes if we
                      // contains wildcards char
                      value = value.substring( 1, value.length() - 1 );
                    }
                    value = JsonUtils.escapeCharsForJson( value );
                    value = OpenSearchSearchUtils.replaceMiscChars( value, true );
                  }
                  else
                  {
                    if( OpenSearchSearchUtils.containsWildChars( value ) )
                    {
                      operator = EQUALSWITHWILDCARD;
                      queryOperator = OPERATORKEYS[ operator ]; 
                    }
                    else
                    {
                      value = JsonUtils.escapeCharsForJson( value );
                      value = OpenSearchSearchUtils.replaceMiscChars( value, true );
                    }
                  }
                }
                else if( operator == HASASWORD && !allowParseInternetSearch )
                {
                  // Common case. Strip off quotes and escape all chars
                  if( OpenSearchSearchUtils.enclosedWithinQuotes( value ) )
                  {
                    value = value.substring( 1, value.length() - 1 );
                  }
                  else
                  {
                    // Example: `report*` arrives as "report*" (valueLen 7) and becomes
                    // HASASWORDPREFIX with "report"; a trailing '%' is treated the same, judged
                    // after wildcard translation. Quotes are checked after the suffix is removed,
                    // so "term" followed by '*' also ends up as term.
                    if( value.endsWith( "*" ) || value.endsWith( "%" ) )
                    {
                      operator = HASASWORDPREFIX;
                      queryOperator = OPERATORKEYS[ operator ]; 
                      value = value.substring( 0, valueLen - 1 );
                    }
                    if( OpenSearchSearchUtils.enclosedWithinQuotes( value ) )
                    {
                      value = value.substring( 1, value.length() - 1 );
                    }
                  }
                  value = JsonUtils.escapeCharsForJson( value );
                  // Wildcards still present after escaping move the operator to its wildcard
                  // variant, keeping the word or prefix form.
                  if (OpenSearchSearchUtils.containsWildChars(value))
                  {
                    if( operator == HASASWORD )
                    {
                      operator = HASASWORDWITHWILDCARD;
                      queryOperator = OPERATORKEYS[ operator ];
                    }
                    if( operator == HASASWORDPREFIX )
                    {
                      operator = HASASWORDPREFIXWITHWILDCARD;
                      queryOperator = OPERATORKEYS[ operator ];
                    }
                  }
                  value = OpenSearchSearchUtils.replaceMiscChars( value, true );
                }
                
                // Query-string operators get OpenSearch reserved characters escaped. A quoted
                // value that contains wildcards is unquoted first and then also passed through
                // escapeWildChars.
                if ( isQueryStringOperator( operator ) &&
                     !allowParseInternetSearch )
                {
                  // Escape all the reserved OpenSearch chars
                  // Retain the wild cards if enclosed within quotes
                  boolean escapeWildChars = false;
                  if ( OpenSearchSearchUtils.enclosedWithinQuotes( value ) &&
                      OpenSearchSearchUtils.containsWildChars( value ) )
                  {
                    value = value.substring( 1, value.length() - 1 );
                    escapeWildChars = true;
                  }
                  value = OpenSearchSearchUtils.escapeOpenSearchReservedChars( value );
                  if ( escapeWildChars )
                  {
                    value = OpenSearchSearchUtils.escapeWildChars( value );
                  }
                  value = OpenSearchSearchUtils.replaceMiscChars( value, true );
                }
                // Exact and query-string clauses target the field's .normalize sub-field. Stem
                // queries target .stem and drop the value's first character, so a six-character
                // value becomes five.
                if (operator == EQUALS || isQueryStringOperator(operator))
                {
                  fieldName = fieldName + ".normalize";
                }
                // Use stem analyzer for stem match
                if( isFullTextOperator( operator ) &&
                    OpenSearchSearchUtils.isStemQuery( value ) )
                {
                  fieldName = fieldName + ".stem";
                  value = value.substring( 1, value.length() );
                }
                // On a text field '=' keeps NUMBEREQUALS, and the value becomes a single-quoted
                // literal with inner quotes doubled: O'Neil becomes 'O''Neil'. A value already
                // wrapped as 'abc' is unwrapped first so it is not quoted twice.
                if (operator == NUMBEREQUALS)
                {
                  if (value.startsWith("'") && value.endsWith("'"))
                  {
                    value = value.substring(1, value.length() - 1);
                  }
                  value = value.replace("'", "''");
                  value = "'" + value + "'";
                } 
                // Range comparisons are rejected on text fields; NUMBEREQUALS is not in that list,
                // so '=' stays allowed.
                if( isIllegalTextOperator( operator ) )
                {
                  String opName = convertToString( operator );
                  priorMsg = LocaleUtils.encodeMessage(
                      "csSearchQueryInvalidTextOperator", null,
                      opName, fieldName );
                  isError = true;
                  break;
                }
              }

              // An empty backquoted value is replaced by the EmptyValue of the search query
              // definition. If that is empty too, the operator becomes a null test below.
              if (valueLen == 0)
              {
                value = m_config.getStringFromTableWithInheritance(
                    "SearchQueryDefinition",
                    "SearchEngineName", null, "EmptyValue");
              }

              boolean validQuery = true;
              // Validation runs only when it is enabled and a validator was given to init. A
              // rejected clause throws at once, with the binder's validationErrorMsg as detail.
              if( validateSearchQuery &&  m_queryValidator != null) 
              {
                  validQuery = m_queryValidator.validateSearchQuery( m_config, cxt, binder, new String[]{queryOperator, fieldName, value});
              }
              if (!validQuery )
              {
                  String validationErrorMsg = binder.getLocal("validationErrorMsg");
                  String invalidQueryMsg = LocaleUtils.encodeMessage( "csSearchQueryParserInvalidClause", validationErrorMsg );
                  ServiceException exception = new ServiceException(invalidQueryMsg);
                  Report.warning("opensearchquery", invalidQueryMsg, exception);
                  throw exception;            
              }
              // give the callback a chance to handle or rewrite the clause
              int callbackReturn = 1;
              // A return of 1 means the parser still appends the clause, using the parts in the
              // cached queryParserCallbackFilter array (indexes 2 to 4 are operator, field and
              // value). Any other return means the parser appends nothing for this clause.
              try
              {
                callbackReturn = OpenSearchInternetSearchQueryUtils.processQueryParserCallback( m_parserCallback, m_config, appendable, binder, cxt, queryOperator, fieldName, value, lastOperatorKey, lastConjunctionKey );
                if( callbackReturn == 1)
                {
                  // the callback may have modified the clause parts
                  Object[] filterObjs = ( Object[] )cxt.getCachedObject("queryParserCallbackFilter");
                  queryOperator = (String) filterObjs[2];
                  fieldName = (String)filterObjs[3];
                  value = (String) filterObjs[4];
                }

              }
              catch( DataException exception )
              {
                // rethrow
                throw new ServiceException( exception );
              }

              // Empty values become null tests. Equals on a text field becomes isNullOrEmpty, and
              // equals on number or date fields, or any date or number equals, becomes isNull. The
              // checks compare identity with the OPERATORKEYS entries, so only keys taken from
              // that array match.
              if( value.length() == 0 )
              {
                if( DataBinderUtils.isTextField( fieldName, binder )  &&
                    queryOperator == OPERATORKEYS[EQUALS])
                {
                  // translate to IS NULL OR IS EMPTY
                  queryOperator = "isNullOrEmpty";
                }
                else if( isNumberField &&
                         queryOperator == OPERATORKEYS[ EQUALS ] )
                {
                  queryOperator = "isNull";
                }
                else if( isDateField &&
                         queryOperator == OPERATORKEYS[ DATEEQUALS ] )
                {
                  queryOperator = "isNull";
                }
                else if( queryOperator == OPERATORKEYS[ DATEEQUALS ] || queryOperator == OPERATORKEYS[ NUMBEREQUALS ])
                {
                  queryOperator = "isNull";
                }
              }
              else if ( isDateField )
              {
                // Non-empty date values are parsed and reformatted by convertDateValue, and
                // numbers by convertNumericValue; either throws on bad input.
                value = convertDateValue( fieldName, value, parsedVal, binder, cxt );
              }
              else if ( isNumberField )
              {
                value = convertNumericValue( fieldName, value, binder, cxt );
              }

              // append the clause to the native query
              if( callbackReturn == 1 )
              {
                appendable.append( ' ' );
                try
                {
                  // Internet-search parsing is used only when it is enabled, the operator is one
                  // of codes 0 to 5 or HASASWORDPREFIX, matches are allowed or the operator is not
                  // EQUALS, and the field is not an engine security field. The local operator code
                  // is checked, not a key rewritten by the callback.
                  if( allowParseInternetSearch &&
                      ( ( operator <= FULLTEXT  && operator >= EQUALS ) ||
                        operator == HASASWORD || operator == HASASWORDPREFIX ) &&
                        ( allowMatchUseInternetSearch || operator != EQUALS ) &&
                        isInternetSearchAllowedForField( fieldName ) )
                  {
                    OpenSearchInternetSearchQueryUtils.parseInternetSearch( appendable, fieldName, queryOperator, value,
                        m_queryDefLabel, binder, queryElts, cxt, m_config );
                    // That parser creates its own elements, so none is added below.
                    createdQueryElement = true;
                  }
                  else
                  {
                    m_config.appendClauseElement( appendable, queryOperator, m_queryDefLabel, fieldName, value );
                  }
                }
                catch( Exception e )
                {
                  // Append failures do not throw here; they set the error flag with the
                  // exception's message, and the scan stops after this character.
                  Report.trace( "opensearchquery", null , e);
                  isError = true;
                  priorMsg = e.getMessage();
                }
                appendable.append( ' ' );
              }
              //query element stuff
              if( !createdQueryElement && qElts != null )
              {
                // Elements are added in input order: this clause, then its conjunction, then any
                // parenthesis.
                Object convertedVal = null;
                // parsedVal is filled only by convertDateValue, so a parsed Date is attached only
                // for date fields.
                if( parsedVal[ 0 ] != null && isDateField )
                {
                  convertedVal = parsedVal[ 0 ];
                  parsedVal[ 0 ] = null;
                }
                QueryElement qe = SearchQueryUtils.createQueryElement( originalFieldname, originalOperator, originalValue , convertedVal,binder, m_config, cxt );
                qElts.add( qe );
              }

            }
            else
            {
              appendable.append( queryArr, lastIndex, i - lastIndex );
            }
          } // end else if check
          else // if( operator == QSCH || operator == ISCH ||
               //    operator == FTX   || operator == USCH )
          {
            try
            {
              // Each embedded section is handed whole to its routine. Only <ftx> content that the
              // callback reports as native syntax is copied verbatim and recorded as a raw
              // element.
              switch( operator )
              {
                case QSCH:
                {
                  OpenSearchInternetSearchQueryUtils.parseQuickSearch( appendable, valueChars, m_queryDefLabel, binder, queryElts, cxt, m_config);
                  break;
                }
                case ISCH:
                {
                  OpenSearchInternetSearchQueryUtils.parseISearch( appendable, valueChars, m_queryDefLabel, binder, queryElts, cxt, m_config );
                  break;
                }
                case FTX:
                {
                  if( m_parserCallback != null &&
                      m_parserCallback.isQueryContainsNativeSyntax( valueChars ))
                  {
                    //do not do anything with the contents
                    if( queryElts != null )
                    {
                      QueryElement elt = new QueryElement( new String( valueChars) );
                      queryElts.m_rawParsedElements.add( elt );
                    }
                    appendable.append( valueChars, 0, valueChars.length);
                  }
                  else
                  {
                    OpenSearchInternetSearchQueryUtils.parseInternetSearch( appendable,"data",
                      "fullTextMatch", new String( valueChars ),
                      m_queryDefLabel, binder, queryElts, cxt, m_config );
                  }
                  break;
                }
                // <usch> content is parsed again by this method with internet search forced on.
                // The temporary Properties take the original locals as defaults, so reads fall
                // back to the request while writes stay local. skipQueryElementProcessing leaves
                // compaction of the shared container to the outer call.
                case USCH:
                {
                  // reparse the contents with internet search turned on
                  DataBinder tmpBinder = new DataBinder();
                  Properties prop = new Properties( binder.getLocalData() );
                  tmpBinder.setLocalData( prop );
                  tmpBinder.putLocal( "doMetaInternetSearch", "1" );
                  //IMPORTANT: we must set this flag too ..
                  tmpBinder.putLocal("skipQueryElementProcessing", "true");
                  parseQueryEx( appendable, valueChars, tmpBinder, queryElts, cxt );
                  break;
                }
              }
            }
            catch( DataException e )
            {
              // rethrow errors
              throw new ServiceException( e );
            }
          }

          // The conjunction is emitted after its preceding clause. The callback sees it only when
          // its bit is set in m_monitoredOperators, and a return other than 1 suppresses the
          // parser's own output.
          if( conjunction != NONE )
          {
            int callbackReturn = 1;
            if( m_parserCallback != null &&
                ( m_monitoredOperators & ( 1 << conjunction ) ) != 0 )
            {
              callbackReturn = m_parserCallback.doCallback(appendable, binder, cxt, new String[]
                  {OPERATORKEYS[conjunction], "", "", lastOperatorKey, lastConjunctionKey} );
            }
            if( callbackReturn == 1 )
            {
              appendable.append( ' ' );
              try
              {
                m_config.appendClauseElement( appendable, OPERATORKEYS[ conjunction ], m_queryDefLabel, "","" );
              }
              catch( Exception e )
              {
                Report.trace( "opensearchquery", null ,e);
                isError = true;
                priorMsg = e.getMessage();
              }
              appendable.append( ' ' );
            }
            if( qElts != null )
            {
              // Conjunctions enter the element list as Integer codes, for example 16 for and.
              qElts.add( new Integer( conjunction ) );
            }
          }

          // Copies the deferred characters, normally the single parenthesis that ended this
          // fragment, after everything emitted for it.
          if( followingCharCopyCount > 0 )
          {
            appendable.append( queryArr, i + initialSkipCharCount, followingCharCopyCount );
            followingCharCopyCount = 0;
            initialSkipCharCount = 0;
          }

          // Codes past the key table, such as QSCH (200), leave no key, so the next callback
          // receives null.
          if( operator != NONE && operator < OPERATORKEYS.length )
          {
            lastOperatorKey = OPERATORKEYS[ operator ];
          }
          else
          {
            lastOperatorKey = null;
          }
          if( conjunction != NONE )
          {
            lastConjunctionKey = OPERATORKEYS[ conjunction ];
          }
          else
          {
            lastConjunctionKey = null;
          }
          if( qElts != null )
          {
            if( newFragPostParsedElement != null )
            {
              qElts.add( newFragPostParsedElement );
              newFragPostParsedElement = null;
            }
          }

          //reset this so that we can move forward.
          operator = NONE;
          // valueBuf itself is kept and reused; only the length is cleared.
          valueLen = 0;
          fieldLen = 0;
          conjunction = NONE;
          isPrefixValue = false;  // Reset this
          if (hasWildCard)
          {
            binder.removeLocal("wildCardTranslationOccurred");
            hasWildCard = false;
          }
        }
        // lastIndex marks where unconsumed raw input starts, for the copy in the branch without a
        // clause.
        lastIndex = i;
        if( skipCharCount != 0 )
        {
          lastIndex += skipCharCount;
          i = i + skipCharCount - 1;  // this -1 is required thanks to the for-loop ++
          skipCharCount = 0;
        }
        // The scan stops at the first error, so i is the position reported in the message.
        if( isError )
        {
          break;
        }
    } // end for loop

    if( isError )
    {
      // Errors without a specific key use the generic parsing message, encoded with priorMsg, the
      // query text and the position.
      if( errorMsg == null )
      {
        // generic message
        errorMsg = "csSearchQueryParserParsingError";
      }
      errorMsg = LocaleUtils.encodeMessage( errorMsg, priorMsg, new String( queryArr ), "" + i );
    }
    // Unclosed parentheses can only be detected once the whole input is read.
    if( openParens > 0 && !isError )
    {
      isError = true;
      errorMsg = LocaleUtils.encodeMessage( "csSearchQueryParserMissingCloseParens", null, new String( queryArr ) );
    }
    // if we have a queryElement list, process (compact) it as long as
    // we did not encounter an error
    if( !isError && queryElts != null )
    {
      // Nested <usch> calls skip this step, so the outermost call compacts the container once. A
      // container that is already compacted or in error is not processed again.
      if( !DataBinderUtils.getBoolean( binder, "skipQueryElementProcessing", false ) )
      {
        if( !queryElts.m_isCompacted && !queryElts.m_isError )
        {
          try
          {
            SearchQueryUtils.processQueryElements( queryElts, binder, cxt );
          }
          catch( DataException e )
          {
            // rethrow errors
            throw new ServiceException( e );
          }
          queryElts.m_isCompacted = true;
          queryElts.m_isFinishedParsing = true;
        }
        // Errors found while processing the elements are reported like parse errors.
        if( queryElts.m_isError )
        {
          errorMsg = SearchQueryUtils.createErrorReport( queryElts );
          isError = true;
        }
      }
    }
    if( Report.m_verbose )
    {
      Report.trace( "opensearchquery",
        "Converted native query: '" + appendable.toString() + "'", null );
    }
    // Callers always receive csSearchInvalidQueryText with code -64; the detailed message is only
    // logged when verbose tracing is on.
    if( isError )
    {
      // Handle error case
      if( Report.m_verbose )
      {
        Report.error( "opensearchquery", errorMsg, null );
      }
      errorMsg = LocaleUtils.encodeMessage( "csSearchInvalidQueryText", null );
      throw new ServiceException( -64, errorMsg );
    }
    // After a successful parse the binder goes through the coreQueryTextSecurityValidator plugin
    // filter with the system workspace. This also runs for each nested <usch> parse, with its
    // temporary binder.
    try
    {
        Workspace ws = WorkspaceUtils.getWorkspace( "system" );
        PluginFilters.filter( "coreQueryTextSecurityValidator", ws, binder, cxt );
    }
    catch( DataException de )
    {
        throw new ServiceException(de);
    }
  }

   /**
    * Parses the entered value as a user date and renders it with m_dateFormat in m_timeZone. For a
    * field the binder does not mark as a date, the value is returned unchanged and parsedVal[0] is
    * set to null. Parsing exceptions pass to the caller.
    */
   public String convertDateValue( String fieldName, String value, Date[] parsedVal, DataBinder binder, ExecutionContext cxt )
       throws ServiceException
   {
       Date d = null;
       if( DataBinderUtils.isDateField( fieldName, binder ) )
       {
           // it is a field name, process date
           d = LocaleResources.parseDateDataEntry( value, cxt,
           "searchQueryParser" );
           value = m_dateFormat.format( d, m_timeZone, 0 );
       }
       if( parsedVal != null && parsedVal.length > 0 )
       {
           parsedVal[ 0 ] = d;
       }
       return value;
   }

   /**
    * Reformats the value from the context user's locale into Locale.US form and checks that the
    * result parses as a double; a failure in either step becomes a -64 ServiceException with the
    * generic message. With DisableNumericFieldFormat on, the value must still pass that check but
    * is returned as typed.
    */
   public String convertNumericValue( String fieldName, String value, DataBinder binder, ExecutionContext cxt )
       throws ServiceException
   {
       String formattedValue = value;
       // process numeric value
       // use formatNumber to normalize the value for any locale
       try
       {
           Locale userLocale = LocaleUtils.constructJavaLocaleFromContext( cxt );
           formattedValue = NumberUtils.formatNumber( value, userLocale, Locale.US );
           // make sure the normalized value is a number
           Double.parseDouble( formattedValue );
       }
       catch( Exception e )
       {
           String errorMsg = LocaleUtils.encodeMessage( "csNumberInvalidCharacters", null, value );
           if( Report.m_verbose )
           {
               Report.error( "opensearchquery", errorMsg, e );
           }
           errorMsg = LocaleUtils.encodeMessage( "csSearchInvalidQueryText", null );
           throw new ServiceException( -64, errorMsg );
       }
       // optionally keep the value as it was entered
       boolean disableFormatting =
         SharedObjects.getEnvValueAsBoolean( "DisableNumericFieldFormat", false );
       if( disableFormatting ) return value;

       return formattedValue;
   }

    /**
     * Replaces the ODBC format set by init for every later date clause on this instance.
     */
    public void setDateFormat( IdcDateFormat format )
    {
      m_dateFormat = format;
    }

    public IdcDateFormat getDateFormat()
    {
      return m_dateFormat;
    }

    /**
     * Replaces the system time zone set by init; later date clauses are rendered in this zone.
     */
    public void setTZ( TimeZone zone )
    {
      m_timeZone = zone;
    }

    public TimeZone getTZ()
    {
      return m_timeZone;
    }

   /**
    * True for the strict and inclusive comparisons, codes 6, 7, 9, 10, 11, 12, 14 and 15; the
    * equals codes 8 and 13 are excluded.
    */
   public static boolean isRangeOperator( int operatorCode )
   {
     if( operatorCode >= DATEGREATER &&
         operatorCode <= NUMBERLESS &&
         operatorCode != DATEEQUALS &&
         operatorCode != NUMBEREQUALS )
     {
       return true;
     }
     return false;
   }

   /**
    * The codes rejected on text fields: every date comparison and every number comparison except
    * NUMBEREQUALS.
    */
   public static boolean isIllegalTextOperator( int operatorCode )
   {
     switch( operatorCode )
     {
       case DATEGREATER:
       case DATEGE:
       case DATEEQUALS:
       case DATELE:
       case DATELESS:
       case NUMBERGREATER:
       case NUMBERGE:
       case NUMBERLE:
       case NUMBERLESS:
         return true;
     }
     return false;
   }

   /**
    * Word-based codes; only these send a stem query to the .stem sub-field.
    */
   public static boolean isFullTextOperator( int operatorCode )
   {
     switch( operatorCode )
     {
       case HASASWORD:
       case FULLTEXT:
       case HASASWORDPREFIX:
       case NOTHASASWORD:
       case NOTHASASWORDPREFIX:
         return true;
     }
     return false;
   }

   /**
    * Codes whose values get OpenSearch reserved characters escaped and whose clauses target the
    * .normalize sub-field.
    */
   public static boolean isQueryStringOperator( int operatorCode )
   {
     switch( operatorCode )
     {
       case HASASSUBSTRING:
       case BEGINSWITH:
       case ENDSWITH:
       case NOTBEGINSWITH:
       case NOTENDSWITH:
       case NOTHASASSUBSTRING:
       case EQUALSWITHWILDCARD:
         return true;
     }
     return false;
   }

   /**
    * Replaces the callback given to init; the next parse uses it.
    */
   public void setQueryParserCallback( QueryParserCallback callback )
   {
     m_parserCallback = callback;
   }

   /**
    * Returns true if the given {@code field} can be used for internet search
    *
    * @param field the field to check
    * @return true if the given {@code field} can be used for internet search
    */
   public boolean isInternetSearchAllowedForField( String field )
   {
     // With m_disableFieldSpecificInternetSearch on, every field qualifies. Otherwise fields that
     // SearchLoader reports as security fields of the current engine are excluded.
     return m_disableFieldSpecificInternetSearch ||
            !SearchLoader.isSecurityFieldInEngine(
              field, m_config.getCurrentEngineName() );
   }

   /**
    * Returns buf when it already holds needed characters, otherwise a copy at least twice as long;
    * 4096 needing 4100 gives 8192. Callers must keep using the returned array.
    */
   private static char[] ensureValueCapacity( char[] buf, int needed )
   {
     if( needed <= buf.length )
     {
       return buf;
     }
     int newLen = Math.max( buf.length * 2, needed );
     char[] newBuf = new char[ newLen ];
     System.arraycopy( buf, 0, newBuf, 0, buf.length );
     return newBuf;
   }

   /**
    * Example: NOT_FLAG | BEGINSWITH is 258, masked to 2, giving "beginsWith". QSCH (200) masks to
    * 200, past the table, giving "invalidOperator".
    */
   public static String convertToString( int opCode )
   {
        //see if the last bit shows that its NOTed. If so, ignore it.
        // This way we can get a string representation w/o the not flag.
        int index = opCode & OPERATOR_FILTER;
        if( index >= 0 && index < OPERATORKEYS.length )
        {
          return OPERATORKEYS[ index ];
        }
        return "invalidOperator";
   }

   /**
    * Returns a constant release-information string; the argument is not used.
    */
   public static Object idcVersionInfo( Object arg )
   {
       return "releaseInfo=dev,releaseRevision=$Rev: 171203 $";
   }
}
