/*
 * Supervises the main print thread. After logging the printing parameters and the work mode, it
 * wakes every five seconds and starts a new MainPrintThread when none exists yet or the previous
 * one has finished. The loop ends when runThread turns false, either through setRunThread(false)
 * or after an interrupt during the sleep.
 */
package se.zalrodex.gespagemobile;

import se.zalrodex.gespagemobile.printing.MainPrintThread;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.ParameterPrinting;

public class StartGespageMobile extends Thread {

    private final Log log = new Log(this.getClass().getName());

    private boolean runThread = true;
    private ParameterPrinting pp;
    private int work_mode;

    public StartGespageMobile(ParameterPrinting pp, int work_mode) {
        super("Gespage Mobile Start Thread");
        this.pp = pp;
        this.work_mode = work_mode;
    }

    @Override
    public void run() {
        log.setLogStandardData("STARTING Gespage Mobile Print Thread");
        log.setLogStandardData("NUMBER OF PRINT THREADS: " + pp.getPrintingThreads());
        log.setLogStandardData("REMOVE UNHANDLED JOBS: " + pp.getRemoveDocTime());
        log.setLogStandardData("REMOVE JOBS WITH ERROR: " + pp.getRemoveDocErrorTime());
        log.setLogStandardData("FORCE PDF TO IMAGE: " + pp.getForcePrintPDFInImage());
        log.setLogStandardData("PRINT ENGINE: " + pp.getPdfEngine());

        // Work mode 2 only changes the startup message here; the mode itself is passed unchanged
        // to each MainPrintThread.
        if (work_mode == 2) {
            log.setLogStandardData("ONLY FREE PDF PRINTING IS ALLOWED");
        } else {
            log.setLogStandardData("FULL PRINTING SUPPORT");
        }

        MainPrintThread m = null;
        while (runThread) {
            try {
                // The first print thread starts only after this first five-second wait.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException ex) {
                // The interrupt ends the loop, but the liveness check below still runs once in
                // this pass, so a finished print thread can be restarted one last time.
                runThread = false;
                log.setLogStandardErrorData("THREAD IS INTERRUPTED END THREAD NEXT TIME");
            }

            // m is null only on the first pass; later passes replace a thread whose run method has
            // returned.
            if (m == null || !m.isAlive()) {
                log.setLogStandardErrorData("MAIN PRINT PRINT THREAD IS DOWN, WE START IT");
                m = new MainPrintThread("5", pp, work_mode);
                m.setName("Main Mobile Print Thread");

                m.start();
            }
        }
        log.setLogStandardErrorData("THREAD IS STOPPED");
    }

    public boolean isRunThread() {
        return runThread;
    }

    public void setRunThread(boolean runThread) {
        this.runThread = runThread;
    }

}
