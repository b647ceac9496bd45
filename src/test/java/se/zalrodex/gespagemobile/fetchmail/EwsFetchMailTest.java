/*
 * Runs the mail fetch path against an AppServer started on a free port, which stores each posted
 * job as a JSON file under data/jobs/email. The EWS_PULL mailbox is a folder of .eml files. Before
 * each test, a fresh temporary root gets data, mailbox and tmp folders, and the RemoteCommon
 * statics are pointed at that server and tmp folder. The tests write MIME messages into the folder
 * and run either FetchMailThread or one FetchMailHelperAspose pass. They then check that the
 * folder is emptied, and read the posted JSON and the saved files back. Two further tests cover
 * client disposal in EwsPull and the charset rewrite done by fixCharSet.
 */
package se.zalrodex.gespagemobile.fetchmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.aspose.email.IEWSClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import appserver.AppServer;
import se.zalrodex.gespagemobile.fetchmail.plugin.EwsPull;
import se.zalrodex.gespagemobile.helper.FetchMailHelperAspose;
import se.zalrodex.mail.client.Connector;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.gespagemobile.ParameterStandard;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

class EwsFetchMailTest {

    /**
     * Small fixed payloads; their saved copies are compared byte for byte with these arrays.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, PDF = "%PDF-1.4 tiny".getBytes();
    @TempDir
    Path root;
    /**
     * data receives the server's stored jobs, and mailbox holds the .eml files the pull plugin
     * reads. Each test expects the mailbox to be empty once its mails are fetched.
     */
    Path data, mailbox;
    AppServer server;
    ParameterMail pm = new ParameterMail();

