/*
 * Checked exception that carries only a message and no cause.
 */
package se.zalrodex.helper.error;

public class GepsMailConnectionException extends Exception {
    public GepsMailConnectionException(String message) {
        super(message);
    }
}
