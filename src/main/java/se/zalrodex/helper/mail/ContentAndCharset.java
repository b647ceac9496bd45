package se.zalrodex.helper.mail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Values out of mail part headers: the charset of a Content-Type and a Content-ID without its
 * angle brackets; "" when the header is missing.
 */
public class ContentAndCharset {

    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /** "text/html; charset=\"UTF-8\"" gives "UTF-8". */
    public String formatCharset(String contentType) {
        Matcher m = CHARSET.matcher(contentType == null ? "" : contentType);
        return m.find() ? m.group(1) : "";
    }

    /** "<img1@mail>" gives "img1@mail". */
    public String formatContentID(String contentID) {
        return contentID == null ? "" : contentID.trim().replaceAll("^<|>$", "");
    }
}
