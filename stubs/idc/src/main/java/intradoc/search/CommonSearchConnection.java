/* Stand-in for the host's API: CommonSearchConnection, written from the component's callers. */
package intradoc.search;

import intradoc.common.LocaleUtils;
import intradoc.shared.CommonSearchConfig;

public class CommonSearchConnection
{
    public CommonSearchConfig m_queryConfig;

    public static String createErrorMsg(Exception e, String msgKey)
    {
        return LocaleUtils.encodeMessage(msgKey, e == null ? null : e.getMessage());
    }
}
