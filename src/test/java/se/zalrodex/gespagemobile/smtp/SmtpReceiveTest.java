/*
 * Exercises the SMTP receiver in two ways. In one, StartSmtp listens on a free port and gets a
 * real JavaMail message; in the other, ThreadSmtp gets a scripted dialogue over a socket pair.
 * Each test gets a fresh AppServer and temp folder, set into RemoteCommon before the receiver
 * runs. The receiver posts each job to that server, which stores it as JSON under jobs/smtp for
 * the test to read back. The tests check the posted fields and decoded files, the SMTP reply
 * codes, which messages of one connection are posted, and that written files are gone after a
 * failed post.
 */
package se.zalrodex.gespagemobile.smtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import appserver.AppServer;
import se.zalrodex.memory.gespagemobile.ParameterSMTP;
import se.zalrodex.memory.gespagemobile.ParameterStandard;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

class SmtpReceiveTest {

    @TempDir
    Path data;
    @TempDir
    Path temp;
    private AppServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = AppServer.start(0, data);
        RemoteCommon.staticGespageAppLocation = "http://localhost:" + server.port();
        RemoteCommon.staticSP = new ParameterStandard();
        // File.separator is appended so the folder string can be joined directly with a file name.
        RemoteCommon.staticSP.setTempFolder(temp + File.separator);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void mailWithAttachmentsIsPostedAsSmtpJobWithItsFilesDecoded() throws Exception {
        int port;
        // Binding port 0 and closing the socket again yields a port that is free for StartSmtp to
        // bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RemoteCommon.staticPS = new ParameterSMTP();
        RemoteCommon.staticPS.setSmtpServerPort(port);
        StartSmtp smtp = new StartSmtp();
        // Daemon, so the listener never keeps the JVM alive after the tests end.
        smtp.setDaemon(true);
        smtp.start();

        Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", Integer.toString(port));
        MimeMessage mail = new MimeMessage(Session.getInstance(props));
        // The address has mixed case; the posted fromAddress is expected in lower case.
        mail.setFrom("Anna <Anna@Example.org>");
        mail.setRecipients(Message.RecipientType.TO, "print@localhost");
        // The subject is non-ASCII and encoded as UTF-8, so the posted subject shows whether it
        // was decoded back.
        mail.setSubject("Caf\u00e9 r\u00e4kning", "UTF-8");
        byte[] pdf = new byte[3000];
        // Seed 7 gives the same 3000 bytes on each run, and binary content checks the attachment
        // decoding byte for byte.
        new Random(7).nextBytes(pdf);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Please print", "UTF-8");
        parts.addBodyPart(text);
        parts.addBodyPart(attachment("report.pdf", pdf));
        parts.addBodyPart(attachment("note.txt", "second file".getBytes()));
        mail.setContent(parts);
        // Up to 51 attempts with 100 ms sleeps, about 5 s in all, before the last
        // MessagingException is rethrown.
        for (int i = 0; ; i++) { // StartSmtp may not listen yet
            try {
                Transport.send(mail);
                break;
            } catch (MessagingException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }

        // The job file may appear only after the send returns, so postedJob polls for it.
        JsonNode job = postedJob();
        assertEquals("anna@example.org", job.path("fromAddress").asText());
        assertEquals("print@localhost", job.path("toAddresses").path(0).asText());
        assertEquals("Caf\u00e9 r\u00e4kning", job.path("subject").asText());
        assertEquals("Please print", job.path("body").asText());
        JsonNode files = job.path("jobs");
        assertEquals(2, files.size());
        assertEquals("report.pdf", files.path(0).path("documentName").asText());
        // Each saved file path is the job's tmpFolder followed by the attachment name.
        assertEquals(job.path("tmpFolder").asText() + "report.pdf", files.path(0).path("fileName").asText());
        assertArrayEquals(pdf, Files.readAllBytes(Paths.get(files.path(0).path("fileName").asText())));
        assertEquals("second file", Files.readString(Paths.get(files.path(1).path("fileName").asText())));
        Thread.sleep(300); // the stand-in stores the job before it replies: let the reply reach ThreadSmtp
    }

    @Test
    void protocolErrorsAreAnsweredAndA500ReplyRemovesTheWrittenFiles() throws Exception {
        // a file where the stand-in keeps its job folders: it answers the post with 500
        Files.writeString(data.resolve("jobs"), "not a folder");
        // Commands out of order get 503: RCPT or DATA before MAIL, and a second MAIL in one
        // transaction. An empty sender gets 451 and VRFY gets 500. After EHLO, MAIL and RCPT, DATA
        // gets 354 and the ended message 250, even though the server later answers the post with
        // 500.
        converse(new String[][] {{"RCPT TO:<p@b.c>", "503"}, {"DATA", "503"}, {"EHLO me", "250"}, {"VRFY me", "500"}, {"MAIL FROM:<>", "451"},
            {"MAIL FROM:<a@b.c>", "250"}, {"MAIL FROM:<a@b.c>", "503"}, {"RCPT TO:<p@b.c>", "250"}, {"DATA", "354"},
            {"Subject: s\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n"
                + "Content-Disposition: attachment; filename=f.txt\r\n\r\naGVsbG8=\r\n--b--\r\n.", "250"},
            {"QUIT", "221"}});
        // converse has already joined the receiver thread, so any file it wrote and removed is
        // settled by now.
        try (Stream<Path> written = Files.list(temp)) {
            assertEquals(0, written.count());
        }
    }

    @Test
    void eachEndedMessageOfAConnectionIsPostedAloneAndAnUnendedOneIsNot() throws Exception {
        String[] mail = {"MAIL FROM:<a@b.c>", "RCPT TO:<p@b.c>", "DATA"};
        // Two ended messages with an RSET between them, where the second subject is an RFC 2047
        // word expected to post as two. Then a third message whose DATA never gets its closing
        // dot, because the socket closes mid-message.
        converse(new String[][] {{"HELO me", "250"}, {mail[0], "250"}, {mail[1], "250"}, {mail[2], "354"}, {message("one", "f1.txt"), "250"},
            {"RSET", "250"}, {"MAIL FROM:<d@b.c>", "250"}, {"RCPT TO:<q@b.c>", "250"}, {mail[2], "354"}, {message("=?UTF-8?B?dHdv?=", "f2.txt"), "250"},
            {mail[0], "250"}, {mail[1], "250"}, {mail[2], "354"}, {"Subject: cut off", null}});
        // A second connection with only HELO and QUIT must post nothing, so exactly two jobs are
        // expected.
        converse(new String[][] {{"HELO me", "250"}, {"QUIT", "221"}});
        List<String> posted = new ArrayList<>();
        // The server names job files by millisecond time and a counter, so sorting the names gives
        // posting order.
        try (Stream<Path> jobs = Files.list(data.resolve("jobs").resolve("smtp")).sorted()) {
            for (Path f : (Iterable<Path>) jobs::iterator) {
                JsonNode job = new ObjectMapper().readTree(f.toFile());
                posted.add(job.path("subject").asText() + " " + job.path("fromAddress").asText() + " " + job.path("toAddresses")
                    + " " + job.path("body").asText() + " " + job.path("jobs").findValuesAsText("documentName"));
            }
        }
        // The body keeps its line containing -- and the CRLF between its lines, and each job lists
        // only its own attachment.
        assertEquals(List.of("one a@b.c [\"p@b.c\"] first -- line\r\nsecond [f1.txt]",
            "two d@b.c [\"q@b.c\"] first -- line\r\nsecond [f2.txt]"), posted);
    }

    /**
     * Builds one multipart message ending in the lone dot that closes DATA; the body line
     * containing -- checks that only the real boundary splits parts.
     */
    private static String message(String subject, String file) {
        return "Subject: " + subject + "\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n"
            + "first -- line\r\nsecond\r\n--b\r\nContent-Disposition: attachment; filename=" + file + "\r\n\r\naGVsbG8=\r\n--b--\r\n.";
    }

    /** Speaks the steps (line, reply code or null for none) to a ThreadSmtp, then hangs up and waits for it. */
    private static void converse(String[][] dialog) throws Exception {
        // The test holds both ends: ThreadSmtp serves the accepted socket, and client plays the
        // sender.
        try (ServerSocket listen = new ServerSocket(0); Socket client = new Socket("localhost", listen.getLocalPort())) {
            Thread smtp = new Thread(new ThreadSmtp(listen.accept()));
            smtp.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            // ThreadSmtp greets with 220 before any command; only the three-digit code of each
            // reply is compared.
            assertEquals("220", in.readLine().substring(0, 3));
            for (String[] step : dialog) {
                // SMTP lines end in CRLF, so it is written explicitly instead of using println's
                // platform line end.
                out.print(step[0] + "\r\n");
                // Autoflush acts only on println, so print needs an explicit flush.
                out.flush();
                // A null code skips the read, for lines that get no reply, such as a message line
                // still inside DATA.
                if (step[1] != null) {
                    assertEquals(step[1], in.readLine().substring(0, 3), step[0]);
                }
            }
            // Closing the client gives ThreadSmtp end of input, even inside an unended DATA; join
            // then waits at most 10 s for it to finish.
            client.close();
            smtp.join(10000);
        }
    }

    private static MimeBodyPart attachment(String name, byte[] content) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, "application/octet-stream")));
        part.setFileName(name);
        // Forces base64 transfer encoding, so the receiver has to decode each attachment.
        part.setHeader("Content-Transfer-Encoding", "base64");
        return part;
    }

    /** The job the stand-in stored (it is written while the reply is on its way). */
    private JsonNode postedJob() throws Exception {
        // Polls every 100 ms, up to 101 tries, until jobs/smtp exists and its first file parses as
        // JSON; the last failure is rethrown.
        Path dir = data.resolve("jobs").resolve("smtp");
        for (int i = 0; ; i++) {
            Thread.sleep(100);
            try (Stream<Path> s = Files.list(dir)) {
                return new ObjectMapper().readTree(s.findFirst().orElseThrow().toFile());
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
            }
        }
    }
}
