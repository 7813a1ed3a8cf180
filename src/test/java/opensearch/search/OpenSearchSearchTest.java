/*
 * Checks the search component end to end: a class-wide setup starts the embedded host, checks in
 * five documents plus a second revision of SRCH02 and refreshes the index, and each test then
 * sends GET_SEARCH_RESULTS or GET_HIGHLIGHT_INFO through run and asserts on the returned binder.
 * Results are read from the SearchResults rows, TotalRows, the drill-down navigation result sets,
 * the highlight fields and, on failure, the message key in StatusMessage. Every expected list
 * depends on the DOCS text and titles, so changing one document changes several tests at once. One
 * test drives OpenSearchConfigCompanion directly instead of going through a service.
 */
package opensearch.search;

import static opensearch.OpenSearchTestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.shared.CommonSearchConfig;
import intradoc.shared.SharedObjects;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import opensearch.OpenSearchTestHost;
import opensearch.client.OpenSearchConnectionClient;
import opensearch.client.OpenSearchRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenSearchSearchTest
{
    /** Content checked in as users do: name, group, type, title, file text. */
    static final String[][] DOCS = {
        {"SRCH01", "Public", "Document", "Quokka Budget Report", "The annual quokka budget report covers quarterly spending. Final report approved."},
        {"SRCH02", "Public", "Document", "Draft Quokka Plan", "This draft plan describes the annual quokka goals."},
        {"SRCH03", "Public", "Image", "Quokka Review", "Quarter review of the quokka marketing budget numbers."},
        {"SRCH04", "Secure", "Document", "Secret Quokka Memo", "Confidential quokka memo regarding payroll."},
        {"SRCH05", "Secure", "Contract", "Old Quokka Contract", "Old quokka contract for vendors, quarterly report attached."}};

    /**
     * Runs once for the whole class, so every test sees the same six check-ins; the host is
     * started first because every run call needs it.
     */
    @BeforeAll
    static void checkIn() throws Exception
    {
        OpenSearchTestHost.start();
        Path dir = Files.createTempDirectory("search-docs");
        for (String[] d : DOCS)
        {
            // Each primary file is named after its dDocName and holds column 4, the text that data
            // <contains> and the full-text queries match.
            Path file = Files.writeString(dir.resolve(d[0] + ".txt"), d[4]);
            DataBinder b = run("CHECKIN_NEW dDocName=" + d[0] + " dSecurityGroup=" + d[1] + " dDocType=" + d[2]
                    + " dDocTitle=" + d[3] + " primaryFile=" + file);
            // The status message is the assertion text, so a failed check-in reports the host's
            // reason.
            assertEquals("0", b.getLocal("StatusCode"), b.getLocal("StatusMessage"));
        }
        // a second revision of SRCH02
        Path file = Files.writeString(dir.resolve("SRCH02b.txt"), DOCS[1][4]);
        // Same name as an earlier check-in, so this is revision 2 of SRCH02; the tests still
        // expect five quokka rows for six check-ins, and only SRCH02 passes dRevisionID > 1.
        run("CHECKIN_NEW dDocName=SRCH02 dSecurityGroup=Public dDocType=Document dDocTitle=Draft Quokka Plan primaryFile=" + file);
        // make every check-in searchable
        OpenSearchConnectionClient.performRequest(new OpenSearchRequest("POST", "/_refresh")).closeResponse();
    }

    /**
     * Builds one service command: FieldNames asks for the three columns the tests read, and more
     * carries paging, sorting or search-mode parameters, or is empty.
     */
    static DataBinder search(String queryText, String more)
    {
        return run("GET_SEARCH_RESULTS QueryText=" + queryText + " FieldNames=dDocName,dDocTitle,dSecurityGroup " + more);
    }

    /** dDocName of each row of SearchResults, in order. */
    static List<String> names(DataBinder binder)
    {
        // Checked first so that a failed search fails with the host's message instead of on a
        // missing result set.
        assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
        List<String> names = new ArrayList<>();
        DataResultSet drs = (DataResultSet) binder.getResultSet("SearchResults");
        // Rows are collected in result order, so callers compare the ordering as well as
        // membership.
        for (drs.first(); drs.isRowPresent(); drs.next())
        {
            names.add(drs.getStringValueByName("dDocName"));
        }
        return names;
    }

    @Test
    void searchesByQueryTextWithTheResultFields()
    {
        // `okka rev` sits mid-word in the title Quokka Review and differs in case from Rev, so the
        // substring match is expected to be case-insensitive and to hit SRCH03 alone.
        DataBinder binder = search("dDocTitle <substring> `okka rev`", "");
        assertEquals(List.of("SRCH03"), names(binder));
        assertEquals("1", binder.getLocal("TotalRows"));
        DataResultSet drs = (DataResultSet) binder.getResultSet("SearchResults");
        drs.first();
        assertEquals("Quokka Review", drs.getStringValueByName("dDocTitle"));
        assertEquals("Public", drs.getStringValueByName("dSecurityGroup"));
        assertTrue(Double.parseDouble(drs.getStringValueByName("SCORE")) > 0);
    }

    @Test
    void matchesAndDateAndNumberRanges()
    {
        // `contract` matches the dDocType value Contract despite the case; only SRCH05 has that
        // type.
        assertEquals(List.of("SRCH05"), names(search("dDocType <matches> `contract` <and> dDocTitle <contains> `quokka`", "")));
        // Every check-in happens after 2000, so all five quokka documents pass this range and none
        // pass the one below.
        assertEquals(5, names(search("dInDate >= `2000-01-01` <and> dDocTitle <contains> `quokka`", "")).size());
        assertEquals(List.of(), names(search("dInDate < `2000-01-01` <and> dDocTitle <contains> `quokka`", "")));
        // Only SRCH02 was checked in twice, so it alone has a revision above 1.
        assertEquals(List.of("SRCH02"), names(search("dRevisionID > `1` <and> dDocTitle <contains> `quokka`", "")));
    }

    @Test
    void keepsTheClausesAfterAGroup()
    {
        // Document or Image alone gives SRCH01, SRCH02 and SRCH03; only the trailing draft clause
        // narrows this to SRCH02, so losing the clause after the closing parenthesis would return
        // three names.
        assertEquals(List.of("SRCH02"), names(search(
                "(dDocType <matches> `Document` <or> dDocType <matches> `Image`) <and> dDocTitle <substring> `draft`", "")));
    }

    @Test
    void pagesAndSortsByAField()
    {
        String quokka = "dDocTitle <contains> `quokka`";
        // Ascending titles run Draft (02), Old (05), Quokka Budget (01), Quokka Review (03),
        // Secret (04); StartRow is 1-based, so rows 2 and 3 are SRCH05 and SRCH01.
        assertEquals(List.of("SRCH05", "SRCH01"), names(search(quokka, "SortField=dDocTitle SortOrder=Asc StartRow=2 ResultCount=2")));
        DataBinder binder = search(quokka, "SortField=dDocTitle SortOrder=Desc StartRow=1 ResultCount=2");
        assertEquals(List.of("SRCH04", "SRCH03"), names(binder));
        // TotalRows counts all five matches, not the two rows of the page.
        assertEquals("5", binder.getLocal("TotalRows"));
    }

    @Test
    void searchesWithoutDrillDownFields()
    {
        // SharedObjects is shared by all tests, so the old value is put back in finally even when
        // the search fails.
        String fields = SharedObjects.getEnvironmentValue("SearchDesignDrillDownFields");
        SharedObjects.putEnvironmentValue("SearchDesignDrillDownFields", "");
        try
        {
            // payroll appears only in the SRCH04 text.
            assertEquals(List.of("SRCH04"), names(search("data <contains> `payroll`", "")));
        }
        finally
        {
            SharedObjects.putEnvironmentValue("SearchDesignDrillDownFields", fields);
        }
    }

    @Test
    void malformedQueriesGiveAnErrorStatus()
    {
        // The closing backtick is missing.
        DataBinder binder = search("dDocTitle <matches> `quokka", "");
        assertEquals("-1", binder.getLocal("StatusCode"));
        assertTrue(binder.getLocal("StatusMessage").contains("csSearchInvalidQueryText"));
        // An unknown field has its own message key rather than the invalid-query one.
        assertTrue(search("dNoSuchField <matches> `x`", "").getLocal("StatusMessage").contains("csOpenSearchFieldNotExists"));
        // A range comparison on the text title is expected to be rejected, unlike the date and
        // revision ranges above.
        assertTrue(search("dDocTitle > `x`", "").getLocal("StatusMessage").contains("csSearchInvalidQueryText"));
        // Unclosed ftx and qsch tags also give invalid query text.
        assertTrue(search("<ftx>quokka</", "").getLocal("StatusMessage").contains("csSearchInvalidQueryText"));
        assertTrue(search("<qsch>quokka</q", "").getLocal("StatusMessage").contains("csSearchInvalidQueryText"));
    }

    @Test
    void joinsTheQueryFilterOnceWhenTheQueryIsPreparedAgain() throws Exception
    {
        OpenSearchConfigCompanion companion = new OpenSearchConfigCompanion();
        companion.init(new CommonSearchConfig("OPENSEARCH"));
        DataBinder binder = new DataBinder();
        binder.putLocal("QueryText", "dDocTitle <contains> `quokka`");
        binder.putLocal("QueryFilter", "dDocType <matches> `Contract`");
        // The first call joins QueryFilter into QueryText; the loop then checks that preparing the
        // same binder again leaves that joined text unchanged instead of appending the filter a
        // second time.
        companion.prepareQueryText(binder, new ExecutionContextAdaptor());
        String joined = binder.getLocal("QueryText");
        for (int i = 0; i < 2; i++)
        {
            companion.prepareQueryText(binder, new ExecutionContextAdaptor());
            assertEquals(joined, binder.getLocal("QueryText"));
        }
    }

    @Test
    void internetStyleAndFullTextSearch()
    {
        String internet = "DoMetaInternetSearch=1";
        // Each text has quokka; -draft drops SRCH02, and only SRCH01 contains the adjacent words
        // final report.
        assertEquals(List.of("SRCH01"), names(search("data <contains> `quokka -draft \"final report\"`", internet)));
        // payroll is only in SRCH04 and vendors only in SRCH05; sorting by dDocName fixes their
        // order.
        assertEquals(List.of("SRCH04", "SRCH05"), names(search("data <contains> `payroll OR vendors`", internet + " SortField=dDocName")));
        // Only SRCH01 and SRCH03 contain both quokka and budget.
        assertEquals(List.of("SRCH01", "SRCH03"), names(search("<ftx>quokka budget</ftx>", "SortField=dDocName")));
        assertEquals(List.of("SRCH03"), names(search("<qsch>quokka review</qsch>", "")));
        // budg* matches budget in SRCH01 and SRCH03, and -annual removes SRCH01.
        assertEquals(List.of("SRCH03"), names(search("<isch>quokka budg* -annual</isch>", "")));
    }

    @Test
    void drillDownFacetsAndSnippets()
    {
        // Both words appear in SRCH01, a Document, and SRCH03, an Image, hence two dDocType
        // options with a count of 1 each, Document first.
        DataBinder binder = search("data <contains> `budget` <and> data <contains> `quokka`", "");
        DataResultSet nav = (DataResultSet) binder.getResultSet("SearchResultNavigation");
        assertEquals(2, nav.getNumRows());
        DataResultSet types = (DataResultSet) binder.getResultSet("SearchResultNavigationdDocType");
        assertEquals(2, types.getNumRows());
        assertEquals("Document", types.getStringValueByName("drillDownOptionValue"));
        assertEquals("1", types.getStringValueByName("count"));
        DataResultSet rows = (DataResultSet) binder.getResultSet("SearchResults");
        rows.first();
        // Snippets mark matches with the class highlightField, unlike the class highlight used by
        // GET_HIGHLIGHT_INFO below.
        assertTrue(rows.getStringValueByName("srfDocSnippet").contains("<span class=highlightField>budget</span>"));
    }

    @Test
    void highlightsOneDocumentAndReturnsItsText()
    {
        DataBinder binder = run("GET_HIGHLIGHT_INFO QueryText=data <contains> `payroll` dDocName=SRCH04");
        assertEquals("0", binder.getLocal("StatusCode"), binder.getLocal("StatusMessage"));
        // m_result holds the marked-up text and ExtractedText the plain file text of SRCH04.
        assertTrue(binder.getLocal("m_result").contains("regarding <span class=highlight>payroll</span>"));
        assertTrue(binder.getLocal("ExtractedText").contains("Confidential quokka memo"));
        // Without dDocName the service is expected to fail with the highlight-info error key.
        binder = run("GET_HIGHLIGHT_INFO QueryText=data <contains> `payroll`");
        assertTrue(binder.getLocal("StatusMessage").contains("csSearchRetrieveHighlightInfoError"));
    }

    @Test
    void expandsAWildcardPhraseThroughAnalyze()
    {
        // ? stands for one character and rep* for a word start; as a phrase the words must be
        // adjacent, so SRCH01, whose quarterly and report are apart, does not match and only
        // SRCH05 does.
        assertEquals(List.of("SRCH05"), names(search("data <contains> `quar?erly rep*`", "")));
        assertEquals(List.of("SRCH03"), names(search("dDocTitle <contains> `quok?a rev*`", "")));
    }
}
