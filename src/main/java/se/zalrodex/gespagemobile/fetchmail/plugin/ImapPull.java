/*
 * Pulls every message from one IMAP folder on each pass and deletes it from the server. load
 * stores the parameters and builds the helper and connector, and startConnect opens a new store.
 * doFolderMonitoring opens the folder read-write, hands all messages to the helper, flags them
 * deleted, and closes the folder with expunge and then the store. Because the store is closed at
 * the end of each pass, startConnect must run again before the next doFolderMonitoring, as
 * FetchMailThread does. ImapPush also uses this class for its initial download.
 */
package se.zalrodex.gespagemobile.fetchmail.plugin;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

import se.zalrodex.gespagemobile.helper.FetchMailHelper;
import se.zalrodex.helper.error.GepsMailConnectionException;
import se.zalrodex.helper.error.GepsMailMessageException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.mail.client.Connector;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class ImapPull implements FetchMailInterface {

    private final Log log = new Log(this.getClass().getName());

    private final String pluginName = "IMAP PULL";
    private final String pluginVersion = "2.1.0";
    private String threadId = "";
    private FetchMailHelper help;
    private ParameterMail pm;
    private Connector connect;
    /**
     * Set by startConnect and closed at the end of every pass.
     */
    private Store store = null;
    private Folder folder = null;

    public ImapPull() {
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

        // Created once; each startConnect asks it for a new store.
        this.connect = new Connector(RemoteCommon.staticSP.isDebug());

        this.log.setLogStandardData(pluginName + " " + pluginVersion + " loaded.");
    }

    /**
     * Connection failures are declared as GepsMailConnectionException and reach FetchMailThread's
     * close-and-retry handling.
     */
    @Override
    public void startConnect() throws GepsMailConnectionException {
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
                pm.getClient());
    }

    @Override
    public void doFolderMonitoring() throws GepsMailMessageException {
        // Get all messages from mail
        try {
            // open the configured mail folder
            this.folder = store.getFolder(this.pm.getMailFolder());
            // Read-write access is needed to set the deleted flag. If the folder cannot be opened
            // this way, the outer catch turns the failure into a GepsMailMessageException.
            this.folder.open(Folder.READ_WRITE);
            try {
                // Takes all messages present now, so a message that arrives after this call waits
                // for the next pass.
                Message[] messages = this.folder.getMessages();
                // Messages are flagged only after the helper returns. If it throws a
                // MessagingException, none are flagged and all of them stay for the next pass.
                this.help.getMessages(messages);

                // Remove all messages from mail
                for (Message message : messages) {
                    // The flagged messages are removed when close(true) below expunges the folder.
                    message.setFlag(Flags.Flag.DELETED, true);
                }

                // Close folder
                this.folder.close(true);

            } catch (MessagingException ex) {
                // Only logged: the pass returns normally, so FetchMailThread treats it as
                // successful and resets its failure count.
                this.log.setLogData("THERE IS AN ERROR READING NEW MESSAGES", ex);
            }

        } catch (MessagingException ex) {
            // Only failures of getFolder or open reach here; FetchMailThread then closes the
            // plugin and retries after a pause.
            throw new GepsMailMessageException("THERE IS NO READ OR WRITE ACCESS TO FOLDER "
                    + this.pm.getMailFolder() + " CANT CONTINUE: " + ex);
        } finally {
            // close this folder, but only do so if you're not going to immediately use this folder to read more mail.            
            if (this.folder != null) {
                try {
                    // Runs after every outcome. Closing the folder again after the close above
                    // throws IllegalStateException, which is ignored.
                    this.folder.close(true);
                } catch (Exception ignore) {
                }
            }
            if (this.store != null) {
                try {
                    // Closing the store ends the session, so each pass logs in again.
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
                // Used by FetchMailThread after a failure and by restartMail. A failure closing
                // the folder is ignored, so the store is still closed.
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
        // Returning false means the supervisor never restarts this plugin.
        return false;
    }

}
