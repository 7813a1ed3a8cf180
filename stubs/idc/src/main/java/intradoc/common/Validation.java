/* Stand-in for the host's API: Validation, written from the component's callers. */
package intradoc.common;

public class Validation
{
    public static boolean isSpace(char c)
    {
        return Character.isWhitespace(c);
    }
}
