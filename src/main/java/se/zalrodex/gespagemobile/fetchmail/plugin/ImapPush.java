/*
 * Watches one IMAP folder with IDLE and processes messages as they arrive. load forces the shared
 * sync time to -1 so that FetchMailThread never sleeps between passes, and then drains the folder
 * once with a temporary ImapPull. Each doFolderMonitoring opens the folder read-write, registers a
 * listener and blocks in idle. When messages arrive, the listener hands them to the helper, flags
 * them deleted and calls close, which ends the idle loop so the fetch thread reconnects.
 * isForceRestart returns true, so MainFetchMailThread also closes the plugin every nine minutes.
 */
package se.zalrodex.gespagemobile.fetchmail.plugin;

import com.sun.mail.imap.IMAPFolder;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;

import se.zalrodex.gespagemobile.helper.FetchMailHelper;
import se.zalrodex.helper.error.GepsMailConnectionException;
import se.zalrodex.helper.error.GepsMailMessageException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.mail.client.Connector;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class ImapPush implements FetchMailInterface{

    private final Log log = new Log(this.getClass().getName());

    private final String pluginName = "IMAP PUSH";
    private final String pluginVersion = "2.1.0";
    private String threadId = "";
    private FetchMailHelper help;
    private ParameterMail pm;
    /**
     * Cleared by close and set again by startConnect; the idle loop continues only while it is
     * true.
     */
    private boolean runIDLE = true;
    private Connector connect;
    private Store store = null;
    private Folder folder = null;
    /**
     * The folder currently in idle; close shuts it to end the wait.
     */
    private IMAPFolder inbox;

    public ImapPush() {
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
        
        // Changes the ParameterMail object it shares with FetchMailThread, whose sleep runs only
        // for values above zero.
        pm.setMailsyncTime(-1);
        this.pm = pm;
        this.threadId = "[" + threadId + "] ";
        
         // Activate internal log
        this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());

        // Create helper class
        this.help = new FetchMailHelper(this.pm);
        
        this.connect = new Connector(RemoteCommon.staticSP.isDebug());  
    
        this.log.setLogStandardData(this.threadId+pluginName + " " + pluginVersion + " loaded.");        
        // Make the first download
        this.log.setLogStandardData(this.threadId+"START IMAP PUCH/IDLE: DOWNLOAD");
        // The temporary pull uses the same parameters, so it empties the same folder before IDLE
        // starts. The listener only reacts to added messages, so messages already in the folder
        // would not reach it.
        FetchMailInterface tmpImap = new ImapPull();
        // An exception from this first download propagates out of load, and FetchMailThread
        // handles it as a load failure.
        tmpImap.load(pm, threadId);
        tmpImap.startConnect();
        tmpImap.doFolderMonitoring();
        tmpImap.close();
        this.log.setLogStandardData(this.threadId+"START IMAP PUCH/IDLE: DOWNLOAD FINISHED");     
    }
    
    @Override
    public void startConnect() throws GepsMailConnectionException {
        // Re-enables the idle loop that the previous close stopped.
        this.runIDLE = true;
        // We start a new connection    
        this.store = this.connect.startConnectImap(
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
        // Get all messages from mail    
        try {
            // open the configured mail folder
            this.inbox = (IMAPFolder) store.getFolder(this.pm.getMailFolder());
            this.inbox.open(Folder.READ_WRITE);
            inbox.addMessageCountListener(new MessageCountListener() {

                @Override
                public void messagesAdded(MessageCountEvent messageCountEvent) {
                    try {
                        Message[] messages = messageCountEvent.getMessages();
                        // Runs while idle is waiting. Errors are logged and not rethrown, so a
                        // failed batch still ends with close.
                        help.getMessages(messages);

                        // Remove all messages from mail
                        for (Message message : messages) {
                            // Flags are set while the folder is still open; close(true) below
                            // expunges them.
                            message.setFlag(Flags.Flag.DELETED, true);
                        }
                        
                    } catch (Exception ex) {
                        log.setLogData("THERE IS AN ERROR READING NEW MESSAGES", ex);
                    }                    
                    // Ends the pass after each batch: runIDLE turns false and the inbox and store
                    // close, so idle returns and the fetch thread reconnects on its next pass.
                    close();
                }

                @Override
                public void messagesRemoved(MessageCountEvent messageCountEvent) {
                }
            });
            // idle returns after server notifications or when the folder is closed; the loop waits
            // again until close clears runIDLE.
            while (runIDLE) {
                inbox.idle();
            }

        } catch (MessagingException ex) {
            throw new GepsMailMessageException("THERE IS NO READ OR WRITE ACCESS TO FOLDER "
                    + this.pm.getMailFolder() + " CANT CONTINUE: " + ex);
        } catch (IllegalStateException ex) {
            // Raised when the folder is not in a usable state, for example when another thread has
            // closed it during idle; the fetch thread then closes the plugin and retries.
            throw new GepsMailMessageException("THERE IS AN ISSUE IN THE CONNECTION FOR "
                    + this.pm.getMailFolder() + " CANT CONTINUE: " + ex);
           
        }
       
    }  

    @Override
    public void close() {
        // Cleared first so the idle loop does not start another wait once the folder is closed.
        this.runIDLE = false; 
        try {
            // Expunges the messages that the listener flagged deleted.
            if(inbox != null && inbox.isOpen()) inbox.close(true);
        } catch (MessagingException ex) {
            ex.printStackTrace();
        }
        // close this folder, but only do so if you're not going to immediately use this folder to read more mail.            
        if (this.folder != null) {
            try {
                if (this.folder.isOpen()) this.folder.close(true);
            } catch (Exception ignore) {
            }
        }
        if (this.store != null) {
            try {
                // The isConnected check skips a store that never connected or was already closed.
                if (this.store.isConnected()) this.store.close();
            } catch (Exception ignore) {
            }
        }
    }  

    @Override
    public boolean isForceRestart() {
        // Returning true makes MainFetchMailThread close this plugin every nine minutes, which
        // renews the IDLE connection.
        return true;
    }
    
}
