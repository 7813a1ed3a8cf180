/* Stand-in for the host's API: DocumentTextExtractor, written from the component's callers. */
package intradoc.taskmanager.tasks;

import intradoc.taskmanager.TaskInfo;
import java.util.Map;
import java.util.Vector;

public class DocumentTextExtractor
{
    protected String[] m_environment;

    /** The stand-in's text export has no batch mode or other capabilities. */
    public static boolean checkTextExportCapability(String capability)
    {
        return false;
    }

    public void init(String fallbackFormat, String outputCharset, String exePath, String[] environment)
    {
        m_environment = environment;
    }

    /** A task whose options are: input, output, format. */
    public TaskInfo doTextExport(String in, String out, String manifestDir, String format, Map extra)
    {
        Vector<String> options = new Vector<>();
        options.add(in);
        options.add(out);
        options.add(format == null ? "" : format);
        TaskInfo task = new TaskInfo("textexport", options, extra);
        task.m_environment = m_environment;
        return task;
    }
}
