/*
 * Opens mailboxes for the fetch-mail service. The IMAP and POP3 entry points differ only in the
 * protocol name they pass to one shared connect method. That method builds the javax.mail
 * properties, swaps the password for a token when OAuth2 is chosen, and returns a connected Store.
 * Every failure on that path comes back as a GepsMailConnectionException. EWS mailboxes go instead
 * through the Aspose EWS client.
 */
package se.zalrodex.mail.client;

import com.aspose.email.EWSClient;
import com.aspose.email.IEWSClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;

import se.zalrodex.helper.OpEnvironment;
import se.zalrodex.helper.error.GepsMailConnectionException;
import se.zalrodex.helper.logger.Log;

/**
 * Opens the mail store of a fetch-mail account. authent 1 is OAuth2: the password is the client
 * secret of client in tenant, traded at the sign-in service for a token that logs in by XOAUTH2;
 * any other value is a password login.
 */
public class Connector {

    /** JVM argument with the sign-in service's base address; the token is asked at BASE/TENANT/oauth2/v2.0/token. */
    public static final String SIGNIN_LOCATION = "se.zalrodex.signin.location";
    /**
     * Compared with the authent argument; every other value means a plain password login.
     */
    private static final int AUTH_OAUTH2 = 1;
    private final Log log = new Log(this.getClass().getName());
    /**
     * Also turns on javax.mail session tracing and is handed to the environment reader used by the
     * token request.
     */
    private final boolean debug;

    public Connector(boolean debug) {
        this.debug = debug;
        this.log.setLogToConcole(debug);
    }

    /**
     * With ssl true the protocol is "imaps", otherwise "imap"; the store comes back already
     * connected.
     */
    public Store startConnectImap(String server, int port, String user, String password, int timeout, String trustCertFrom,
            boolean ssl, boolean debug, String pluginName, int authent, String tenant, String client) throws GepsMailConnectionException {
        return connect(ssl ? "imaps" : "imap", server, port, user, password, timeout, trustCertFrom, debug, pluginName, authent, tenant, client);
    }

    /**
     * With ssl true the protocol is "pop3s", otherwise "pop3".
     */
    public Store startConnectPop3(String server, int port, String user, String password, int timeout, String trustCertFrom,
            boolean ssl, boolean debug, String pluginName, int authent, String tenant, String client) throws GepsMailConnectionException {
        return connect(ssl ? "pop3s" : "pop3", server, port, user, password, timeout, trustCertFrom, debug, pluginName, authent, tenant, client);
    }

    /** timeout in milliseconds (0: none); an IMAP push connection gets no read timeout, as it waits in IDLE. */
    private Store connect(String protocol, String server, int port, String user, String password, int timeout, String trustCertFrom,
            boolean debug, String pluginName, int authent, String tenant, String client) throws GepsMailConnectionException {
        // Every property key starts with this prefix; for "pop3s" it is "mail.pop3s.".
        String key = "mail." + protocol + ".";
        Properties props = new Properties();
        // this javax.mail's own store, also when another mail implementation lists its providers
        String impl = protocol.startsWith("imap") ? "imap.IMAP" : "pop3.POP3";
        // For example, "imaps" gives com.sun.mail.imap.IMAPSSLStore and "pop3" gives
        // com.sun.mail.pop3.POP3Store.
        props.put(key + "class", "com.sun.mail." + impl + (protocol.endsWith("s") ? "SSL" : "") + "Store");
        if (timeout > 0) {
            props.put(key + "connectiontimeout", String.valueOf(timeout));
            // pluginName must not be null when timeout is positive, because contains is called on
            // it here, outside the try.
            if (!pluginName.contains("PUSH")) {
                props.put(key + "timeout", String.valueOf(timeout));
            }
        }
        if (trustCertFrom != null && !trustCertFrom.isEmpty()) {
            props.put(key + "ssl.trust", trustCertFrom);
        }
        try {
            if (authent == AUTH_OAUTH2) {
                props.put(key + "auth.mechanisms", "XOAUTH2");
                props.put(key + "auth.xoauth2.two.line.authentication.format", "true"); // POP3 as Exchange Online wants it
                // From here on, password holds the access token, and store.connect sends it
                // through XOAUTH2.
                password = getToken(tenant, client, password);
            }
            Session session = Session.getInstance(props);
            // Either the per-call flag or the constructor flag turns on protocol tracing.
            session.setDebug(debug || this.debug);
            Store store = session.getStore(protocol);
            store.connect(server, port, user, password);
            this.log.setLogDebugData(pluginName + " connected to " + protocol + "://" + server + ":" + port + " as " + user);
            return store;
        } catch (Exception ex) {
            // Token errors land here as well, so the message names protocol, server, port and user
            // and appends ex.toString(), which includes the cause's class.
            throw new GepsMailConnectionException(pluginName + ": cannot connect to " + protocol + "://" + server + ":" + port + " as " + user + ": " + ex);
        }
    }

    /** Client-credentials grant at the sign-in service; the access token of its JSON answer. */
    private String getToken(String tenant, String client, String secret) throws Exception {
        // The second argument is the public Microsoft sign-in address, given as the default base.
        String base = new OpEnvironment(this.debug).getJvmArgument(SIGNIN_LOCATION, "https://login.microsoftonline.com");
        // Each value is form-encoded, so a null client or secret becomes an empty field and not
        // the text "null".
        String form = "grant_type=client_credentials&scope=" + enc("https://outlook.office365.com/.default")
                + "&client_id=" + enc(client) + "&client_secret=" + enc(secret);
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/" + enc(tenant) + "/oauth2/v2.0/token"))
                .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        HttpResponse<String> res = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 is refused, including other 2xx codes. The body is kept in the
        // message, and connect wraps this exception again.
        if (res.statusCode() != 200) {
            throw new GepsMailConnectionException("sign-in refused (" + res.statusCode() + "): " + res.body());
        }
        // When access_token is missing, path and asText give "", so the login then fails at
        // store.connect rather than here.
        return new ObjectMapper().readTree(res.body()).path("access_token").asText();
    }

    /**
     * Form encoding, so a space becomes "+" and "/" becomes "%2F".
     */
    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    public IEWSClient startConnectionToEWS(String server, String domain, String user, String password, boolean debug,
            String pluginName) throws GepsMailConnectionException {
        try {
            // The Aspose call takes its arguments in the order server, user, password, domain. The
            // library's message, not the exception itself, goes into the wrapped error.
            return EWSClient.getEWSClient(server, user, password, domain);
        } catch (Exception e) {
            throw new GepsMailConnectionException(pluginName + ": cannot open EWS mailbox " + server + " for " + user + ": " + e.getMessage());
        }
    }
}
