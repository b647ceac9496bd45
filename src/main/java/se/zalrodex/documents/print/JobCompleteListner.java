/*
 * Turns print job events into a one-shot completion signal that another thread can block on. Each
 * terminal event goes through signalCompletion, which records the outcome under the object's
 * monitor and wakes all waiters. waitForJobCompletion loops on the completed flag, so a wake-up
 * that arrives before completion is ignored, and isSuccess reads the recorded outcome afterwards.
 */
package se.zalrodex.documents.print;

import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class JobCompleteListner extends PrintJobAdapter {
    
    /**
     * Both flags are written only inside the monitor by signalCompletion; success keeps false
     * until a signal arrives.
     */
    private boolean completed = false;
    private boolean success = false;
    private String processID;
    private Log log = new Log(this.getClass().getName());
        
    public JobCompleteListner(String processID) {
        this.processID = processID;
        this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());
    }
    
    @Override
    public void printJobCanceled(PrintJobEvent pje) {
        this.log.setLogStandardErrorData(this.processID + ": printJobCanceled");
        signalCompletion(false);
    }
    
    @Override
    public void printJobCompleted(PrintJobEvent pje) {
        this.log.setLogStandardErrorData(this.processID + ": printJobCompleted");
        signalCompletion(true);
    }
    
    @Override
    public void printJobFailed(PrintJobEvent pje) {
        this.log.setLogStandardErrorData(this.processID + ": printJobFailed");
        signalCompletion(false);
    }
    
    @Override
    public void printJobNoMoreEvents(PrintJobEvent pje) {
        this.log.setLogStandardErrorData(this.processID + ": printJobNoMoreEvents");
        // Running out of events counts as success, and later signals overwrite earlier ones, so a
        // failed event followed by this one ends with isSuccess true.
        signalCompletion(true);
    }
    
    @Override
    public void printDataTransferCompleted(PrintJobEvent e) {
        // Data transfer is not an end state, so no signal is sent and waiters keep blocking.
        this.log.setLogStandardErrorData(this.processID + ": printDataTransferCompleted");
        // Do Nothing
    }
    
    private void signalCompletion(boolean success) {
        synchronized (this) {
            this.completed = true;
            this.success = success;
            this.log.setLogStandardErrorData(this.processID + ": signalCompletion");
            this.notifyAll();
        }
    }
    
    /**
     * Returns at once if a signal already arrived; on interrupt the exception is logged and the
     * method returns without a signal, leaving success false unless one came earlier.
     */
    public synchronized void waitForJobCompletion() {
        try {
            while (!this.completed) {
                wait();
            }
        } catch (InterruptedException e) {
            this.log.setLogData("waitForJobCompletion", e);
        }
    }
    
    public boolean isSuccess() {
        return this.success;
    }
}
