/*
 * Turns stored content items into plain-text files for search indexing. doExtraction lazily runs
 * init once, which reads the size limit, loads the file store, builds a DocumentTextExtractor
 * around the located text-export executable and creates the export directory. It then filters by
 * size and format, resolves the web-viewable or primary file, and either copies it or queues a
 * text-export task and waits for it. The result lands at getExtractedFileLocation, where
 * getExtractedContentAsString reads it and cleanupExtractedFile deletes it, so callers extract,
 * read, then clean up per dDocName.
 */
package opensearch.ingestor.extraction;

import intradoc.common.EnvUtils;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.FileUtils;
import intradoc.common.IntervalData;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.DataSerializeUtils;
import intradoc.data.ResultSetUtils;
import intradoc.filestore.BasicIdcFileDescriptor;
import intradoc.filestore.FileStoreProvider;
import intradoc.filestore.FileStoreProviderLoader;
import intradoc.filestore.IdcFileDescriptor;
import intradoc.server.LegacyDirectoryLocator;
import intradoc.shared.SharedObjects;
import intradoc.taskmanager.TaskInfo;
import intradoc.taskmanager.TaskMonitor;
import intradoc.taskmanager.tasks.DocumentTextExtractor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TextExtractorUtils {

    private static final String TRACE_SECTION = "opensearch";
    private static final String EXPORT_DIRECTORY = "ostextexport/";

    /**
     * Default 10 MB (10*1024*1024 = 10485760 bytes); init replaces it with MaxIndexableFileSize
     * when that setting parses.
     */
    private static long s_maxIndexableFileSize = 10*1024*1024; // 10 MB
    /**
     * Reassigned on every getExtractionDir call rather than only once.
     */
    private static String s_tempExtractionDir = null;
    private static DocumentTextExtractor s_extractor = null;
    private static String s_tifExportExePath = null;
    private static FileStoreProvider s_fileStore = null;
    private static String s_manifestDir = null;
    /**
     * Comma-separated entries matched by formatMatched against fragments of a format; entries such
     * as doc* are patterns passed to StringUtils.matchEx.
     */
    private static String s_convertibleFormatsStr = "msword,ms-word,openxmlformats-officedocument,ms-excel,ms-powerpoint,powerpoint,doc*,dot*,ppt*,pot*,pps*,xlt*,xlsm,pdf,rtf,eml,msg,msf,csv,opendocument";
    private static String s_indexableFormatsStr = "txt,text,html,htm,xml,hcsp";
    /**
     * Set only at the end of init, so a failure part-way leaves it false and the next doExtraction
     * retries the whole setup.
     */
    private static volatile boolean isInitComplete = false;

    /**
     * Return codes of doExtraction.
     */
    public static int EXTRACTED = 0;
    public static int SKIPPED = 1;

    /**
     * Synchronized together with the flag check so concurrent first calls run the setup only once.
     */
    private static synchronized void init() throws ServiceException, DataException {

        if (isInitComplete) {
            return;
        }

        // --------------------------------------
        // find max indexable file size from config
        // ---------------------------------------
        String maxIndexableFileSizeStr = SharedObjects.getEnvironmentValue("MaxIndexableFileSize");
        // The second argument is the fallback, so a missing or non-numeric setting keeps the 10 MB
        // default.
        s_maxIndexableFileSize = NumberUtils.parseLong(maxIndexableFileSizeStr, s_maxIndexableFileSize);

        // -----------------------------
        // Init file store provider
        // -----------------------------
        s_fileStore = FileStoreProviderLoader.initFileStore(new ExecutionContextAdaptor());

        // --------------------------------------
        // Create a DocumentTextExtractor
        // ---------------------------------------
        String encoding = DataSerializeUtils.getSystemEncoding();
        // Both tables are looked up by the system encoding; when no row matches, the encoding name
        // itself is used.
        String tifFallbackFormat = getTifTextExportFormat(encoding, "TextIndexerFilter_FallbackFormats");
        String tifJavaOutputCharacterSet = getTifTextExportFormat(encoding, "TextIndexerFilter_OutputCharacterSet");

        // getting TextExport executable path for later use
        Map pathArgs = new HashMap();
        pathArgs = LegacyDirectoryLocator.getOitMap(pathArgs, "lib/contentaccess/textexport", "type_executable");
        String exportExePath = (String) pathArgs.get("path");
        // A null path means the executable was not found; the error message lists attemptedPaths.
        if (exportExePath == null) {
            List attemptedPaths = (List) pathArgs.get("attemptedPaths");
            String msg = LocaleUtils.encodeMessage("csTextExportExecutableMissing", null, StringUtils.createStringSimple(attemptedPaths));
            throw new ServiceException(msg);
        }

        s_tifExportExePath = exportExePath;
        String exeDir = FileUtils.getDirectory(s_tifExportExePath);

        String osFamily = EnvUtils.getOSFamily();
        String[] tifEnvironmentValues = null;
        // Off Windows the child process gets PATH set to the executable's directory plus the
        // environment_settings entry; on Windows a null array is passed.
        if (!osFamily.equals("windows")) {
            String envPath = "PATH=" + exeDir;
            String envLibPath = (String) pathArgs.get("environment_settings");
            tifEnvironmentValues = new String[2];
            tifEnvironmentValues[0] = envPath;
            tifEnvironmentValues[1] = envLibPath;
        }

        s_extractor = new DocumentTextExtractor();
        s_extractor.init(tifFallbackFormat, tifJavaOutputCharacterSet, s_tifExportExePath, tifEnvironmentValues);

        // ---------------------------
        // create tifextract manifest temp dir
        // ---------------------------------------
        s_manifestDir = LegacyDirectoryLocator.getVaultTempDirectory() + EXPORT_DIRECTORY;
        // Same directory that getExtractionDir returns, so manifests and extracted text share
        // ostextexport/.
        FileUtils.checkOrCreateDirectory(s_manifestDir, 2);

        isInitComplete = true; // all fields are set
    }


    public static int doExtraction(Map<String, String> contentDataMap) throws DataException, ServiceException, IOException {

        // Unlocked check avoids taking the lock on every call; init repeats the check under the
        // lock.
        if (!isInitComplete) { // do if-check for optimization.
            init();
        }

        String fileSizeStr = contentDataMap.get("WebFileSize");
        // A missing or unparsable WebFileSize becomes 0, so it never triggers the size skip.
        long fileSize = NumberUtils.parseLong(fileSizeStr, 0);
        String webFormat = contentDataMap.get("dFormat");
        String dID = contentDataMap.get("dID");
        String dDocName = contentDataMap.get("dDocName");

        // --------------------------------------------------
        // If it's above the limit, skip fetching all together
        // --------------------------------------------------
        if (fileSize > s_maxIndexableFileSize) {
            Report.trace(TRACE_SECTION, "Document dID=" + dID + " has a size larger than the indexer's limit. Skip conversion.", null);
            return SKIPPED;
        }

        // -------------------------
        // Is it convertible/indexable?
        // -------------------------
        if (webFormat == null || webFormat.trim().length() == 0) {
            // An empty format becomes application/unknown, which splits into "application" and
            // "unknown"; neither matches a list, so the item is skipped below.
            webFormat = "application/unknown";
        }

        boolean isConvertible = isConvertible(webFormat);
        boolean isIndexable = isIndexable(webFormat);

        if (!(isConvertible || isIndexable)) {
            if (SystemUtils.m_verbose) {
                Report.trace(TRACE_SECTION, "Document dID=" + dID + " is neither convertible nor indexable.", null);
            }
            return SKIPPED;
        }

        // -----------------------------------------
        // See if fetching the file is necessary
        // -----------------------------------------
        DataBinder binder = new DataBinder();
        // Every map entry is copied into the binder so the file store can build a descriptor from
        // the item's metadata; null values become empty strings.
        Iterator<String> iter = contentDataMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = contentDataMap.get(key);
            if (value == null)
                value = ""; // prevent null pointer exception
            binder.putLocal(key, value);
        }

        // first attempt to get webViewablefile
        binder.putLocal("RenditionId", "webViewableFile");
        binder.putLocal("dIsWebFormat", "1");
        binder.putLocal("dIsPrimary", "0");

        HashMap map = new HashMap();
        map.put("doCreateContainers", "1");
        map.put("isNotFileStoreCreate", "1");
        map.put("isNew", "1");

        ExecutionContextAdaptor context = new ExecutionContextAdaptor();
        IdcFileDescriptor descriptor = s_fileStore.createDescriptor(binder, null, context);

        String inputFilePath = null;
        try {
            // A DataException is turned into SKIPPED only when the descriptor reports
            // fileIsInaccessible; any other failure is rethrown.
            inputFilePath = s_fileStore.getFilesystemPathWithArgs(descriptor, map, context);
        } catch (DataException de) {
            if (descriptor instanceof BasicIdcFileDescriptor) {
                if (StringUtils.convertToBool(((BasicIdcFileDescriptor) descriptor).getCacheProperty("fileIsInaccessible"), false)) {
                    String inaccessibleMsg = ((BasicIdcFileDescriptor) descriptor).getCacheProperty("fileIsInaccessibleMsg");
                    Report.trace(TRACE_SECTION, String.format("File could not be downloaded to filesystem and will be indexed metadata-only: %s", inaccessibleMsg), null);
                    return SKIPPED;
                }

            }
            throw de;
        }

        Path path = Paths.get(inputFilePath);
        boolean pathExists = Files.exists(path, LinkOption.NOFOLLOW_LINKS);
        // Retries with the primary file using the same context and argument map; if that path is
        // also absent, an error is logged and SKIPPED returned.
        if (pathExists == false) {

            // fallback to primaryfile
            binder.putLocal("dIsPrimary", "1");
            binder.putLocal("dIsWebFormat", "0");
            binder.putLocal("RenditionId", "primaryFile");
            descriptor = s_fileStore.createDescriptor(binder, null, context);
            inputFilePath = s_fileStore.getFilesystemPathWithArgs(descriptor, map, context);

            path = Paths.get(inputFilePath);
            pathExists = Files.exists(path, LinkOption.NOFOLLOW_LINKS);
            if (pathExists == false) {
                ServiceException se = new ServiceException("Error getting primaryFile/webViewableFile for dID=" + dID);
                Report.error(TRACE_SECTION, "primaryFile/webViewableFile missing!", se);
                return SKIPPED; // because we failed
            }
        }

        // ---------------------------
        // Convertible vs Indexable
        // ---------------------------
        String outputFilePath = getExtractedFileLocation(dDocName);
        // Formats on both lists go to text export. Example: "text/html" splits into text and html,
        // is indexable but not convertible, so it is copied; "application/pdf" matches pdf and is
        // exported.
        if (!isConvertible && isIndexable(webFormat)) {
            // just copy it to ostextexport
            FileUtils.copyFile(inputFilePath, outputFilePath);
            if (SystemUtils.m_verbose) {
                Report.trace(TRACE_SECTION, "File at " + inputFilePath + " is directly copied to " + outputFilePath, null);
            }
        } else {

            IntervalData timer = new IntervalData("OIT Text Extraction BEGIN.");
            TaskInfo taskInfo;
            try {
                // The attached worker supplies the command line used for the queued task; the loop
                // below ends when m_isFinished becomes true, the server stops or the thread is
                // interrupted.
                taskInfo = s_extractor.doTextExport(inputFilePath, outputFilePath, s_manifestDir, webFormat, null);
                TextExtractionTaskWork worker = new TextExtractionTaskWork();
                worker.init(s_tifExportExePath);
                taskInfo.m_worker = worker;
                TaskMonitor.addToQueue(taskInfo);

                if (SystemUtils.m_verbose) {
                    Report.trace(TRACE_SECTION, "File at " + inputFilePath + " is being sent to text export", null);
                }

                // wait for the taskinfo to finish. loop in interval of about
                // 5sec.
                int guardTimeout = SharedObjects.getEnvironmentInt("IndexerTextExtractionGuardTimeout", 60);
                // Start time is reset here, so the guard counts from queuing.
                taskInfo.m_startTime = System.currentTimeMillis();
                synchronized (taskInfo) {
                    int waitCount = 0;
                    while (taskInfo.m_isFinished == false && SystemUtils.m_isServerStopped == false) {
                        try {
                            // wait releases the monitor and wakes on notify or after 5 seconds; an
                            // interrupt ends the wait and is kept on the thread.
                            taskInfo.wait(5000);
                            waitCount++;
                            if (SystemUtils.m_verbose)
                                Report.trace(TRACE_SECTION, "5 seconds passed. Wait count<" + waitCount + "> for taskinfo" + taskInfo, null);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw e;
                        }

                        long currentTime = System.currentTimeMillis();
                        // Integer seconds: with guard 60, 60999 ms elapsed gives 60 and keeps
                        // waiting, 61000 ms gives 61 and gives up; since checks run about every 5
                        // seconds, the real give-up can be a few seconds later.
                        if ((currentTime - taskInfo.m_startTime) / 1000 > guardTimeout) {
                            if (SystemUtils.m_verbose)
                                Report.trace(TRACE_SECTION, guardTimeout + " seconds has passed. Giving up waiting for " + taskInfo, null);
                            // Marking the task finished before throwing lets other waiters on it
                            // stop.
                            taskInfo.m_isFinished = true;
                            throw new ServiceException("Text extraction was not finished in " + guardTimeout + " seconds. Extraction Failed.");
                        }
                    }
                }
                timer.traceAndRestart(TRACE_SECTION, "OIT Text Extraction FINISHED.");
            } catch (Throwable e) { //catch all.
                // a failed or timed-out extraction is reported, and the item is indexed metadata-only
                Report.error(TRACE_SECTION, "Text extraction failed for dID=" + dID, e);
                return SKIPPED;
            }
        }

        // Reached when the file was copied or the export ended without an exception.
        return EXTRACTED;
    }

    /**
     * Reads the extracted text as UTF-8. Uses s_maxIndexableFileSize, which keeps its 10 MB
     * default until init has run. Oversize files give an empty string rather than an error; a
     * missing file throws IOException.
     */
    public static String getExtractedContentAsString(String dDocName) throws ServiceException, IOException {
        String filePath = getExtractedFileLocation(dDocName);
        Path path = Paths.get(filePath);
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {

            // do a check for file size
            long size = Files.size(path);
            if (size > s_maxIndexableFileSize) {
                Report.trace(TRACE_SECTION, "Extracted file size is more than that of MaxIndexableFileSize. Size -> " + size + ". Skip reading extracted file", null);
                return "";
            }

            byte[] encoded = Files.readAllBytes(path);
            return new String(encoded, "UTF-8");
        } else {
            throw new IOException("Extracted file unavailable for dDocName=" + dDocName);
        }
    }

    public static String getExtractedFileLocation(String dDocName) throws ServiceException {
        // Example: dDocName "ABC" gives the vault temp directory followed by ostextexport/ABC.txt.
        return getExtractionDir() + dDocName + ".txt";
    }

    /**
     * Failures are only logged; the caller is never told the file remains.
     */
    public static void cleanupExtractedFile(String dDocName) {

        try {
            FileUtils.deleteFile(getExtractedFileLocation(dDocName));
            if (SystemUtils.m_verbose) {
                Report.trace(TRACE_SECTION, "Temporary file removed for dDocName:" + dDocName, null);
            }
        } catch (Exception e) {
            Report.error(TRACE_SECTION, "Cleanup failed for dDocName = " + dDocName, e);
        }
    }

    /**
     * Returns the description from the row whose fileencoding equals the encoding, or the encoding
     * unchanged when no row matches; a missing table throws DataException.
     */
    private static String getTifTextExportFormat(String encoding, String rsetName) throws DataException {
        DataResultSet drset = SharedObjects.getTable(rsetName);
        if (drset == null) {
            String msg = LocaleUtils.encodeMessage("csIndexerUnableToFindIndexerResourceTable", null, rsetName);
            throw new DataException(msg);
        }

        // Both columns must exist in the table or the lookup fails.
        int encodingIndex = ResultSetUtils.getIndexMustExist(drset, "fileencoding");
        int descIndex = ResultSetUtils.getIndexMustExist(drset, "description");

        String format = null;
        Vector row = drset.findRow(encodingIndex, encoding);
        if (row == null) {
            format = encoding;
        } else {
            // getStringValue reads the row that findRow located.
            format = drset.getStringValue(descIndex);
        }
        return format;
    }

    private static boolean isIndexable(String format) {
        return formatMatched(format, s_indexableFormatsStr);
    }

    private static boolean isConvertible(String format) {
        return formatMatched(format, s_convertibleFormatsStr);
    }

    /**
     * Splits the format into fragments on each separator (MIMEFormatSeparators, default "/.") and
     * returns true on the first fragment that matches any list entry. Example:
     * "application/vnd.ms-excel" yields application, vnd and ms-excel, and ms-excel matches the
     * convertible list.
     */
    private static boolean formatMatched(String format, String formatMap) {

        if (format == null || format.length() == 0) {
            return false;
        }

        if (formatMap == null || formatMap.length() == 0) {
            return false;
        }

        String separators = SharedObjects.getEnvironmentValue("MIMEFormatSeparators");
        if (separators == null) {
            separators = "/.";
        }

        // Parse format string into checking list.
        ArrayList list = splitFormat(format, separators);

        // match format against indexable-formats list
        Vector indexableList = StringUtils.parseArray(formatMap, ',', ',');
        int size = indexableList.size();
        boolean isAllowed = false;
        // The outer loop stops at the first entry that matched any fragment, so order affects only
        // speed, not the result.
        for (int i = 0; i < size; ++i) {
            String indexableFormat = (String) indexableList.elementAt(i);
            int len = list.size();
            for (int j = 0; j < len; j++) {
                String frag = (String) list.get(j);
                if (StringUtils.matchEx(frag, indexableFormat, false, true)) {
                    isAllowed = true;
                    break;
                }
            }

            if (isAllowed) {
                break;
            }
        }
        return isAllowed;
    }

    /**
     * Each pass splits every piece from the previous pass on the next separator character, so the
     * result holds the pieces left after all separators. Example: with "/." the input "a/b.c"
     * becomes a, b.c and then a, b, c.
     */
    private static ArrayList splitFormat(String format, String separators) {
        if (separators == null || separators.length() == 0) {
            return null;
        }
        ArrayList splitted = new ArrayList();
        splitted.add(format);

        for (int i = 0; i < separators.length(); i++) {
            char separator = separators.charAt(i);
            ArrayList tempList = new ArrayList();
            Iterator iter = splitted.iterator();
            while (iter.hasNext()) {
                format = (String) iter.next();
                StringUtils.appendListFromSequence(tempList, format, 0, format.length(), separator, '^', ' ');
            }
            splitted = tempList;
        }

        return splitted;
    }

    /**
     * Sets and returns extraction directory
     * 
     * @return String - directory where extracted files will be stored
     */
    private static String getExtractionDir() throws ServiceException {
        // Recomputed and checked on every call, including each getExtractedFileLocation call, so a
        // deleted directory is created again.
        s_tempExtractionDir = LegacyDirectoryLocator.getVaultTempDirectory() + EXPORT_DIRECTORY;
        FileUtils.checkOrCreateDirectory(s_tempExtractionDir, 2);
        return s_tempExtractionDir;
    }


    /**
     * version details for the current build.
     * 
     * @return version info for class
     */
    public static Object idcVersionInfo(Object format) {
         return "releaseInfo=dev,releaseRevision=$Rev: 174415 $";
     }

}
