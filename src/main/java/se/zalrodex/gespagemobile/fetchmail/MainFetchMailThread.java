/*
 * Starts and supervises the FetchMailThread of one mail account. It loads the plugin and starts
 * the fetch thread when loading succeeded. It then wakes every nine minutes to restart plugins
 * that request it through isForceRestart. An interrupt stops the fetch thread and ends this
 * supervisor.
 */
package se.zalrodex.gespagemobile.fetchmail;

import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class MainFetchMailThread extends Thread{
    
    private ParameterMail pm;
    private final Log log = new Log(this.getClass().getName());
            
        public MainFetchMailThread(ParameterMail pm) {
        super("Fetch Main Thread Start "+pm.getEmail());
        this.pm = pm;      
        this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());

    }

    @Override
    public void run() {                
        FetchMailThread fetch = new FetchMailThread(pm);        
        if(fetch.loadPlugin()){
            fetch.start();
        }
        
        // Checking runThread also catches a plugin whose load threw a message exception:
        // loadPlugin returned true for it without arming the thread.
        if (fetch.isRunThread()) {
            this.log.setLogStandardData("NEW MAIN THREAD IS STARTED FOR " + this.pm.getEmail());
            while (true) {

                try {
                    Thread.sleep(540*1000); // 9 minutes
                    // Once the fetch thread has given up after its retries, no more restarts are
                    // made, but this loop keeps sleeping until it is interrupted.
                    if (fetch.isRunThread()) {
                        // Avoid that the thread stops
                        if (fetch.getFetchMail().isForceRestart()) {
                            this.log.setLogStandardData(this.pm.getEmail() + " We now do a restart of the fetch mail plugin, to avoid connections isses");
                            // Only closes the connection; the fetch thread's own loop reconnects
                            // on its next pass.
                            fetch.restartMail();
                        }
                    }

                } catch (InterruptedException ex) {
                    // setRunThread(false) also closes the plugin, which can end a blocking read in
                    // the fetch thread.
                    fetch.setRunThread(false);
                    this.log.setLogData("CLOSE MAIN FOR " + this.pm.getEmail() + ". THERAD IS INTERUPTED", ex);
                    break;
                }
            }
        } else {
            this.log.setLogStandardData("NOT ABLE TO START THREAD FOR " + this.pm.getEmail() + ". THERAD IS STOPPED");
        }
    }
   
}
