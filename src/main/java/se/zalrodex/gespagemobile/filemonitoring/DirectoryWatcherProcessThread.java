package se.zalrodex.gespagemobile.filemonitoring;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.zalrodex.gespagemobile.filemonitoring.plugin.FolderInput;
import se.zalrodex.gespagemobile.filemonitoring.plugin.InputInterface;
import se.zalrodex.gespagemobile.rmservice.RemoteService;
import se.zalrodex.helper.Tools;
import se.zalrodex.helper.documents.DocumentProperties;
import se.zalrodex.helper.error.MobiPrintBadDocumentException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.FileJob;
import se.zalrodex.memory.gespagemobile.ParameterFile;
import se.zalrodex.memory.gespagemobile.RetCode;
import se.zalrodex.memory.mail.EmailDocList;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

/**
 * Handles one new entry under the watched directory (a file, or a subfolder when only subfolders
 * are watched), sends it to Gespage as a job and then deletes it.
 */
public class DirectoryWatcherProcessThread extends Thread {

    private File testFile;
    private ParameterFile pf;
    private final Log log = new Log(this.getClass().getName());
    private String newPath = "";
    private String tmpPath = "";
    private InputInterface input;
    private DocumentProperties dp = new DocumentProperties(RemoteCommon.staticSP.isDebug());
    private RemoteService rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
    private WatchService watchService;
    private FileJob jobs = new FileJob();
    /**
     * Always ignored. Only the path is lower-cased before matching, so entries here and from the
     * parameter file must be lower case to match.
     */
    private String[] IGNOR_FILE_EXT = {".lck"};
    private Tools tool = new Tools();

    public DirectoryWatcherProcessThread(ParameterFile pf, String _newPath, String _tmpPath, InputInterface _input) {
        super("Directory sub watch Thread Start " + pf.getName() + "/" + _newPath);
        this.pf = pf;
        log.setLogToConcole(RemoteCommon.staticSP.isDebug());
        newPath = _newPath;
        tmpPath = _tmpPath;
        input = _input;
    }

    public void getData() {
        testFile = new File(pf.getDirectoryToWatch() + newPath);
        //Type of input data, ie file vs folder input
        if (pf.isWatchSubfoldersOnly() && testFile.isDirectory()) {//Folder in folder!
            doHandleFolder();
        } else if (!pf.isWatchSubfoldersOnly()) {//file
            try {
                doHandleFile();
            } catch (MobiPrintBadDocumentException ex) {
                log.setLogData("DirectoryWatcherProcessThread -" + pf.getName(), ex);
            }
        } else if (pf.isWatchSubfoldersOnly()) {
            log.setLogDebugData("[" + pf.getName() + "] We found file, but it should been a directory");
        } else {
            log.setLogDebugData("[" + pf.getName() + "] We found directory but it should have been a file");
        }
    }

