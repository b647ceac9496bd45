/*
 * Pulls every message from one POP3 folder on each pass and deletes it from the server. load
 * prepares the helper and connector, and startConnect opens a new POP3 store. doFolderMonitoring
 * opens the configured folder read-write, hands all messages to the helper, flags them deleted,
 * and closes the folder with expunge and then the store. The store is closed at the end of each
 * pass, so startConnect must run before every doFolderMonitoring, as FetchMailThread does. Unlike
 * ImapPull, both catch blocks here catch every exception type.
 */
package se.zalrodex.gespagemobile.fetchmail.plugin;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

import se.zalrodex.gespagemobile.helper.FetchMailHelper;
import se.zalrodex.helper.error.GepsMailConnectionException;
import se.zalrodex.helper.error.GepsMailMessageException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.mail.client.Connector;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class Pop3Pull implements FetchMailInterface{

    private final Log log = new Log(this.getClass().getName());

    private final String pluginName = "IMAP PULL";
    private final String pluginVersion = "2.1.0";
    private String threadId = "";
    private FetchMailHelper help;
    private ParameterMail pm;
    private Connector connect;    
    private Store store = null;
    private Folder folder = null;    
    
    public Pop3Pull() {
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
        
        // Activate internal log
        this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());

        // Create helper class
        this.help = new FetchMailHelper(this.pm);

        // Built once; each startConnect asks it for a fresh store.
        this.connect = new Connector(RemoteCommon.staticSP.isDebug()); 

        this.log.setLogStandardData(this.threadId+pluginName + " " + pluginVersion + " loaded.");
    }

    /**
     * Connection failures are declared as GepsMailConnectionException and reach FetchMailThread's
     * retry handling.
     */
    @Override
    public void startConnect() throws GepsMailConnectionException {
        // We start a new connection
        this.store = this.connect.startConnectPop3(
                pm.getMailServerAddress(),
                pm.getMailPort(),
                pm.getMailUserName(),
                pm.getMailPassword(),
                pm.getTimeout(),
                pm.getTrustCertFrom(),
                pm.isMailSSL(),
                false,
                pluginName,
                pm.getAuthent(),
                pm.getTenant(),
                pm.getClient()
        );
    }

    @Override
    public void doFolderMonitoring() throws GepsMailMessageException {

        // open the configured mail folder
        try {
            this.folder = this.store.getFolder(this.pm.getMailFolder());
            // Read-write access is needed so that flagged messages are removed when the folder
            // closes. A failure here ends in the outer catch.
            this.folder.open(Folder.READ_WRITE);
            try {
                // Get all the messages in folder
                Message[] messages = this.folder.getMessages();
                // Messages are flagged only after the helper returns. Any exception from the
                // helper skips the loop, so all messages stay on the server for the next pass.
                this.help.getMessages(messages);

                // Remove all messages from mail
                for (Message message : messages) {
                    // The flagged messages are removed only when the folder is closed with
                    // expunge, which happens just below.
                    message.setFlag(Flags.Flag.DELETED, true);
                }

                // Close folder
                this.folder.close(true);
            } catch (Exception ex) {
                // Logged and swallowed: the pass returns normally, and FetchMailThread resets its
                // failure count.
                this.log.setLogData("THERE IS AN ERROR READING NEW MESSAGES", ex);
            }
        } catch (Exception ex) {
            // Any exception from getFolder or open, checked or unchecked, becomes a message
            // exception here, and FetchMailThread retries after a pause.
            throw new GepsMailMessageException("THERE IS NO READ OR WRITE ACCESS TO FOLDER " + 
                    this.pm.getMailFolder() + " CANT CONTINUE: " + ex);
        } finally {
            // close this folder, but only do so if you're not going to immediately use this folder to read more mail.            
            if (this.folder != null) {
                try {
                    // Runs after every outcome, so closing a folder that was already closed above
                    // throws, and the error is ignored.
                    this.folder.close(true);
                } catch (Exception ignore) {
                }
            }
            if (this.store != null) {
                try {
                    // The POP3 session ends with each pass, so the next pass logs in again.
                    this.store.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void close() {
        // close this folder, but only do so if you're not going to immediately use this folder to read more mail.            
        if (this.folder != null) {
            try {
                // Called by FetchMailThread after a failure and on shutdown. Errors are ignored so
                // the store is still closed.
                this.folder.close(true);
            } catch (Exception ignore) {
            }
        }
        if (this.store != null) {
            try {
                this.store.close();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public boolean isForceRestart() {
        // Returning false means MainFetchMailThread never restarts this plugin.
        return false;
    }
    
}
