/*
 * Polls the remote print service for pending jobs of the configured site and hands each printable
 * one to a pool of PrintThread workers, deleting jobs that have passed their age limits instead of
 * printing them. run fills the worker slots with unstarted placeholders, then loops: re-initialise
 * the service, fetch the pending list, pass each job through doDeleting and then doPrinting, stop
 * managed workers that have run too long, and sweep every thread group for print threads still
 * running past a slightly longer limit. Only this thread touches the prThread slots, and workers
 * are recognised by the name given to them at start. The loop ends when runThread turns false
 * through setRunThread, an exception in a pass or an interrupted sleep.
 */
package se.zalrodex.gespagemobile.printing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import se.zalrodex.gespagemobile.rmservice.RemoteService;
import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.Tools;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.ParameterPrinting;
import se.zalrodex.memory.gespagemobile.PrintJobList;
import se.zalrodex.memory.gespagemobile.RetCode;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;
import se.zalrodex.web.entity.Cloudprinting;

public class MainPrintThread extends Thread {

    private static final String THREAD_NAME = "SUB Mobile Print Thread";
    private final Tools tool = new Tools();
    /**
     * Volatile so that a setRunThread(false) call from another thread is seen by the while check
     * in run.
     */
    private volatile boolean runThread = true;
    private int numberOfThreads = 10;
    /**
     * Length is getPrintingThreads() + 1, so valid indexes are 0..numberOfThreads inclusive and
     * every loop over it uses <=; a slot holds either an unstarted placeholder or the last worker
     * started there, alive or finished.
     */
    private final PrintThread[] prThread;
    private long removeDocTime = 48;
    private long removeDocErrorTime = 24;
    private final Log log = new Log(this.getClass().getName());
    private final FilesHelper file = new FilesHelper();
    private final int pdfEngine;
    private final int forcePrintPDFInImage;
    private final RemoteService rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
    private  int work_mode;

    /**
     * Reads pool size, age limits and print options from the parameters once; the age limits
     * arrive in hours and are kept in milliseconds.
     */
    public MainPrintThread(String sAppVersion, ParameterPrinting pp, int work_mode) {
        log.setLogToConcole(RemoteCommon.staticSP.isDebug());
        numberOfThreads = pp.getPrintingThreads();
        prThread = new PrintThread[pp.getPrintingThreads() + 1];
        // For example, a setting of 48 hours becomes 48 * 3,600,000 = 172,800,000 ms.
        removeDocTime = pp.getRemoveDocTime() * 3600000L;
        removeDocErrorTime = pp.getRemoveDocErrorTime() * 3600000L;
        pdfEngine = pp.getPdfEngine();
        forcePrintPDFInImage = pp.getForcePrintPDFInImage();
         this.work_mode=work_mode;
    }