    @BeforeEach
    void setUp() throws Exception {
        data = Files.createDirectory(root.resolve("data"));
        mailbox = Files.createDirectory(root.resolve("mailbox"));
        // Started with port 0, with the actual port read back through server.port() when building
        // the application address.
        server = AppServer.start(0, data);
        ParameterStandard sp = new ParameterStandard();
        // The temp folder is given as a path ending in "/".
        sp.setTempFolder(Files.createDirectory(root.resolve("tmp")) + "/");
        sp.setDefaultLanguage("en");
        RemoteCommon.staticSP = sp;
        RemoteCommon.staticGespageAppLocation = "http://localhost:" + server.port();
        pm.setEmail("print@example.org");
        pm.setMailType("EWS_PULL");
        // The mail server address is the mailbox folder's path, which the EWS_PULL plugin reads
        // its messages from.
        pm.setMailServerAddress(mailbox.toString());
        pm.setMailUserName("print");
        pm.setMailsyncTime(1);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void mailboxMessagesBecomeEmailJobs() throws Exception {
        // The first mail nests multipart/related inside multipart/mixed. The related part holds an
        // HTML body and an inline PNG with content ID logo@x, and the mixed part adds a PDF
        // attachment. The HTML declares iso-8859-1 in a meta tag although the part itself is
        // written as UTF-8.
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(text("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"></head>"
                + "<body><p>Grüße</p><img src=\"cid:logo@x\"></body></html>", "html"));
        related.addBodyPart(part(PNG, "image/png", null, "<logo@x>"));
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(wrap(related));
        mixed.addBodyPart(part(PDF, "application/pdf", "report.pdf", null));
        eml("1.eml", "Html mail", mixed);
        // sent by blind copy: the job goes to the mailbox's address
        eml("2.eml", "Plain mail", new MimeMultipart(text("Just text", "plain")), Message.RecipientType.BCC);

        FetchMailThread fetch = new FetchMailThread(pm);
        // loadPlugin must succeed before start, since the thread needs the EWS_PULL plugin chosen
        // from the mail type.
        assertTrue(fetch.loadPlugin());
        fetch.start();
        // Waits up to 100 rounds of 100 ms, until two jobs are stored and the mailbox folder is
        // empty. The thread is then told to stop.
        for (int i = 0; i < 100 && (jobs().size() < 2 || Files.list(mailbox).count() > 0); i++) Thread.sleep(100);
        fetch.setRunThread(false);

        assertEquals(0, Files.list(mailbox).count());
        List<JsonNode> jobs = jobs();
        assertEquals(2, jobs.size());
        // A TreeMap keyed by subject makes the checks independent of the order in which jobs were
        // posted.
        Map<String, JsonNode> bySubject = new TreeMap<>();
        jobs.forEach(j -> bySubject.put(j.get("subject").asText(), j));
        Map<String, String> html = docs(bySubject.get("Html mail")), plain = docs(bySubject.get("Plain mail"));
        assertEquals("alice@example.org", bySubject.get("Html mail").get("fromAddress").asText());
        assertEquals("print@example.org", bySubject.get("Html mail").get("toAddress").asText());
        assertEquals("print@example.org", bySubject.get("Plain mail").get("toAddress").asText());
        // The document names come back sorted: the HTML body file "bodymail.html" comes before
        // "report.pdf", and the inline image is not one of them.
        assertEquals(List.of("bodymail.html", "report.pdf"), new ArrayList<>(html.keySet()));
        String body = Files.readString(Paths.get(html.get("bodymail.html")), StandardCharsets.UTF_8);
        // The saved body is read as UTF-8. It must keep the umlaut text, declare charset=UTF-8 in
        // place of iso-8859-1, and include the subject.
        assertTrue(body.contains("Grüße") && body.contains("charset=UTF-8") && body.contains("Html mail"), body);
        // the inline image is saved beside the body, which now links it, and is no document of its own
        assertTrue(body.contains("src=\"logo@x\""), body);
        // The inline image's file sits beside the body file, named by its content ID without the
        // angle brackets.
        assertArrayEquals(PNG, Files.readAllBytes(Paths.get(html.get("bodymail.html")).resolveSibling("logo@x")));
        assertArrayEquals(PDF, Files.readAllBytes(Paths.get(html.get("report.pdf"))));
        // The plain mail sent by blind copy yields only a text body file, which holds both the
        // text and the subject.
        assertEquals(List.of("bodymail.txt"), new ArrayList<>(plain.keySet()));
        String text = Files.readString(Paths.get(plain.get("bodymail.txt")));
        assertTrue(text.contains("Just text") && text.contains("Plain mail"), text);
    }

    @Test
    void receiptsAreDroppedAndAttachmentsGetTheirOwnFilesInTheirFolder() throws Exception {
        // A read receipt (a disposition-notification report) must produce no job: of the two
        // mails, only one job is expected.
        MimeMultipart report = new MimeMultipart("report; report-type=disposition-notification");
        report.addBodyPart(text("Your message was displayed", "plain"));
        report.addBodyPart(part("Disposition: manual-action/MDN-sent-manually; displayed".getBytes(), "message/disposition-notification", null, null));
        eml("1.eml", "Read: Html mail", report);
        MimeMultipart mixed = new MimeMultipart(text("See files", "plain"));
        // The attachment names include Unix and Windows parent-folder paths, a bare "..", a second
        // "escape.pdf" and one equal to the body file name "bodymail.txt".
        for (String name : new String[] {"../../escape.pdf", "..\\..\\win.pdf", "..", "escape.pdf", "bodymail.txt"}) mixed.addBodyPart(part(PDF, "application/pdf", name, null));
        eml("2.eml", "Files", mixed);

        // Runs a single helper pass directly on a connection from Connector, without the fetch
        // thread, so no waiting loop is needed.
        new FetchMailHelperAspose(pm).getMessages(new Connector(false).startConnectionToEWS(mailbox.toString(), "", "print", "", false, "EWS PULL"));

        assertEquals(0, Files.list(mailbox).count());
        List<JsonNode> jobs = jobs();
        assertEquals(1, jobs.size());
        Map<String, String> docs = docs(jobs.get(0));
        String folder = jobs.get(0).get("tmpFolder").asText();
        // Folder parts are stripped from the names, and ".." becomes an Unknown_Name_ name with a
        // random word and ".unkown" ending, which the regex reduces to its prefix. Because docs()
        // keys by name, the six documents collapse to these four names.
        assertEquals(List.of("Unknown_Name_", "bodymail.txt", "escape.pdf", "win.pdf"),
                docs.keySet().stream().map(n -> n.replaceAll("(Unknown_Name_)\\w+\\.unkown", "$1")).sorted().toList());
        // Every saved file lies directly in the job's tmpFolder, whatever path its attachment name
        // carried.
        docs.values().forEach(f -> assertEquals(Paths.get(folder), Paths.get(f).getParent()));
        assertTrue(docs.values().stream().allMatch(f -> Files.exists(Paths.get(f))));
        // a name taken by an earlier attachment or by the body file gets a file of its own
        List<String> saved = new ArrayList<>();
        // Walks the raw list instead of docs(), which keeps one file per name. Only the entry
        // flagged as the body must hold the body text, not the same-named attachment.
        for (JsonNode d : jobs.get(0).get("jobs")) {
            saved.add(d.get("fileName").asText());
            if (d.get("emailBody").asBoolean()) assertTrue(Files.readString(Paths.get(saved.get(saved.size() - 1))).contains("See files"));
        }
        // The body plus five attachments gives six entries, each with a distinct saved path, so no
        // attachment overwrote another or the body.
        assertEquals(6, saved.stream().distinct().count());
    }

    @Test
    void eachPassDisposesTheClientOfThePassBefore() throws Exception {
        // After load, the private client field is replaced through reflection by a proxy that
        // records any dispose call and returns null for every method. startConnect must then
        // dispose that earlier client.
        EwsPull ews = new EwsPull();
        ews.load(pm, "ews");
        boolean[] disposed = {false};
        Field client = EwsPull.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(ews, Proxy.newProxyInstance(IEWSClient.class.getClassLoader(), new Class<?>[] {IEWSClient.class},
                (p, m, a) -> {
                    disposed[0] |= m.getName().equals("dispose");
                    return null;
                }));
        ews.startConnect();
        assertTrue(disposed[0]);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "<meta content=\"text/html; charset=iso-8859-1\"><p>charset=iso-8859-1\"</p>|<meta content=\"text/html; charset=UTF-8\"><p>charset=UTF-8\"</p>",
        "<meta charset=\"iso-8859-1\"><p>x</p>|<meta charset=\"UTF-8\"><p>x</p>",
        "<p>no declaration</p>|<p>no declaration</p>",
        "<p>charset without quote</p>|<p>charset without quote</p>"})
    void fixCharSetDeclaresTheWrittenCharset(String html, String fixed) {
        // Both meta forms get the given charset. Row one shows that any charset= value followed by
        // a quote is rewritten, even inside paragraph text. Text with no charset value is left
        // unchanged.
        assertEquals(fixed, new FetchMailHelperAspose(pm).fixCharSet(html, "UTF-8"));
    }

