/*
 * Stand-in for the host's search services (search_services.hda). prepareSearch builds the engine's
 * CommonSearchConfig from the engine tables and runs the config companion's query preparation
 * (prepareQuery, prepareQueryText, fixUpAndValidateQuery, appendQueryTextFilters), then readies the
 * engine's implementor. GET_SEARCH_RESULTS then runs doQuery and copies the result binder into the
 * response; GET_HIGHLIGHT_INFO highlights one document (dDocName) and adds its extracted text.
 */
package intradoc.server;

import intradoc.common.IdcStringBuilder;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.search.CommonSearchAdaptor;
import intradoc.search.CommonSearchConfigCompanionAdaptor;
import intradoc.search.CommonSearchConnection;
import intradoc.shared.CommonSearchConfig;
import intradoc.shared.SharedObjects;
import java.io.InputStream;
import java.util.Map;

public class SearchService extends Service
{
    protected CommonSearchAdaptor m_impl;

    @IdcServiceAction
    public void prepareSearch() throws Exception
    {
        String engine = SearchIndexerUtils.getSearchEngineName(this);
        CommonSearchConfig config = new CommonSearchConfig(engine);
        CommonSearchConfigCompanionAdaptor companion = (CommonSearchConfigCompanionAdaptor) Class.forName(
            config.getEngineValue("SearchConfigCompanion")).getDeclaredConstructor().newInstance();
        companion.init(config);
        // Field types of the search design, as the host's binder knows them
        for (FieldInfo fi : SearchLoader.getCurrentSearchableFieldsAllowInit(engine).m_fieldInfos.values())
        {
            int t = fi.m_type;
            if (t == FieldInfo.DATE || t == FieldInfo.INT || t == FieldInfo.DECIMAL)
            {
                m_binder.setFieldType(fi.m_name, t == FieldInfo.DATE ? "date" : t == FieldInfo.INT ? "int" : "decimal");
            }
        }
        // The stand-in's users may read every group
        defaultLocal("GroupsInSecurityClause", String.join(",", SharedObjects.getOptList("securityGroups")));
        defaultLocal("QueryText", "");
        defaultLocal("FieldNames", "dDocName,dDocTitle,dDocType,dSecurityGroup,dInDate");
        defaultLocal("StartRow", "1");
        defaultLocal("ResultCount", "20");
        defaultLocal("EndRow", String.valueOf(Integer.parseInt(m_binder.getLocal("StartRow"))
            + Integer.parseInt(m_binder.getLocal("ResultCount")) - 1));
        companion.prepareQuery(m_binder, this);
        companion.prepareQueryText(m_binder, this);
        companion.fixUpAndValidateQuery(m_binder, this);
        companion.appendQueryTextFilters(m_binder, m_binder.getLocal("CommonSearchSecurityFilter"));
        String filter = m_binder.getLocal("CommonSearchSecurityFilter");
        if (filter != null && !filter.isBlank())
        {
            IdcStringBuilder q = new IdcStringBuilder();
            q.append("(" + m_binder.getLocal("QueryText") + ") ");
            config.getParsedElements("and", engine).appendElements(q, null, null);
            q.append(" (" + filter + ")");
            m_binder.putLocal("QueryText", q.toString());
        }
        CommonSearchConnection conn = new CommonSearchConnection();
        conn.m_queryConfig = config;
        m_impl = (CommonSearchAdaptor) Class.forName(config.getEngineValue("SearchImplementor"))
            .getDeclaredConstructor().newInstance();
        m_impl.init(conn);
        if (!m_impl.prepareUse(this))
        {
            throw new ServiceException("!csSearchUnableToPrepareUse," + engine);
        }
    }

    @IdcServiceAction
    public void getSearchResults() throws ServiceException
    {
        String error = m_impl.doQuery(m_binder);
        DataBinder result = m_impl.getResultAsBinder();
        if (error != null)
        {
            String msg = result.getLocal("StatusMessage");
            throw new ServiceException(msg != null ? msg : error);
        }
        if (result != m_binder)
        {
            m_binder.getLocalData().putAll(result.getLocalData());
            for (Map.Entry<String, ResultSet> e : result.getResultSets().entrySet())
            {
                m_binder.addResultSet(e.getKey(), e.getValue());
            }
        }
    }

    /** The highlighted text in m_result, and the document's extracted text in ExtractedText. */
    @IdcServiceAction
    public void getHighlightInfo() throws Exception
    {
        String error = m_impl.retrieveHighlightInfo(m_binder, 0, null, null);
        if (error != null)
        {
            throw new ServiceException(error);
        }
        InputStream in = m_impl.getTextExtractedContent(m_binder);
        if (in != null)
        {
            m_binder.putLocal("ExtractedText", new String(in.readAllBytes()));
        }
    }

    protected void defaultLocal(String key, String value)
    {
        if (m_binder.getLocal(key) == null)
        {
            m_binder.putLocal(key, value);
        }
    }
}
