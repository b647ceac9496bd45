/*
 * Checked exception that carries only a message and no cause.
 */
package se.zalrodex.helper.error;

public class GespageMobileServiceException extends Exception {
    public GespageMobileServiceException(String message) {
        super(message);
    }
}
