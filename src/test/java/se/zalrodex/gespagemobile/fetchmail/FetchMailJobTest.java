/*
 * Drives mail fetching end to end. A local AppServer receives the posted jobs as JSON files under
 * data/jobs/email, and a GreenMail server offers POP3 and IMAP mailboxes on free ports. The
 * parameterized test starts a FetchMailThread for each mail type, delivers raw MIME mails, polls
 * the job folder until the jobs appear and checks that the inbox empties. mailRules instead hands
 * parsed messages straight to FetchMailHelper.getMessages. Everything depends on the static
 * RemoteCommon settings written in start, so start must run before any job is posted.
 */
package se.zalrodex.gespagemobile.fetchmail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import appserver.AppServer;
import se.zalrodex.gespagemobile.helper.FetchMailHelper;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.gespagemobile.ParameterStandard;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

/** The fetch-mail jobs against GreenMail and the app-server stand-in. */
class FetchMailJobTest {

    /**
     * Body of the PDF attachment. The saved attachment file is compared with this string as read
     * through ISO-8859-1.
     */
    static final String PDF = "%PDF-1.4 test attachment";
    @TempDir
    static Path dir;
    static AppServer app;
    static GreenMail mail;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through app.port() to build
        // the URL the fetch code posts to.
        app = AppServer.start(0, dir.resolve("data"));
        // The fetch code reads these static fields, so they are set before any FetchMailThread
        // starts, and both tests share them.
        RemoteCommon.staticGespageAppLocation = "http://localhost:" + app.port();
        RemoteCommon.staticSP = new ParameterStandard();
        // a folder name with regex characters, as "html over text" compares file names
        RemoteCommon.staticSP.setTempFolder(dir + "/tmp (1)/");
        RemoteCommon.staticSP.setDefaultLanguage("en");
        // Port 0 for both protocols lets GreenMail bind free ports. Each ParameterMail later reads
        // them back through getPop3() or getImap().
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "localhost", "pop3"), new ServerSetup(0, "localhost", "imap")});
        mail.start();
    }

    @AfterAll
    static void stop() {
        mail.stop();
        app.stop();
    }

    /** A mail: text and html body, a PDF attachment. */
    static String mail(String subject) {
        // Lines end in \n here and deliver turns them into \r\n. The multipart/mixed mail holds a
        // text/html alternative and the PDF, so each job is expected to hold two documents: the
        // body and report.pdf.
        return ("From: \"Alice A\" <alice@example.com>\nSubject: " + subject + "\nMIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=b1\n\n--b1\nContent-Type: multipart/alternative; boundary=b2\n\n"
                + "--b2\nContent-Type: text/plain\n\nHello\n--b2\nContent-Type: text/html; charset=UTF-8\n\n"
                + "<html><body><p>Hello</p></body></html>\n--b2--\n--b1\nContent-Type: application/pdf\n"
                + "Content-Disposition: attachment; filename=report.pdf\n\n" + PDF + "\n--b1--\n");
    }

    static void deliver(GreenMailUser user, String raw) throws Exception {
        // GreenMail's deliver takes a jakarta.mail message while the code under test uses
        // javax.mail, hence the fully qualified jakarta types. Every \n becomes \r\n so the raw
        // text has the CRLF line ends MIME mail uses.
        user.deliver(new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8))));
    }

    /** The jobs posted for mailbox to, waiting up to 20 s for count of them. */
    static List<JsonNode> jobs(String to, int count) throws Exception {
        // Cleared and refilled on every poll, so jobs read in an earlier attempt are not counted
        // twice.
        List<JsonNode> found = new ArrayList<>();
        await(() -> {
            found.clear();
            // createDirectories lets the listing work before the first job exists. Files are read
            // in sorted name order, and the tests index the result expecting that order to match
            // delivery order.
            try (Stream<Path> s = Files.list(Files.createDirectories(dir.resolve("data/jobs/email")))) {
                for (Path f : (Iterable<Path>) s.sorted()::iterator) {
                    JsonNode j = new ObjectMapper().readTree(f.toFile());
                    if (j.path("toAddress").asText().equals(to)) {
                        found.add(j);
                    }
                }
            }
            // True once at least count jobs exist for this mailbox; more than count is accepted.
            return found.size() >= count;
        });
        return found;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times with 100 ms sleeps, about 20 s, and stops as soon as done is true.
        // The final call makes the assertion, so a condition that turns true during the last sleep
        // still passes.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.call(), "timed out");
    }

    static int count(GreenMailUser user) throws Exception {
        // Messages still in the mailbox's inbox. The tests use it for every mail type to see that
        // fetched mail was removed from the server.
        return mail.getManagers().getImapHostManager().getInbox(user).getMessageCount();
    }

    static JsonNode file(JsonNode job, String documentName) {
        // Returns the first entry of the job's jobs array with this documentName. fail throws, so
        // its return value only satisfies the compiler.
        for (JsonNode f : job.path("jobs")) {
            if (f.path("documentName").asText().equals(documentName)) {
                return f;
            }
        }
        return fail("no document " + documentName + " in " + job);
    }

    static String read(JsonNode f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so any file content reads without decoding errors
        // and compares with the PDF string char for byte.
        return Files.readString(Path.of(f.path("fileName").asText()), StandardCharsets.ISO_8859_1);
    }

    @ParameterizedTest
    @ValueSource(strings = {"POP3", "IMAP_PULL", "IMAP_PUCH"})
    void eachMailBecomesAJobAndLeavesTheServer(String type) throws Exception {
        // Each mail type gets its own mailbox, e.g. pop3@localhost, so the three runs' jobs in the
        // shared job folder are told apart by toAddress.
        String box = type.toLowerCase() + "@localhost";
        GreenMailUser user = mail.setUser(box, box, "secret");
        deliver(user, mail("First " + type));
        ParameterMail pm = new ParameterMail();
        pm.setEmail(box);
        pm.setMailType(type);
        pm.setMailServerAddress("localhost");
        // POP3 uses the POP3 port; both IMAP types use the IMAP port.
        pm.setMailPort(type.equals("POP3") ? mail.getPop3().getPort() : mail.getImap().getPort());
        pm.setMailUserName(box);
        pm.setMailPassword("secret");
        pm.setMailFolder("INBOX");
        pm.setMailsyncTime(1);
        pm.setTimeout(10000);
        FetchMailThread fetch = new FetchMailThread(pm);
        // loadPlugin must succeed before start; if it fails, the assertion stops the test before
        // the thread runs.
        assertTrue(fetch.loadPlugin());
        fetch.start();
        jobs(box, 1);
        // The first mail must be gone from the server before the second one is delivered, which
        // shows the fetcher deletes what it processed.
        await(() -> count(user) == 0);
        Thread.sleep(1500); // push: the second mail arrives while it idles
        deliver(user, mail("Second " + type));
        List<JsonNode> jobs = jobs(box, 2);
        // setRunThread(false) asks the loop to end. join waits up to 20 s, and isAlive confirms
        // the thread ended.
        fetch.setRunThread(false);
        fetch.join(20000);
        assertFalse(fetch.isAlive());
        for (int i = 0; i < 2; i++) {
            JsonNode job = jobs.get(i);
            String subject = (i == 0 ? "First " : "Second ") + type;
            assertEquals("alice@example.com", job.path("fromAddress").asText());
            assertEquals(subject, job.path("subject").asText());
            // Two documents per job: the html body, named after the subject, and report.pdf.
            assertEquals(2, job.path("jobs").size(), job.toString());
            JsonNode body = file(job, subject);
            assertTrue(body.path("emailBody").asBoolean());
            // The body document is expected to carry the mail's headers, including Subject, as
            // well as the text.
            assertTrue(read(body).contains("Subject: " + subject), read(body));
            assertEquals(PDF, read(file(job, "report.pdf")));
        }
        // Checked again after shutdown, so the second mail was also removed.
        await(() -> count(user) == 0);
    }

    /** html over text, cid: images, reply-to over from, attachment names that leave the folder or repeat, no subject. */
    @Test
    void mailRules() throws Exception {
        // Reply-To should win over From. The html part is quoted-printable ISO-8859-1 and shows an
        // inline image by cid. Three PDFs are named to climb out of the folder, as .., and with
        // the same final name as the first.
        String rules = "From: alice@example.com\nReply-To: \"Bob B\" <bob@example.com>\nSubject: Rules\nMIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=b1\n\n--b1\nContent-Type: multipart/related; boundary=b2\n\n"
                + "--b2\nContent-Type: multipart/alternative; boundary=b3\n\n--b3\nContent-Type: text/plain\n\nplain\n"
                + "--b3\nContent-Type: text/html; charset=ISO-8859-1\nContent-Transfer-Encoding: quoted-printable\n\n"
                + "<html><body>Caf=E9 <img src=3D\"cid:logo@x\"></body></html>\n--b3--\n"
                + "--b2\nContent-Type: image/png\nContent-ID: <logo@x>\nContent-Disposition: inline; filename=logo.png\n\nPNG\n--b2--\n"
                + "--b1\nContent-Type: application/pdf\nContent-Disposition: attachment; filename=\"../../evil.pdf\"\n\nE1\n"
                + "--b1\nContent-Type: application/pdf\nContent-Disposition: attachment; filename=\"..\"\n\nE2\n"
                + "--b1\nContent-Type: application/pdf\nContent-Disposition: attachment; filename=\"evil.pdf\"\n\nE3\n--b1--\n";
        // A single html part with no Subject and no html element, so the job should wrap it in
        // <html> and fall back to the default subject.
        String bare = "From: Carl <carl@example.com>\nMIME-Version: 1.0\nContent-Type: text/html\n\n<body><p>Hi</p></body>\n";
        ParameterMail pm = new ParameterMail();
        pm.setEmail("rules@localhost");
        // The messages are parsed directly with javax.mail and bypass the mail server. The email
        // set on pm is the toAddress the jobs are then found under.
        Session session = Session.getInstance(new Properties());
        new FetchMailHelper(pm).getMessages(new Message[] {
            new MimeMessage(session, new ByteArrayInputStream(rules.getBytes(StandardCharsets.ISO_8859_1))),
            new MimeMessage(session, new ByteArrayInputStream(bare.getBytes(StandardCharsets.ISO_8859_1)))});
        List<JsonNode> jobs = jobs("rules@localhost", 2);

        JsonNode job = jobs.get(0);
        assertEquals("bob@example.com", job.path("fromAddress").asText());
        assertEquals(4, job.path("jobs").size(), job.toString()); // html body and the three PDFs: no text body, no image
        JsonNode body = file(job, "Rules");
        assertTrue(body.path("fileName").asText().endsWith("bodymail.html"));
        String html = read(body);
        // Café comes from =E9 in the quoted-printable part, and cid:logo@x is rewritten to the
        // inline part's file name.
        assertTrue(html.contains("Café <img src=\"logo.png\">") && html.contains("Subject: Rules"), html);
        Path folder = Path.of(job.path("tmpFolder").asText());
        assertFalse(Files.exists(folder.resolve("bodymail.txt")));
        // The inline image is saved next to the body even though it is not one of the job's
        // documents.
        assertEquals("PNG", Files.readString(folder.resolve("logo.png")).trim());
        assertEquals("E1", read(file(job, "evil.pdf")).trim());
        for (JsonNode f : job.path("jobs")) {
            // Every document, including ../../evil.pdf and .., lands directly in the job's temp
            // folder.
            assertEquals(folder, Path.of(f.path("fileName").asText()).getParent());
        }
        // The last two documents are reached by position, after the body and the first PDF,
        // because their names can collide with the first PDF's.
        assertEquals("E2", read(job.path("jobs").get(2)).trim());
        assertEquals("E3", read(job.path("jobs").get(3)).trim()); // same name as the first PDF, a file of its own

        job = jobs.get(1);
        assertEquals("carl@example.com", job.path("fromAddress").asText());
        assertEquals("No subject", job.path("subject").asText());
        html = read(file(job, "No subject"));
        assertTrue(html.startsWith("<html>") && html.contains("Subject: No subject") && html.contains("<p>Hi</p>"), html);
    }
}
