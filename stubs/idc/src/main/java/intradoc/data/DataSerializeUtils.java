/* Stand-in for the host's API: DataSerializeUtils, written from the component's callers. */
package intradoc.data;

public class DataSerializeUtils
{
    public static String getSystemEncoding()
    {
        return "UTF8";
    }
}
