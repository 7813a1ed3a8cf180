/* Stand-in for the host's API: MetaFieldUtils, written from the component's callers. */
package intradoc.shared;

public class MetaFieldUtils
{
    /** The stand-in has no option-list views: always "". */
    public static String determineViewName(String field)
    {
        return "";
    }
}
