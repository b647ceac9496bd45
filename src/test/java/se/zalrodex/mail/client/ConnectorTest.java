/*
 * Checks the OAuth2 login of Connector for IMAP and POP3 against a GreenMail server and a local
 * sign-in service, whose location is passed by a system property. The mailbox password is the
 * token that the service issues. A connection therefore succeeds only when Connector trades the
 * secret for that token. A wrong secret fails, and so does the right secret sent with 0 and empty
 * tenant and client.
 */
package se.zalrodex.mail.client;

import static org.junit.jupiter.api.Assertions.*;

import javax.mail.Store;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import se.zalrodex.helper.error.GepsMailConnectionException;
import signin.SignIn;

class ConnectorTest {

    /** OAuth2: the secret buys a token at the sign-in service, and the token opens the mailbox by XOAUTH2. */
    @Test
    void oauth2Login() throws Exception {
        // Port 0 lets each GreenMail protocol bind a free port, read back with getImap().getPort()
        // and getPop3().getPort().
        GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "localhost", "pop3"), new ServerSetup(0, "localhost", "imap")});
        mail.start();
        SignIn signIn = new SignIn(0, "tenant1", "client1", "s3cret", null);
        System.setProperty(Connector.SIGNIN_LOCATION, signIn.location());
        try {
            // The password is the token, not s3cret, so sending the secret straight as the
            // password is refused.
            mail.setUser("box@localhost", "box@localhost", signIn.token());
            Connector c = new Connector(false);
            int imap = mail.getImap().getPort();
            Store store = c.startConnectImap("localhost", imap, "box@localhost", "s3cret", 5000, "", false, false, "IMAP PULL", 1, "tenant1", "client1");
            assertTrue(store.isConnected());
            store.close();
            store = c.startConnectPop3("localhost", mail.getPop3().getPort(), "box@localhost", "s3cret", 5000, "", false, false, "POP3", 1, "tenant1", "client1");
            assertTrue(store.isConnected());
            store.close();
            // a wrong secret gets no token; the secret itself is no mailbox password
            assertThrows(GepsMailConnectionException.class,
                    () -> c.startConnectImap("localhost", imap, "box@localhost", "wrong", 5000, "", false, false, "IMAP PULL", 1, "tenant1", "client1"));
            assertThrows(GepsMailConnectionException.class,
                    () -> c.startConnectImap("localhost", imap, "box@localhost", "s3cret", 5000, "", false, false, "IMAP PULL", 0, "", ""));
        } finally {
            // Cleared in finally so no later test sees this sign-in location.
            System.clearProperty(Connector.SIGNIN_LOCATION);
            signIn.stop();
            mail.stop();
        }
    }
}
