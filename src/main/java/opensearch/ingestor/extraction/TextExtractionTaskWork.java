/*
 * Supplies the launch command, stop command and result check for a text-export worker process.
 * init stores the executable path in a static field shared by all instances. startWork picks batch
 * or single-run arguments from the extractor's reported capabilities, stopCommand derives a stop
 * task from a running one, and isSuccessful judges the tool's output text.
 */
package opensearch.ingestor.extraction;

import intradoc.common.Report;
import intradoc.shared.SharedObjects;
import intradoc.taskmanager.TaskInfo;
import intradoc.taskmanager.TaskWork;
import intradoc.taskmanager.tasks.DocumentTextExtractor;

import java.util.Vector;

public class TextExtractionTaskWork implements TaskWork {

    /**
     * Static, so the first path passed to any instance's init is used by every later instance.
     */
    private static String m_exePath=null;

    public void init(String exePath) {
        
        // Only the first call sets the path; later calls with a different path are ignored.
        if(m_exePath==null) {
            m_exePath=exePath;
        }
    }
    
    public void finishWork(TaskInfo info) {
        //do nothing
    }

    public void cleanUp() {
        //do nothing        
    }

    public String[] startWork() {
        
        String[] cmdLine=null;
        //if textExportCapabilities does not contain 'batchMode', do not use batch mode
        if(! DocumentTextExtractor.checkTextExportCapability("batchMode") ) {
            // Without batch support the command is only the executable, with no arguments.
            cmdLine=new String[] {m_exePath};
        } else {
            // textExportCapabilities contains 'batchMode', use batch mode            
            if ( DocumentTextExtractor.checkTextExportCapability("bidi")
              && SharedObjects.getEnvValueAsBoolean("TextExtractorProcessSubobjects", true) ) {
                    // "-r" is added only when both the bidi capability and
                    // TextExtractorProcessSubobjects (default true) hold.
                    cmdLine=new String[]{m_exePath,"-r","startbatch"};
            } else {
                cmdLine=new String[]{m_exePath,"startbatch"};
            }
        }
        
        return cmdLine; 
    }

    public TaskInfo stopCommand(TaskInfo taskInfo) {
        
        // The stop task carries only "stopbatch" as options and copies m_eods, timeout,
        // environment and persistence flag from the running task so it runs under the same
        // settings.
        Vector vec=new Vector();
        vec.add("stopbatch");
        TaskInfo stopTaskInfo=new TaskInfo(taskInfo.m_name,vec,null);
        stopTaskInfo.m_cmdLineOptions=vec;
        stopTaskInfo.m_eods=taskInfo.m_eods;
        stopTaskInfo.m_timeout=taskInfo.m_timeout;
        stopTaskInfo.m_environment=taskInfo.m_environment;
        stopTaskInfo.m_needProcPersistance=taskInfo.m_needProcPersistance;
        
        return stopTaskInfo;
    }

    public boolean isSuccessful(String output) {
        
        boolean isSuccess=false;
 
        // Example: output "0 files" or "export success" counts as success; any other text is
        // traced and gives false.
        if(output.startsWith("0") || output.indexOf("success")!=-1) {
            isSuccess=true;
        } else {          
            Report.trace("opensearch", "Task failed with output: "+output, null);
        }
        return isSuccess;
    }


    /**
     * version details for the current build.
     * 
     * @return version info for class
     */
    public static Object idcVersionInfo(Object format) {
         return "releaseInfo=dev,releaseRevision=$Rev: 171562 $";
     }

}
