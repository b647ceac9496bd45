package se.zalrodex.memory.staticvalue.eterminal;

/**
 * Paper formats; the value is the format string a print job carries (Cloudprinting.getFormat()).
 */
public enum DocumentType {
    A0("A0"), A1("A1"), A2("A2"), A3("A3"), A4("A4"), A5("A5"), A6("A6"), LETTER("LETTER"), LEGAL("LEGAL");

    private final String value;

    DocumentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
