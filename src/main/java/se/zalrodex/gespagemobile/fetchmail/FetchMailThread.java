/*
 * Runs the mail fetcher for one mail account. loadPlugin must be called before start: it picks a
 * plugin by the configured mail type, loads it and sets runThread. run then repeats connect,
 * folder monitoring and an optional sleep until runThread is cleared. A connection or message
 * failure closes the plugin and retries after a growing pause, and the thread gives up after too
 * many consecutive failures. setRunThread(false) and restartMail close the plugin from another
 * thread, which MainFetchMailThread uses for shutdown and periodic restarts.
 */
package se.zalrodex.gespagemobile.fetchmail;

import se.zalrodex.gespagemobile.fetchmail.plugin.FetchMailHolder;
import se.zalrodex.gespagemobile.fetchmail.plugin.FetchMailInterface;
import se.zalrodex.helper.error.GepsMailConnectionException;
import se.zalrodex.helper.error.GepsMailMessageException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class FetchMailThread extends Thread {

    /**
     * Stays false until a plugin loads without error, so run does not loop for a thread whose load
     * failed.
     */
    private boolean runThread = false;
    private String threadName = "";
    /**
     * Counts consecutive failed passes and is reset to 0 after each successful pass in
     * doMessageHandling.
     */
    private int count_try = 0;
    private final int tries = 10;
    private ParameterMail pm;
    private final Log log = new Log(this.getClass().getName());

    private FetchMailInterface fetchMail = null;
    private FetchMailHolder mailPlugin;

    public FetchMailThread(ParameterMail pm) {
        super("Fetch Sub Thread Start - " + pm.getEmail());
        this.pm = pm;
        this.mailPlugin = new FetchMailHolder();
        this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());
    }

    /**
     * Returns true whenever a plugin exists for the mail type, even when its load threw a message
     * exception. In that case runThread stays false, so callers must check isRunThread as well. It
     * returns false only when no plugin matches the mail type.
     */
    public boolean loadPlugin() {

        this.log.setLogStandardData("[" + threadName + "] Loading plugin for fetchmail: " + pm.getEmail());
        // Client types 3 and 5 get their own label, and any other value is labelled as a known
        // user. The label becomes threadName, which prefixes the later log lines and is passed to
        // the plugin as its thread id.
        switch (pm.getClientType()) {
            case 3:
                this.threadName = "GUEST PRINTING [" + pm.getEmail() + "]";
                break;
            case 5:
                this.threadName = "ANO PRINTING [" + pm.getEmail() + "]";
                break;
            default:
                this.threadName = "KNOW USER PRINTING [" + pm.getEmail() + "]";
                break;
        }

        this.log.setLogStandardData("[" + threadName + "] MailType: " + pm.getMailType());
        this.log.setLogStandardData("[" + threadName + "] MailAddress: " + pm.getEmail());
        this.log.setLogStandardData("[" + threadName + "] MailServerAddress: " + pm.getMailServerAddress());
        this.log.setLogStandardData("[" + threadName + "] MailUserName: " + pm.getMailUserName());
        this.log.setLogStandardData("[" + threadName + "] MailPort: " + pm.getMailPort());
        this.log.setLogStandardData("[" + threadName + "] isMailSSL: " + pm.isMailSSL());
        this.log.setLogStandardData("[" + threadName + "] MailsyncTime: " + pm.getMailsyncTime());
        this.log.setLogStandardData("[" + threadName + "] MailSecMaxDocuments: " + pm.getMailSecMaxDocuments());
        this.log.setLogStandardData("[" + threadName + "] MailSecCode: " + pm.getMailSecCode());
        this.log.setLogStandardData("[" + threadName + "] Include print code type: " + pm.getIncludePrintCodeType());
        // Only a fixed mask is written for the password; the real value is not passed to the log.
        this.log.setLogDebugData("[" + threadName + "] Password: ********");
        this.log.setLogDebugData("[" + threadName + "] Custom sec code: " + pm.getCustomSecCode());

        // Null for an unrecognised mail type, which leads to the false branch below.
        this.fetchMail = this.mailPlugin.getMailPlugin(pm.getMailType());

        if (this.fetchMail != null) {
            try {
                this.fetchMail.load(pm, threadName);
                this.runThread = true;
            } catch (GepsMailConnectionException ex) {
                this.log.setLogData("[" + threadName + "] Unable to load plugin", ex);
                // Clearing fetchMail makes run skip the loop and log that the plugin is not
                // loaded.
                this.fetchMail = null;
            } catch (GepsMailMessageException ex) {
                // fetchMail is kept here, but runThread stays false, so run neither loops nor
                // retries.
                this.log.setLogStandardErrorData("[" + threadName + "] Problems downloading messages " + threadName);
            }
            return true;
        } else {
            this.log.setLogStandardErrorData("[" + threadName + "] BAD MAIL CONFIGURATION IN THREAD " + threadName);
            this.log.setLogStandardErrorData("[" + threadName + "] MAIL TYPE: " + pm.getClientType());
            this.log.setLogStandardErrorData("[" + threadName + "] INTERVALL IS SET TO " + threadName);
        }

        return false;
    }

    @Override
    public void run() {
        this.log.setLogStandardData(" STARTING MAIL THREAD: " + threadName);
        if (fetchMail != null) {
            // Each pass either completes or ends in the catch below; only the retry limit, or
            // setRunThread(false) from another thread, leaves the loop.
            while (this.runThread) {
                try {
                    this.doMessageHandling();

                } catch (GepsMailConnectionException | GepsMailMessageException ex) {
                    if (fetchMail != null) {
                        // Releases the broken connection before the next attempt reconnects
                        // through startConnect.
                        fetchMail.close();
                    }
                    // With tries at 10, the pauses for consecutive failures are 0, 10, 20 and so
                    // on up to 90 seconds. The eleventh consecutive failure finds count_try at 10
                    // and stops the thread.
                    if (this.count_try >= this.tries) {
                        this.log.setLogStandardErrorData("[" + this.threadName + "] WE STOP: Error Connecting to  server: " + this.threadName + ", after " + this.count_try + " tries" + "\n" + ex);
                        this.runThread = false;
                        break;
                    }

                    try {
                        this.log.setLogStandardErrorData("[" + this.threadName + "] ERROR IN CONNECTION " + this.threadName + ": " + ex + "\nWW SLEEP: " + (10000 * this.count_try) + "SECONDS AND TRY AGAIN");
                        // The value is in milliseconds: count_try 3 waits 30000 ms. An interrupt
                        // only cuts the pause short and does not stop the thread.
                        Thread.sleep((10000 * this.count_try));
                    } catch (InterruptedException ignore) {
                    }
                    this.count_try++;
                }
            }
        } else {
            this.log.setLogStandardErrorData("[" + this.threadName + "] Plugin is not loaded thread is stoped: " + this.threadName);
        }

        this.log.setLogStandardErrorData("[" + this.threadName + "] THREAD IS STOPPED: " + this.threadName);
        this.log.setLogStandardErrorData("[" + this.threadName + "] THREAD CLIENT TYPE: " + pm.getClientType());
    }  

    private void doMessageHandling() throws GepsMailConnectionException, GepsMailMessageException {
        
        // startConnect runs on every pass, because the plugins that close their store at the end
        // of doFolderMonitoring need a fresh connection.
        this.fetchMail.startConnect();
        
        this.fetchMail.doFolderMonitoring();
        
        // Sleep for defined time
        if(this.pm.getMailsyncTime() > 0){
            try {
                // The sync time is in seconds, and zero or a negative value skips the wait;
                // ImapPush sets it to -1 so it can return to idle at once.
                Thread.sleep(this.pm.getMailsyncTime()*1000);
            } catch (InterruptedException ignor) {
            }
        }
                      
        // Reached only when connect and monitoring both returned normally, so only an unbroken run
        // of failures counts toward the limit.
        this.count_try = 0;
    }

    /**
     * Closes the plugin before clearing the flag, which can end a blocking monitoring call in the
     * running thread.
     */
    private void stopThread() {
        this.restartMail();
        this.runThread = false;
    }
    
    /**
     * Closing without clearing runThread makes the run loop connect again on its next pass, which
     * is how a forced restart works.
     */
    public void restartMail(){        
        if(this.fetchMail != null){
            this.fetchMail.close();
        }
    }

    public boolean isRunThread() {
        return runThread;
    }

    /**
     * Only a false value closes the plugin; setting true just changes the flag.
     */
    public void setRunThread(boolean runThread) {
        this.runThread = runThread;
        if (!runThread) {
            stopThread();
        }
    }
    
    public FetchMailInterface getFetchMail() {
        return fetchMail;
    }

}
