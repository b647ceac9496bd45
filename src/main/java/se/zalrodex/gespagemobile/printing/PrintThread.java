/*
 * Runs one print job on its own thread: downloads the job file from the remote service into a
 * per-job temporary folder, spools it through Printing according to file extension and work mode,
 * reports the resulting stage back, and deletes the temporary files. The constructor prepares the
 * folder and records the start time that MainPrintThread uses for its timeouts. run then
 * downloads, reports stage 3, prints, reports the final stage (6, 9 or 11) and calls cleanUp, in
 * that order. Both the download and the status updates try up to six times with 60-second pauses,
 * replacing the RemoteService between attempts, and isInsideFolder keeps paths built from job data
 * inside their folder.
 */
package se.zalrodex.gespagemobile.printing;

import java.io.File;
import java.io.IOException;

import se.zalrodex.documents.print.Printing;
import se.zalrodex.gespagemobile.rmservice.RemoteService;
import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.Tools;
import se.zalrodex.helper.documents.DocumentProperties;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.RetCode;
import se.zalrodex.memory.gespagemobile.UpdateJobStatus;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;
import se.zalrodex.web.entity.Cloudprinting;

class PrintThread extends Thread {

    private final Tools tool = new Tools();
    private Log log = new Log(this.getClass().getName());
    private FilesHelper file = new FilesHelper();
    private DocumentProperties docP;
    private Cloudprinting cpData;
    private Printing prn;
    /**
     * Set only by setJobsIsCanceld, and true only when the server accepted stage 6.
     */
    private boolean jobsIsCanceld = false;
    /**
     * Holds the slot index passed by MainPrintThread and is used only in log text.
     */
    private final String printer;
    private String tempFolder = "";
    /**
     * Set once at construction and never refreshed, so MainPrintThread's age checks measure from
     * when the worker was created.
     */
    private String time = "";
    private final int pdfEngine;
    private final int forcePrintPDFInImage;
    private final int work_mode;
    /**
     * Stays empty until a download succeeds; it then holds the downloaded file that is passed to
     * Printing.
     */
    private String tmpFile = "";
    private RemoteService rm = new RemoteService(RemoteCommon.staticGespageAppLocation);

