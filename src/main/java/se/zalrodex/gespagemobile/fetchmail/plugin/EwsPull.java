/*
 * Fetches mail over Exchange Web Services by handing an EWS client to an Aspose-based helper. load
 * only stores the parameters and builds the connector and helper; it does not connect. Each
 * startConnect opens a fresh client, and doFolderMonitoring passes that client to the helper for
 * one pull. The plugin never asks the supervisor for a forced restart.
 */
package se.zalrodex.gespagemobile.fetchmail.plugin;

import com.aspose.email.IEWSClient;

import se.zalrodex.gespagemobile.helper.FetchMailHelperAspose;
import se.zalrodex.helper.error.GepsMailConnectionException;
import se.zalrodex.helper.error.GepsMailMessageException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.mail.client.Connector;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class EwsPull implements FetchMailInterface{

    private final Log log = new Log(this.getClass().getName());

    private final String pluginName = "EWS PULL";
    private final String pluginVersion = "1.0.0";
    private String threadId = "";
    private ParameterMail pm;
    private Connector connect;
    /**
     * Null until the first startConnect, then replaced on every later call.
     */
    private IEWSClient client;
    private FetchMailHelperAspose help;

    public EwsPull() {
    }   
    
    @Override
    public String getPluginName() {
        return pluginName;
    }

    @Override
    public String getPlugInVersion() {
        return pluginVersion;
    }

    @Override
    public void load(ParameterMail pm, String threadId) throws GepsMailConnectionException, GepsMailMessageException {
        this.pm = pm;
        this.threadId = "[" + threadId + "] ";
        
         // Get connector
        this.connect = new Connector(RemoteCommon.staticSP.isDebug());
        
         // Create helper class
        this.help = new FetchMailHelperAspose(this.pm);
        
        this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());

        this.log.setLogStandardData(pluginName + " " + pluginVersion + " loaded.");
    }  

    /**
     * Each call disposes the previous client and replaces it with a new one; close() disposes the
     * current one.
     */
    @Override
    public void startConnect() throws GepsMailConnectionException {
        // The new client is built from the server address, domain name, user name and password
        // only; this plugin does not pass the port, SSL or timeout settings.
        close();
        // We start a new connection
        client = this.connect.startConnectionToEWS(
                pm.getMailServerAddress(),
                pm.getDomainName(),
                pm.getMailUserName(),
                pm.getMailPassword(),
                false,
                pluginName);       
    }
    
    @Override
    public void doFolderMonitoring() throws GepsMailMessageException{
        // Get all messages from mail
    try {
        // Any exception from the helper is printed and not rethrown. This method therefore never
        // raises GepsMailMessageException, and a failed pull does not count toward the fetch
        // thread's retry limit.
        this.help.getMessages(client);
    } catch (Exception e) {
        e.printStackTrace();
    }
    }
    
    @Override
    public void close(){
        // Does nothing before the first connect.
        if (this.client != null) {
            this.client.dispose();
        }
    }  

    @Override
    public boolean isForceRestart() {
        // Returning false means MainFetchMailThread never restarts this plugin on its nine-minute
        // check.
        return false;
    }
    
}
