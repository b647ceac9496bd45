/*
 * Checked exception that carries only a message and no cause.
 */
package se.zalrodex.helper.error;

public class PlatformException extends Exception {
    public PlatformException(String message) {
        super(message);
    }
}
