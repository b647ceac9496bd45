/*
 * Checked exception that carries only a message and no cause.
 */
package se.zalrodex.helper.error;

public class GepsMailMessageException extends Exception {
    public GepsMailMessageException(String message) {
        super(message);
    }
}
