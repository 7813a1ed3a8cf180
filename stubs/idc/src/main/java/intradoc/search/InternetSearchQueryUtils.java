/* Stand-in for the host's API: InternetSearchQueryUtils, written from the component's callers. */
package intradoc.search;

import intradoc.data.DataBinder;

public class InternetSearchQueryUtils
{
    /** Tagged sections are not recognised by the stand-in: always null (no more tags). */
    public static int[] findNextTaggedQuery(char[] query, int start, int tagType, boolean flag)
    {
        return null;
    }

    /** Records the site a query asked for in binder local "SearchProvider". */
    public static void setSearchProvider(String site, DataBinder binder)
    {
        binder.putLocal("SearchProvider", site);
    }
}