    private void doHandleFolder() {
        try {
            log.setLogDebugData("[" + pf.getName() + "] Start monitoring subfolder for new files: " + newPath);
            // Waits until no new entry has arrived for getTimeoutWatching seconds. Each returned
            // key restarts the wait, so a folder still being filled is only read once it has been
            // quiet for a full timeout.
            Path path = Paths.get(pf.getDirectoryToWatch() + newPath);
            watchService = FileSystems.getDefault().newWatchService();
            path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
            //We wait until timeout or a new file is found before we parse the folder
            boolean valid;
            do {
                WatchKey watchKey = watchService.poll(pf.getTimeoutWatching(), TimeUnit.SECONDS);
                if (watchKey == null) {
                    log.setLogDebugData("[" + pf.getName() + "] Timeout, stop monitoring folder " + path.toString() + " for new files");
                    break;
                }

                for (WatchEvent<?> event : watchKey.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // OVERFLOW carries no file name and only means events were lost; the folder is
                    // listed in full afterwards anyway.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        log.setLogDebugData("[" + pf.getName() + "] New file found in folder: " + pf.getDirectoryToWatch() + newPath + " [" + event.context() + "]");
                    }
                }
                // A key must be reset to deliver further events; false means the folder is no
                // longer watchable, which also ends the wait.
                valid = watchKey.reset();
            } while (valid);
            watchService.close();
            //let's handle the files
            String folder = input.testPath(pf.getDirectoryToWatch() + newPath);
            List<String> dir = input.getDirectoryList(folder, false);
            if (!dir.isEmpty()) {//We have a new job
                List<EmailDocList> files = new ArrayList<>();
                log.setLogDebugData("[" + pf.getName() + "] The following files have been found in folder " + folder);
                for (String f : dir) {//Loop Files, if any
                    log.setLogDebugData("[" + pf.getName() + "] File " + folder + f);
                    // A file still locked after the retry limit throws and aborts the whole
                    // folder: no job is sent for any of its files.
                    checkFileStatus(folder + f);
                    EmailDocList store = new EmailDocList();
                    store.setDocumentName(f);
                    store.setFileName(folder + f);
                    files.add(store);
                    if (!pf.isRunningOnAppServer()) {//Not on the app server, upload the file
                        input.uploadFile(f, store.getFileName());

                    }
                }
                //Add files to job
                jobs.setJobs(files);
                jobs.setFolder(folder);
                addFilesToGespage();
            }

        } catch (IOException | InterruptedException ex) {
            log.setLogData("[" + pf.getName() + "] Unable to handle files in folder " + pf.getDirectoryToWatch() + newPath, ex);
        } catch (MobiPrintBadDocumentException ex) {
            log.setLogData("[" + pf.getName() + "] Error handling file", ex);
        }

