/* Stand-in for the host's API: DataBinderUtils, written from the component's callers. */
package intradoc.data;

import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;

public class DataBinderUtils
{
    public static boolean getBoolean(DataBinder binder, String key, boolean def)
    {
        return StringUtils.convertToBool(binder.getActiveAllowMissing(key), def);
    }

    public static boolean getLocalBoolean(DataBinder binder, String key, boolean def)
    {
        return StringUtils.convertToBool(binder.getLocal(key), def);
    }

    public static boolean isDateField(String field, DataBinder binder)
    {
        return "date".equalsIgnoreCase(binder.getFieldType(field));
    }

    public static boolean isIntField(String field, DataBinder binder)
    {
        return "int".equalsIgnoreCase(binder.getFieldType(field));
    }

    public static boolean isDecimalField(String field, DataBinder binder)
    {
        return "decimal".equalsIgnoreCase(binder.getFieldType(field));
    }

    /** True for every field not typed date, int or decimal (unknown names included). */
    public static boolean isTextField(String field, DataBinder binder)
    {
        return !isDateField(field, binder) && !isIntField(field, binder) && !isDecimalField(field, binder);
    }

    public static int getInteger(DataBinder binder, String key, int def)
    {
        return NumberUtils.parseInteger(binder.getActiveAllowMissing(key), def);
    }

    public static int getLocalInteger(DataBinder binder, String key, int def)
    {
        return NumberUtils.parseInteger(binder.getLocal(key), def);
    }
}