    @Override
    public void run() {
        log.setLogStandardData("MAIN PRINT THREAD IS NOW RUNNING");
        log.setLogStandardData("Servername/Sitename to handle printers on is " + RemoteCommon.staticSiteName);
        // Divides back by 3,600,000 so the log shows whole hours again.
        log.setLogStandardData("Clean documents every = " + (removeDocTime / 3600000) + "h");
        log.setLogStandardData("Clean documents with error every = " + (removeDocErrorTime / 3600000) + "h");
        log.setLogStandardData("Debug is = " + RemoteCommon.staticSP.isDebug());

        // countInactivety counts consecutive polls that did not return 200, and sleepTime is the
        // pause after each pass.
        int countInactivety = 0;
        int sleepTime = 6000;
        // Placeholders are built without job data and never started, so isAlive() is false and
        // doPrinting treats every slot as free.
        for (int i = 0; i <= numberOfThreads; i++) {
            initThread(i);
        }

        while (runThread) {
            // Paired with the close at the end of the pass, so each pass re-initialises and
            // releases the service.
            rm.doReInitService();
            try {
                PrintJobList pp = rm.getPrintoutsPending(PrintJobList.class, RemoteCommon.staticSiteName);
                // After 50 failed polls in a row the pause grows from 6 s to 15 s; a single
                // successful poll resets the counter and the pause.
                if (pp.getRet_code() != 200) {
                    countInactivety++;
                    if (countInactivety >= 50) {
                        sleepTime = 15000;
                    }
                } else {
                    countInactivety = 0;
                    sleepTime = 6000;
                    // Jobs with a null file name are neither deleted nor printed; doDeleting also
                    // returns true when judging the job failed, so such a job is not printed
                    // either.
                    for (Cloudprinting prn : pp.getPendingJobs()) {
                        // A job old enough to be deleted is not printed.
                        if (prn.getFilename() != null && !doDeleting(prn)) {
                            doPrinting(prn);
                        }
                    }
                }
                // stop managed threads that have been running for too long
                for (PrintThread pt : prThread) {
                    // Only alive workers are checked; placeholders are never started, so
                    // getCpData() is non-null for every worker that reaches the log line.
                    if (pt != null && pt.isAlive()) {
                        log.setLogDebugData("[Name = " + pt.getName() + "] "
                                + "Processing job id = " + pt.getCpData().getCloudprintingOid()
                                + " since: " + pt.getTime());
                        // The limit of 1,800,000 is 30 minutes in milliseconds, counted from the
                        // time the worker recorded when it was constructed.
                        if (tool.doCompareCurentTimeWith(pt.getTime()) >= 1800000) {
                            log.setLogStandardErrorData("[id = " + pt.getName() + "] "
                                    + "Job id = " + pt.getId() + " is detected as long running, stop thread");
                            stopThreads(pt);
                        }
                    }
                }
                // The sweep also finds print threads that no slot refers to any more, such as a
                // worker whose slot was reused.
                getThreads();
            } catch (Exception ex) {
                // Any exception ends the main loop: runThread becomes false, and the 30 s pause
                // runs before the while check exits.
                sleepTime = 30000;
                runThread = false;
                log.setLogData("ERROR THREAD: ", ex);
            }
            rm.close();
            threadSleep(sleepTime);
        }
        log.setLogStandardErrorData("MOBIPRINT MAIN THREAD STOPPED!!");
    }

    /**
     * Returns true when the job was chosen for deletion, whether or not the server accepted the
     * delete. Jobs in stage 4, 5 or 6 use the shorter error limit and all others the normal one.
     * With 24 h and 48 h, a job 30 h old in stage 5 is deleted, while the same job in stage 2
     * stays until 48 h.
     */
    private boolean doDeleting(Cloudprinting prn) {
        boolean deleteFile = false;
        long compared = 0;
        try {
            compared = tool.doCompareCurentTimeWith(prn.getReceivedTime());
            if (compared >= removeDocErrorTime
                    && (prn.getPrintStage() == 4
                    || prn.getPrintStage() == 5
                    || prn.getPrintStage() == 6)) {
                log.setLogStandardErrorData("[id = " + prn.getCloudprintingOid()
                        + "] Removing file markt with with error"
                        + " [user = " + prn.getUserId()
                        + ", doc = " + prn.getDocName()
                        + ", time = " + logTime(compared, removeDocErrorTime) + "]");
                deleteFile = true;
            } else if (compared >= removeDocTime) {
                log.setLogStandardErrorData("[id = " + prn.getCloudprintingOid() + "] Removing pending job"
                        + " [user = " + prn.getUserId()
                        + ", doc = " + prn.getDocName()
                        + ", time = " + logTime(compared, removeDocTime) + "]");
                deleteFile = true;
            }
        } catch (Exception e) {
            // A failure while judging the entry also marks it for deletion, so an entry that
            // cannot be read is not offered for printing.
            log.setLogData("Cant manage entry for id " + prn.getCloudprintingOid() + ", delete entry", e);
            deleteFile = true;
        }

        if (deleteFile) {
            RetCode rc = rm.putDeletePrintJob(RetCode.class, "", Long.toString(prn.getCloudprintingOid()));
            // A refused delete is only logged; the method still returns true, so the job is not
            // printed in this pass.
            if (rc.getRet_code() != 200) {
                log.setLogStandardErrorData("[ERROR FAILD][id = " + prn.getCloudprintingOid()
                        + "] Removing pending job"
                        + " [user = " + prn.getUserId()
                        + ", doc = " + prn.getDocName()
                        + ", time = " + logTime(compared, removeDocTime) + "]");
            }
        }
        return deleteFile;
    }

