/* Stand-in for the host's API: TaskWork, written from the component's callers. */
package intradoc.taskmanager;

public interface TaskWork
{
    String[] startWork();

    TaskInfo stopCommand(TaskInfo running);

    boolean isSuccessful(String output);

    void finishWork(TaskInfo info);

    void cleanUp();
}
