/*
 * Contract for each mail fetch plugin. FetchMailThread calls load once, then repeats startConnect
 * and doFolderMonitoring, and calls close on errors or shutdown. isForceRestart tells the
 * supervisor whether to close the plugin periodically.
 */
package se.zalrodex.gespagemobile.fetchmail.plugin;

import se.zalrodex.helper.error.GepsMailConnectionException;
import se.zalrodex.helper.error.GepsMailMessageException;
import se.zalrodex.memory.gespagemobile.ParameterMail;

public interface FetchMailInterface {
    
    String getPluginName();
    
    String getPlugInVersion();
    
    void load(ParameterMail pm, String threadId) throws GepsMailConnectionException, GepsMailMessageException; 
    
    void startConnect() throws GepsMailConnectionException;
       
    void doFolderMonitoring() throws GepsMailMessageException;
    
    void close();
    
    boolean isForceRestart();
    
}