        //Folder handled we can now delete the folder
        input.doDeleteFolder(pf.getDirectoryToWatch() + newPath);

    }

    /**
     * Polls once a second until the file is free. 900 tries × 1 s = 900 s, about 15 minutes,
     * before giving up. An interrupt only cuts one sleep short; the wait goes on.
     */
    private void checkFileStatus(String fileToTest) throws MobiPrintBadDocumentException {
        int icount = 0;
        //Check if we have access to the file, otherwise wait and try again...(try 900 times)
        while (true) {
            icount++;//increase counter
            if (input.isFileInUse(fileToTest)) {//test access
                if (icount >= 900) { //We don't wait more than 15 min
                    throw new MobiPrintBadDocumentException("[" + pf.getName() + "] File is locked even after 15 minutes " + fileToTest + "\nAboring file handling");
                } else {
                    try {
                        Thread.sleep(1000L);//Sleep 1s on each try
                    } catch (InterruptedException ex) {
                        //We don't care about this
                    }
                }
            } else {//we'r good to go
                break;//end while
            }
        }//end of while

    }

    private void doHandleFile() throws MobiPrintBadDocumentException {

        //Init document properties
        dp.setFilePropertiesOnly(newPath);
        List<EmailDocList> files = new ArrayList<>();
        EmailDocList store = new EmailDocList();
        String sFileName = tmpPath;

        //If folder type, we need to prepend watching dir
        if (input instanceof FolderInput) {
            sFileName = pf.getDirectoryToWatch() + tmpPath;
        }

        //FIRST LETS TEST IF THE FILE is not locked
        checkFileStatus(sFileName);

        //GESPAGE RUNS ON THE APPSERVER
        if (pf.isRunningOnAppServer()) {
            //If we are running the service on an appserver we have to move the file to the gespage remote scan directory
            if (!input.doMoveFile(sFileName, RemoteCommon.staticSP.getRemoteScanDirectory() + newPath)) {
                // The source file is removed before throwing, so a file that cannot be moved is
                // not retried.
                input.doDeleteFile(sFileName);
                throw new MobiPrintBadDocumentException("[" + pf.getName() + "] Unable to copy file " + sFileName + " to " + RemoteCommon.staticSP.getTempFolder() + newPath + "\nAboring file handling");
            }
            //Reset filepath to Gespage remote scan directory
            store.setFileName(RemoteCommon.staticSP.getRemoteScanDirectory() + newPath);
        } else {
            //We are running the scan on a third party appserver
            //The file is uploaded below
            store.setFileName(sFileName);
        }
        //Add job
        store.setDocumentName(newPath);
        if (!pf.isRunningOnAppServer()) {//Not on the app server, upload the file
            input.uploadFile(newPath, store.getFileName());
        }
        files.add(store);
        jobs.setJobs(files);
        jobs.setFolder(dp.getFullPath());

        addFilesToGespage();

        //Delete the handled file
        input.doDeleteFile(sFileName);

    }

    /**
     * Fills in the job's flow, server and user or machine, then posts it. Errors from the post are
     * only logged, so callers carry on and delete the input.
     */
    private void addFilesToGespage() {
        jobs.setFlowOid(pf.getFlowOid());
        jobs.setServerId(RemoteCommon.staticSiteName);

        if (pf.getFetchUserNameFrom().equals("fromfile")) {
            //read file properties
            //If we are holding the printer settings within the file we now know the scanner and user already
            if (pf.getFetchUserNameFrom().equals("fromfile")) {

                //We need now to match flow object IE we are watching the common directory then matching flow Id is fetching user name from file
                if (pf.getFlowOid() == -1L) {
                    String sUser = dp.getPatternContextFromFileName(newPath, pf.getFilenamePattern(), 3, 1);
                    String sAdvScan = dp.getPatternContextFromFileName(newPath, pf.getFilenamePattern(), 3, 2);

                    if (sUser != null && sAdvScan != null) {
                        jobs.setUserId(sUser);
                        // A value that is not numeric throws NumberFormatException out of this
                        // method. That skips the post and the deletion in the caller.
                        jobs.setAdvscanOid(new Long(sAdvScan));
                    } else {
                        log.setLogStandardErrorData("[" + pf.getName() + "] Unable to retrieve info from file " + newPath);
                    }
                } else {
                    jobs.setUserId(dp.getPatternContextFromFileName("%username%", pf.getFilenamePattern(), newPath));
                }
            } else {
                //We got a machinename from file within device box
                jobs.setMachineName(pf.getPrintServerName() + "/" + dp.getPatternContextFromFileName("%machinename%", pf.getFilenamePattern(), newPath));
            }
        } else {
            // The last element of the watched path becomes the machine name, e.g. "/scan/box1"
            // gives "<printServer>/box1".
            File f = new File(pf.getDirectoryToWatch());//Extract the folder name we are watching as a machinename
            jobs.setMachineName(pf.getPrintServerName() + "/" + f.getName());
            log.setLogDebugData("[" + pf.getName() + "] Send machine name from folder: " + (pf.getPrintServerName() + "/" + f.getName()));
        }

        log.setLogStandardData("[" + pf.getName() + "] Send job to gespage " + newPath + "user " + jobs.getUserId() + " machine " + jobs.getMachineName());
        try {
            RetCode ret = rm.doPostAddDirWatchJob(RetCode.class, jobs);
            // Only 200 counts as success.
            if (ret.getRet_code() != 200) {
                log.setLogStandardErrorData("[" + pf.getName() + "] Error uploading file to Gespage: " + ret.getRet_code());
            } else {
                log.setLogStandardData("[" + pf.getName() + "] Job " + newPath + " was successfully handled");
            }
        } catch (Exception e) {
            log.setLogData("[" + pf.getName() + "] Gespage return an unexpected error", e);
        }
    }

    @Override
    public void run() {
        log.setLogDebugData("[" + pf.getName() + "] Thread Start new file " + newPath);
        boolean badFile = false;
        if (pf.getIgnorFileExt() != null) {
            if (pf.getIgnorFileExt().length > 0) {
                // Each thread merges into its own copy, so configured extensions do not pile up
                // across threads.
                IGNOR_FILE_EXT = tool.joinArray(IGNOR_FILE_EXT, pf.getIgnorFileExt());
            }
        }
        //We dont't want to handle bad files
        for (String t : IGNOR_FILE_EXT) {
            // No break: any matching extension marks the file as ignored.
            if (newPath.toLowerCase().endsWith(t)) {
                badFile = true;
            }
        }//end of bad file filter

        if (!badFile) {
            getData();
        } else {
            log.setLogDebugData("[" + pf.getName() + "] Ignor file " + newPath);
        }

        log.setLogDebugData("[" + pf.getName() + "] Thread End new file " + newPath);
    }
}
