package se.zalrodex.mail.client;

import com.aspose.email.IEWSClient;

import javax.mail.Store;

import se.zalrodex.helper.error.GepsMailConnectionException;

public class Connector {

    public Connector(boolean debug) {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public Store startConnectImap(String server, int port, String user, String password, int timeout, String trustCertFrom,
            boolean ssl, boolean debug, String pluginName, int authent, String tenant, String client) throws GepsMailConnectionException {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public Store startConnectPop3(String server, int port, String user, String password, int timeout, String trustCertFrom,
            boolean ssl, boolean debug, String pluginName, int authent, String tenant, String client) throws GepsMailConnectionException {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public IEWSClient startConnectionToEWS(String server, String domain, String user, String password, boolean debug,
            String pluginName) throws GepsMailConnectionException {
        // The EWS client here is the stand-in whose mailbox is the folder named by server.
        try {
            return new com.aspose.email.FolderEWSClient(server);
        } catch (java.io.IOException e) {
            throw new GepsMailConnectionException(pluginName + ": cannot open EWS mailbox " + server + " for " + user + ": " + e.getMessage());
        }
    }
}
