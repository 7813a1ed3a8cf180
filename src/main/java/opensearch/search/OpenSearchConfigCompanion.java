/*
 * Adapts the common search configuration to this engine's query handling, passing state between
 * calls through DataBinder locals. init builds a new OpenSearchQueryParser and makes this object
 * its callback and validator. prepareQueryText gives the parser its settings, reads "site:" tags
 * to pick a search provider and joins QueryFilter onto QueryText. It saves the unfiltered text so
 * a repeated call does not add the filter twice. fixUpAndValidateQuery then translates QueryText
 * with the parser or with full-text preparation and writes the result back, and
 * appendQueryTextFilters rewrites the security filter.
 */
package opensearch.search;

import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.IdcStringBuilder;
import intradoc.common.LocaleResources;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.search.CommonSearchConfigCompanionAdaptor;
import intradoc.search.InternetSearchQueryUtils;
import intradoc.search.QueryParserCallback;
import intradoc.search.SearchQueryValidator;
import intradoc.server.SearchIndexerUtils;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.CommonSearchConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenSearchConfigCompanion extends CommonSearchConfigCompanionAdaptor
{
	protected CommonSearchConfig m_config = null;
	protected OpenSearchQueryParser m_parser = null;
	/**
	 * Wildcard characters as a comma-separated list; passed to the parser in prepareQueryText.
	 */
	protected String m_wildCards;
	/**
	 * Keyword spellings indexed by the TEXT_* constants below; prepareQueryText caches this array
	 * in the context as SearchQueryTextExtras.
	 */
	protected char[][] m_textExtras;
	public static final int TEXT_AND = 0;
	public static final int TEXT_OR = 1;
	public static final int TEXT_ANDNOT = 2;
	public static final int TEXT_NOT = 3;
	public static final int TEXT_ANY = 4;
	public static final int TEXT_ANYONE = 5;

	protected String m_queryDefinitionLabel = null;
	protected QueryParserCallback m_parserCallback = null;
	protected SearchQueryValidator m_queryValidator = null;
	protected Map m_monitoredFields = new ConcurrentHashMap();
	protected long m_monitoredOperators = 0L;
	/**
	 * Guards the monitor setup so that calling init again does not register the monitored fields
	 * and operators a second time.
	 */
	protected boolean m_isInited = false;

	protected boolean m_escapeReservedStringsInSearch = false;
	
	public OpenSearchConfigCompanion() {
		m_wildCards = "*,?";
		m_textExtras = new char[][] { 
			{ 'A', 'N', 'D' }, 
			{ 'O', 'R' }, 
			{ 'A', 'N', 'D', ' ', 'N', 'O', 'T'}, 
			{ 'N', 'O', 'T'},
			{'*'}, // TEXT_ANY wildcard
			{'*'}, // TEXT_ANYONE wildcard
		};
	}
	
	@Override
	public void init(CommonSearchConfig config) throws ServiceException 
	{
		super.init(config);
		m_config = config;
		// A new parser on every init, so settings from an earlier config are dropped;
		// prepareQueryText must call m_parser.init before parsing.
		m_parser = new OpenSearchQueryParser();
		m_parserCallback = this;
		m_queryValidator = this;
		if (!m_isInited) {
			m_monitoredOperators = initCallbackMonitor(m_monitoredFields,
					m_monitoredOperators);
			m_isInited = true;
		}
		m_callbackFilterName = "elasticsearchQueryParserCallbackFilter";
	}
	
	public int fixUpAndValidateQuery(DataBinder binder, ExecutionContext ctxt)
			throws DataException, ServiceException 
	{
		String queryText = binder.getLocal("QueryText");
		String queryFormat = SearchIndexerUtils.getSearchQueryFormat(binder,
				ctxt);
		// Only the Universal format goes through the parser; a null or other format goes to
		// prepareFullTextQuery.
		if ((queryFormat != null) && (queryFormat.equalsIgnoreCase("Universal"))) 
		{
			this.m_parser.setDateFormat(LocaleResources.m_bulkloadFormat);
			ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
			cxt.setParentContext(ctxt);
			// The child context carries the binder's date format to the parser while the parent
			// context stays unchanged.
			cxt.setCachedObject("UserDateFormat", binder.m_blDateFormat);
			queryText = this.m_parser.parse(binder, cxt);
			queryText = OpenSearchSearchUtils.parseSpanQuery(binder, queryText);
		} 
		else 
		{
			queryText = prepareFullTextQuery(queryText, binder, ctxt);
		}
		// A null result leaves the existing QueryText untouched instead of clearing it.
		if (queryText != null) 
		{
			binder.putLocal("TranslatedQueryText", queryText);
			binder.putLocal("QueryText", queryText);
		}
		return 0;
	}
	
	public int prepareQuery(DataBinder binder, ExecutionContext ctx) throws DataException,
	ServiceException 
	{
		String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
		binder.putLocal("ActiveIndex", activeIndex);
		return 0;
	}

	public int prepareQueryText(DataBinder binder, ExecutionContext ctx) throws DataException,
	ServiceException 
	{
		// The engine name is looked up once and reused on later calls.
		if (this.m_queryDefinitionLabel == null) 
		{
			this.m_queryDefinitionLabel = SearchIndexerUtils
					.getSearchEngineName(ctx);
		}
		ctx.setCachedObject("SearchQueryTextExtras", this.m_textExtras);

		if (this.m_parser != null) {
			this.m_parser.init(this.m_queryDefinitionLabel, this.m_wildCards,
					this.m_config, this.m_parserCallback, this.m_queryValidator);
		}
		String query = binder.getLocal("QueryText");
		char[] queryChars = query.toCharArray();
		int[] taggedQuery = null;
		// Look for "site:" tagged queries and set the search provider accordingly
		for (int nextIndex = 0; nextIndex < queryChars.length; nextIndex = taggedQuery[4] + 1) {
			if ((taggedQuery = InternetSearchQueryUtils.findNextTaggedQuery(
					queryChars, nextIndex, 2, true)) == null) {
				break;
			}
			query = new String(queryChars, taggedQuery[1], taggedQuery[2] - taggedQuery[1] + 1).trim();
			if (query.startsWith("site:")) {
				int size = query.length();
				int endIndex = size;
				// The site name runs from just after "site:" to the first whitespace; for
				// "site:foo bar" endIndex is 8 and the site is "foo", while a bare "site:" gives
				// endIndex 5 and is skipped.
				for (int i = 5; i < size; i++) {
					if (Character.isWhitespace(query.charAt(i))) 
					{
						endIndex = i;
						break;
					}
				}
				if (endIndex > 5) 
				{
					String site = query.substring(5, endIndex);
					InternetSearchQueryUtils.setSearchProvider(site, binder);
				}
			}
		}

		String queryFormat = SearchIndexerUtils
				.getSearchQueryFormat(binder, ctx);
		boolean isUniversal = queryFormat.equalsIgnoreCase("Universal");

		String queryFilter = binder.getAllowMissing("QueryFilter");
		String isQueryFilterUsed = binder.getAllowMissing("QueryFilterUsed");

		// A filter joined on an earlier call is undone first, by restoring the saved text or
		// emptying QueryText when none was saved.
		if ((isQueryFilterUsed != null) && (isQueryFilterUsed.equalsIgnoreCase("true"))) 
		{
			String queryTextBeforeQueryFilter = binder.getAllowMissing("QueryTextBeforeQueryFilter");
			if (queryTextBeforeQueryFilter != null) 
			{
				binder.putLocal("QueryText", queryTextBeforeQueryFilter);
				binder.putLocal("QueryFilterUsed", "false");
				binder.removeLocal("QueryTextBeforeQueryFilter");
				isQueryFilterUsed = "false";
			} else {
				binder.putLocal("QueryText", "");
			}
		}
		if ((queryFilter != null) && (queryFilter.trim().length() != 0)) 
		{
			String queryText = binder.get("QueryText");
			// The unfiltered text is saved on each join, after any earlier join was undone, so the
			// saved copy never holds the filter.
			if ((isQueryFilterUsed == null)	|| (!isQueryFilterUsed.equalsIgnoreCase("true"))) 
			{
				binder.putLocal("QueryTextBeforeQueryFilter", queryText);
				binder.putLocal("QueryFilterUsed", "true");
			}
			IdcStringBuilder builder = new IdcStringBuilder();
			// With QueryText "a", QueryFilter "b" and the Universal format, the result is "(a)
			// <AND>  b". An empty query yields just the filter.
			if ((queryText != null) && (queryText.trim().length() != 0)) 
			{
				builder.append('(');
				builder.append(queryText);
				builder.append(") ");
				if (isUniversal) {
					builder.append(" <AND> ");
				} else {
					// For other formats the engine's configured "and" elements supply the
					// conjunction.
					this.m_config.getParsedElements("and",
							this.m_config.getCurrentEngineName())
							.appendElements(builder, null, null);
				}
				builder.append(' ');
			}
			builder.append(queryFilter);
			binder.putLocal("QueryText", builder.toString());
			// OriginalQueryText receives the same combined text, filter included.
			binder.putLocal("OriginalQueryText", builder.toString());
		}
		if (Report.m_verbose) {
			Report.trace("opensearchquery", "preparedQueryText: "
					+ binder.getLocal("QueryText"), null);
		}
		return 0;
	}
	
	public int appendQueryTextFilters(DataBinder binder, String filterStr)
			throws DataException 
	{
		String searchQueryFilter = binder
				.getAllowMissing("CommonSearchSecurityFilter");
		if (searchQueryFilter != null) {
			// Security field names are normalized and special characters escaped before the filter
			// is stored; filterStr is not read.
			searchQueryFilter = OpenSearchSearchUtils.replaceNormalizeSecurityFields(searchQueryFilter);
			searchQueryFilter = OpenSearchSearchUtils.escapeSpecialChars(searchQueryFilter);
			binder.putLocal("CommonSearchSecurityFilter", searchQueryFilter);
		}
		return 0;
	}
	
	public static Object idcVersionInfo(Object arg) {
		String ver = "releaseInfo=dev,releaseRevision=$Rev: 171203 $";
		return ver;
	}
}
