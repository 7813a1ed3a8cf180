/* Stand-in for the host's API: ResultSetFilter, written from the component's callers. */
package intradoc.data;

import java.util.Vector;

public interface ResultSetFilter
{
    /** 1 keeps the row, 0 skips it, -1 stops before it. */
    int checkRow(String value, int numCopied, Vector row);
}
