package se.zalrodex.helper.documents;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.zalrodex.helper.logger.Log;

/**
 * Splits a file name into folder, base name and extension, and finds a file's content type.
 */
public class DocumentProperties {

    private final Log log = new Log(this.getClass().getName());
    private String fullPath = "";
    private String fileNameWithoutExt = "";
    private String fileNameExt = "";
    private String mimiType = "";

    public DocumentProperties(boolean debug) {
        log.setLogToConcole(debug);
    }

    /**
     * "a/b/report.v2.pdf" gives the folder "a/b/" (ending in a separator, "" when the name has
     * none), the base name "report.v2" and the extension "pdf" ("" when there is none).
     */
    public void setFilePropertiesOnly(String fileName) {
        String name = new File(fileName).getName();
        fullPath = fileName.substring(0, fileName.length() - name.length());
        int dot = name.lastIndexOf('.');
        fileNameWithoutExt = dot > 0 ? name.substring(0, dot) : name;
        fileNameExt = dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * As setFilePropertiesOnly, and reads the content type from the start of the file (leading
     * white space skipped), e.g. "text/html" for an html body whatever its extension. When the
     * content says nothing the type comes from the extension, else it is "".
     */
    public void setFileProperties(String fileName) {
        setFilePropertiesOnly(fileName);
        mimiType = "";
        try (InputStream in = Files.newInputStream(new File(fileName).toPath())) {
            byte[] head = in.readNBytes(4096);
            int i = 0;
            if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
                i = 3; // UTF-8 byte order mark
            }
            while (i < head.length && Character.isWhitespace(head[i])) {
                i++;
            }
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(Arrays.copyOfRange(head, i, head.length)));
            if (type == null) {
                type = Files.probeContentType(new File(fileName).toPath());
            }
            mimiType = type == null ? "" : type;
        } catch (IOException ex) {
            log.setLogData("Unable to read " + fileName, ex);
        }
        log.setLogDebugData(fileName + " has content type " + mimiType);
    }

    /**
     * Splits the file name (folder and extension left out) at each occurrence of pattern, taken
     * as plain text. With "user_42_scan.pdf", "_", 3 parts and index 1 it gives "user".
     *
     * @return part index (1-based) when the name has exactly parts parts, else null
     */
    public String getPatternContextFromFileName(String fileName, String pattern, int parts, int index) {
        String[] split = baseName(fileName).split(Pattern.quote(pattern), -1);
        return split.length == parts && index >= 1 && index <= parts ? split[index - 1] : null;
    }

    /**
     * The text of the file name (folder and extension left out) that stands where token stands in
     * pattern. With "%username%_%date%" and "john_20240101.pdf", "%username%" gives "john". Each
     * %...% field takes as little text as it can, except the last one, which takes the rest.
     *
     * @return the text, or null when the name does not fit the pattern or the pattern lacks token
     */
    public String getPatternContextFromFileName(String token, String pattern, String fileName) {
        int at = pattern.indexOf(token);
        if (at < 0) {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        Matcher field = Pattern.compile("%[^%]+%").matcher(pattern);
        int last = 0;
        int group = 0;
        int count = 0;
        while (field.find()) {
            regex.append(Pattern.quote(pattern.substring(last, field.start()))).append("(.*?)");
            count++;
            if (field.start() == at) {
                group = count;
            }
            last = field.end();
        }
        regex.append(Pattern.quote(pattern.substring(last)));
        Matcher m = Pattern.compile(regex.toString()).matcher(baseName(fileName));
        return group > 0 && m.matches() ? m.group(group) : null;
    }

    private String baseName(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getFileNameWithoutExt() {
        return fileNameWithoutExt;
    }

    public String getFileNameExt() {
        return fileNameExt;
    }

    public String getMimiType() {
        return mimiType;
    }
}
