package se.zalrodex.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class FilesHelperTest {

    @Test
    void testPathEndsInOneSeparator() {
        FilesHelper fh = new FilesHelper();
        assertEquals("/tmp/x" + File.separator, fh.testPath("/tmp/x"));
        assertEquals("/tmp/x/", fh.testPath("/tmp/x/"));
    }
}
