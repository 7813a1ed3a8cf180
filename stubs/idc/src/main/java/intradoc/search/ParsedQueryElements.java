/* Stand-in for the host's API: ParsedQueryElements, written from the component's callers. */
package intradoc.search;

import java.util.ArrayList;
import java.util.List;

public class ParsedQueryElements
{
    /** QueryElement, Integer conjunction codes and the Strings "(" / ")". */
    public List m_rawParsedElements = new ArrayList();
    public boolean m_isCompacted;
    public boolean m_isFinishedParsing;
    public boolean m_isError;
}