    /**
     * Integer division truncates to whole hours: 50.9 h elapsed against a 48 h limit gives
     * "50(48)".
     */
    private String logTime(long time, long allowed) {
        time = (time / 3600000);
        allowed = (allowed / 3600000);
        return "" + time + "(" + allowed + ")";
    }

    /**
     * Prints only jobs in stage 1, 2 or 7; other stages are logged and skipped. It takes the
     * lowest free slot, then checks every live worker. A worker with the same thread name (the
     * same job), the same user, or the same document name blocks the start, and the job is only
     * tried again if a later poll returns it.
     */
    private void doPrinting(Cloudprinting prn) {
        if (prn.getPrintStage() == 2
                || prn.getPrintStage() == 1
                || prn.getPrintStage() == 7) {
            int threadToUse = -1;
            boolean startNewThread = false;
            // With 10 printing threads the scan covers slots 0 to 10, so up to 11 workers can run
            // at once.
            for (int irunning = 0; irunning <= numberOfThreads; irunning++) {
                if (prThread[irunning] == null || !prThread[irunning].isAlive()) {
                    threadToUse = irunning;
                    break;
                }
            }

            if (threadToUse != -1) {
                startNewThread = true;
                // The scan never stops early and no branch sets startNewThread back to true, so
                // any single match among the live workers is enough to block the job.
                for (PrintThread pt : prThread) {
                    // is jobs already runing 
                    if (pt != null
                            && pt.isAlive()
                            && pt.getName().equals(THREAD_NAME + " " + prn.getCloudprintingOid())
                            && pt.isAlive()) {
                        startNewThread = false;
                    } else if (pt != null
                            && pt.isAlive() && pt.getCpData().getUserId().equals(prn.getUserId())) {
                        log.setLogDebugData("[id = " + pt.getCpData().getCloudprintingOid() + "] "
                                + "User = " + pt.getCpData().getUserId()
                                + ", Already has job = " + pt.getCpData().getCloudprintingOid() + " running, do not start a new one");
                        startNewThread = false;
                    } else if (pt != null && pt.isAlive() && pt.getCpData().getDocName().equals(prn.getDocName())) {
                        log.setLogDebugData("[id = " + pt.getCpData().getCloudprintingOid() + "] "
                                + "There is already one job printing with document name = " + pt.getCpData().getDocName()
                                + ", id = " + pt.getCpData().getCloudprintingOid()
                                + ", user = " + pt.getCpData().getUserId());
                        startNewThread = false;
                    }
                }
            } else {
                log.setLogStandardErrorData("There are no threads left to use, wait...");
            }

            if (startNewThread) {
                log.setLogStandardData("[id = " + prn.getCloudprintingOid() + "] "
                        + "Start a new print thread for job id = "
                        + " " + prn.getCloudprintingOid() + "On thread = " + threadToUse + "(" + numberOfThreads + ")");
                if (prThread[threadToUse] == null) {
                    initThread(threadToUse);
                }

                prThread[threadToUse] = new PrintThread(Integer.toString(threadToUse), prn, pdfEngine, forcePrintPDFInImage, work_mode);
                // The duplicate check above and the sweep in listThreads both rely on this name
                // prefix followed by the job id.
                prThread[threadToUse].setName(THREAD_NAME + " " + prn.getCloudprintingOid());
                prThread[threadToUse].start();
            }
        } else {
            log.setLogDebugData("[id = " + prn.getCloudprintingOid() + "] "
                    + "Print status is with error =  " + prn.getPrintStage() + ", do skip printing");
        }
    }

    /**
     * Walks up to the root thread group so the sweep covers every thread in the JVM, not only this
     * thread's own group.
     */
    private void getThreads() {
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup parent;
        while ((parent = rootGroup.getParent()) != null) {
            rootGroup = parent;
        }

        listThreads(rootGroup, "");
    }

