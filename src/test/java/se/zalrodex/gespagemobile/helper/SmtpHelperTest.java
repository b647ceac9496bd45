/*
 * Checks how SmtpHelper parses received mail: RFC 2047 encoded subjects, body decoding by transfer
 * encoding and charset, RFC 2231 attachment names, addresses and writing attachments to disk. The
 * body helper shows the call order body decoding needs. parseSubject, getContentEncoding and
 * getCharsetEncoding set state on the helper before parseBody fills an SMTPJobs. Some tests reuse
 * one helper to show that an earlier subject does not change how the next one comes back.
 */
package se.zalrodex.gespagemobile.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.zalrodex.memory.gespagemobile.FileStore;
import se.zalrodex.memory.mail.SMTPJobs;

class SmtpHelperTest {

    @Test
    void encodedWordSubjectsAreDecodedInBAndQForm() {
        // In Q form, _ is a space and =XX is one byte; the bytes decode in the word's charset.
        assertEquals("Caf\u00e9 r\u00e4kning", new SmtpHelper().parseSubject("=?UTF-8?Q?Caf=C3=A9_r=C3=A4kning?="));
        assertEquals("Caf\u00e9 r\u00e4kning", new SmtpHelper().parseSubject("=?utf-8?b?Q2Fmw6kgcsOka25pbmc=?="));
        assertEquals("Caf\u00e9", new SmtpHelper().parseSubject("=?ISO-8859-1?B?Q2Fm6Q==?="));
        // each word carries its own charset
        assertEquals("Caf\u00e9 r\u00e4kning", new SmtpHelper().parseSubject("=?ISO-8859-1?Q?Caf=E9?==?UTF-8?Q?_r=C3=A4kning?="));
        assertEquals("Re: Caf\u00e9", new SmtpHelper().parseSubject("Re: =?UTF-8?Q?Caf=C3=A9?="));
        assertEquals("Plain subject", new SmtpHelper().parseSubject("Plain subject"));
    }

    @Test
    void encodedWordsStartingWithAnEscapeOrCutOffAndPlainTextBesideThemAreKept() {
        assertEquals("\u00c9t\u00e9 report", new SmtpHelper().parseSubject("=?UTF-8?Q?=C3=89t=C3=A9_report?="));
        assertEquals("Caf\u00e9 bill", new SmtpHelper().parseSubject("=?UTF-8?Q?Caf=C3=A9?= bill"));
        // a word without its end comes back as it is
        assertEquals("=?UTF-8?Q?Caf=C3=A9", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new SmtpHelper().parseSubject("=?UTF-8?Q?Caf=C3=A9")));
        SmtpHelper helper = new SmtpHelper();
        // A decoded subject first, then a plain one on the same helper; the plain text must come
        // back unchanged.
        helper.parseSubject("=?UTF-8?Q?Caf=C3=A9?=");
        assertEquals("ISO 9001 audit", helper.parseSubject("ISO 9001 audit"));
    }

    @Test
    void bodyIsDecodedAsOneTextInItsOwnCharset() {
        // a plain subject, a quoted charset and a soft line break inside a character
        assertEquals("Line one\r\nHello caf\u00e9", body("quoted-printable", "text/plain; charset=\"utf-8\"", "Plain", "Line one", "Hello caf=C3=", "=A9"));
        // an ISO-8859-1 subject; base64 lines that split a character
        String text = "a".repeat(56) + "\u00e9\u00e4";
        // The MIME encoder wraps at 76 chars, which hold 57 bytes. The 56 a's are bytes 0 to 55
        // and é is bytes 56 and 57, so the first line ends in the middle of é.
        String[] lines = Base64.getMimeEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).split("\r\n");
        assertEquals(text, body("base64", "text/plain; charset=utf-8", "=?ISO-8859-1?Q?Caf=E9?=", lines));
    }

    private static String body(String transferEncoding, String contentType, String subject, String... lines) {
        SmtpHelper helper = new SmtpHelper();
        helper.parseSubject(subject);
        // These set the transfer encoding and the charset that parseBody decodes with.
        helper.getContentEncoding(transferEncoding);
        helper.getCharsetEncoding(contentType);
        SMTPJobs job = new SMTPJobs();
        helper.parseBody(List.of(lines), job);
        return job.getBody();
    }

    @Test
    void attachedFileNamesAreTakenFromPlainAndRfc2231Parameters() {
        // The quotes are removed, and the size parameter after ; is ignored.
        assertEquals("report 1.pdf", new SmtpHelper().parseAttchedFileName("Content-Disposition: attachment; filename=\"report 1.pdf\"; size=9"));
        // filename*= carries a charset, two quotes, then percent-encoded bytes.
        assertEquals("r\u00e9sum\u00e9.txt", new SmtpHelper().parseAttchedFileName("Content-Disposition: attachment; filename*=iso-8859-1''r%E9sum%E9.txt"));
        // the "_" that keeps "?Q?=" from reading as the end of the word decodes to a leading space
        assertEquals(" r\u00e9sum\u00e9.txt", new SmtpHelper().parseAttchedFileName("Content-Disposition: attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.txt"));
        assertEquals(" \u00e9t\u00e9.pdf", new SmtpHelper().parseAttchedFileName("Content-Disposition: attachment; filename*=ISO-8859-1''%E9t%E9.pdf"));
    }

    @Test
    void addressesAreTakenFromTheBracketsInLowerCase() {
        SmtpHelper helper = new SmtpHelper();
        assertEquals("anna@example.org", helper.parseAddress("Anna <Anna@Example.ORG>"));
        // Text after the brackets, such as SIZE=, is dropped, and an address without brackets is
        // used whole.
        assertEquals("a@b.c", helper.parseAddress("<a@b.c> SIZE=120"));
        assertEquals("a@b.c", helper.parseAddress("A@B.c"));
        // Empty brackets give an empty string.
        assertEquals("", helper.parseAddress("<>"));
    }

    @Test
    void attachmentsNamedOutsideTheFolderAreNotWritten(@TempDir Path temp) throws Exception {
        SmtpHelper helper = new SmtpHelper();
        // Names that climb out of the folder, are .., or are empty are skipped; only ok.txt is
        // written.
        for (String name : new String[] {"../up.txt", "..", "sub/../../x.txt", "", "ok.txt"}) {
            FileStore file = new FileStore();
            file.setFileName(name);
            file.setFileData("aGVs", "bG8=");
            helper.setFiles(file);
        }
        // The conn folder does not exist yet, so the write must create it.
        helper.doWriteFile(temp.resolve("conn") + File.separator);
        try (Stream<Path> all = Files.walk(temp)) {
            // Walking temp instead of conn catches any file written above the target folder.
            List<String> written = all.filter(Files::isRegularFile).map(p -> temp.relativize(p).toString()).collect(Collectors.toList());
            assertEquals(List.of("conn" + File.separator + "ok.txt"), written);
        }
        assertEquals("hello", Files.readString(temp.resolve("conn/ok.txt")));
    }
}
