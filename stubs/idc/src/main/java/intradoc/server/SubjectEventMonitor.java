/* Stand-in for the host's API: SubjectEventMonitor, written from the component's callers. */
package intradoc.server;

public interface SubjectEventMonitor
{
    boolean checkForChange(String subject, long lastTime);

    void handleChange(String subject, boolean isExternal, long counter, long curTime);
}
