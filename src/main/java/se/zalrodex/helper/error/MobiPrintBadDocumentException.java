/*
 * Checked exception that carries only a message and no cause.
 */
package se.zalrodex.helper.error;

public class MobiPrintBadDocumentException extends Exception {
    public MobiPrintBadDocumentException(String message) {
        super(message);
    }
}