    /**
     * With null job data it creates nothing and serves as a placeholder. For a user id containing
     * "@" the folder name is random letters and digits; otherwise it is the user id followed by a
     * random number, for example printing/u42<number>/. If the result would resolve outside
     * printing/, for example because the id contains "../", a random name is used instead.
     */
    public PrintThread(String printer, Cloudprinting cpData, int pdfEngine, int forcePrintPDFInImage, int work_mode) {
        this.work_mode=work_mode;
        this.printer = printer;
        this.cpData = cpData;
        this.docP = new DocumentProperties(RemoteCommon.staticSP.isDebug());
        this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());
        time = tool.getTime(false);
        this.pdfEngine = pdfEngine;
        this.forcePrintPDFInImage = forcePrintPDFInImage;
        if (this.cpData != null) {
            String printingFolder = RemoteCommon.staticSP.getTempFolder() + "printing/";
            if (cpData.getUserId().contains("@")) {
                tempFolder = printingFolder + tool.getRandomAlphaNumber() + tool.getRandomNumber() + "/";
            } else {
                tempFolder = printingFolder + cpData.getUserId() + tool.getRandomNumber() + "/";
            }
            if (!isInsideFolder(printingFolder, tempFolder)) {
                tempFolder = printingFolder + tool.getRandomAlphaNumber() + tool.getRandomNumber() + "/";
            }
            file.doCreateFolders(tempFolder);
        }
    }

    @Override
    public void run() {
        boolean noError = false;
        if (doDownloadDocument()) {
            // Stage 3 is reported once the file is local, before spooling starts.
            doUpdateJobStatus(3);
            prn = new Printing(cpData.getUserId(), cpData, forcePrintPDFInImage, tmpFile);
            log.setLogStandardData("[id = " + cpData.getCloudprintingOid() + "] "
                    + "Start spooling to printer = " + cpData.getPrinterDocDev()
                    + ", user = " + cpData.getUserId()
                    + ", document = " + cpData.getFilename());
            try {
                // A PDF in work mode 2 always uses engine 2, whatever pdfEngine is set to. JPEG
                // prints in every mode, while GIF and PNG print only outside mode 2, so in mode 2
                // they fall through to the last branch.
                if (work_mode==2 && docP.getFileNameExt().equalsIgnoreCase("pdf")) {
                    noError = prn.printPDF(2, work_mode);
                } else if (work_mode!=2 && docP.getFileNameExt().equalsIgnoreCase("pdf")) {
                    noError = prn.printPDF(pdfEngine, work_mode);
                } else if (docP.getFileNameExt().equalsIgnoreCase("jpg") || docP.getFileNameExt().equalsIgnoreCase("jpeg")) {
                    noError = prn.printImage(1);
                } else if (work_mode!=2 && docP.getFileNameExt().equalsIgnoreCase("gif")) {
                    noError = prn.printImage(3);
                } else if (work_mode!=2 && docP.getFileNameExt().equalsIgnoreCase("png")) {
                    noError = prn.printImage(2);
                } else {
                    // Unmatched types are logged but leave noError true, so they receive the
                    // success stage below.
                    noError = true;
                    log.setLogStandardErrorData("[id = " + cpData.getCloudprintingOid() + "] "
                            + "ERROR spooling bad work mode(" + work_mode + ") to printer = " + printer
                            + ", user = " + cpData.getUserId()
                            + ", document = " + cpData.getFilename());
                }
            } catch (Exception ex) {
                log.setLogData("[id = " + cpData.getCloudprintingOid() + "] "
                        + "ERROR spooling to printer = " + printer
                        + ", user = " + cpData.getUserId()
                        + ", document = " + cpData.getFilename(), ex);
                noError = false;
            } catch (OutOfMemoryError e) {
                log.setLogData("[id = " + cpData.getCloudprintingOid() + "] "
                        + "OUT OF MEMORY ERROR spooling to printer = " + printer
                        + ", user = " + cpData.getUserId()
                        + ", document = " + cpData.getFilename(), e);
                noError = false;
            }

            if (!noError) {
                log.setLogStandardErrorData("[id = " + cpData.getCloudprintingOid() + "] "
                        + "Spooling failed. Report the job as invalid to Gespage");
                doUpdateJobStatus(6);
            } else if (pdfEngine == 4) {
                log.setLogDebugData("[id = " + cpData.getCloudprintingOid() + "] "
                        + "No spooling, transparency printing activated");
                doUpdateJobStatus(11);
            } else {
                log.setLogDebugData("[id = " + cpData.getCloudprintingOid() + "] "
                        + "Spooling is done, deleting org file and update Gespage");
                doUpdateJobStatus(9);
            }
            log.setLogStandardData("[id = " + cpData.getCloudprintingOid() + "] Spooling done for user " + cpData.getUserId());
        } else {
            log.setLogStandardErrorData("[id = " + cpData.getCloudprintingOid() + "] "
                    + "Download failed. Report the job as invalid to Gespage");
            doUpdateJobStatus(6);
        }
        log.setLogStandardData("[id = " + cpData.getCloudprintingOid() + "] Spooling thread ended for user " + cpData.getUserId());
        // Runs on every path, including a failed download.
        cleanUp();
    }

    /**
     * Reads the name and extension from the job's file name and trims the document name to begin
     * at "_IP_", so "scan_IP_7.pdf" becomes "_IP_7.pdf". The target path is rejected when it would
     * resolve outside the temporary folder.
     */
    private boolean doDownloadDocument() {
        boolean success = false;
        docP.setFilePropertiesOnly(cpData.getFilename());
        String jobName = cpData.getDocName();
        if (jobName.contains("_IP_")) {
            jobName = jobName.substring(jobName.indexOf("_IP_"));
        }
        cpData.setDocName(jobName);
        String targetFile = tempFolder + docP.getFileNameWithoutExt() + "." + docP.getFileNameExt();
        if (!isInsideFolder(tempFolder, targetFile)) {
            log.setLogStandardErrorData("Unable to download print file. [id = " + cpData.getCloudprintingOid() + "] "
                    + "Invalid file name: " + cpData.getFilename());
            return false;
        }
        // Six attempts, i from 0 to 5; an empty result from getPrintJobFile counts as a failure.
        // Each failure waits 60 s and replaces the service, the last one included, so a download
        // that fails every time takes about six minutes, and an interrupted wait is ignored.
        for (int i = 0; i <= 5; i++) {
            tmpFile = rm.getPrintJobFile(Long.toString(cpData.getCloudprintingOid()), targetFile);
            if (!tmpFile.isEmpty()) {
                // On success the service is replaced as well, so the status updates that follow
                // start with a new instance.
                rm.close();
                rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
                success = true;
                break;
            } else {
                log.setLogStandardErrorData("Unable to download print file. [id = " + cpData.getCloudprintingOid() + "] "
                        + "To: " + tempFolder + cpData.getDocName() + " ATTEMPT: " + i);
            }
            try {
                Thread.sleep(60000);
                rm.close();
                rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
            } catch (InterruptedException ex) {
            }
        }
        return success;
    }

    /**
     * Returns true on 200 and also on 507, which is logged as a transaction lost on the server.
     * Other codes and exceptions are retried up to six attempts, each followed by a 60 s pause and
     * a new service, and false comes back only after all six fail. It runs on whichever thread
     * calls it: the worker's run, or MainPrintThread through setJobsIsCanceld.
     */
    private boolean doUpdateJobStatus(int jobPrintStage) {
        boolean jobUpdated = false;
        log.setLogStandardErrorData("[id = " + cpData.getCloudprintingOid() + "] "
                + "Updating print job status to: " + jobPrintStage);
        UpdateJobStatus jobStatus = new UpdateJobStatus();
        jobStatus.setJob_id(cpData.getCloudprintingOid());
        jobStatus.setJob_status(jobPrintStage);
        for (int i = 0; i <= 5; i++) {
            try {
                RetCode ret = rm.postUpdatePrintJobStatus(RetCode.class, jobStatus);
                switch (ret.getRet_code()) {
                    case 200:
                        log.setLogStandardData("Successfully updated print job."
                                + " [id = " + cpData.getCloudprintingOid() + "]"
                                + " ATTEMPT: " + i);
                        jobUpdated = true;
                        return jobUpdated;
                    case 507:
                        log.setLogStandardErrorData("Cant updated print job."
                                + " [id = " + cpData.getCloudprintingOid() + "],"
                                + " Transactsion lost on server"
                                + " ATTEMPT: " + i);
                        jobUpdated = true;
                        return jobUpdated;
                    default:
                        log.setLogStandardErrorData("Unable to update print job."
                                + " [id = " + cpData.getCloudprintingOid() + "]"
                                + " RET code: " + ret.getRet_code()
                                + " ATTEMPT: " + i);
                        break;
                }
            } catch (Exception e) {
                log.setLogData("Unable to update print job."
                        + " [id = " + cpData.getCloudprintingOid() + "]"
                        + " ATTEMPT: " + i, e);
            }

            if (!jobUpdated) {
                if (rm != null) {
                    rm.close();
                }
                try {
                    Thread.sleep(60000);
                    rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
                } catch (InterruptedException ex) {
                }
            }
        }
        return jobUpdated;
    }

    /**
     * Deletes the document file only if it lies inside the temporary folder, then deletes the
     * folder. It then drops log, file, docP and prn, so any later use of this object that logs or
     * touches files would hit null, and this must be its last call.
     */
    public void cleanUp() {
        if (isInsideFolder(tempFolder, tempFolder + cpData.getDocName())) {
            file.doDeleteFile(tempFolder + cpData.getDocName());
        }
        file.doDeleteFolder(tempFolder);
        prn = null;
        docP = null;
        log = null;
        file = null;
        rm.close();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so with folder /t/printing/ the path
     * /t/printing/../x becomes /t/x and is refused. The folder itself also counts as outside, and
     * an IOException while resolving gives false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isJobsIsCanceld() {
        return this.jobsIsCanceld;
    }

    /**
     * This is not a plain setter: it reports stage 6 to the server and stores and returns whether
     * the update was accepted.
     */
    public boolean setJobsIsCanceld() {
        jobsIsCanceld = doUpdateJobStatus(6);
        return jobsIsCanceld;
    }

    public Cloudprinting getCpData() {
        return cpData;
    }
}
