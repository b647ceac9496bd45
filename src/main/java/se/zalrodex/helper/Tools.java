package se.zalrodex.helper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

public class Tools {

    private static final String ALPHA_NUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /** Local time "yyyy-MM-dd HH:mm:ss" with an optional fraction of 1 to 9 digits. */
    private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .toFormatter();

    /** A random name of 10 letters and digits. */
    public String getRandomAlphaNumber() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(ALPHA_NUM.charAt(ThreadLocalRandom.current().nextInt(ALPHA_NUM.length())));
        }
        return sb.toString();
    }

    /** A random number of 6 digits. */
    public String getRandomNumber() {
        return Integer.toString(ThreadLocalRandom.current().nextInt(100000, 1000000));
    }

    /**
     * @return defaultValue when data is null or empty, else data (trimmed when trim is true)
     */
    public String checkDataForNull(String data, String defaultValue, boolean trim) {
        if (data == null) {
            return defaultValue;
        }
        String s = trim ? data.trim() : data;
        return s.isEmpty() ? defaultValue : s;
    }

    /** Removes every line break and the spaces around the text. */
    public String removeLineBrakesAndSpaces(String data) {
        return data.replaceAll("[\\r\\n]", "").trim();
    }

    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss", with ".SSS" milliseconds when withMillis is
     * true. doCompareCurentTimeWith reads both forms.
     */
    public String getTime(boolean withMillis) {
        LocalDateTime now = LocalDateTime.now();
        return withMillis ? now.truncatedTo(ChronoUnit.MILLIS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
                : now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Milliseconds elapsed since time, a local time as written by getTime. A string in another
     * form throws DateTimeParseException.
     */
    public long doCompareCurentTimeWith(String time) {
        return ChronoUnit.MILLIS.between(LocalDateTime.parse(time.trim(), TIME), LocalDateTime.now());
    }

    /** "1,3,5" gives {1, 3, 5}; empty entries are skipped. */
    public int[] parseStringToIntegerArray(String data) {
        return Arrays.stream(data.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .mapToInt(Integer::parseInt).toArray();
    }

    /** a followed by b, in an array of a's runtime type. */
    public <T> T[] joinArray(T[] a, T[] b) {
        T[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
