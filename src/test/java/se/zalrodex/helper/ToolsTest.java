package se.zalrodex.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class ToolsTest {

    private final Tools tool = new Tools();

    @Test
    void joinArrayKeepsTheFirstArraysType() {
        Object[] s = new String[] {".lck"};
        Object[] r = tool.joinArray(s, new String[] {".tmp", ".part"});
        assertEquals(String[].class, r.getClass()); // DirectoryWatcherProcessThread casts to String[]
        assertArrayEquals(new String[] {".lck", ".tmp", ".part"}, r);
    }

    @Test
    void timeStringsGiveElapsedMilliseconds() {
        long now = tool.doCompareCurentTimeWith(tool.getTime(false));
        assertTrue(now >= 0 && now < 5000, "elapsed " + now);
        assertTrue(tool.doCompareCurentTimeWith(tool.getTime(true)) < 5000);
        String hourAgo = LocalDateTime.now().minusHours(1).withNano(0).toString().replace('T', ' ');
        long h = tool.doCompareCurentTimeWith(hourAgo + ".0"); // as a SQL timestamp prints
        assertTrue(h >= 3600000 && h < 3605000, "elapsed " + h);
        // MainPrintThread deletes a job whose time cannot be read
        assertThrows(DateTimeParseException.class, () -> tool.doCompareCurentTimeWith("yesterday"));
    }
}