    /**
     * Reads every JSON file the server stored; when the folder does not exist yet, no job has been
     * posted and the list is empty.
     */
    private List<JsonNode> jobs() throws Exception {
        Path dir = data.resolve("jobs/email");
        List<JsonNode> jobs = new ArrayList<>();
        if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) {
            for (Path f : s.toList()) jobs.add(new ObjectMapper().readTree(f.toFile()));
        }
        return jobs;
    }

    /** document name -> saved file of a posted job */
    private static Map<String, String> docs(JsonNode job) {
        // Sorted by document name; a later document with the same name replaces the earlier entry.
        Map<String, String> docs = new TreeMap<>();
        job.get("jobs").forEach(d -> docs.put(d.get("documentName").asText(), d.get("fileName").asText()));
        return docs;
    }

    private void eml(String name, String subject, MimeMultipart content, Message.RecipientType... to) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom("Alice <alice@example.org>");
        // With no recipient type given the address goes in To; when types are passed, only the
        // first is used.
        m.setRecipients(to.length > 0 ? to[0] : Message.RecipientType.TO, "print@example.org");
        m.setSubject(subject);
        m.setContent(content);
        // saveChanges fills in the MIME headers derived from the content before the message is
        // written to the mailbox file.
        m.saveChanges();
        try (OutputStream out = Files.newOutputStream(mailbox.resolve(name))) {
            m.writeTo(out);
        }
    }

    private static MimeBodyPart text(String text, String subtype) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        // The subtype sets the content type to text/plain or text/html, with the text encoded as
        // UTF-8.
        p.setText(text, "UTF-8", subtype);
        return p;
    }

    private static MimeBodyPart wrap(MimeMultipart mp) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        p.setContent(mp);
        return p;
    }

    private static MimeBodyPart part(byte[] data, String type, String fileName, String cid) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        p.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        if (fileName != null) p.setFileName(fileName);
        // A content ID is set together with inline disposition, which marks the part as the HTML
        // body's embedded image rather than an attachment.
        if (cid != null) {
            p.setContentID(cid);
            p.setDisposition(Part.INLINE);
        }
        return p;
    }
}
