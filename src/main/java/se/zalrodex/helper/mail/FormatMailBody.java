package se.zalrodex.helper.mail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.zalrodex.helper.Tools;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.mail.EmailDocList;

/**
 * Edits the saved body file of a mail in place, in the charset of its mail part: writes subject,
 * sender and time at the top, makes an html fragment a full document and points cid: images at
 * the files saved beside the body.
 */
public class FormatMailBody {

    private static final Pattern BODY = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    private final Log log = new Log(this.getClass().getName());
    private final File file;
    private Charset charset = Charset.defaultCharset();

    public FormatMailBody(String fileName, String charset, boolean debug) {
        this.log.setLogToConcole(debug);
        this.file = new File(fileName);
        try {
            if (charset != null && !charset.isEmpty()) {
                this.charset = Charset.forName(charset);
            }
        } catch (IllegalArgumentException ex) {
            this.log.setLogStandardErrorData("Unknown charset " + charset + " for " + fileName + ", using " + this.charset);
        }
    }

    /** Puts a block with subject, sender and time right after the html body tag (or at the top). */
    public void setAddSubjectFromAndTime(String subject, String subjectLabel, String from, String fromLabel, String timeLabel) {
        String doc = read();
        Matcher m = BODY.matcher(doc);
        int at = m.find() ? m.end() : 0;
        String head = "<p>" + html(subjectLabel) + ": " + html(subject) + "<br>" + html(fromLabel) + ": " + html(from)
                + "<br>" + html(timeLabel) + ": " + new Tools().getTime(false) + "</p><hr>";
        write(doc.substring(0, at) + head + doc.substring(at));
    }

    /** Puts subject, sender and time as the first lines of a text body. */
    public void setSubjectToTextFile(String subject, String subjectLabel, String from, String fromLabel, String timeLabel) {
        String nl = System.lineSeparator();
        write(subjectLabel + ": " + subject + nl + fromLabel + ": " + from + nl + timeLabel + ": " + new Tools().getTime(false) + nl + nl + read());
    }

    /** True when the body has its html, body and closing html tags. */
    public boolean isHtmlDocumentVaild() {
        String doc = read().toLowerCase();
        return doc.contains("<html") && BODY.matcher(doc).find() && doc.contains("</html>");
    }

    /** Wraps the content, without its own html and body tags, in a full html document. */
    public void setFixBadHtmlDocument() {
        String doc = read().replaceAll("(?i)</?html[^>]*>|</?body[^>]*>", "");
        write("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + this.charset.name()
                + "\"></head><body>" + doc + "</body></html>");
    }

    /**
     * Replaces each "cid:ID" in the body by the name of the saved file with that Content-ID (it
     * lies in the body's folder) and returns files without those images.
     */
    public List<EmailDocList> setSubjectAndCorrectImages(List<EmailDocList> files) {
        String doc = read();
        List<EmailDocList> rest = new ArrayList<>();
        for (EmailDocList f : files) {
            String cid = "cid:" + f.getContentID();
            if (!f.isEmailBody() && f.getContentID() != null && !f.getContentID().isEmpty() && doc.contains(cid)) {
                this.log.setLogDebugData("INLINE IMAGE " + cid + " IS " + f.getFileName());
                doc = doc.replace(cid, new File(f.getFileName()).getName());
            } else {
                rest.add(f);
            }
        }
        write(doc);
        return rest;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String read() {
        try {
            return new String(Files.readAllBytes(this.file.toPath()), this.charset);
        } catch (IOException ex) {
            this.log.setLogData("CANNOT READ MAIL BODY " + this.file, ex);
            return "";
        }
    }

    private void write(String doc) {
        try {
            Files.write(this.file.toPath(), doc.getBytes(this.charset));
        } catch (IOException ex) {
            this.log.setLogData("CANNOT WRITE MAIL BODY " + this.file, ex);
        }
    }
}