    /**
     * Sizes each array at twice the estimate plus 10, for example 16 slots for 3 active threads,
     * because activeCount() is only an estimate and enumerate() silently drops entries that do not
     * fit. Threads are enumerated without recursion, and child groups are handled by the recursive
     * call.
     */
    private void listThreads(ThreadGroup group, String indent) {
        int nt = group.activeCount();
        Thread[] threads = new Thread[nt * 2 + 10];
        nt = group.enumerate(threads, false);

        for (int i = 0; i < nt; i++) {
            Thread t = threads[i];
            // Every thread whose name contains THREAD_NAME is cast to PrintThread, so no other
            // thread type may use that name; a ClassCastException here would reach the catch in
            // run and end the main loop.
            if (t.getName().contains(THREAD_NAME)) {
                // Pauses 500 ms for each matching thread, so a sweep takes longer as more workers
                // are alive.
                threadSleep(500);
                PrintThread p = (PrintThread) t;
                // 1,830,000 ms is 30.5 minutes, 30 s beyond the managed limit in run, so
                // stopThreads gets the first chance at a worker that is still in a slot.
                if (tool.doCompareCurentTimeWith(p.getTime()) >= 1830000) {
                    log.setLogStandardErrorData("[UNMANAGED] [id = " + p.getCpData().getCloudprintingOid() + "] "
                            + "SUB THREAD: " + t.getName() + " IS STILL RUNNING, TRY TO KILL IT");
                    forceKillThreads(t);
                }
            }
        }
        int ng = group.activeGroupCount();
        ThreadGroup[] groups = new ThreadGroup[ng * 2 + 10];
        ng = group.enumerate(groups, false);

        for (int i = 0; i < ng; i++) {
            listThreads(groups[i], indent + "  ");
        }
    }

    /**
     * A PrintThread built with null job data creates no temporary folder and only marks the slot
     * as free.
     */
    private void initThread(int thread) {
        prThread[thread] = new PrintThread(Integer.toString(thread), null, pdfEngine, forcePrintPDFInImage, work_mode);
    }

    /**
     * First asks the worker to report its job as stage 6; that call runs on this main thread and
     * can retry up to six times with 60 s pauses. cleanUp runs only if the server accepted the
     * stage, but the forced stop follows in every case.
     */
    private void stopThreads(PrintThread pt) {
        try {
            if (pt.setJobsIsCanceld()) {
                pt.cleanUp();
            }
            threadSleep(1000);
        } catch (Exception e) {
            log.setLogData("Unable to cancel job id = " + pt.getCpData().getCloudprintingOid(), e);
        }
        forceKillThreads(pt);
        threadSleep(500);
    }

    /**
     * Interruption is not rethrown; it clears runThread, so the main loop ends after the current
     * pass, even when the sleep was called from a helper.
     */
    private void threadSleep(long milli) {
        try {
            Thread.sleep(milli);
        } catch (InterruptedException ex) {
            runThread = false;
            log.setLogData("THREAD SLEEP INTERRUPTED: ", ex);
        }
    }

    /**
     * Calls Thread's private stop0 through reflection, first with an IllegalStateException
     * carrying the target's stack trace and, 500 ms later, with a ThreadDeath. A failure of either
     * attempt is only logged, so the method returns normally even if the thread keeps running.
     */
    private void forceKillThreads(Thread t) {
        String message = "FORCE KILL THREAD";
        IllegalStateException toThrow = new IllegalStateException(message);
        toThrow.initCause(new RuntimeException(message));
        toThrow.setStackTrace(t.getStackTrace());
        try {
            Method stop0 = Thread.class.getDeclaredMethod("stop0", new Class[]{java.lang.Object.class});
            stop0.setAccessible(true);
            stop0.invoke(t, toThrow);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            log.setLogData("ERROR FORCE KILL PART ONE IF PART TWO ALSO FAILS THREAD IS STILL IN MEMORY", ex);
        }
        threadSleep(500);
        try {
            Method m = Thread.class.getDeclaredMethod("stop0", new Class[]{java.lang.Object.class});
            m.setAccessible(true);
            m.invoke(t, new ThreadDeath());
            threadSleep(500);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            log.setLogData("ERROR FORCE KILL PART TWO", ex);
        }
    }

    public boolean isRunThread() {
        return runThread;
    }

    /**
     * Setting false lets another thread ask for shutdown, which takes effect at the next while
     * check after the current pass and its pause.
     */
    public void setRunThread(boolean runThread) {
        this.runThread = runThread;
    }
}
