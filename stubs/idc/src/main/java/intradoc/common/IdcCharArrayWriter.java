/* Stand-in for the host's API: IdcCharArrayWriter, written from the component's callers. */
package intradoc.common;

import java.io.CharArrayWriter;

public class IdcCharArrayWriter extends CharArrayWriter
{
    public String toStringRelease()
    {
        String s = toString();
        reset();
        return s;
    }
}
