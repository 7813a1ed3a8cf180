/* Stand-in for the host's API: DataFormatUtils, written from the component's callers. */
package intradoc.data;

import intradoc.json.JsonUtils;
import java.util.Map;

public class DataFormatUtils
{
    /** Appends the properties as one flat JSON object of string values. */
    public static void appendProperties(DataFormatter fmt, String prefix, Map props, int flags)
    {
        StringBuilder sb = fmt.m_output;
        sb.append('{');
        boolean first = true;
        for (Object o : props.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            sb.append(first ? "" : ",").append('"').append(JsonUtils.escapeCharsForJson(prefix + e.getKey()))
                .append("\":\"").append(JsonUtils.escapeCharsForJson(String.valueOf(e.getValue()))).append('"');
            first = false;
        }
        sb.append('}');
    }
}
