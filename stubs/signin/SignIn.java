// Stand-in for the OAuth2 sign-in service (the client-credentials token endpoint) that Connector asks
// for an XOAUTH2 token: POST /TENANT/oauth2/v2.0/token with grant_type=client_credentials, client_id and
// client_secret gives {"access_token": TOKEN, ...} for the one tenant, client and secret it is set up with.
package signin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignIn {

    private final HttpServer server;
    private final String tenant, client, secret, token;

    /** args: port (0: a free one), tenant, client, secret, and the token to issue (default: a random one) */
    public static void main(String[] args) throws IOException {
        SignIn s = new SignIn(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : null);
        System.out.println("Sign-in stand-in at " + s.location() + ", token " + s.token());
    }

    public SignIn(int port, String tenant, String client, String secret, String token) throws IOException {
        this.tenant = tenant;
        this.client = client;
        this.secret = secret;
        this.token = token != null ? token : UUID.randomUUID().toString();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::token);
        server.start();
    }

    /** The base address for -Dse.zalrodex.signin.location. */
    public String location() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The token it issues (the mail server accepts it as the mailbox's XOAUTH2 token). */
    public String token() {
        return token;
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                form.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String reply;
        int status;
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/" + tenant + "/oauth2/v2.0/token")) {
            status = 404;
            reply = "{\"error\":\"invalid_request\",\"error_description\":\"unknown tenant or route\"}";
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            status = 400;
            reply = "{\"error\":\"unsupported_grant_type\"}";
        } else if (!client.equals(form.get("client_id")) || !secret.equals(form.get("client_secret"))) {
            status = 401;
            reply = "{\"error\":\"invalid_client\"}";
        } else {
            status = 200;
            reply = "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + token + "\"}";
        }
        System.out.println("[sign-in] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (var out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
