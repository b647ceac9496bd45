package se.zalrodex.helper.documents;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DocumentPropertiesTest {

    private final DocumentProperties dp = new DocumentProperties(false);

    @Test
    void partsAreSplitByThePatternWhenTheirCountFits() {
        assertEquals("jdoe", dp.getPatternContextFromFileName("jdoe_42_scan.pdf", "_", 3, 1));
        assertEquals("42", dp.getPatternContextFromFileName("jdoe_42_scan.pdf", "_", 3, 2));
        assertEquals("a.b", dp.getPatternContextFromFileName("a.b-7-x.pdf", "-", 3, 1));
        assertNull(dp.getPatternContextFromFileName("jdoe_42.pdf", "_", 3, 1));
    }

    @Test
    void tokenTakesTheTextWhereItStandsInThePattern() {
        String p = "%username%_%date%";
        assertEquals("jdoe", dp.getPatternContextFromFileName("%username%", p, "jdoe_20240101.pdf"));
        assertEquals("20240101_2", dp.getPatternContextFromFileName("%date%", p, "jdoe_20240101_2.pdf"));
        assertEquals("box1", dp.getPatternContextFromFileName("%machinename%", "scan-%machinename%", "scan-box1.tif"));
        assertNull(dp.getPatternContextFromFileName("%username%", p, "jdoe-20240101.pdf"));
        assertNull(dp.getPatternContextFromFileName("%machinename%", p, "jdoe_20240101.pdf"));
    }
}
